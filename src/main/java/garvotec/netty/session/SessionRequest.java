package garvotec.netty.session;

/**
 * An marker interface SessionRequest represents the message with a session request. SessionRequest can be used with
 * SessionRequest.getClass() to decide which session the message is for.
 * 
 * @see OrdinaryMessage
 * @see SessionHandler
 */
public interface SessionRequest {
}
