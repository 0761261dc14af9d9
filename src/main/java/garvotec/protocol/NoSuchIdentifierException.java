/*
 * Signals an unknown identifier, carries a copy of it, and prints it as hex in the message.
 */
package garvotec.protocol;

import garvotec.toolkit.CipherUtil;

public class NoSuchIdentifierException extends SecurityException {
    /**
     * The ID needed.
     */
    private byte[] ID;

    public NoSuchIdentifierException() {
        this.ID = null;
    }

    public NoSuchIdentifierException(byte[] ID) {
        setIdentifier(ID);
    }

    public byte[] getIdentifier() {
        return this.ID;
    }

    /**
     * Stores a clone, so later changes to the caller's array do not show here; a null argument
     * throws NullPointerException.
     */
    public void setIdentifier(byte[] ID) {
        this.ID = ID.clone();
    }

    public String getMessage() {
        if (this.ID == null) {
            return "this identifier is not exist";
        } else {
            return "this identifier is not exist: " + CipherUtil.hexDump(this.ID);
        }
    }
}
