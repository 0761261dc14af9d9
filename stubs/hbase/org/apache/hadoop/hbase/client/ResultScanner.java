/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.util.Iterator;
import java.util.List;

public class ResultScanner implements Iterable<Result> {

	private final Iterator<Result> results;

	ResultScanner(List<Result> results) {
		this.results = results.iterator();
	}

	/** The next row, or null after the last. */
	public Result next() {
		return results.hasNext() ? results.next() : null;
	}

	public Iterator<Result> iterator() {
		return results;
	}

	/** The rows are read in full when the scan starts, so nothing is held open. */
	public void close() {
	}
}
