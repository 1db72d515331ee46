package icbc.cmis.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CMIS session manager (icbc.cmis.base.CMisSessionMgr), which cannot be had here:
 * session data kept in a map per session id. getSessionData of a session that was never opened
 * throws, as the real manager does for a timed-out login; isSessionValid tells whether it is open.
 */
public class CMisSessionMgr {

    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();

    private final String sessionId;

    public CMisSessionMgr(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSessionValid() {
        return SESSIONS.containsKey(sessionId);
    }

    public Object getSessionData(String name) {
        Map<String, Object> data = SESSIONS.get(sessionId);
        if (data == null) {
            throw new IllegalStateException("session " + sessionId + " is not logged in");
        }
        return data.get(name);
    }

    public void setSessionData(String name, Object value) {
        SESSIONS.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(name, value);
    }
}
