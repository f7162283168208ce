/*
 * Feeds doctest XML reports, as text blocks, through DoctestExample.convert and checks the event
 * stream it yields. Each test reduces the events to "name nodeId" lines with summary, then checks
 * single attributes by their index in the stream. The tests cover text around the report,
 * failures, skipped cases, re-entered subcases, crashes, and output with no report at all.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import java.util.List;
import java.util.stream.Collectors;

import doctest.DoctestExample;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CidrDoctestOutputToGeneralTestEventsConverterTest {
  /**
   * Each text line is passed without its terminator, as main does, with target name "t", which
   * then shows up as target=t in the metainfo.
   */
  private static List<ServiceMessage> convert(String output, int exitCode) {
    return DoctestExample.convert(output.lines().collect(Collectors.toList()), () -> exitCode, "t");
  }

  private static String summary(List<ServiceMessage> events) {
    // Output events have no nodeId, so their text is shown instead; because that text ends in a
    // newline, joining with "\n" leaves an empty line after it in the expected summaries.
    return events.stream().map(e -> e.getMessageName() + " " + e.getAttributes().getOrDefault("nodeId", e.getAttributes().get("text")))
      .collect(Collectors.joining("\n"));
  }

  @Test
  void reportBecomesTestTreeEvents() {
    List<ServiceMessage> events = convert("""
      before the report
      <?xml version="1.0" encoding="UTF-8"?>
      <doctest binary="./t" version="2.4.9">
        <TestSuite name="s">
          <TestCase name="passes" filename="t.cpp" line="3">
      hello
            <OverallResultsAsserts successes="1" failures="0" test_case_success="true"/>
          </TestCase>
          <TestCase name="fails" filename="t.cpp" line="6">
            <Expression success="false" type="CHECK" filename="t.cpp" line="7">
              <Original>
                1 == 2
              </Original>
              <Expanded>
                1 == 2
              </Expanded>
            </Expression>
            <OverallResultsAsserts successes="0" failures="1" test_case_success="false"/>
          </TestCase>
          <TestCase name="skipped" filename="t.cpp" line="9" skipped="true"/>
        </TestSuite>
        <OverallResultsAsserts successes="1" failures="1"/>
        <OverallResultsTestCases successes="1" failures="1" skipped="1"/>
      </doctest>
      """, 1);
    // Node ids are "0" followed by the bracketed path, so suite s is 0[s]. The skipped case yields
    // no events at all, and the failure of fails also fails its suite.
    assertEquals("""
                   output before the report

                   testStarted 0[s]
                   testStarted 0[s][passes]
                   testStdOut 0[s][passes]
                   testFinished 0[s][passes]
                   testStarted 0[s][fails]
                   error 0[s][fails]
                   testStdErr 0[s][fails]
                   testStdErr 0[s][fails]
                   testFailed 0[s][fails]
                   testFinished 0[s][fails]
                   testFailed 0[s]
                   testFinished 0[s]
                   output Process finished with exit code 1
                   """, summary(events));
    // Event 2 is testStarted of [s][passes], and its hint is the protocol followed by the node
    // path.
    assertEquals("doctest://[s][passes]", events.get(2).getAttributes().get("locationHint"));
    // The target comes from the name given to convert, and the line from the TestCase's line
    // attribute.
    assertEquals("target=t;line=3", events.get(2).getAttributes().get("metainfo"));
    assertEquals("hello\n", events.get(3).getAttributes().get("out"));
    // Event 6 is the error of fails, whose stack trace is the Expression's filename and line
    // followed by " Failure:".
    assertEquals("t.cpp:7: Failure:", events.get(6).getAttributes().get("stackTrace"));
    // The first stderr line renders the assertion as its type around the Original text, indented
    // by two spaces.
    assertEquals("  CHECK(1 == 2)", events.get(7).getAttributes().get("out"));
    // OverallResults lines are consumed by the converter and never leak into any output text.
    assertFalse(events.stream().anyMatch(e -> String.valueOf(e.getAttributes().get("out")).contains("OverallResults")));
  }

  @Test
  void reenteredSubcaseStaysOneNodeAndCrashFailsIt() {
    // The second SubCase "a" at the same line maps to the same node [a] rather than a new one, so
    // a2 becomes a sibling of a1 under it. The crash fails a2, and that failure spreads to a, c
    // and the unnamed suite, whose node is 0[].
    List<ServiceMessage> events = convert("""
      <?xml version="1.0" encoding="UTF-8"?>
      <doctest binary="./t" version="2.4.9">
        <TestSuite>
          <TestCase name="c" filename="t.cpp" line="1">
            <SubCase name="a" filename="t.cpp" line="2">
              <SubCase name="a1" filename="t.cpp" line="3">
              </SubCase>
            </SubCase>
            <SubCase name="a" filename="t.cpp" line="2">
              <SubCase name="a2" filename="t.cpp" line="4">
                <Exception crash="true">
                  SIGSEGV
                </Exception>
              </SubCase>
            </SubCase>
            <OverallResultsAsserts successes="0" failures="0" test_case_success="false"/>
          </TestCase>
        </TestSuite>
        <OverallResultsAsserts successes="0" failures="0"/>
        <OverallResultsTestCases successes="0" failures="1" skipped="0"/>
      </doctest>
      """, 139);
    assertEquals("""
                   testStarted 0[]
                   testStarted 0[][c]
                   testStarted 0[][c][a]
                   testStarted 0[][c][a][a1]
                   testFinished 0[][c][a][a1]
                   testStarted 0[][c][a][a2]
                   error 0[][c][a][a2]
                   testStdErr 0[][c][a][a2]
                   testFailed 0[][c][a][a2]
                   testFinished 0[][c][a][a2]
                   testFailed 0[][c][a]
                   testFinished 0[][c][a]
                   testFailed 0[][c]
                   testFinished 0[][c]
                   testFailed 0[]
                   testFinished 0[]
                   output Process finished with exit code 139
                   """, summary(events));
    // Event 7 is the stderr of a2, holding the crash text with the exception's content indented.
    assertEquals("test case CRASHED:\n  SIGSEGV\n", events.get(7).getAttributes().get("out"));
  }

  @Test
  void printedTextAfterSelfClosingTagStaysWithItsTest() {
    // Text printed after a self-closing tag still belongs to the open test case c.
    List<ServiceMessage> events = convert("""
      <?xml version="1.0" encoding="UTF-8"?>
      <doctest binary="./t" version="2.4.9">
        <TestSuite>
          <TestCase name="c" filename="t.cpp" line="1">
            <Message type="WARNING" filename="t.cpp" line="2">
              <Text/>
            </Message>
      after
            <OverallResultsAsserts successes="0" failures="0" test_case_success="true"/>
          </TestCase>
        </TestSuite>
      </doctest>
      """, 0);
    // Event 3 carries that printed line as output of the test, with its newline restored.
    assertEquals("after\n", events.get(3).getAttributes().get("out"));
  }

  @Test
  void processFinishedComesLastWithoutReport() {
    // With no XML in the output, every line passes through as plain output, and the
    // process-finished line still comes last.
    assertEquals("""
                   output plain text only

                   output Process finished with exit code 3
                   """, summary(convert("plain text only", 3)));
  }
}
