/*
 * Carries the session key and optional token that start a client rapid authentication; a null
 * token leads to plain C2S, a non-null one to C2SWithToken.
 */
package garvotec.netty.session.keyshare.ra;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.SessionKey;

public class RapidAuthenticationRequest
implements SessionRequest {
	protected SessionKey sessionKey;
	protected byte[] token;
	/**
	 * Leaves both the session key and the token null until the setters are called.
	 */
	public RapidAuthenticationRequest() {
		super();
	}
	public RapidAuthenticationRequest(SessionKey sessionKey) {
		setSessionKey(sessionKey);
	}
	public RapidAuthenticationRequest(SessionKey sessionKey, byte[] token) {
		setSessionKey(sessionKey);
		setToken(token);
	}
	public void setSessionKey(SessionKey sessionKey) {
		this.sessionKey = sessionKey;
	}
	public void setToken(byte[] token) {
		this.token = token;
	}
	public SessionKey getSessionKey() {
		return sessionKey;
	}
	public byte[] getToken() {
		return token;
	}
}
