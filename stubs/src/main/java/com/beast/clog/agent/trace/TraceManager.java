package com.beast.clog.agent.trace;

import com.beast.clog.models.thrift.LogLevel;
import com.beast.clog.models.thrift.LogType;
import com.beast.clog.models.thrift.SpanType;

/**
 * Stand-in for the CLog tracing client: instead of sending traces to a collector, it writes each event
 * to standard output, one line each, naming its trace.
 */
public class TraceManager {

    public static ITrace getTracer(String name) {
        return new Trace(name);
    }

    private static class Trace implements ITrace {
        private final String name;

        Trace(String name) {
            this.name = name;
            print("begins");
        }

        private void print(String event) {
            System.out.println("[clog] trace '" + name + "' " + event);
        }

        public void log(LogType logType, LogLevel logLevel, String title, String message) {
            print("log " + logType + " " + logLevel + " '" + title + "' " + message);
        }

        public void log(LogType logType, LogLevel logLevel, String title, Throwable throwable) {
            print("log " + logType + " " + logLevel + " '" + title + "' " + throwable);
        }

        public ISpan startSpan(String spanName, String type, SpanType spanType) {
            String span = "span '" + spanName + "' " + type + " " + spanType;
            print(span + " starts");
            return () -> print(span + " stops");
        }

        public void clear() {
            print("ends");
        }
    }
}
