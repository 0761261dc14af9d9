/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;

public class Scan {

	SingleColumnValueFilter filter;
	final Set<String> columns = new HashSet<String>();

	public void setFilter(SingleColumnValueFilter filter) {
		this.filter = filter;
	}

	/** Once a column is added, only the added columns are returned, and rows without them not at all. */
	public void addColumn(byte[] family, byte[] qualifier) {
		columns.add(new String(family) + ":" + new String(qualifier));
	}
}
