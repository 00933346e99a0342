/*
 * Immutable record of one log call (level, title, message) held by TraceEvent until its trace
 * exists, then replayed.
 */
package com.ixdeto.agent;

import com.beast.clog.models.thrift.LogLevel;

/**
 * CLog日志缓存
 */
public class LogCache {
    private final LogLevel logLevel;
    private final String title;
    private final Object message;

    public LogCache(LogLevel logLevel, String title, Object message) {
        this.logLevel = logLevel;
        this.title = title;
        this.message = message;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getTitle() {
        return title;
    }

    public Object getMessage() {
        return message;
    }
}
