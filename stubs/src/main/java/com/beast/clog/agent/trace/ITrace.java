package com.beast.clog.agent.trace;

import com.beast.clog.models.thrift.LogLevel;
import com.beast.clog.models.thrift.LogType;
import com.beast.clog.models.thrift.SpanType;

/**
 * Stand-in for the CLog tracing client: one trace, which takes spans and log lines until it is cleared.
 */
public interface ITrace {
    void log(LogType logType, LogLevel logLevel, String title, String message);

    void log(LogType logType, LogLevel logLevel, String title, Throwable throwable);

    ISpan startSpan(String name, String type, SpanType spanType);

    void clear();
}
