package com.beast.clog.agent.trace;

/**
 * Stand-in for the CLog tracing client: a span of a trace.
 */
public interface ISpan {
    void stop();
}
