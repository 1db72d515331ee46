package io.evrebex.example.jakarta;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.nio.file.Files;

/**
 * Host application for the agent: a jakarta servlet app (Servlet 5) on embedded Tomcat 10.0.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * --add-opens java.base/java.net=ALL-UNNAMED -cp example/servlet-jakarta/target/classes:...
 * io.evrebex.example.jakarta.ExampleApp 8081
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081).getServer().await();
    }

    /**
     * Port 0 takes a free port; {@link #port(Tomcat)} tells which.
     */
    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        File base = Files.createTempDirectory("example-jakarta").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "relay", new RelayServlet());
        context.addServletMappingDecoded("/relay", "relay");
        tomcat.start();
        return tomcat;
    }

    public static int port(Tomcat tomcat) {
        return tomcat.getConnector().getLocalPort();
    }

    public static void stop(Tomcat tomcat) throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }
}
