/*
 * Supplies streams that discard everything written to them, as a shared raw stream and a
 * PrintStream wrapping it.
 */
package garvotec.toolkit;

import java.io.OutputStream;
import java.io.PrintStream;

public class NullOutputStream extends OutputStream {
    public static final OutputStream OUTPUTSTREAM = new NullOutputStream();
    public static final PrintStream PRINTSTREAM = new PrintStream(OUTPUTSTREAM);
    /**
     * Ignoring each byte makes the inherited array writes, which call this per byte, no-ops too.
     */
    public void write(int b) {
    }
}
