/*
 * Holds the verification outcome that the client handler passes up the pipeline after
 * postcalculation.
 */
package garvotec.netty.session.signature.vrfy;

import garvotec.netty.session.SessionResponse;

public class SignatureVerificationResponse implements SessionResponse {

	/**
	 * False until setResult is called, so a default-built response reports a failed verification.
	 */
	protected boolean result = false;

	public SignatureVerificationResponse() { ; }

	public SignatureVerificationResponse(boolean result) {
		setResult(result);
	}
	
	public void setResult(boolean result) {
		this.result = result;
	}

	public boolean getResult() {
		return result;
	}
}
