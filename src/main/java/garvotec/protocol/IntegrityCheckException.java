/*
 * An unchecked SecurityException raised when a recomputed protocol value differs from the received
 * one, carrying a short tag that names the failed check.
 */
package garvotec.protocol;

public class IntegrityCheckException extends java.lang.SecurityException {

    private String received;

    public IntegrityCheckException() {
        received = null;
    }

    public IntegrityCheckException(String message) {
        setReceivedMessage(message);
    }

    public String getReceivedMessage() {
        return received;
    }

    public void setReceivedMessage(String message) {
        received = message;
    }

    @Override
    public String getMessage() {
        // Without a tag, only the bare text is returned.
        if (received == null) {
            return "message integrity check failed";
        } else {
            return "message integrity check failed: " + received;
        }
    }

}
