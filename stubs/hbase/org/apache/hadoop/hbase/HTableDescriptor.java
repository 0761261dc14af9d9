/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase;

public class HTableDescriptor {

	private final byte[] name;

	public HTableDescriptor(byte[] name) {
		this.name = name;
	}

	public String getNameAsString() {
		return new String(name);
	}

	/** Families need no declaration in the local tables: any family may be written. */
	public void addFamily(HColumnDescriptor family) {}
}
