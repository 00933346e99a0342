/*
 * Rewrites classes with Javassist as the JVM loads them, inserting calls to static hooks of
 * BeastLoggerAdaptor. Three library classes get fixed hooks: log4j's Category hands each logging
 * event to the adaptor, HttpServlet.service is bracketed by begin and end calls, and Dubbo's
 * AbstractProxyInvoker.invoke is bracketed by begin and by end or fail. Classes whose names start
 * with one of the configured prefixes instead get a hook at the start and end of each method with
 * a body. Every inserted call is guarded by the adaptor's getHasCLog check. Any failure leaves the
 * class as loaded.
 */
package com.ixdeto.agent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

/**
 * 类加载时织入BeastLoggerAdaptor的调用
 */
public class LogAgent implements ClassFileTransformer {

    private static Logger logger = Logger.getLogger(LogAgent.class.getName());

    /**
     * The trailing dot lets a hook name be appended directly, giving a fully qualified static
     * call.
     */
    private static final String ADAPTOR = "com.ixdeto.agent.BeastLoggerAdaptor.";
    private static final String CATEGORY = "org.apache.log4j.Category";
    private static final String HTTP_SERVLET = "javax.servlet.http.HttpServlet";
    private static final String PROXY_INVOKER = "com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker";
    /**
     * Class-level annotations that mark a class as a controller whose mapped methods name the
     * request trace.
     */
    private static final String[] CONTROLLERS = {"org.springframework.stereotype.Controller",
            "org.springframework.web.bind.annotation.RestController"};
    /**
     * Searched in this order, and the first one present on a class or method is the mapping used.
     */
    private static final String[] MAPPINGS = {"org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.web.bind.annotation.GetMapping",
            "org.springframework.web.bind.annotation.PostMapping",
            "org.springframework.web.bind.annotation.PutMapping",
            "org.springframework.web.bind.annotation.DeleteMapping",
            "org.springframework.web.bind.annotation.PatchMapping"};

    /**
     * Class-name prefixes whose classes are traced, from the agent's comma-separated option.
     */
    private final String[] tracedPrefixes;

    /**
     * A null or blank option gives no prefixes, so only the three fixed library classes are
     * changed. Spaces around commas are dropped, so " a.b , c " gives "a.b" and "c". An empty
     * entry, as in "a,,b", becomes the prefix "", which matches every class.
     */
    public LogAgent(String agentOps) {
        tracedPrefixes = agentOps == null || agentOps.trim().isEmpty()
                ? new String[0] : agentOps.trim().split("\\s*,\\s*");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null tells the JVM to keep the class bytes unchanged; some classes arrive with
        // no name.
        if (className == null) {
            return null;
        }
        // The JVM passes internal names, so "javax/servlet/http/HttpServlet" becomes
        // "javax.servlet.http.HttpServlet" to match the constants and prefixes.
        String name = className.replace('/', '.');
        // Name checks come before any Javassist work, so most classes are passed through without
        // parsing.
        if (!name.equals(CATEGORY) && !name.equals(HTTP_SERVLET) && !name.equals(PROXY_INVOKER) && !isTraced(name)) {
            return null;
        }
        try {
            // A new pool for each class includes the system path. The defining loader's path is
            // added so inserted code can resolve servlet, Dubbo and log4j types. The bootstrap
            // loader is null and adds nothing.
            ClassPool pool = new ClassPool(true);
            if (loader != null) {
                pool.appendClassPath(new LoaderClassPath(loader));
            }
            // The class is built from the bytes being loaded, not from a copy found on a
            // classpath, so the edits apply to what the JVM defines.
            CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
            if (name.equals(CATEGORY)) {
                // The descriptor selects exactly one overload; $1 is its LoggingEvent argument.
                ctClass.getMethod("callAppenders", "(Lorg/apache/log4j/spi/LoggingEvent;)V")
                        .insertBefore(call("processLoggingEvent($1)"));
            } else if (name.equals(HTTP_SERVLET)) {
                CtMethod service = ctClass.getMethod("service",
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
                service.insertBefore(call("beginServletService($1, $2)"));
                // With the second argument true the end hook runs like a finally block, so it also
                // runs when service throws.
                service.insertAfter(call("endServletService($1, $2)"), true);
            } else if (name.equals(PROXY_INVOKER)) {
                CtMethod invoke = ctClass.getMethod("invoke",
                        "(Lcom/alibaba/dubbo/rpc/Invocation;)Lcom/alibaba/dubbo/rpc/Result;");
                invoke.insertBefore(call("beginDubboInvoke(this, $1)"));
                // This end hook runs only on a normal return. A throwable goes to the catch below,
                // which calls the fail hook and rethrows the same exception.
                invoke.insertAfter(call("endDubboInvoke()"));
                invoke.addCatch("{ " + call("failDubboInvoke()") + " throw $e; }", pool.get("java.lang.Throwable"));
            } else {
                traceMethods(ctClass);
            }
            // The rewritten bytes replace the class the JVM is loading.
            return ctClass.toBytecode();
        } catch (Exception e) {
            // Covers a missing method, an inserted snippet that does not compile and an unresolved
            // type. In each case the class loads unmodified.
            logger.log(Level.WARNING, "cannot transform " + name, e);
            return null;
        }
    }

    /**
     * This is a plain prefix test, so the prefix "com.a" matches "com.ab.X" as well as "com.a.X".
     */
    private boolean isTraced(String name) {
        for (String prefix : tracedPrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A controller's mapped methods rename the request's trace; main and every other method with
     * a body are spans of the thread's trace.
     */
    private void traceMethods(CtClass ctClass) throws Exception {
        String className = ctClass.getName();
        // Only runtime-visible annotations are read, which is the retention Spring's annotations
        // use.
        AttributeInfo classAnnotations = ctClass.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
        boolean controller = annotation(classAnnotations, CONTROLLERS) != null;
        String classPath = mappingPath(classAnnotations);
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            // Abstract and native methods have no code attribute, so there is nothing to insert
            // into.
            if (method.getMethodInfo().getCodeAttribute() == null) {
                continue;
            }
            String methodName = method.getName();
            String path = mappingPath(method.getMethodInfo().getAttribute(AnnotationsAttribute.visibleTag));
            // A mapped method in a controller gets only a begin hook and no end hook. Its path is
            // the class path joined to the method path, so "/items" and "/{id}" give
            // "/items/{id}". A mapping in a class that is not a controller falls through to an
            // ordinary span.
            if (controller && path != null) {
                method.insertBefore(call("beginController($class, \"" + methodName + "\", \""
                        + (classPath == null ? "" : classPath) + path + "\", $args)"));
                continue;
            }
            int modifiers = method.getModifiers();
            // Only a public static main(String[]) with a void return counts as "Main"; an overload
            // or an instance main is traced as "Method".
            String kind = methodName.equals("main") && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && method.getSignature().equals("([Ljava/lang/String;)V") ? "Main" : "Method";
            // Names are spliced into the source as string literals. getLongName gives the form
            // "com.ixdeto.agent.Test.doHello(int)", and $args passes the arguments as an Object[].
            method.insertBefore(call("begin" + kind + "(\"" + className + "\", \"" + methodName + "\", \""
                    + method.getLongName() + "\", $args)"));
            method.insertAfter(call("end" + kind + "()"), true);
        }
    }

    /**
     * Each injected call runs only while CLog is there.
     */
    private static String call(String hook) {
        // For example, call("endMain()") yields "if
        // (com.ixdeto.agent.BeastLoggerAdaptor.getHasCLog())
        // com.ixdeto.agent.BeastLoggerAdaptor.endMain();".
        return "if (" + ADAPTOR + "getHasCLog()) " + ADAPTOR + hook + ";";
    }

    /**
     * A null attribute skips the loop and gives null. Otherwise the first type present, in array
     * order, wins. The cast holds because the attribute was fetched by the visible-annotations
     * tag.
     */
    private static Annotation annotation(AttributeInfo annotations, String[] types) {
        for (int i = 0; annotations != null && i < types.length; i++) {
            Annotation annotation = ((AnnotationsAttribute) annotations).getAnnotation(types[i]);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * The first value or path of a mapping annotation, as written; "" when it names none, null
     * without a mapping.
     */
    private static String mappingPath(AttributeInfo annotations) {
        Annotation mapping = annotation(annotations, MAPPINGS);
        if (mapping == null) {
            return null;
        }
        // "value" is preferred, and "path" is read only when "value" is absent.
        MemberValue paths = mapping.getMemberValue("value");
        if (paths == null) {
            paths = mapping.getMemberValue("path");
        }
        // Both members are string arrays, so @RequestMapping("/items") gives "/items" and a bare
        // @GetMapping gives "".
        MemberValue[] values = paths == null ? new MemberValue[0] : ((ArrayMemberValue) paths).getValue();
        return values.length == 0 ? "" : ((StringMemberValue) values[0]).getValue();
    }
}
