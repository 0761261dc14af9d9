package garvotec.netty.session.signature;

import garvotec.secret.Signature;

/**
 * stores Signatures and their status on the server side
 */
public interface SignatureServerDataInterface
{
	/**
	 * Stores a Signature for later status queries and confirmation.
	 */
	public void put(Signature s) throws Exception;
	public byte getStatus(Signature s) throws Exception;
	/**
	 * st is a one-byte status; cfm is the confirmation bytes recorded with it.
	 */
	public void confirm(Signature s, byte st, byte[] cfm) throws Exception;
}
