/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.util.TreeMap;

public class Put {

	final byte[] row;
	final TreeMap<String, byte[]> cells = new TreeMap<String, byte[]>();

	public Put(byte[] row) {
		this.row = row.clone();
	}

	public Put add(byte[] family, byte[] qualifier, byte[] value) {
		cells.put(new String(family) + ":" + new String(qualifier), value);
		return this;
	}
}
