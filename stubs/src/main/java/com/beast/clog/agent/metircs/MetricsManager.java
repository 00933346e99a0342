package com.beast.clog.agent.metircs;

/**
 * Stand-in for the CLog tracing client: hands out the metrics.
 */
public class MetricsManager {

    private static final IMetrics METRICS = new IMetrics() { };

    public static IMetrics getMetrics() {
        return METRICS;
    }
}
