package io.evrebex.example.javax;

import cn.com.agree.ab.a5.runtime.utils.IDGenerator;
import com.example.interceptor.AuthInterceptor;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.xindun.server.api.SmService;
import icbc.cmis.FG.FG_LoanOperateDAO;
import icbc.cmis.base.CMisSessionMgr;
import icbc.cmis.operation.CmisOperation;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Endpoints for the private libraries (stand-ins in stubs/private-libs): each calls the library with
 * what the request gives and answers its result as text.
 */
public class PrivateLibsServlet extends HttpServlet {

    private static final int MQOO_INPUT_AS_Q_DEF = 1;
    private static final int MQOO_OUTPUT = 16;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String answer;
        try {
            answer = handle(path, req, resp);
        } catch (MQException e) {
            resp.setStatus(404);
            answer = e.getMessage();
        } catch (RuntimeException e) {
            resp.setStatus(500);
            answer = String.valueOf(e);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().print(answer);
    }

    private static String handle(String path, HttpServletRequest req, HttpServletResponse resp)
            throws IOException, MQException {
        switch (path) {
            case "/xindun/encrypt":
                return new SmService().sm4CBCEncrypt(req.getParameter("key"), req.getParameter("data"));
            case "/cmis/loan":
                return String.valueOf(new FG_LoanOperateDAO().queryLilvInfo(req.getParameter("loanNo")));
            case "/cmis/loan/save":
                new FG_LoanOperateDAO().saveLilv(req.getParameter("loanNo"), req.getParameter("lilv"));
                return "saved";
            case "/cmis/session": {
                CMisSessionMgr session = new CMisSessionMgr(req.getParameter("sid"));
                if (!session.isSessionValid()) {
                    resp.setStatus(401);
                    return "not logged in";
                }
                return String.valueOf(session.getSessionData(req.getParameter("name")));
            }
            case "/cmis/session/set":
                new CMisSessionMgr(req.getParameter("sid")).setSessionData(req.getParameter("name"), req.getParameter("value"));
                return "set";
            case "/dsr":
                return new CmisOperation().callDSR(req.getParameter("tran"), req.getParameter("area"), req.getParameter("body"));
            case "/agree/id":
                return IDGenerator.next();
            case "/auth":
                return new AuthInterceptor().preHandle(req, resp, null) ? "allowed" : "denied";
            case "/auth/grant":
                AuthInterceptor.grant(req.getParameter("token"));
                return "granted";
            case "/auth/revoke":
                AuthInterceptor.revoke(req.getParameter("token"));
                return "revoked";
            case "/mq/put": {
                MQQueueManager queueManager = new MQQueueManager(req.getParameter("qm"));
                MQQueue queue = queueManager.accessQueue(req.getParameter("queue"), MQOO_OUTPUT);
                MQMessage message = new MQMessage();
                message.writeString(req.getParameter("text"));
                queue.put(message, new MQPutMessageOptions());
                queueManager.commit();
                return "put";
            }
            case "/mq/get": {
                MQQueueManager queueManager = new MQQueueManager(req.getParameter("qm"));
                MQQueue queue = queueManager.accessQueue(req.getParameter("queue"), MQOO_INPUT_AS_Q_DEF);
                MQMessage message = new MQMessage();
                queue.get(message, new MQGetMessageOptions());
                queueManager.commit();
                return message.readStringOfByteLength(message.getDataLength());
            }
            default:
                throw new IllegalArgumentException("no endpoint " + path);
        }
    }
}
