/*
 * Gives the stored status of a signature as one byte; lookups may throw.
 */
package garvotec.netty.session.signature.chk;

import garvotec.secret.Signature;

public interface SignatureStatusCheckingServerDataInterface {
	public byte getStatus(Signature signature) throws Exception;
}
