/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

public class HBaseConfiguration extends Configuration {

	private final Configuration conf;

	public HBaseConfiguration(Configuration conf) {
		this.conf = conf;
	}

	/**
	 * This ignores values set on this object itself, unlike HBase, where a set value is returned
	 * by get.
	 */
	@Override
	public String get(String name) {
		return conf.get(name);
	}
}
