package io.evrebex.example.apusic;

import cn.com.agree.ab.a5.runtime.utils.IDGenerator;
import com.apusic.web.container.WebContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host application on the Apusic container (its stand-in in stubs/private-libs/apusic): one filter
 * and one servlet, /order, which answers the posted text with a new order id from the Agree id
 * generator.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -cp CLASSPATH io.evrebex.example.apusic.ApusicApp 8081
 */
public class ApusicApp {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    public static WebContainer start(int port) throws Exception {
        WebContainer container = new WebContainer()
                .addFilter(new ChannelFilter())
                .addServlet("/order", new OrderServlet());
        container.start(port);
        return container;
    }

    /**
     * Answers "order &lt;id&gt; for &lt;posted text&gt; via &lt;channel&gt;".
     */
    public static class OrderServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String text;
            try (BufferedReader reader = req.getReader()) {
                text = reader.lines().collect(Collectors.joining("\n"));
            }
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().print("order " + IDGenerator.next() + " for " + text + " via " + req.getAttribute("channel"));
        }
    }

    /**
     * Puts the request's channel header (default "web") into the request attribute channel.
     */
    public static class ChannelFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            String channel = ((HttpServletRequest) request).getHeader("channel");
            request.setAttribute("channel", channel != null ? channel : "web");
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }
    }
}
