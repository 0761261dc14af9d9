package garvotec.netty.session;

/**
 * An marker interface SessionResponse represents the message with a session response. SessionResponse can be used with
 * SessionResponse.getClass() to decide which session the message is with.
 * 
 * @see SessionMessage
 * @see SessionHandler
 */
public interface SessionResponse {
}
