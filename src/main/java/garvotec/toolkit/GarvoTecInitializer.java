/*
 * Silences all Log4j output once by setting the root logger's level to OFF.
 */
package garvotec.toolkit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GarvoTecInitializer {
	private static boolean initialized = false;
	
	/**
	 * Close the warning messages of Log4j
	 */
	public static void init() {
		if (!initialized)
		{
			try {
				Logger.getRootLogger().setLevel(Level.OFF);
				// The flag is set only after setLevel succeeds, so a failed attempt leaves it
				// false and the next call retries.
				initialized = true;
			}
			catch (Exception e) {
				initialized = false;
			}

		}
	}

}
