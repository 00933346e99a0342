/*
 * Runs a Dubbo provider inside one JVM with no network. JdkProxyFactory wraps ItemServiceImpl in
 * an invoker based on AbstractProxyInvoker, whose invoke method the agent hooks. main makes two
 * valid find calls and then one call to a method the interface lacks.
 */
package com.ixdeto.agent.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.proxy.jdk.JdkProxyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Dubbo provider called in its own process: two good calls, then one to a method the service lacks.
 */
public class DubboExample {
    private static Logger logger = LoggerFactory.getLogger(DubboExample.class);

    public interface ItemService {
        String find(String name, int count);
    }

    public static class ItemServiceImpl implements ItemService {
        @Override
        public String find(String name, int count) {
            // Shelf.take runs and returns before "found" is logged, so its span closes first.
            String found = Shelf.take(name, count);
            logger.info("found " + found);
            return found;
        }
    }

    /**
     * The traced class: its method returns inside the service call, which logs once more after it.
     */
    public static class Shelf {
        static String take(String name, int count) {
            logger.info("find " + count + " " + name);
            return count + " " + name;
        }
    }

    public static void main(String[] args) {
        // The injvm URL only identifies the invoker; no server is started.
        Invoker<ItemService> invoker = new JdkProxyFactory().getInvoker(new ItemServiceImpl(), ItemService.class,
                URL.valueOf("injvm://localhost/" + ItemService.class.getName()));
        // These types must match find(String, int) exactly, including the primitive int.
        Class<?>[] types = {String.class, int.class};
        System.out.println(invoker.invoke(new RpcInvocation("find", types, new Object[] {"pen", 2})).getValue());
        System.out.println(invoker.invoke(new RpcInvocation("find", types, new Object[] {"cup", 1})).getValue());
        try {
            // "remove" is not on ItemService, so the method lookup fails and the invoker raises an
            // RpcException.
            invoker.invoke(new RpcInvocation("remove", new Class<?>[] {String.class}, new Object[] {"pen"}));
        } catch (RpcException e) {
            System.out.println("failed: " + e.getMessage());
        }
    }
}
