package com.beast.clog.models.thrift;

/**
 * Stand-in for the CLog tracing client.
 */
public enum SpanType {
    WEB_SERVICE
}
