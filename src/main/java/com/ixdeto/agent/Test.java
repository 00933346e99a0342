/*
 * Small program that logs through SLF4J from nested static calls, doHello into run and otherRun
 * into run, then prints a null servlet reference.
 */
package com.ixdeto.agent;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {
    private static Logger logger = LoggerFactory.getLogger(Test.class);

    private static void run(String text) {
        logger.info("do run '" + text +"'");
    }

    private static void otherRun(String text) {
        run(text);
    }

    private static void doHello(int value) {
        logger.info("Hello " + value);
        run("first");
        run("second");
        otherRun("third");
        logger.info("Back Hello ");

        HttpServlet t = null;
        // Prints "null".
        System.out.println(t);
    }

    public static void main(String[] args) {
        doHello(1);
    }
}
