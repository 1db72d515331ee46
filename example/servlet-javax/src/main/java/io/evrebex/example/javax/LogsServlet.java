package io.evrebex.example.javax;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * GET /logs?msg=X: logs X while serving the request through java.util.logging (WARNING), log4j2
 * (INFO), logback (ERROR), and once more through a java.util.logging logger whose handler hands
 * the line on to logback.
 */
public class LogsServlet extends HttpServlet {

    private static final Logger JUL = Logger.getLogger("example.logs.jul");

    private static final Logger JUL_BRIDGED = Logger.getLogger("example.logs.jul.bridged");

    private static final org.apache.logging.log4j.Logger LOG4J2 = LogManager.getLogger("example.logs.log4j2");

    private static final org.slf4j.Logger LOGBACK = LoggerFactory.getLogger("example.logs.logback");

    static {
        JUL_BRIDGED.setUseParentHandlers(false);
        JUL_BRIDGED.addHandler(new SLF4JBridgeHandler());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String msg = req.getParameter("msg");
        JUL.log(Level.WARNING, "jul {0}", msg);
        JUL_BRIDGED.info("bridged " + msg);
        LOG4J2.info("log4j2 {}", msg);
        LOGBACK.error("logback {}", msg);
        resp.setContentType("text/plain");
        resp.getWriter().print("logged " + msg);
    }
}
