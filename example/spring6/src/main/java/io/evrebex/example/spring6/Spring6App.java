package io.evrebex.example.spring6;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Host application for spring-web 6 (Java 17), a jakarta servlet app on embedded Jetty 11.
 * POST /resttemplate sends the request body with RestTemplate (on OkHttp) to the upstream's /echo
 * (-Dexample.http.upstream, default http://127.0.0.1:8092) and answers "status body"; a failed
 * call gives 502 and the failure.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -cp ... io.evrebex.example.spring6.Spring6App 8081
 */
public class Spring6App {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081).join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        // an encoding filter, as apps have; the agent's jakarta entry sits on the filter chain
        context.addFilter(Utf8Filter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(RestTemplateServlet.class, "/resttemplate");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static class Utf8Filter implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException {
            req.setCharacterEncoding("UTF-8");
            chain.doFilter(req, resp);
        }
    }

    public static class RestTemplateServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String url = System.getProperty("example.http.upstream", "http://127.0.0.1:8092") + "/echo";
            String answer;
            try {
                ResponseEntity<String> response = new RestTemplate(new OkHttp3ClientHttpRequestFactory())
                        .postForEntity(url, body, String.class);
                answer = response.getStatusCode().value() + " " + response.getBody();
                resp.setStatus(200);
            } catch (Exception e) {
                answer = "failed: " + e;
                resp.setStatus(502);
            }
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().write(answer);
        }
    }
}
