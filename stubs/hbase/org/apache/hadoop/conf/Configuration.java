/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.conf;

import java.util.HashMap;
import java.util.Map;

public class Configuration {

	private final Map<String, String> values = new HashMap<String, String>();

	public void set(String name, String value) {
		values.put(name, value);
	}

	/** A name that was never set falls back to the system property of that name. */
	public String get(String name) {
		return values.containsKey(name) ? values.get(name) : System.getProperty(name);
	}
}
