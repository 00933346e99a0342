package com.beast.clog.models.thrift;

/**
 * Stand-in for the CLog tracing client.
 */
public enum LogType {
    OTHER, WEB_SERVICE
}
