/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.util;

public class Threads {

	/** Sleeps, going on sleeping after an interrupt and keeping the interrupt flag set. */
	public static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		boolean interrupted = false;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				// HBase stops sleeping on interrupt; this stub sleeps on.
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}
