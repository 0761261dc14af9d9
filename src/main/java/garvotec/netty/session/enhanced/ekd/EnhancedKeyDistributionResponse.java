/*
 * The client handler fires this result up the pipeline after a successful exchange; it carries the
 * protocol's session key and, for an S2CWithToken reply, its TK bytes.
 */
package garvotec.netty.session.enhanced.ekd;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.SessionKey;

public class EnhancedKeyDistributionResponse implements SessionResponse {
    protected SessionKey sessionKey;
    /**
     * Stays null unless a token is set, as after a plain S2C reply.
     */
    protected byte[] token;

    public EnhancedKeyDistributionResponse() {}

    public EnhancedKeyDistributionResponse(SessionKey sessionKey) {
        setSessionKey(sessionKey);
    }

    public EnhancedKeyDistributionResponse(SessionKey sessionKey, byte[] token) {
        setSessionKey(sessionKey);
        setToken(token);
    }

    public void setSessionKey(SessionKey sessionKey) { this.sessionKey = sessionKey; }
    public SessionKey getSessionKey() { return sessionKey; }

    public void setToken(byte[] token) { this.token = token; }
    public byte[] getToken() { return token; }

}
