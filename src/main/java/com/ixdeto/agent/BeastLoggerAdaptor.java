/*
 * Static hooks keep one TraceEvent per thread in a ThreadLocal and turn entry points, servlet
 * requests, controllers, Dubbo calls and plain methods into traces with nested invocation spans.
 * Begin hooks create or replace the thread's event, or push onto its invocation stack. endMethod
 * pops one invocation, and the end and fail hooks end them all and drop the event.
 * beginServletService must run before beginController, which reuses the request event it stored.
 * processLoggingEvent sends log4j events to the current trace, starting the trace and current span
 * first when they were deferred.
 */
package com.ixdeto.agent;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.beast.clog.agent.trace.ITrace;
import com.beast.clog.models.thrift.LogLevel;
import com.beast.clog.models.thrift.LogType;

import java.util.Deque;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 日志
 */
public class BeastLoggerAdaptor {

    /**
     * Set to false at startup when the tracing config class cannot be loaded; read and written
     * only through the synchronized accessors below.
     */
    private static boolean hasCLog = true;
    /**
     * Set to null by closeCurrentTrace, so the next hook on a reused thread starts from a fresh
     * event.
     */
    private static ThreadLocal<TraceEvent> traceEventLocal = new ThreadLocal<>();

    /**
     * Does nothing when the thread has no event, so an end hook without a matching begin is
     * harmless.
     */
    private static void closeCurrentTrace() {
        TraceEvent traceEvent = traceEventLocal.get();
        if (traceEvent != null) {
            traceEvent.popAndClearAllEvents();
            traceEventLocal.set(null);
        }
    }

    /**
     * 入口点，开始跟踪
     */
    public static void beginMain(String className,
                                 String methodName,
                                 String methodLongName,
                                 Object[] args) {
        // The root invocation is pushed without calling begin, so its span opens only when
        // processLoggingEvent first logs under it.
        TraceEvent traceEvent = new TraceEvent(methodName, LogType.OTHER);
        ITrace trace = traceEvent.beginTrace();
        traceEvent.pushInvocationEvent(new InvocationEvent(trace, className, methodName, methodLongName, args));
        traceEventLocal.set(traceEvent);
    }

    /**
     * 入口点结束，关闭跟踪
     */
    public static void endMain() {
        closeCurrentTrace();
    }

    public static void beginServletService(HttpServletRequest req,
                                           HttpServletResponse resp) {
        // Only method and URI are kept and no tracer is requested yet, so beginController can
        // still rename the trace before it starts.
        String uri = req.getRequestURI();
        String method = req.getMethod();

        HttpRequestEvent requestEvent = new HttpRequestEvent(method, uri);
        traceEventLocal.set(requestEvent);
    }

    public static void endServletService(HttpServletRequest req,
                                         HttpServletResponse resp) {

        closeCurrentTrace();
    }

    /**
     * Returns unchanged unless beginServletService left a request event on this thread; for method
     * GET and path "/users" the trace and root invocation are named "GET /users".
     */
    public static void beginController(Class clazz, String methodName, String path, Object[] args) {
        System.out.println(" ======> begin controller " + path);
        TraceEvent traceEvent = traceEventLocal.get();

        HttpRequestEvent requestEvent = null;
        try {
            // The cast fails for any non-request event and the method returns.
            requestEvent = (HttpRequestEvent)traceEvent;
        } catch (Throwable th) {
            return;
        }
        if (requestEvent == null) {
            return;
        }
        String httpMethod = requestEvent.getMethod();
        String logName = httpMethod + " " + path;
        // The name must be set before beginTrace, because the tracer is looked up by the current
        // name and kept once created.
        traceEvent.setTraceName(logName);
        traceEvent.beginTrace();
        InvocationEvent invocationEvent
                = new InvocationEvent(requestEvent.getTrace(), clazz.getName(), methodName, logName, args);
        traceEvent.pushInvocationEvent(invocationEvent);
    }

    public static void beginMethod(String className,
                                      String methodName,
                                      String methodLongName,
                                      Object[] args) {
        // Without an enclosing entry point the first method creates an event named by its own long
        // name.
        TraceEvent traceEvent = traceEventLocal.get();
        if (traceEvent == null) {
            traceEvent = new TraceEvent(methodLongName);
            traceEventLocal.set(traceEvent);
        }

        Deque<InvocationEvent> deque = traceEvent.getInvocationEventDeque();
        // A null or emptied deque means this is the first method on the trace, so only this branch
        // starts the trace and opens a span right away.
        if (deque == null || deque.isEmpty()) {
            ITrace trace = traceEvent.beginTrace();
            InvocationEvent invocationEvent = new InvocationEvent(trace, className, methodName, methodLongName, args);
            invocationEvent.begin();
            traceEvent.pushInvocationEvent(invocationEvent);
        } else {
            // Nested methods share the existing trace, and their spans open only when they log
            // through processLoggingEvent.
            traceEvent = traceEventLocal.get();
            InvocationEvent invocationEvent
                    = new InvocationEvent(traceEvent.getTrace(), className, methodName, methodLongName, args);
            traceEvent.pushInvocationEvent(invocationEvent);
        }
    }

    public static void beginDubboInvoke(Invoker<?> invoker, Invocation invocation) {
        Class interfaceClass = invoker.getInterface();
        String interfaceName = interfaceClass.getSimpleName();
        String methodName = invocation.getMethodName();
        Class[] paramTypes = invocation.getParameterTypes();
        // For interface UserService, method find and parameters (Long, String) the trace is named
        // "UserService.find(Long, String)".
        ServiceEvent serviceEvent = new ServiceEvent(interfaceName, methodName, paramTypes);
        ITrace trace = serviceEvent.beginTrace();
        // The call itself is the root invocation, so methods returning inside it leave the trace open.
        serviceEvent.pushInvocationEvent(new InvocationEvent(trace, interfaceClass.getName(), methodName,
                serviceEvent.getTraceName(), invocation.getArguments()));
        // Replaces whatever event the thread held before.
        traceEventLocal.set(serviceEvent);
    }

    public static void endDubboInvoke() {
        closeCurrentTrace();
    }

    /**
     * A failed call closes the trace the same way as a normal return.
     */
    public static void failDubboInvoke() {
        closeCurrentTrace();
    }

    /**
     * When this pop empties the stack the trace is cleared but the event stays on the thread, so a
     * later beginMethod sees an empty stack and starts a new trace on it.
     */
    public static void endMethod() {
        TraceEvent traceEvent = traceEventLocal.get();

        if (traceEvent != null) {
            traceEvent.popInvocationEvent();
        }
    }

    /**
     * Ignored when the thread has no event or no open invocation, so logging outside traced code
     * is dropped.
     */
    public static void processLoggingEvent(LoggingEvent event) {
        TraceEvent traceEvent = traceEventLocal.get();
        if (traceEvent == null) {
            return;
        }
        InvocationEvent invocationEvent = traceEvent.getCurrentInvocationEvent();
        if (invocationEvent == null) {
            return;
        }

        // Both calls return early when already begun, so only the first log under an invocation
        // starts the trace and its span.
        traceEvent.beginTrace();
        invocationEvent.begin();

        if (traceEvent != null) {
            // Levels other than INFO, ERROR and WARN, such as DEBUG, are reported as INFO.
            LogLevel logLevel = LogLevel.INFO;
            if (event.getLevel() == Level.INFO) {
                logLevel = LogLevel.INFO;
            } else if (event.getLevel() == Level.ERROR) {
                logLevel = LogLevel.ERROR;
            } else if (event.getLevel() == Level.WARN) {
                logLevel = LogLevel.WARN;
            }
            // The message goes through the Object overload, so a null becomes "null" and a
            // Throwable keeps its type.
            traceEvent.log(logLevel, "", event.getMessage());
        }
    }

    public synchronized static void setHasCLog(boolean value) {
        hasCLog = value;
    }

    public synchronized static boolean getHasCLog() {
        return hasCLog;
    }
}
