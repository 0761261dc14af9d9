/*
 * Carries the client Profile that starts a key agreement. KeyAgreementClientHandler's waiting
 * state accepts only this request type and passes the profile to KeyAgreement.Client.setProfile;
 * the no-argument constructor leaves the profile null until setClientProfile is called.
 */
package garvotec.netty.session.keyshare.ka;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;

public class KeyAgreementRequest implements SessionRequest
{

	protected Profile clientProfile;
	
	public KeyAgreementRequest() {}
	public KeyAgreementRequest(Profile clientProfile) 
	{
		setClientProfile(clientProfile);
	}

	public void setClientProfile(Profile clientProfile) 
	{
		this.clientProfile = clientProfile;
	}
	
	public Profile getClientProfile() 
	{
		return clientProfile;
	}

}
