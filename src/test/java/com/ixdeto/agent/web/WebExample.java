/*
 * Starts embedded Jetty on a free port with two servlets. Spring's DispatcherServlet serves
 * ItemController at "/", and HelloServlet is mapped to "/hello". main then sends three GET
 * requests to itself in turn, prints each status and first body line, and stops the server. Both
 * servlets pass through HttpServlet.service, which the agent brackets.
 */
package com.ixdeto.agent.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * A web application on embedded Jetty, with a Spring MVC controller and a plain servlet, that sends
 * itself a few requests.
 */
public class WebExample {
    private static Logger logger = LoggerFactory.getLogger(WebExample.class);

    @RestController
    @RequestMapping("/items")
    public static class ItemController {

        /**
         * Joined with the class-level "/items", this serves "/items/{id}".
         */
        @GetMapping("/{id}")
        public void item(@PathVariable("id") String id, HttpServletResponse resp) throws IOException {
            logger.info("find item " + id);
            resp.getWriter().print("item " + check(id));
        }

        /**
         * Although private, this method has a body, so a traced prefix gives it its own span.
         */
        private String check(String id) {
            logger.warn("item " + id + " is not cached");
            return id;
        }
    }

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            logger.info("say hello");
            resp.getWriter().print("hello");
        }
    }

    public static void main(String[] args) throws Exception {
        // Setting log4j's root level to INFO keeps the example's info and warn lines from being
        // filtered before the appenders are called.
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
        // Port 0 lets the system choose a free port, which is read back once the server starts.
        Server server = new Server(new InetSocketAddress("localhost", 0));
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(ItemController.class);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/");
        // The exact "/hello" mapping takes precedence over the default "/" mapping, so only
        // "/items/..." requests reach Spring.
        context.addServlet(HelloServlet.class, "/hello");
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Requests run one after another, so their traces appear in this order.
        for (String path : new String[] {"/items/1", "/items/2", "/hello"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            // Reading the body waits for the response, so each request finishes before the next
            // one starts.
            try (BufferedReader body = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                System.out.println("GET " + path + " -> " + connection.getResponseCode() + " " + body.readLine());
            }
        }
        // Stopping the server lets main return and the process exit, which the test's waitFor
        // depends on.
        server.stop();
    }
}
