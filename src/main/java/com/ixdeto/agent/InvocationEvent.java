/*
 * One invoked method on a trace's invocation stack, holding its names, arguments and an optional
 * span. begin opens a WEB_SERVICE span named by the long name under the owning trace, and end
 * stops it. The initialized flag lets each run once per cycle.
 */
package com.ixdeto.agent;

import com.beast.clog.agent.trace.ISpan;
import com.beast.clog.agent.trace.ITrace;
import com.beast.clog.models.thrift.SpanType;

/**
 * 方法或其他?调用
 */
public class InvocationEvent {

    private final String className;
    private final String methodName;
    private final String methodLongName;
    private final Object[] args;
    /**
     * A second begin opens no second span, and end before begin does nothing.
     */
    private boolean initialized = false;
    private final ITrace trace;
    private ISpan span;

    public InvocationEvent(ITrace trace,
                             String className,
                             String methodName,
                             String methodLongName,
                             Object[] args) {
        this.className = className;
        this.methodName = methodName;
        this.methodLongName = methodLongName;
        this.args = args;
        this.trace = trace;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodLongName() {
        return methodLongName;
    }

    public void begin() {
        if (initialized) {
            return;
        }
        initialized = true;
        // With a null trace the event is marked begun but has no span, so end only resets the
        // flag.
        if (trace != null && span == null) {
            span = trace.startSpan(methodLongName, className, SpanType.WEB_SERVICE);
        }
    }

    public void end() {
        if (!initialized) {
            return;
        }
        initialized = false;
        if (span != null) {
            span.stop();
            span = null;
        }
    }
}
