/*
 * Signals an expired security-sensitive object and can optionally carry its name for the message.
 */
package garvotec.protocol;

public class LimitationCheckException extends SecurityException {
    /**
     * The security sensitive object.
     */
    private String secret;

    public LimitationCheckException() {
        this.secret = null;
    }

    public LimitationCheckException(String secret) {
        setSecuritySensitiveObject(secret);
    }

    public String getSecuritySensitiveObject() {
        return this.secret;
    }

    public void setSecuritySensitiveObject(String secret) {
        this.secret = secret;
    }

    /**
     * Adds the stored name after a colon only when one was given; the no-argument constructor
     * leaves it null.
     */
    public String getMessage() {
        if (this.secret == null) {
            return "expired security sensitive object";
        } else {
            return "expired security sensitive object: " + this.secret;
        }
    }
}
