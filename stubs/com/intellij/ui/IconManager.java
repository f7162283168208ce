// Stand-in for the IDE host's API, not the host's code: rasterizes an SVG icon from a class loader's
// resources with jsvg.
package com.intellij.ui;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IconManager {
  private static final IconManager ourInstance = new IconManager();

  private IconManager() {}

  @NotNull
  public static IconManager getInstance() {
    return ourInstance;
  }

  /** Null when the resource is absent or is no SVG. */
  @Nullable
  public Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, long cacheKey, int flags) {
    // cacheKey and flags go unused and nothing is cached, unlike the host, which caches by
    // cacheKey.
    URL url = classLoader.getResource(path);
    SVGDocument document = url == null ? null : new SVGLoader().load(url);
    if (document == null) {
      return null;
    }
    FloatSize size = document.size();
    BufferedImage image = new BufferedImage((int)Math.ceil(size.width), (int)Math.ceil(size.height), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    document.render(null, graphics);
    graphics.dispose();
    return new ImageIcon(image);
  }
}
