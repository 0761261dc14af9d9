/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.filter;

import java.util.Arrays;
import java.util.Map;

public class SingleColumnValueFilter extends CompareFilter {

	private final String column;
	private final byte[] value;

	/**
	 * Ignores op and always tests equality, unlike HBase.
	 */
	public SingleColumnValueFilter(byte[] family, byte[] qualifier, CompareOp op, byte[] value) {
		this.column = new String(family) + ":" + new String(qualifier);
		this.value = value;
	}

	/** A row passes when its cell in the column holds the value. */
	public boolean accepts(Map<String, byte[]> row) {
		return Arrays.equals(row.get(column), value);
	}
}
