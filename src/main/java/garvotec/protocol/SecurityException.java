package garvotec.protocol;

/**
 * Return for a request protocol.
 */
public abstract class SecurityException extends Exception {
}
