package io.evrebex.example.javax;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Host application for the agent: a javax servlet app on embedded Jetty 9.4. Each endpoint calls one
 * instrumented library with what the request gave it.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -cp example/servlet-javax/target/example-servlet-javax.jar:... 
 * io.evrebex.example.javax.ExampleApp 8080
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        register(context);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * One line per endpoint.
     */
    static void register(ServletContextHandler context) {
        context.addServlet(RelayServlet.class, "/relay");
        context.addServlet(JdbcServlet.class, "/db/jdbc");
        context.addServlet(HibernateServlet.class, "/db/hibernate");
        context.addServlet(IbatisServlet.class, "/db/ibatis");
        context.addServlet(HttpClientsServlet.class, "/http/*");
        context.addServlet(CaffeineServlet.class, "/caffeine/*");
        context.addServlet(RedissonServlet.class, "/redisson");
        context.addServlet(DisruptorServlet.class, "/disruptor");
        context.addServlet(LogsServlet.class, "/logs");
        for (String path : new String[]{"/xindun/*", "/cmis/*", "/dsr", "/agree/*", "/auth", "/auth/*", "/mq/*"}) {
            context.addServlet(PrivateLibsServlet.class, path);
        }
        context.addServlet(HoldServlet.class, "/hold");
    }
}
