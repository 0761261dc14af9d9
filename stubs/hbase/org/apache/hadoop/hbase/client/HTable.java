/*
 * Stand-in for the HBase client (no HBase cluster can run here): only the members this project
 * calls, keeping each table as a file in a local folder (see HTable).
 */
package org.apache.hadoop.hbase.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;

/**
 * A table: rows keyed by their bytes (as hex), each a map of "family:qualifier" cells. Every table
 * is kept in the file "&lt;name&gt;.table" in the folder named by the setting (or system property)
 * "hbase.rootdir", by default "user/hbase", and rewritten after each change, so it outlives a
 * restart. A table exists once created or first written.
 */
public class HTable {

	private static final Map<File, TreeMap<String, TreeMap<String, byte[]>>> tables =
			new HashMap<File, TreeMap<String, TreeMap<String, byte[]>>>();

	private final File file;
	private final TreeMap<String, TreeMap<String, byte[]>> rows;

	public HTable(Configuration conf, String tableName) throws IOException {
		file = tableFile(conf, tableName);
		rows = open(file);
	}

	static File tableFile(Configuration conf, String tableName) {
		String dir = conf.get("hbase.rootdir");
		return new File(dir == null ? "user/hbase" : dir, tableName + ".table").getAbsoluteFile();
	}

	/** The table of the file, read once per process; empty, and kept only in memory, until written. */
	@SuppressWarnings("unchecked")
	static TreeMap<String, TreeMap<String, byte[]>> open(File file) throws IOException {
		synchronized (tables) {
			TreeMap<String, TreeMap<String, byte[]>> rows = tables.get(file);
			if (rows == null && file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					rows = (TreeMap<String, TreeMap<String, byte[]>>) in.readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				}
			} else if (rows == null) {
				rows = new TreeMap<String, TreeMap<String, byte[]>>();
			}
			tables.put(file, rows);
			return rows;
		}
	}

	/** Writes the table's file, so that the table exists, unless it already does. */
	static void create(File file) throws IOException {
		TreeMap<String, TreeMap<String, byte[]>> rows = open(file);
		synchronized (rows) {
			if (!file.exists())
				save(file, rows);
		}
	}

	private static void save(File file, TreeMap<String, TreeMap<String, byte[]>> rows) throws IOException {
		file.getParentFile().mkdirs();
		File temporary = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
			out.writeObject(rows);
		}
		if (!temporary.renameTo(file))
			throw new IOException("cannot write " + file);
	}

	static String key(byte[] row) {
		StringBuilder hex = new StringBuilder();
		for (byte b : row)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public Result get(Get get) {
		synchronized (rows) {
			TreeMap<String, byte[]> cells = rows.get(key(get.row));
			// A missing row still reports its row through getRow here; in HBase an empty Result
			// gives null.
			return new Result(get.row, cells == null ? new TreeMap<String, byte[]>() : new TreeMap<String, byte[]>(cells));
		}
	}

	public void put(Put put) throws IOException {
		synchronized (rows) {
			String key = key(put.row);
			if (!rows.containsKey(key))
				rows.put(key, new TreeMap<String, byte[]>());
			rows.get(key).putAll(put.cells);
			save(file, rows);
		}
	}

	public void delete(Delete delete) throws IOException {
		synchronized (rows) {
			if (rows.remove(key(delete.row)) != null)
				save(file, rows);
		}
	}

	/** Puts only when the cell holds the value (a missing cell holds nothing), in one step. */
	public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put) throws IOException {
		// The Put's row is not checked against row here; HBase rejects a Put whose row does not
		// match.
		synchronized (rows) {
			TreeMap<String, byte[]> cells = rows.get(key(row));
			byte[] cell = cells == null ? null : cells.get(new String(family) + ":" + new String(qualifier));
			if (!Arrays.equals(cell, value))
				return false;
			put(put);
			return true;
		}
	}

	public ResultScanner getScanner(Scan scan) {
		List<Result> results = new ArrayList<Result>();
		synchronized (rows) {
			for (Map.Entry<String, TreeMap<String, byte[]>> row : rows.entrySet()) {
				if (scan.filter != null && !scan.filter.accepts(row.getValue()))
					continue;
				TreeMap<String, byte[]> cells = new TreeMap<String, byte[]>(row.getValue());
				if (!scan.columns.isEmpty())
					cells.keySet().retainAll(scan.columns);
				if (!cells.isEmpty())
					results.add(new Result(rowBytes(row.getKey()), cells));
			}
		}
		return new ResultScanner(results);
	}

	private static byte[] rowBytes(String key) {
		byte[] row = new byte[key.length() / 2];
		for (int i = 0; i < row.length; i++)
			row[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		return row;
	}

	public void close() {}
}
