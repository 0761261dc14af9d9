/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.filter;

public class CompareFilter {

	/**
	 * Only EQUAL exists here; HBase also has other comparison operators.
	 */
	public enum CompareOp { EQUAL }
}
