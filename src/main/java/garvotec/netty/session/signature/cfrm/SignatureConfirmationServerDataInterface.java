package garvotec.netty.session.signature.cfrm;

import garvotec.secret.Signature;

/**
 * records the confirmation of a Signature on the server side
 */
public interface SignatureConfirmationServerDataInterface
{
	/**
	 * Records status st and confirmation bytes cfm for Signature s.
	 */
	public void confirm(Signature s, byte st, byte[] cfm) throws Exception;
}
