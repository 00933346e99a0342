/*
 * Java agent startup registers a class transformer built from the agent option string, then clears
 * the adaptor's flag if the tracing config class fails to load.
 */
package com.ixdeto.agent;

import java.lang.instrument.Instrumentation;
import java.util.logging.Logger;

/**
 * 启动入口
 */
public class PreMain {

    private static Logger logger = Logger.getLogger(PreMain.class.getName());

    public static void premain(String agentOps, Instrumentation inst) {
        logger.info("-------------- BEAST探针初始化 -------------");

        inst.addTransformer(new LogAgent(agentOps));

        // Catching Throwable covers linkage errors as well as ClassNotFoundException.
        try {
            Class.forName("com.beast.clog.agent.config.LogConfig");
        } catch (Throwable e) {
            BeastLoggerAdaptor.setHasCLog(false);
        }
    }
}
