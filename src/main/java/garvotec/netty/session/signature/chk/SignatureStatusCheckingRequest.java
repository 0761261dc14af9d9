/*
 * Carries the profile and signature that the client handler reads in its waiting state to start a
 * status check.
 */
package garvotec.netty.session.signature.chk;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

public class SignatureStatusCheckingRequest implements SessionRequest {
	protected Profile profile;
	protected Signature signature;
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public SignatureStatusCheckingRequest(){}
	public SignatureStatusCheckingRequest(Profile profile, Signature signature){
		setProfile(profile);
		setSignature(signature);
	}
	
	public void setProfile(Profile p){profile = p;}
	public void setSignature(Signature s){signature = s;}
	
	public Profile getProfile(){return profile;}
	public Signature getSignature(){return signature;}
}
