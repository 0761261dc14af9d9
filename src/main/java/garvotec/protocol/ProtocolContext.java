package garvotec.protocol;

public abstract class ProtocolContext {
    /**
     * Default utility.
     *
     * @see AbstractCipherUtil
     */
    protected AbstractCipherUtil util = new DefaultCipherUtil();

    /**
     * Hook for clearing keys no longer in use; does nothing by default.
     */
    public void clear() {
    }
}
