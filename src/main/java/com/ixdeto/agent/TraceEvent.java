/*
 * Per-thread trace state: a name, a log type, a stack of invocations whose top is the current one,
 * a lazily created tracer, and a queue buffering logs until that tracer exists. beginTrace creates
 * the tracer once and replays the queue. Popping the last invocation clears the tracer, so a later
 * beginTrace asks for a new one under the current name. popAndClearAllEvents ends every invocation
 * and clears the tracer in one call.
 */
package com.ixdeto.agent;

import com.beast.clog.agent.trace.ITrace;
import com.beast.clog.agent.trace.TraceManager;
import com.beast.clog.models.thrift.LogLevel;
import com.beast.clog.models.thrift.LogType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;

/**
 * 基本的trace元素
 */
public class TraceEvent {
    /**
     * 当前主要信息：
     * 1、webRequest
     * 2、serviceInvoke
     * 3、dubbo
     * 4、other
     */
    private String traceName;

    /**
     * 日志类型
     */
    private final LogType logType;

    /**
     * 方法片段
     */
    private Deque<InvocationEvent> invocationEventDeque = null;

    /**
     * 当trace未初始化前的log缓存
     */
    private Queue<LogCache> logCacheDeque = null;

    /**
     * Null until beginTrace and again after clear; log calls check it to choose between sending
     * and caching.
     */
    private ITrace trace;

    public TraceEvent(String traceName) {
        this(traceName, LogType.OTHER);
    }

    public TraceEvent(String traceName, LogType logType) {
        this.traceName = traceName;
        this.logType = logType;
    }

    /**
     * Returns the existing tracer unchanged, so renaming after this point has no effect on it.
     */
    public ITrace beginTrace() {
        if (trace != null) {
            return trace;
        }
        // The tracer must be set before draining, or each replayed entry would go back into the
        // queue being polled and the loop would never end.
        trace = TraceManager.getTracer(traceName);

        if (logCacheDeque != null) {
            // Entries replay in arrival order, and each goes straight to the tracer now that it is
            // set.
            while (!logCacheDeque.isEmpty()) {
                LogCache logCache = logCacheDeque.poll();
                logCache(logCache);
            }
        }

        return trace;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public ITrace getTrace() {
        return trace;
    }

    /**
     * Only the tracer is released; the invocation stack and log queue are left as they are.
     */
    public void clear() {
        if (trace != null) {
            trace.clear();
            trace = null;
        }
    }

    public LogType getLogType() {
        return logType;
    }

    public Deque<InvocationEvent> getInvocationEventDeque() {
        return invocationEventDeque;
    }

    /**
     * push adds at the front, which getCurrentInvocationEvent reads, so the deque works as a
     * stack.
     */
    public void pushInvocationEvent(InvocationEvent invocationEvent) {
        if (invocationEventDeque == null) {
            invocationEventDeque = new ArrayDeque<>();
        }
        invocationEventDeque.push(invocationEvent);
    }

    /**
     * Returns null on a missing or empty stack; otherwise ends the popped span, and clears the
     * tracer when the stack becomes empty.
     */
    public InvocationEvent popInvocationEvent() {
        if (invocationEventDeque == null) {
            return null;
        } else if (invocationEventDeque.isEmpty()) {
            return null;
        } else {
            InvocationEvent invocationEvent = invocationEventDeque.pop();
            invocationEvent.end();
            if (invocationEventDeque.isEmpty()) {
                clear();
            }
            return invocationEvent;
        }
    }

    /**
     * Spans end innermost first, and the tracer is cleared even when no invocations were open.
     */
    public void popAndClearAllEvents() {
        if (invocationEventDeque != null) {
            while (!invocationEventDeque.isEmpty()) {
                InvocationEvent invocationEvent = invocationEventDeque.pop();
                invocationEvent.end();
            }
        }
        clear();
    }

    public InvocationEvent getCurrentInvocationEvent() {
        if (invocationEventDeque == null || invocationEventDeque.isEmpty()) {
            return null;
        } else {
            return invocationEventDeque.getFirst();
        }
    }

    private void cacheLog(LogLevel logLevel, String title, Object msg) {
        LogCache logCache = new LogCache(logLevel, title, msg);
        if (logCacheDeque == null) {
            logCacheDeque = new ArrayDeque<>();
        }
        logCacheDeque.add(logCache);
    }

    public void log(LogLevel logLevel, String title, String message) {
        if (trace != null) {
            trace.log(getLogType(), logLevel, title, message);
        } else {
            // With no tracer yet the message is queued, and beginTrace sends it later.
            cacheLog(logLevel, title, message);
        }
    }

    public void log(LogLevel logLevel, String title, Throwable throwable) {
        if (trace != null) {
            System.out.println(" --- log " + logLevel.name() + " " + throwable);
            trace.log(getLogType(), logLevel, title, throwable);
        } else {
            cacheLog(logLevel, title, throwable);
        }
    }

    /**
     * Replays through the Object overload so a cached Throwable reaches the Throwable overload
     * again.
     */
    private void logCache(LogCache logCache) {
        log(logCache.getLogLevel(), logCache.getTitle(), logCache.getMessage());
    }

    /**
     * A null message is sent as the text "null", a Throwable as itself, and anything else as
     * String.valueOf, so Integer 5 becomes "5".
     */
    public void log(LogLevel logLevel, String title, Object msg) {
        if (msg == null) {
            log(logLevel, title, "null");
        } else if (msg instanceof Throwable) {
            log(logLevel, title, (Throwable)msg);
        } else {
            log(logLevel, title, String.valueOf(msg));
        }
    }
}
