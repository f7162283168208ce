/*
 * Converts doctest's XML reporter output into test-tree events. Once an XML header has appeared,
 * each stdout line is reshaped by processLine and written into a pipe. A SAX parser reads that
 * pipe on a pooled thread. The handler from createHandler turns elements into service messages,
 * which process feeds back to the base converter through the last visitor seen. On termination the
 * pipe is closed, the parser is awaited, and the held-back process-finished line is replayed last.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.execution.testframework.sm.runner.GeneralIdBasedToSMTRunnerEventsConvertor;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.BooleanStack;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.testing.CidrMetaParam;
import com.jetbrains.cidr.execution.testing.CidrOutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestLog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fields marked volatile are shared between the process-output thread and the parser thread; the
 * handler's own fields are touched only by parser callbacks.
 */
public class CidrDoctestOutputToGeneralTestEventsConverter extends OutputToGeneralTestEventsConverter {

  @NonNls
  static private final String DOCTEST_TAG = "doctest";
  @NonNls
  static private final String TEST_SUITE_TAG = "TestSuite";
  @NonNls
  static private final String TEST_CASE_TAG = "TestCase";
  @NonNls
  static private final String SUBCASE_TAG = "SubCase";
  @NonNls
  static private final String OVERALL_RESULT_ASSERTS_TAG = "OverallResultsAsserts";
  @NonNls
  static private final String OVERALL_RESULTS_TEST_CASES_TAG = "OverallResultsTestCases";
  @NonNls
  static private final String EXPRESSION_TAG = "Expression";
  @NonNls
  static private final String ORIGINAL_TAG = "Original";
  @NonNls
  static private final String EXPANDED_TAG = "Expanded";
  @NonNls
  static private final String INFO_TAG = "Info";
  @NonNls
  static private final String TEXT_TAG = "Text";
  @NonNls
  static private final String MESSAGE_TAG = "Message";
  @NonNls
  static private final String EXCEPTION_TAG = "Exception";

  @NonNls
  static private final String NAME_ATTR = "name";
  @NonNls
  static private final String TAGS_ATTR = "tags";
  @NonNls
  static private final String DESCRIPTION_ATTR = "description";
  @NonNls
  static private final String TIMEOUT_ATTR = "timeout";
  @NonNls
  static private final String SKIPPED_ATTR = "skipped";
  @NonNls
  static private final String SHOULD_FAIL_ATTR = "should_fail";
  @NonNls
  static private final String MAY_FAIL_ATTR = "may_fail";
  @NonNls
  static private final String FILE_NAME_ATTR = "filename";
  @NonNls
  static private final String LINE_ATTR = "line";
  @NonNls
  static private final String TYPE_ATTR = "type";
  @NonNls
  static private final String SUCCESS_ATTR = "success";
  @NonNls
  static private final String SUCCESSES_ATTR = "successes";
  @NonNls
  static private final String FAILURES_ATTR = "failures";
  @NonNls
  static private final String EXPECTED_FAILURES_ATTR = "expected_failures";
  @NonNls
  static private final String CRASH_ATTR = "crash";
  @NonNls
  static private final String TEST_CASE_SUCCESS_ATTR = "test_case_success";
  @NonNls
  static private final String BINARY_ATTR = "binary";
  @NonNls
  static private final String VERSION_ATTR = "version";

  @NonNls
  static private final String OUT_INDENT = "  ";

  /**
   * Alternatives used by OPEN_TAG and CLOSE_TAG; a line whose tag or attribute name is outside
   * these lists does not match and is treated as free text.
   */
  private final static String[] ALL_TAGS =
    {DOCTEST_TAG, TEST_SUITE_TAG, TEST_CASE_TAG, SUBCASE_TAG, OVERALL_RESULT_ASSERTS_TAG, OVERALL_RESULTS_TEST_CASES_TAG, EXPRESSION_TAG,
      ORIGINAL_TAG, EXPANDED_TAG, INFO_TAG, TEXT_TAG, MESSAGE_TAG, EXCEPTION_TAG};
  private final static String[] ALL_ATTRS =
    {NAME_ATTR, DESCRIPTION_ATTR, TIMEOUT_ATTR, TAGS_ATTR, SUCCESS_ATTR, SUCCESSES_ATTR, FAILURES_ATTR, EXPECTED_FAILURES_ATTR, CRASH_ATTR,
      FILE_NAME_ATTR, LINE_ATTR, TYPE_ATTR, SKIPPED_ATTR, SHOULD_FAIL_ATTR, MAY_FAIL_ATTR, TEST_CASE_SUCCESS_ATTR,
      BINARY_ATTR, VERSION_ATTR};

  @NotNull
  private final CidrTestEventProcessor myEventProcessor;
  /**
   * Completes with true only when parsing reached the end of input without a SAX, configuration or
   * I/O error; stays null until the first XML stdout line arrives.
   */
  private volatile Future<Boolean> myXMLParser;
  /**
   * Write end of the pipe the parser reads; created together with myXMLParser and set to null once
   * closed on termination.
   */
  private volatile PipedOutputStream myPipedOutStream;
  /**
   * Visitor from the latest processServiceMessages call, reused by process when the parser thread
   * emits events.
   */
  private volatile ServiceMessageVisitor myVisitor;
  /**
   * Set by the first XML header and never cleared.
   */
  private volatile boolean myXMLStarted = false;
  /**
   * Cleared when the parser thread ends or a pipe write fails; after that, stdout lines fall
   * through to the base converter.
   */
  private volatile boolean myXMLParserInAction = true;
  private volatile String myProcessFinishedMessage;
  private final ExecutionConsole myConsole;

  private final String myTargetName;
  private static final String TAGS = StringUtil.join(ALL_TAGS, "|");
  /**
   * Whole line must end with one known tag and a newline; group 1 is text before the tag, group 2
   * the tag, group 3 its name, e.g. `hi<TestCase name="a" line="3">\n` gives "hi", the tag, and
   * "TestCase".
   */
  private static final Pattern OPEN_TAG = Pattern.compile(String.format("([^\\n]*)(\\s*<(%s)(?: (?:%s)\\=\"[^\"]*\")*\\/?>\\n)", TAGS, StringUtil.join(ALL_ATTRS, "|")));
  /**
   * Same split for closing tags, e.g. `out</SubCase>\n` gives "out", `</SubCase>\n`, "SubCase".
   */
  private static final Pattern CLOSE_TAG = Pattern.compile(String.format("([^\\n]*)(\\s*</(%s)>\\n)", TAGS));
  /**
   * One entry per open, non-self-closing tag seen in the stream; true when that tag is TestCase or
   * SubCase, so text inside it is test output.
   */
  private final BooleanStack myPrintfHolderStack = new BooleanStack();

  public CidrDoctestOutputToGeneralTestEventsConverter(@NotNull @NonNls String testFrameworkName,
                                                       @NotNull TestConsoleProperties consoleProperties,
                                                       @NotNull ExecutionConsole console,
                                                       @Nullable @NonNls String targetName) {
    super(testFrameworkName, consoleProperties);
    myConsole = console;
    myEventProcessor = new CidrTestEventProcessor(DOCTEST_TAG);
    myTargetName = targetName;
  }

  /**
   * Runs on the parser thread; each builder's text goes to the base implementation directly,
   * skipping the XML routing of the override below. A failure is logged and the remaining messages
   * in the list are skipped.
   */
  protected void process(@NotNull List<ServiceMessageBuilder> messages) {
    try {
      for (ServiceMessageBuilder each : messages) {
        super.processServiceMessages(each.toString(), ProcessOutputTypes.STDOUT, myVisitor);
      }
    }
    catch (Exception e) {
      CidrTestLog.LOG.error(e.getMessage());
    }
  }

  @Override
  protected boolean processServiceMessages(@NotNull String text, @NotNull Key outputType, @NotNull ServiceMessageVisitor visitor) {
    CidrOutputToGeneralTestEventsConverter.logOutput(text, outputType);
    myVisitor = visitor;
    // The header may arrive on any output type, but only stdout lines are fed to the parser.
    if (!myXMLStarted && isXMLHeader(text)) {
      myXMLStarted = true;
    }
    if (ProcessOutputType.isStdout(outputType) && myXMLStarted && myXMLParserInAction) {
      try {
        // First XML line lazily creates the pipe and starts the parser, so output before the
        // header never reaches it.
        if (myXMLParser == null) {
          myPipedOutStream = new PipedOutputStream();
          PipedInputStream pipedInStream = new PipedInputStream(myPipedOutStream);
          myXMLParser = ApplicationManager.getApplication().executeOnPooledThread(() -> {
            boolean success = false;
            try {
              SAXParserFactory parserFactory = SAXParserFactory.newInstance();
              // External general and parameter entities are not resolved while parsing.
              parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              parserFactory.newSAXParser().parse(pipedInStream, createHandler());
              success = true;
            }
            catch (SAXParseException sax) {
              // Malformed XML ends parsing quietly; the finally block then stops routing stdout to
              // the parser.
              CidrTestLog.LOG.debug(sax);
            }
            catch (ParserConfigurationException|IOException parseException) {
              // The JDK's piped input reports "Pipe broken" when the writing thread is gone, so
              // that case is logged at debug level only.
              if ("Pipe broken".equals(parseException.getMessage())) {
                CidrTestLog.LOG.debug(parseException);
              } else {
                CidrTestLog.LOG.error(parseException);
              }
            }
            finally {
              try {
                pipedInStream.close();
              }
              catch (IOException closeException) {
                CidrTestLog.LOG.debug(closeException);
              }
              // Makes later stdout lines fall back to the base converter.
              myXMLParserInAction = false;
            }
            return success;
          });
        }
        processLine(text);
        return true;
      }
      catch (IOException e) {
        // A failed pipe write disables XML routing, and this line is returned unconsumed.
        myXMLParserInAction = false;
        CidrTestLog.LOG.error(e);
      }
    }
    else if (outputType == ProcessOutputTypes.SYSTEM) {
      // The process-finished line is held back and replayed on termination, after parsing ends, so
      // it appears after all test events.
      if (CidrOutputToGeneralTestEventsConverter.PROCESS_FINISHED_PATTERN.matcher(text).matches()) {
        myProcessFinishedMessage = text;
        return true;
      }
      else if (text.equals("\n")) {
        // A lone newline on system output is swallowed.
        return true;
      }
    }
    return false;
  }

  /**
   * Reshapes one output line into well-formed XML for the parser, tracking which tags are open so
   * that printed text between them can be wrapped.
   */
  private void processLine(@NotNull @NonNls String text) throws IOException {
    @NonNls String trimmed = text.trim();

    // A self-closing skipped TestCase is split into an open tag and a close tag that each go
    // through the normal path, so the stack push and pop stay paired; each recursive call does its
    // own flush.
    if (trimmed.startsWith("<" + TEST_CASE_TAG) && trimmed.endsWith(" " + SKIPPED_ATTR +"=\"true\"/>")) {
      processLine(trimmed.substring(0, trimmed.length() - "/>".length()) + ">\n");
      processLine("</" + TEST_CASE_TAG + ">\n");
      return;
    } else if (isXMLHeader(text)) {
      passToParser(text);
    } else {
      // Decided before this line's tag is applied, so text ahead of `</TestCase>` counts as inside
      // the case, while text ahead of `<TestCase ...>` uses the enclosing context.
      boolean isInPrintfTag = !myPrintfHolderStack.isEmpty() && myPrintfHolderStack.peek();

      Matcher matcher = OPEN_TAG.matcher(text);
      if (matcher.matches()) {
        processTag(isInPrintfTag, true, matcher);
      } else {
        matcher = CLOSE_TAG.matcher(text);
        if (matcher.matches()) {
          processTag(isInPrintfTag, false, matcher);
        } else {
          processFreeText(isInPrintfTag, text);
        }
      }
    }
    // Flushing wakes the parser thread waiting on the pipe.
    myPipedOutStream.flush();
  }

  @Contract(pure = true)
  private static boolean isXMLHeader(@NonNls @Nullable String text) {
    return text != null && text.startsWith("<?xml version=");
  }

  /**
   * Sends the text preceding the tag first, then updates the nesting stack, then passes the tag
   * itself, keeping stream order.
   */
  private void processTag(boolean isInPrintfTag, boolean isOpenTag, @NotNull Matcher matcher) throws IOException {
    String freeText = matcher.group(1);
    String tagContext = matcher.group(2);
    String tagName = matcher.group(3);

    processFreeText(isInPrintfTag, freeText.trim());

    if (isOpenTag) {
      // A self-closing tag has no close tag to pop its entry, so it pushes none.
      if (!tagContext.trim().endsWith("/>")) {
        myPrintfHolderStack.push(isPrintfHolder(tagName));
      }
    } else {
      // Every close tag pops, relying on opens and closes arriving paired.
      myPrintfHolderStack.pop();
    }
    passToParser(tagContext);
  }

  private void processFreeText(boolean isInPrintfTag, @NotNull String freeText) throws IOException {
    if (freeText.length() == 0) {
      return;
    }
    // Inside a TestCase or SubCase, printed text is XML-escaped and wrapped as a Message element
    // so the handler reports it under the running test; elsewhere it goes through unchanged.
    passToParser(isInPrintfTag ? String.format("<%s>%s</%s>", MESSAGE_TAG, StringUtil.escapeXmlEntities(freeText), MESSAGE_TAG)
                               : freeText);
  }

  private static boolean isPrintfHolder(@NotNull String tag) {
    return TEST_CASE_TAG.equals(tag) || SUBCASE_TAG.equals(tag);
  }

  private void passToParser(@NonNls @NotNull String text) throws IOException {
    myPipedOutStream.write(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Pipe close must come before waiting on the future: closing ends the parser's input so get()
   * can return. The finished message is then replayed after all parsed events.
   */
  @Override
  public void flushBufferOnProcessTermination(int exitCode) {
    CidrTestLog.LOG.debug("flushBufferOnProcessTermination");
    if (myPipedOutStream != null) {
      try {
        myPipedOutStream.close();
      }
      catch (IOException e) {
        CidrTestLog.LOG.debug(e);
      }
      finally {
        myPipedOutStream = null;
      }
    }

    if (myXMLParser != null) {
      try {
        Boolean isSuccessXMLParsing = myXMLParser.get();
        if (CidrTestLog.LOG.isDebugEnabled()) {
          CidrTestLog.LOG.debug("parsing finished:" + isSuccessXMLParsing.toString());
        }
      }
      catch (InterruptedException|ExecutionException e) {
        CidrTestLog.LOG.error(e);
      }
      finally {
        myXMLParser = null;
        // Any stdout arriving after this is handled by the base converter.
        myXMLParserInAction = false;
      }
    }
    // Replayed whether or not any XML came, after all test events.
    GeneralTestEventsProcessor processor = getProcessor();
    if (processor != null && myProcessFinishedMessage != null) {
      processor.onUncapturedOutput(myProcessFinishedMessage, ProcessOutputTypes.SYSTEM);
    }
    // Only in unit-test mode it blocks until the console has applied pending text.
    transferTextToConsoleViewInTest();
    super.flushBufferOnProcessTermination(exitCode);
  }

  private void transferTextToConsoleViewInTest() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // to wait for transfer text to consoleViewInTest which can be obtained through console
      UIUtil.invokeAndWaitIfNeeded(
        (Runnable)() ->
          ((ConsoleViewImpl)((SMTRunnerConsoleView)myConsole).getConsole()).waitAllRequests());
    }
  }

  @NotNull
  @Contract(pure = true)
  private DefaultHandler createHandler() {
    // Tracks an open-test stack, builds node ids from it, and emits start, output, error and
    // finish events. Finish events are deferred in a sections stack so that repeated entries into
    // the same node merge into one result.
    return new DefaultHandler() {

      // Prefix of every node id; an id equal to it means no test is open.
      private static final String ROOT_NODE_ID = "0";

      // Finished id to replacement id, so a later node with the same name path gets a new id;
      // getCurrentNodeId follows the chain.
      final Map<String, String> myRenamedClosedNodeIds = new HashMap<>();
      // One entry per open TestSuite, TestCase or SubCase element, outermost first.
      final Stack<TestState> myTestStatesStack = new Stack<>();
      // Pending results keyed by node id, kept until closeAllOpenSections emits them.
      final HashMap<String, TestEnd> myTestResults = new HashMap<>();

      // Accumulated Info lines, each prefixed by a newline and indent, until an Expanded,
      // Expression, Exception or Message end prints them.
      final StringBuilder myInfoMessageWithNewLineAndIndent = new StringBuilder();

      // Expression type attribute of the current failing expression, printed before the Original
      // text.
      String myExpressionPrefix;
      // Suppresses Exception reporting inside a failing expression, since reportError already ran
      // for it.
      boolean myInErrorExpression = false;
      // Type of the current Message, or the crash/throw header of an Exception; reset to empty
      // when either ends.
      String myMessageType = "";
      // Character data since the most recent start or reset.
      final StringBuilder myText = new StringBuilder();

      // Success of the innermost open node; cleared by errors and ANDed into the parent when the
      // node ends.
      boolean mySuccess = true;
      long myStartTimeInMs;
      // Suite whose start is held back until a non-skipped test starts inside it, so suites with
      // no run tests are never shown.
      TestState myPostponedSuite = null;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) {
        GeneralTestEventsProcessor processor = getProcessor();
        if (processor == null) {
          CidrTestLog.LOG.debug("startElement: processor was disposed");
          return;
        }
        // Text is collected only since the latest opening tag.
        myText.setLength(0);
        if (CidrTestLog.LOG.isDebugEnabled()) {
          CidrTestLog.LOG.debug("{startElement" + qName);
        }

        if (TEST_SUITE_TAG.equals(qName) || TEST_CASE_TAG.equals(qName) || SUBCASE_TAG.equals(qName)) {
          startTest(processor, attributes, TEST_SUITE_TAG.equals(qName));
        } else if (OVERALL_RESULT_ASSERTS_TAG.equals(qName)) {
          // Any nonzero failure count in the overall totals marks the current state failed.
          mySuccess &= "0".equals(attributes.getValue(FAILURES_ATTR)); //NON-NLS
        } else if (OVERALL_RESULTS_TEST_CASES_TAG.equals(qName)) {
          mySuccess &= "0".equals(attributes.getValue(FAILURES_ATTR)); //NON-NLS
        } else if (EXPRESSION_TAG.equals(qName) && !"true".equals(attributes.getValue(SUCCESS_ATTR))) {  //NON-NLS
          reportError(processor, attributes, "");
          myExpressionPrefix = attributes.getValue(TYPE_ATTR);
          myInErrorExpression = true;
        } else if (EXCEPTION_TAG.equals(qName) && !myInErrorExpression) {
          // A crash attribute of "true" chooses the crash header; otherwise the thrown-exception
          // header is used.
          myMessageType = "true".equals(attributes.getValue(CRASH_ATTR)) ? "test case CRASHED:" : "test case THREW exception:";

          reportError(processor, attributes, "");
        } else if (MESSAGE_TAG.equals(qName)) {
          myMessageType = StringUtil.notNullize(attributes.getValue(TYPE_ATTR));
        }
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        myText.append(ch, start, length);
      }

      @Override
      public void endElement(String uri, String localName, String qName) {
        GeneralTestEventsProcessor processor = getProcessor();
        if (processor == null) {
          CidrTestLog.LOG.debug("endElement: processor was disposed");
          return;
        }
        if (CidrTestLog.LOG.isDebugEnabled()) {
          CidrTestLog.LOG.debug("}endElement " + qName);
        }

        if (TEST_SUITE_TAG.equals(qName) || TEST_CASE_TAG.equals(qName) || SUBCASE_TAG.equals(qName)) {
          endTest(processor);
        } else if (TEXT_TAG.equals(qName)) {
          // Type "ERROR" routes to error output; e.g. a type of "WARNING" with text "x" gives
          // "WARNING: x\n" on standard output.
          boolean toStd = !myMessageType.contains("ERROR");
          outMessage(processor, (myMessageType.isEmpty() ? "" : (myMessageType + ": ")) + myText.toString().trim() + '\n', toStd);
          myText.setLength(0);
        } else if (INFO_TAG.equals(qName)) {
          addInfo(myText.toString());
          myText.setLength(0);
        } else if (ORIGINAL_TAG.equals(qName)) {
          // For example, type "CHECK" with original "a == b" prints "  CHECK(a == b)" to error
          // output.
          outMessage(processor, OUT_INDENT + StringUtil.notNullize(myExpressionPrefix) + '(' + myText.toString().trim() + ')', false);
        } else if (EXPRESSION_TAG.equals(qName)) {
          myExpressionPrefix = null;
          myInErrorExpression = false;
          // Info not already printed by an Expanded element is flushed here.
          if (myInfoMessageWithNewLineAndIndent.length() != 0) {
            outMessageWithInfoHeader(processor, "with message:", false);
          }
        } else if (EXCEPTION_TAG.equals(qName)) {
          // The exception text becomes an indented line under the crash or throw header.
          outMessageWithInfoHeader(processor, myMessageType, false);
          myMessageType = "";
        } else if (EXPANDED_TAG.equals(qName)) {
          @NonNls StringBuilder message = new StringBuilder();
          @NonNls String expansion = myText.toString().trim();
          myText.setLength(0);
          // For example, "1 == 2" produces "\nwith expansion:\n  1 == 2", followed by any info
          // lines and a final newline.
          if (expansion.length() != 0) {
            message.append("\nwith expansion:\n").append(OUT_INDENT).append(expansion);
          }
          if (myInfoMessageWithNewLineAndIndent.length() != 0) {
            message.append("\nwith message:").append(myInfoMessageWithNewLineAndIndent);
            myInfoMessageWithNewLineAndIndent.setLength(0);
          }
          message.append('\n');
          outMessage(processor, message.toString(), false);
        } else if (MESSAGE_TAG.equals(qName)) {
          boolean toStd = !myMessageType.contains("ERROR");
          // An ERROR message also marks the current node failed.
          mySuccess &= toStd;
          // Text that the test printed comes wrapped in a Message of its own, with no Text element.
          if (!myText.toString().trim().isEmpty()) {
            outMessage(processor, myText.toString(), toStd);
            myText.setLength(0);
          }
          if (myInfoMessageWithNewLineAndIndent.length() != 0) {
            outMessageWithInfoHeader(processor, "with message:", toStd);
          }
          myMessageType = "";
        }
      }

      private void addInfo(@NotNull String text) {
        myInfoMessageWithNewLineAndIndent.append('\n').append(OUT_INDENT).append(text.trim());
      }

      // Appends the current element text as a last info line, then prints header plus all info
      // lines and clears the buffer.
      private void outMessageWithInfoHeader(GeneralTestEventsProcessor processor, @NonNls String header, boolean std) {
        addInfo(myText.toString());
        myText.setLength(0);
        String message = header + myInfoMessageWithNewLineAndIndent + '\n';
        myInfoMessageWithNewLineAndIndent.setLength(0);
        outMessage(processor, message, std);
      }

      private void outMessage(GeneralTestEventsProcessor processor, String message, boolean toStd) {
        // Uses the top of the test stack, so it needs an open test node.
        String testName = getCurrentNodePresentableName();
        String nodeId = getCurrentNodeId();

        process(toStd ? myEventProcessor.testStdOut(testName, nodeId, message) : myEventProcessor.testErrOut(testName, nodeId, message));
      }

      // Marks the current node failed and sends an error to it; e.g. filename "t.cpp" and line
      // "12" give the prefix "t.cpp:12: Failure:".
      private void reportError(@NotNull GeneralTestEventsProcessor processor, @NotNull Attributes attributes, @NotNull String message) {
        assert processor instanceof GeneralIdBasedToSMTRunnerEventsConvertor;
        mySuccess = false;
        @NonNls String file = attributes.getValue(FILE_NAME_ATTR);
        @NonNls String line = attributes.getValue(LINE_ATTR);
        @NonNls String prefix = (file != null && line != null) ? String.format("%s:%s: Failure:", file, line) : "Failure:";

        ((GeneralIdBasedToSMTRunnerEventsConvertor)processor).onError(getCurrentNodeId(), "", prefix + message, false);
      }

      // Pushes a state that saves the parent's success and start time, then resets both for the
      // new node.
      private void startTest(GeneralTestEventsProcessor processor, @NotNull Attributes _attributes, boolean isSuite) {
        Map<String, String> attributes = createMap(_attributes);

        boolean skipped = isSkipped(attributes);
        if (isSuite) {
          myPostponedSuite = null;
        } else if (!skipped && myPostponedSuite != null) {
          process(myEventProcessor.testStarted(getPresentableNodeName(myPostponedSuite.myAttributes),
                                      myPostponedSuite.myParentId,
                                      getCurrentNodeId(),
                                      getLocationFromId(),
                                      getMetainfo(myPostponedSuite.myAttributes)));
          myPostponedSuite = null;
        }

        String parentId = getCurrentNodeId();

        myTestStatesStack.push(new TestState(parentId, attributes, mySuccess, myStartTimeInMs));

        mySuccess = true;
        myStartTimeInMs = System.currentTimeMillis();

        // A suite's own start is always postponed; a skipped test is pushed but never reported.
        if (isSuite) {
          myPostponedSuite = myTestStatesStack.peek();
        } else if (skipped) {
          return;
        } else {
          String nodeId = getCurrentNodeId();

          if (mySectionsEndIdStack.size() != 0) {
            // Re-entering the node that just ended, e.g. case "0[S][c]" after its first SubCase
            // inside suite S, reuses the pending result: no second start is sent and its later end
            // merges into it.
            if (nodeId.equals(mySectionsEndIdStack.peek())) {
              mySectionsEndIdStack.pop();
              return;
            }

            // Any other start first emits finishes for all pending sections, e.g. the earlier
            // SubCase, so that sibling ends before the new node starts.
            closeAllOpenSections(processor);
          }

          String location = getLocationFromId();

          process(myEventProcessor.testStarted(getPresentableNodeName(attributes), parentId, nodeId, location, getMetainfo(attributes)));
        }
      }

      // Values saved when a node opens; success and start time belong to the enclosing node and
      // are restored when this one closes.
      class TestState {

        final String myParentId;
        @NotNull
        final Map<String, String> myAttributes;
        final boolean mySuccess;
        final long myStartTimeInMs;

        TestState(@NotNull String parentId,
                  @NotNull Map<String, String> attributes,
                  boolean success,
                  long startTimeInMs) {
          myParentId = parentId;
          myAttributes = attributes;
          mySuccess = success;
          myStartTimeInMs = startTimeInMs;
        }
      }

      // Pending finish for one node id; reruns of the same node add their durations and AND their
      // success.
      class TestEnd {

        final String myNodePresentableName;
        final String myNodeId;
        int myDurationInMs;
        boolean mySuccess;

        @Contract(pure = true)
        TestEnd(@NotNull String nodePresentableName, @NotNull String nodeId, int durationInMs, boolean success) {
          myNodePresentableName = nodePresentableName;
          myNodeId = nodeId;
          myDurationInMs = durationInMs;
          mySuccess = success;
        }

        void update(int durationInMs, boolean success) {
          myDurationInMs += durationInMs;
          mySuccess &= success;
        }

        /**
         * Emits the finish event and renames the id, so later starts with the same path become new
         * nodes.
         */
        void processEnd(GeneralTestEventsProcessor processor) {
          // a later node with the same path gets a fresh id instead of the finished one
          myRenamedClosedNodeIds.put(myNodeId, myNodeId + CidrDoctestTestLinker.DUPLICATE_TAIL);
          process(myEventProcessor.testFinished(myNodePresentableName, myNodeId, Integer.toString(myDurationInMs), mySuccess));
        }
      }

      // Ids of ended nodes whose finish events are deferred, in the order they ended.
      final Stack<String> mySectionsEndIdStack = new Stack<>();

      // Keeps only line, skipped and name; absent attributes map to null.
      private Map<String, String> createMap(Attributes attributes) {
        Map<String, String> ret = new HashMap<>();
        final String[] attrs = {LINE_ATTR, SKIPPED_ATTR, NAME_ATTR};
        for (String attr : attrs) {
          ret.put(attr, attributes.getValue(attr));
        }
        return ret;
      }

      private boolean isSkipped(@NotNull Map<String, String> attributes) {
        return "true".equals(attributes.get(SKIPPED_ATTR));
      }

      @NotNull
      @NonNls
      private String getMetainfo(@NotNull Map<String, String> attributes) {
        return CidrMetaParam.serialize(Pair.pair("target", myTargetName), Pair.pair("line", attributes.get(LINE_ATTR)));
      }

      @NotNull
      private String getPresentableNodeName(@NotNull Map<String, String> attributes) {
        return StringUtil.notNullize(attributes.get(NAME_ATTR), CidrDoctestTestLinker.getNoName());
      }

      @NotNull
      private String getPatternNodeName(@NotNull Map<String, String> attributes) {
        // Used for ids: a missing name becomes empty, e.g. "0[]", while the shown name falls back
        // to getNoName().
        return StringUtil.notNullize(attributes.get(NAME_ATTR));
      }

      // The node id must be read before popping, since it is derived from the stack.
      private void endTest(GeneralTestEventsProcessor processor) {
        String nodeId = getCurrentNodeId();
        final TestState testState = myTestStatesStack.pop();

        Runnable resetCurrentState = () -> {
          // A failed child makes its parent fail; the parent's start time is restored for its own
          // duration.
          mySuccess &= testState.mySuccess;
          myStartTimeInMs = testState.myStartTimeInMs;
        };

        // A suite that never started a test, or a skipped test, leaves no result and no finish
        // event.
        if (testState == myPostponedSuite || isSkipped(testState.myAttributes)) {
          resetCurrentState.run();
          return;
        }

        // Elapsed time since this node's start, truncated to int milliseconds.
        int duration = (int)(System.currentTimeMillis() - myStartTimeInMs);
        TestEnd end = myTestResults.get(nodeId);

        if (end == null) {
          myTestResults.put(nodeId, new TestEnd(getPresentableNodeName(testState.myAttributes), nodeId, duration, mySuccess));
        } else {
          end.update(duration, mySuccess);
        }

        resetCurrentState.run();

        // Finish is deferred; when the ended node sits directly under the root, all pending
        // finishes are emitted, innermost entries first because they ended first.
        mySectionsEndIdStack.push(nodeId);
        String parentId = getCurrentNodeId();
        if (ROOT_NODE_ID.equals(parentId) && mySectionsEndIdStack.size() != 0) {
          closeAllOpenSections(processor);
        }
      }

      private void closeAllOpenSections(GeneralTestEventsProcessor processor) {
        // Iterates in push order, so a SubCase finishes before its TestCase and that before its
        // suite.
        mySectionsEndIdStack.forEach(endNodeId -> {
          TestEnd end = myTestResults.get(endNodeId);
          assert end != null;
          end.processEnd(processor);
          myTestResults.remove(endNodeId);
        });
        mySectionsEndIdStack.clear();
      }

      @NotNull
      private String getLocationFromId() {
        String nodeId = getCurrentNodeId();
        // Location is the id without the root prefix, e.g. "0[S][c]" gives "[S][c]"; the root
        // gives an empty string.
        return nodeId.equals(ROOT_NODE_ID) ? "" : nodeId.substring(ROOT_NODE_ID.length());
      }

      @NotNull
      private String getCurrentNodePresentableName() {
        return getPresentableNodeName(myTestStatesStack.peek().myAttributes);
      }

      @NotNull
      private String getCurrentNodeId() {
        StringBuilder path = new StringBuilder();
        path.append(ROOT_NODE_ID);
        // Builds "0" followed by each open node's escaped name in brackets, outermost first.
        myTestStatesStack.forEach(testState -> path.append('[').append(CidrDoctestTestLinker.escapeCommandChars(getPatternNodeName(testState.myAttributes))).append(']'));
        String id = path.toString();
        // Follows renames repeatedly: "0[a]" may map to "0[a]" plus tail, and that id to a further
        // tail after it also finishes.
        while (myRenamedClosedNodeIds.containsKey(id)) {
          id = myRenamedClosedNodeIds.get(id);
        }
        return id;
      }
    };
  }
}
