package auth.utauthd;

import java.net.InetAddress;

/**
 * A Session pairs a session manager with a session id created by it
 * and exposes the session operations through a single object.
 */
 
public class Session {
    SessionId sessionId;
    SessionManager sm;

    /**
     * Looks up the manager by id and has it create the id for this session.
     */
    public Session(String sessionName, String sessionManagerId) {
	sm = SessionManager.getSessionManager(sessionManagerId);
	sessionId = sm.sessionFactory(sessionName);
    }

    public SessionId getSid() {
	return sessionId;
    }
    public boolean connect(InetAddress terminalIp, String udpPort) {
	return sm.permit(sessionId, terminalIp, udpPort);
    }
    public void disconnect(InetAddress terminalIp) {
	sm.revoke(sessionId, terminalIp);
    }
    /**
     * Both fields are null afterwards, so every other method fails on this object.
     */
    public void destroy() {
	sm.destroySession(sessionId);
	sessionId = null;
	sm = null;
    }
}
