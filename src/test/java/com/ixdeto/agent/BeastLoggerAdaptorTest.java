package com.ixdeto.agent;

import static org.junit.Assert.assertEquals;

import com.beast.clog.models.thrift.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BeastLoggerAdaptorTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    @Before
    public void capturePrintedTraces() {
        // Runs before capture starts, so whatever it prints for state an earlier test left on this
        // thread stays out of the assertions.
        BeastLoggerAdaptor.endMain();
        // Autoflush makes each println reach the buffer before the assertions read it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    private static String lines(String... lines) {
        // A trailing newline matches the last println, so lines("a") is "a\n".
        return String.join("\n", lines) + "\n";
    }

    @Test
    public void warnAndErrorKeepTheirLevelAndOtherLevelsLogAsInfo() {
        // With no trace on the thread, this opens one named after the long name "Job.run()" and
        // starts a span with the same name.
        BeastLoggerAdaptor.beginMethod("Job", "run", "Job.run()", new Object[0]);
        for (Level level : new Level[] {Level.WARN, Level.ERROR, Level.DEBUG}) {
            // The level object doubles as the message, so each line's text is its level name.
            // DEBUG is logged as INFO.
            BeastLoggerAdaptor.processLoggingEvent(new LoggingEvent("", Logger.getRootLogger(), level, level, null));
        }
        BeastLoggerAdaptor.endMethod();
        assertEquals(lines("[clog] trace 'Job.run()' begins",
                "[clog] trace 'Job.run()' span 'Job.run()' Job WEB_SERVICE starts",
                "[clog] trace 'Job.run()' log OTHER WARN '' WARN",
                "[clog] trace 'Job.run()' log OTHER ERROR '' ERROR",
                "[clog] trace 'Job.run()' log OTHER INFO '' DEBUG",
                "[clog] trace 'Job.run()' span 'Job.run()' Job WEB_SERVICE stops",
                "[clog] trace 'Job.run()' ends"), printed.toString());
    }

    @Test
    public void aSecondTopLevelMethodOnTheThreadOpensItsOwnTraceAndSpan() {
        for (String text : new String[] {"first", "second"}) {
            // After the first endMethod, the next beginMethod gets a fresh trace, not the finished
            // one.
            BeastLoggerAdaptor.beginMethod("Job", "run", "Job.run()", new Object[0]);
            BeastLoggerAdaptor.processLoggingEvent(new LoggingEvent("", Logger.getRootLogger(), Level.INFO, text, null));
            BeastLoggerAdaptor.endMethod();
        }
        String once = lines("[clog] trace 'Job.run()' begins",
                "[clog] trace 'Job.run()' span 'Job.run()' Job WEB_SERVICE starts",
                "[clog] trace 'Job.run()' log OTHER INFO '' %s",
                "[clog] trace 'Job.run()' span 'Job.run()' Job WEB_SERVICE stops",
                "[clog] trace 'Job.run()' ends");
        assertEquals(String.format(once, "first") + String.format(once, "second"), printed.toString());
    }

    @Test
    public void controllerOnAThreadWithoutEventDoesNothing() {
        // With no event on the thread, only a console line is printed and no trace is opened.
        BeastLoggerAdaptor.beginController(Object.class, "item", "/items/{id}", new Object[0]);
        assertEquals(lines(" ======> begin controller /items/{id}"), printed.toString());
    }

    @Test
    public void linesLoggedBeforeTheTraceBeginsReachItInOrder() {
        // Logs on a TraceEvent are held until beginTrace and then replayed in order. The throwable
        // also prints its " --- log" line at replay time.
        TraceEvent traceEvent = new TraceEvent("job");
        traceEvent.log(LogLevel.INFO, "", "first");
        traceEvent.log(LogLevel.WARN, "", new IllegalStateException("second"));
        assertEquals("", printed.toString());
        traceEvent.beginTrace();
        assertEquals(lines("[clog] trace 'job' begins",
                "[clog] trace 'job' log OTHER INFO '' first",
                " --- log WARN java.lang.IllegalStateException: second",
                "[clog] trace 'job' log OTHER WARN '' java.lang.IllegalStateException: second"), printed.toString());
    }
}
