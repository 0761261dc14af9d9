package garvotec.protocol;

/**
 * Proxy model for protocol calculation.
 */
public interface ProtocolCalculator {

    /**
     * Calculate the objects in the protocol. This method must called before the user get downloaded objects.
     */
    public void calculate() throws SecurityException;
}
