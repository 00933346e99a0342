package com.beast.clog.agent.config;

/**
 * Stand-in for the CLog tracing client: its presence on the classpath is what the agent probes for.
 */
public class LogConfig {
}
