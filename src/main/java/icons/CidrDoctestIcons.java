/*
 * Holds a plugin icon as a constant, loaded once at class initialization through the platform
 * IconManager, with null checks that throw descriptive exceptions when the path argument or the
 * loaded icon is null.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrDoctestIcons
{
	/**
	 * Initialized when the class first loads; a null result from the manager makes that
	 * initialization fail with an IllegalStateException.
	 */
	public static final @NotNull Icon DoctestTest = load("icons/DoctestTest.svg", -2203376831586334428L, 2);

	private static @NotNull Icon load(final @NotNull String path, final long cacheKey, final int flags)
	{
		if(path==null) { reportNull(0); }
		// The class's own loader is passed so the path is looked up through this class's loader.
		final Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrDoctestIcons.class.getClassLoader(), cacheKey, flags);
		if(icon==null) { reportNull(1); }
		return icon;
	}

	// 0: null argument "path" passed to load, 1: load returned null
	private static void reportNull(final int excIdx)
	{
		String cname;
		String mname;
		String pname;
		String iname;
		Object[] args;
		// Each switch picks one part of the message by index; for index 0 the result reads
		// "Argument for @NotNull parameter 'path' of icons/CidrDoctestIcons.load must not be
		// null".
		switch(excIdx)
		{
			case 0: iname = "path";                                  break;
			default:iname = "icons/CidrDoctestIcons";                break;
		}
		switch(excIdx)
		{
			case 1: cname = "load";                                  break;
			default:cname = "icons/CidrDoctestIcons";                break;
		}
		switch(excIdx)
		{
			case 1: mname = "load";                                  break;
			default:mname = "load";                                  break;
		}
		switch(excIdx)
		{
			case 1: pname = "@NotNull method %s.%s must not return null"; break;
			default:pname = "Argument for @NotNull parameter '%s' of %s.%s must not be null"; break;
		}
		switch(excIdx)
		{
			case 1: args = new Object[2];                            break;
			default:args = new Object[3];                            break;
		}
		args[0] = iname;
		args[1] = cname;
		// Index 1's format has only two placeholders, so the third slot stays unset.
		switch(excIdx)
		{
			case 1:                                                  break;
			default:args[2] = mname;                                 break;
		}
		String msg = String.format(pname, args);
		switch(excIdx)
		{
			// A null return is reported as illegal state, a null argument as an illegal argument.
			case 1: throw new IllegalStateException(msg);
			default:throw new IllegalArgumentException(msg);
		}
	}
}
