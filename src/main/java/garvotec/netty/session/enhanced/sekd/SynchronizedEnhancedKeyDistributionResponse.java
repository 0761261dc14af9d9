/*
 * Holds the result of a key distribution session: the session key and an optional token byte
 * array, both set through the constructors or setters and returned by the getters as stored.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.SessionKey;

public class SynchronizedEnhancedKeyDistributionResponse implements SessionResponse {
    protected SessionKey sessionKey;
    /**
     * Stays null when the object is built with the no-argument or key-only constructor.
     */
    protected byte[] token;

    public SynchronizedEnhancedKeyDistributionResponse() {
        super();
    }

    public SynchronizedEnhancedKeyDistributionResponse(SessionKey sessionKey) {
        this.setSessionKey(sessionKey);
    }

    public SynchronizedEnhancedKeyDistributionResponse(SessionKey sessionKey, byte[] token) {
        this.setSessionKey(sessionKey);
        this.setToken(token);
    }

    public void setSessionKey(SessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public SessionKey getSessionKey() {
        return this.sessionKey;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getToken() {
        return this.token;
    }

}
