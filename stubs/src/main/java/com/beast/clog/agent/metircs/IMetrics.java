package com.beast.clog.agent.metircs;

/**
 * Stand-in for the CLog tracing client: the metrics a trace event holds. Nothing records any yet.
 */
public interface IMetrics {
}
