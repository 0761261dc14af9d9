/*
 * Carries the verifier's profile and the signature to check into the client handler, which reads
 * both when the request arrives in its first state.
 */
package garvotec.netty.session.signature.vrfy;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

public class SignatureVerificationRequest implements SessionRequest {
	
	protected Profile profile;
	protected Signature signature;

	/**
	 * Both fields stay null until the setters are called.
	 */
	public SignatureVerificationRequest() { ; }

	public SignatureVerificationRequest(Profile profile, Signature signature) {
		setProfile(profile);
		setSignature(signature);
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	public void setSignature(Signature signature) {
		this.signature = signature;
	}
	
	public Profile getProfile() {
		return profile;
	}
	
	public Signature getSignature() {
		return signature;
	}
}
