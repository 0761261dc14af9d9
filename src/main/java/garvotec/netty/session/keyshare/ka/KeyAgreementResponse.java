/*
 * Holds the result of a finished client key agreement, fired along the pipeline by
 * KeyAgreementClientHandler: the negotiated SessionKey and, only after an S2CWithToken reply, the
 * token bytes. Otherwise the token stays null. Both setters store the given reference as is.
 */
package garvotec.netty.session.keyshare.ka;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.SessionKey;

public class KeyAgreementResponse implements SessionResponse
{

	protected SessionKey sessionKey;
	protected byte[] token;
	
	public KeyAgreementResponse() {}
	
	public KeyAgreementResponse(SessionKey sessionKey)
	{
		setSessionKey(sessionKey);
	}
	
	public KeyAgreementResponse(SessionKey sessionKey,byte[] token)
	{
		setSessionKey(sessionKey);
		setToken(token);
	}

	public void setSessionKey(SessionKey sessionKey)
	{
		this.sessionKey = sessionKey;
	}

	public SessionKey getSessionKey()
	{
		return sessionKey;
	}
	
	public void setToken(byte[] token) {
		this.token = token;
	}
	public byte[] getToken() {
		return token;
	}

}
