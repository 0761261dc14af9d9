/*
 * Holds three Netty channel attribute keys, created by name through AttributeKey.valueOf, for
 * storing an authentication flag, a SessionKey and raw token bytes on a channel.
 */
package garvotec.netty.session.keyshare;

import garvotec.secret.SessionKey;

import io.netty.util.AttributeKey;

public interface KeySharingContextKey 
{
	public static final AttributeKey<Boolean> AUTHENTICATED = AttributeKey.valueOf("authenticated");
	public static final AttributeKey<SessionKey> SESSIONKEY = AttributeKey.valueOf("sessionKey");
	public static final AttributeKey<byte[]> TOKEN = AttributeKey.valueOf("token");
}
