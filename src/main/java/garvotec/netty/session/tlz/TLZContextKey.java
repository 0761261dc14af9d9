/*
 * Declares the channel attribute key under which a certificate Signature is kept on a channel.
 */
package garvotec.netty.session.tlz;

import garvotec.secret.Signature;

import io.netty.util.AttributeKey;

/**需要记录/传递的上下文，即TLZ下发的证书
 */
public interface TLZContextKey {
	public static final AttributeKey<Signature> CERTIFICATE = 
			AttributeKey.valueOf("certificate");
}
