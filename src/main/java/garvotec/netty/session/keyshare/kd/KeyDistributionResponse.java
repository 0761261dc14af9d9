/*
 * Holds the outcome of a key distribution session: the SessionKey and an optional token byte
 * array. The token stays null unless the three-argument constructor or setToken supplies it.
 */
package garvotec.netty.session.keyshare.kd;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.SessionKey;

public class KeyDistributionResponse implements SessionResponse {

    protected SessionKey sessionKey;
    protected byte[] token;

    public KeyDistributionResponse() {
    }

    public KeyDistributionResponse(SessionKey sessionKey) {
        setSessionKey(sessionKey);
    }

    public KeyDistributionResponse(SessionKey sessionKey, byte[] token) {
        setSessionKey(sessionKey);
        setToken(token);
    }

    public void setSessionKey(SessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public SessionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * Stores the caller's array by reference, without copying.
     */
    public void setToken(byte[] token) {
    	this.token = token;
    }

    public byte[] getToken() {
    	return token;
    }
}
