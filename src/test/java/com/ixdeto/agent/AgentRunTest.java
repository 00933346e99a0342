package com.ixdeto.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdeto.agent.dubbo.DubboExample;
import com.ixdeto.agent.web.WebExample;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs programs in JVMs started with the built agent jar and reads the traces that the CLog
 * stand-in prints.
 */
public class AgentRunTest {

    /**
     * Tests append "=prefixes" to this option to choose the classes whose methods are traced.
     */
    private static final String AGENT = "-javaagent:" + System.getProperty("agent.jar");
    /**
     * A program on the test classpath, used both as the main class and as a traced prefix.
     */
    private static final String TEST = "com.ixdeto.agent.Test";

    /**
     * Starts java with the arguments on this test's classpath, behind the agent jar, and returns
     * what it printed to standard output and to standard error.
     */
    private static String[] run(boolean withCLog, String... javaArgs) throws Exception {
        // The agent jar comes first on the classpath, followed by this JVM's own entries.
        StringBuilder classPath = new StringBuilder(System.getProperty("agent.jar"));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Without CLog, any entry containing "clog-stub" is dropped, so the child runs with no
            // CLog classes and the guarded hooks must stay silent.
            if (withCLog || !entry.contains("clog-stub")) {
                classPath.append(File.pathSeparator).append(entry);
            }
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classPath.toString()));
        command.addAll(Arrays.asList(javaArgs));
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe while
        // waitFor blocks.
        File out = File.createTempFile("agent", ".out");
        File err = File.createTempFile("agent", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String[] printed = {new String(Files.readAllBytes(out.toPath()), "UTF-8"),
                new String(Files.readAllBytes(err.toPath()), "UTF-8")};
        // Standard error is the assertion message, so a failing child shows its own error output.
        assertEquals(printed[1], 0, process.exitValue());
        return printed;
    }

    /**
     * For example, trace("main", "begins") gives ["[clog] trace 'main' begins"].
     */
    private static List<String> trace(String name, String... events) {
        List<String> lines = new ArrayList<>();
        for (String event : events) {
            lines.add("[clog] trace '" + name + "' " + event);
        }
        return lines;
    }

    /**
     * The closing quote and space in the prefix stop "GET /hello" from also matching a trace such
     * as "GET /hello2". Lines the program prints itself are ignored.
     */
    private static List<String> traceLines(String printed, String name) {
        List<String> lines = new ArrayList<>();
        for (String line : printed.split("\n")) {
            if (line.startsWith("[clog] trace '" + name + "' ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * JUnit creates a new test instance for each test, so the shared output must be static.
     */
    private static String webOutput;

    /**
     * Runs the web example once for both of its tests.
     */
    private static String webExample() throws Exception {
        if (webOutput == null) {
            // Tracing com.ixdeto.agent.web gives spans for the servlet and controller classes.
            webOutput = run(true, AGENT + "=com.ixdeto.agent.web", WebExample.class.getName())[0];
        }
        return webOutput;
    }

    @Test
    public void premainLogsItsStartAndTracesNoClassWithoutOption() throws Exception {
        // With no option the prefix list is empty, so the program's only standard output is its
        // own "null" line.
        String[] printed = run(true, AGENT, TEST);
        assertTrue(printed[1].contains("com.ixdeto.agent.PreMain premain"));
        assertEquals("null\n", printed[0]);
    }

    @Test
    public void mainIsATraceAndEachLoggingMethodASpan() throws Exception {
        // Spans are named by method long name. The three run spans nest inside the doHello span
        // because doHello calls run.
        String doHello = "span 'com.ixdeto.agent.Test.doHello(int)' com.ixdeto.agent.Test WEB_SERVICE ";
        String run = "span 'com.ixdeto.agent.Test.run(java.lang.String)' com.ixdeto.agent.Test WEB_SERVICE ";
        assertEquals(trace("main", "begins", doHello + "starts", "log OTHER INFO '' Hello 1",
                run + "starts", "log OTHER INFO '' do run 'first'", run + "stops",
                run + "starts", "log OTHER INFO '' do run 'second'", run + "stops",
                run + "starts", "log OTHER INFO '' do run 'third'", run + "stops",
                "log OTHER INFO '' Back Hello ", doHello + "stops", "ends"),
                traceLines(run(true, AGENT + "=" + TEST, TEST)[0], "main"));
    }

    @Test
    public void withoutCLogTheProgramRunsAsWithoutTheAgent() throws Exception {
        assertEquals(run(false, TEST)[0], run(false, AGENT + "=" + TEST, TEST)[0]);
    }

    @Test
    public void servletRequestIsATrace() throws Exception {
        // The servlet's trace is named by method and URI, and its doGet span comes from the traced
        // web prefix.
        String doGet = "span 'com.ixdeto.agent.web.WebExample$HelloServlet.doGet(javax.servlet.http.HttpServletRequest,"
                + "javax.servlet.http.HttpServletResponse)' com.ixdeto.agent.web.WebExample$HelloServlet WEB_SERVICE ";
        assertEquals(trace("GET /hello", "begins", doGet + "starts", "log OTHER INFO '' say hello", doGet + "stops", "ends"),
                traceLines(webExample(), "GET /hello"));
    }

    @Test
    public void controllerNamesTheRequestTraceAfterItsMapping() throws Exception {
        // The controller trace is named after its mapping "GET /items/{id}", not the requested
        // URI. The private check method is still traced as its own span.
        String controller = "span 'GET /items/{id}' com.ixdeto.agent.web.WebExample$ItemController WEB_SERVICE ";
        String check = "span 'com.ixdeto.agent.web.WebExample$ItemController.check(java.lang.String)' "
                + "com.ixdeto.agent.web.WebExample$ItemController WEB_SERVICE ";
        List<String> expected = new ArrayList<>();
        // Each of the two requests gets its own complete trace, in request order.
        for (String id : new String[] {"1", "2"}) {
            expected.addAll(trace("GET /items/{id}", "begins", controller + "starts", "log OTHER INFO '' find item " + id,
                    check + "starts", "log OTHER WARN '' item " + id + " is not cached", check + "stops",
                    controller + "stops", "ends"));
        }
        assertEquals(expected, traceLines(webExample(),
                "GET /items/{id}"));
    }

    @Test
    public void dubboProviderCallIsAServiceTrace() throws Exception {
        // Only Shelf is traced, so the find span comes from the Dubbo hook and is named by the
        // service's interface method. Its log lines are of type WEB_SERVICE.
        String printed = run(true, AGENT + "=com.ixdeto.agent.dubbo.DubboExample$Shelf", DubboExample.class.getName())[0];
        String take = "span 'com.ixdeto.agent.dubbo.DubboExample$Shelf.take(java.lang.String,int)' "
                + "com.ixdeto.agent.dubbo.DubboExample$Shelf WEB_SERVICE ";
        String find = "span 'ItemService.find(String, int)' com.ixdeto.agent.dubbo.DubboExample$ItemService WEB_SERVICE ";
        List<String> expected = new ArrayList<>();
        for (String call : new String[] {"2 pen", "1 cup"}) {
            expected.addAll(trace("ItemService.find(String, int)", "begins", take + "starts",
                    "log WEB_SERVICE INFO '' find " + call, take + "stops", find + "starts",
                    "log WEB_SERVICE INFO '' found " + call, find + "stops", "ends"));
        }
        assertEquals(expected, traceLines(printed, "ItemService.find(String, int)"));
        // The failed remove call opens and closes a trace with no spans or log lines between.
        assertEquals(trace("ItemService.remove(String)", "begins", "ends"),
                traceLines(printed, "ItemService.remove(String)"));
        // This text comes from DubboExample printing the RpcException message.
        assertTrue(printed.contains("failed: Failed to invoke remote proxy method remove"));
    }
}
