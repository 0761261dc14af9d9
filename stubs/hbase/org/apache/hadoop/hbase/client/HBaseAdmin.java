/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;

public class HBaseAdmin {

	private final Configuration conf;

	public HBaseAdmin(Configuration conf) {
		this.conf = conf;
	}

	public boolean tableExists(String tableName) throws IOException {
		return HTable.tableFile(conf, tableName).exists();
	}

	/**
	 * An existing table is a no-op here; HBase throws TableExistsException.
	 */
	public void createTable(HTableDescriptor desc) throws IOException {
		HTable.create(HTable.tableFile(conf, desc.getNameAsString()));
	}

	public void close() {}
}
