package garvotec.netty.session.signature;

import garvotec.secret.Profile;

/**
 * to verify the Signature by query Registration
 */
public interface SignatureVerificationACSDataInterface
{
	/**
	 * Looks up the registered Profile for a signer identifier.
	 */
	public Profile getProfile(byte[] id) throws Exception;
}
