/*
 * Drives the plug-in outside the IDE. main first indexes the given sources into a Project with
 * index, because the location provider resolves tests only from that project's declarations. It
 * then streams the binary's stdout through convert and, for each testStarted event, splits its
 * locationHint and asks the provider for a location, which where turns into file:line. convert
 * reads its exit-code supplier only after every line is consumed. The tests reuse index, convert
 * and where as fixtures.
 */
package doctest;

import com.intellij.execution.Location;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralIdBasedToSMTRunnerEventsConvertor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.doctest.CidrDoctestOutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.doctest.CidrDoctestTestLinker;
import com.jetbrains.cidr.execution.testing.doctest.CidrDoctestTestLocationProvider;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import icons.CidrDoctestIcons;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plays the IDE host: indexes the C++ test sources it is given, runs a doctest binary with
 * {@code --reporters=xml}, streams its output through the plug-in's converter and prints the test
 * events, then each started node's location and run configuration, and the doctest icon's size.
 * <p>
 * Usage: {@code DoctestExample <doctest binary> [test sources...]}
 */
public final class DoctestExample {
  /**
   * Captures the macro kind and its quoted first argument. For TEST_CASE_TEMPLATE("f", T, int),
   * the TEST_CASE branch fails at "_", so backtracking tries TEST_CASE_TEMPLATE and yields kind
   * TEST_CASE_TEMPLATE and name f. SUBCASE never matches, so subcases are not indexed.
   */
  private static final Pattern DECLARATION = Pattern.compile("\\b(TEST_SUITE|TEST_CASE|TEST_CASE_TEMPLATE)\\s*\\(\\s*\"([^\"]*)\"");

  private DoctestExample() {}

  /** Registers each TEST_SUITE, TEST_CASE and TEST_CASE_TEMPLATE (as a "name<*" group) of the file in its project's test index. */
  public static void index(@NotNull PsiFile file) {
    Matcher declaration = DECLARATION.matcher(file.getText());
    while (declaration.find()) {
      String kind = declaration.group(1);
      String name = declaration.group(2);
      // A suite is added as (name, null), a test case as (null, name) and a template as (null,
      // name plus the template suffix), which lets a lookup of an instantiation such as [][f<int>]
      // reach the template's declaration.
      boolean suite = kind.equals("TEST_SUITE");
      // The element at the match start, the macro name itself, is what where later turns into the
      // declaration's line.
      file.getProject().addTestDeclaration(suite ? name : null,
                                           suite ? null : kind.equals("TEST_CASE") ? name : name + CidrDoctestTestLinker.TEMPLATE_TEXT_SUFFIX,
                                           file.findElementAt(declaration.start()));
    }
  }

  /** Streams the binary's output lines, then the host's process-finished line, through the converter; gives the events it made. */
  @NotNull
  public static List<ServiceMessage> convert(@NotNull Iterable<String> lines, @NotNull IntSupplier exitCode, @Nullable String targetName) {
    CidrDoctestOutputToGeneralTestEventsConverter converter =
      new CidrDoctestOutputToGeneralTestEventsConverter("doctest", new TestConsoleProperties(), new ConsoleViewImpl(), targetName);
    GeneralIdBasedToSMTRunnerEventsConvertor processor = new GeneralIdBasedToSMTRunnerEventsConvertor();
    // Set before any line is processed, so events from the first line on reach the processor whose
    // list is returned.
    converter.setProcessor(processor);
    for (String line : lines) {
      // Lines arrive without terminators, so each gets its newline back; the tests show printed
      // text such as hello kept as "hello\n" in its event.
      converter.process(line + "\n", ProcessOutputTypes.STDOUT);
    }
    // The exit code is asked for only after every line has been consumed; in main that supplier
    // waits for the process, whose output is by then fully read.
    int code = exitCode.getAsInt();
    // Sent as SYSTEM output, this line reaches the processor as a plain output event, and the
    // tests show it coming after all test events.
    converter.process("Process finished with exit code " + code + "\n", ProcessOutputTypes.SYSTEM);
    converter.flushBufferOnProcessTermination(code);
    return processor.getEvents();
  }

  /** The test's declaration as file:line, or null when none is found. */
  @Nullable
  public static String where(@NotNull Location location) {
    PsiElement element = location.getPsiElement();
    // A location with no element gives null rather than a position.
    if (element == null) {
      return null;
    }
    PsiFile file = element.getContainingFile();
    // Document lines count from 0, hence the +1: an element at the start of the file's second line
    // gives "t.cpp:2".
    return file.getName() + ":" + (PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getLineNumber(element.getTextOffset()) + 1);
  }

  public static void main(String[] args) throws Exception {
    // With no binary given, prints the usage and exits with status 2.
    if (args.length == 0) {
      System.err.println("usage: DoctestExample <doctest binary> [test sources...]");
      System.exit(2);
    }
    Project project = new Project();
    // Sources are indexed before the run, so lookups below can find them; only the base name is
    // kept, so where prints, e.g., "t.cpp:3".
    for (int i = 1; i < args.length; i++) {
      Path source = Path.of(args[i]);
      index(new PsiFile(project, source.getFileName().toString(), Files.readString(source)));
    }
    // Only stdout reaches the converter; the binary's stderr goes straight to this program's
    // stderr.
    Process process = new ProcessBuilder(args[0], "--reporters=xml").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    List<ServiceMessage> events;
    try (BufferedReader output = process.inputReader()) {
      // The iterator is taken once while lines are read lazily. The binary's file name becomes the
      // target name, which events carry as target= in their metainfo.
      events = convert(output.lines()::iterator, () -> process.onExit().join().exitValue(), Path.of(args[0]).getFileName().toString());
    }
    System.out.println("== events");
    events.forEach(System.out::println);

    System.out.println("== locations and run configurations");
    for (ServiceMessage event : events) {
      // Only testStarted events are looked up, since those carry the locationHint and metainfo.
      if (!event.getMessageName().equals("testStarted")) {
        continue;
      }
      String[] hint = event.getAttributes().get("locationHint").split("://", 2);
      // The metainfo, e.g. "target=t;line=3", lets the provider choose the declaration on that
      // line.
      List<Location> locations = CidrDoctestTestLocationProvider.INSTANCE.getLocation(hint[0], hint[1], event.getAttributes().get("metainfo"),
                                                                                      project, new GlobalSearchScope());
      if (locations.isEmpty()) {
        System.out.println(event.getAttributes().get("nodeId") + ": no declaration found");
        continue;
      }
      // Only the first location is reported, read as a CidrTestLocation to reach its run scope.
      CidrTestScopeElement scope = ((CidrTestLocation)locations.get(0)).getScopeElement();
      System.out.println(event.getAttributes().get("nodeId") + ": " + where(locations.get(0)) + ", configuration '" + scope.getConfigurationName() +
                         "', pattern '" + scope.getPattern() + "', " + (scope.isTest() ? "a single test" : "not a single test"));
    }

    Icon icon = CidrDoctestIcons.DoctestTest;
    // The icon tests expect this to print 16x16.
    System.out.println("== icon: " + icon.getIconWidth() + "x" + icon.getIconHeight());
  }
}
