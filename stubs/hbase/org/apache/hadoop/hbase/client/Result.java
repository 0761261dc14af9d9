/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.util.Map;

public class Result {

	private final byte[] row;
	private final Map<String, byte[]> cells;

	Result(byte[] row, Map<String, byte[]> cells) {
		this.row = row;
		this.cells = cells;
	}

	/** The cell's value, or null where the row has no such cell. */
	public byte[] getValue(byte[] family, byte[] qualifier) {
		return cells.get(new String(family) + ":" + new String(qualifier));
	}

	public boolean isEmpty() {
		return cells.isEmpty();
	}

	public byte[] getRow() {
		return row;
	}
}
