/*
 * Trace event for an HTTP request, named by its method and URI, that also keeps the method alone.
 */
package com.ixdeto.agent;

/**
 * Http请求
 */
public class HttpRequestEvent extends TraceEvent {

    private final String method;

    public HttpRequestEvent(String method, String uri) {
        super(method + " " + uri);
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
