/*
 * TraceEvent for a remote service call, logged as WEB_SERVICE and named from the interface, method
 * and parameter type simple names. Both constructors feed the name straight to TraceEvent, and the
 * overrides only delegate.
 */
package com.ixdeto.agent;

import com.beast.clog.agent.metircs.IMetrics;
import com.beast.clog.agent.metircs.MetricsManager;
import com.beast.clog.agent.trace.ITrace;
import com.beast.clog.models.thrift.LogType;

/**
 * 服务调用
 */
public class ServiceEvent extends TraceEvent {

    /**
     * Each instance fetches the metrics object when it is built.
     */
    private final IMetrics metrics = MetricsManager.getMetrics();


    private static final String METRICS_SERVICE_ALL = "service.all";

    public ServiceEvent(String interfaceName, String methodName, Class[] paramTypes) {
        this(serviceInvokeName(interfaceName, methodName, paramTypes));
    }

    public ServiceEvent(String traceName) {
        super(traceName, LogType.WEB_SERVICE);
    }

    /**
     * For Svc, run and no parameters the name is "Svc.run()"; the separator is appended only
     * between types.
     */
    private static String serviceInvokeName(String interfaceName, String methodName, Class[] paramTypes) {
        StringBuilder traceName = new StringBuilder(interfaceName).append('.').append(methodName);
        traceName.append('(');
        int len = paramTypes.length;
        for (int i=0; i<len; i++) {
            Class type = paramTypes[i];
            traceName.append(type.getSimpleName());
            if (i < len-1) {
                traceName.append(", ");
            }
        }
        traceName.append(')');
        return traceName.toString();
    }

    @Override
    public ITrace beginTrace() {
        return super.beginTrace();
    }

    @Override
    public void clear() {
        super.clear();
    }
}
