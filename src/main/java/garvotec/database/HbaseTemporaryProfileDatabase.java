/*
 * Keeps temporary profiles in an HBase table named TemporaryProfile, keyed by identifier, with a
 * temporary sequence and temporary key in the family "key". Lookups work two ways. existID,
 * queryID and deleteID read a row directly by its key. existTS, queryTS and deleteTS scan the
 * table with a filter on the sequence value and pass the row key they find to the ID methods.
 * Every call opens and closes its own table handle from the configuration set in the constructor,
 * and IOExceptions are printed and swallowed.
 */
package garvotec.database;

import garvotec.secret.TemporaryProfile;
import garvotec.toolkit.CipherUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;

public class HbaseTemporaryProfileDatabase implements TemporaryProfileDatabase{
	/**
	 * Connection settings shared by every method; set once in the constructor.
	 */
	HBaseConfiguration cfg;
	
	public HbaseTemporaryProfileDatabase() {
		Configuration conf = new Configuration();
		conf.set("hbase.zookeeper.quorum", "Slave1,Slave2,Slave3");
		conf.set("hbase.zookeeper.property.clientPort", "2181");
		cfg = new HBaseConfiguration(conf);
	}

	public boolean existTable() { return existTable("TemporaryProfile"); }
	/**
	 * Returns false for a missing table and for a failed check alike, so create() will still
	 * attempt creation after an IOException.
	 */
	public boolean existTable(String tableName) {
		boolean result = false;
		try {
			HBaseAdmin admin = new HBaseAdmin(cfg);
			result = admin.tableExists(tableName);
			admin.close();
		} catch (IOException e) { e.printStackTrace(); }
		return result;
	}
	
	public void create() {
		if(existTable("TemporaryProfile")) return;	
		try  {
			HBaseAdmin admin = new HBaseAdmin(cfg);
			HTableDescriptor table = new HTableDescriptor("TemporaryProfile".getBytes());
			table.addFamily(new HColumnDescriptor("key".getBytes()));
			admin.createTable(table);
			admin.close();
		} catch (IOException e) { e.printStackTrace(); }
	}

	
	public int count() {
		// Stays -1 only when opening the table or scanner throws; an empty table gives 0.
		int i = -1;
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			// Counts rows with a full table scan, so the cost grows with the table size.
			ResultScanner scanner = table.getScanner(new Scan());
			i = 0;
			for(Result r : scanner)  i++;
			scanner.close();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return i;
	}
	
	/**
	 * The sequence is a column, not the row key, so finding it means scanning the table for a row
	 * whose TemporarySequence equals the given bytes exactly.
	 */
	public boolean existTS(byte[] anySequence) {
		boolean result = false;
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			Scan scan=new Scan();
			SingleColumnValueFilter filter = new SingleColumnValueFilter("key".getBytes(), "TemporarySequence".getBytes(), CompareFilter.CompareOp.EQUAL, anySequence);
			scan.setFilter(filter);
			// Only the sequence cell is fetched, which is enough to tell whether a match exists.
			scan.addColumn("key".getBytes(), "TemporarySequence".getBytes());
			ResultScanner rs = table.getScanner(scan);
			// With no match, next() returns null.
			Result r = rs.next();
			result = r != null && !r.isEmpty();
			rs.close();
			table.close();
		} catch (IOException e) { e.printStackTrace(); } 
		  catch (NullPointerException e) { 
			  // A NullPointerException during the scan is reported as no match, with a warning
			  // naming the top stack frame.
			  result = false;
			  System.out.println("warning: java.lang.NullPointerException" + e.getStackTrace()[0]);
		  }
		return result; 
	}
	
	public boolean existID(byte[] anyIdentity) {
		boolean result = false;
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			Get get = new Get(anyIdentity);
			// Present means the Get by row key returned at least one cell.
			result = !table.get(get).isEmpty();
			table.close();
		} catch (IOException e) { e.printStackTrace(); } 
		  catch (NullPointerException e) { 
			  result = false;
			  System.out.println("warning: java.lang.NullPointerException" + e.getStackTrace()[0]);
		  }
		return result;
	}
	
	public TemporaryProfile queryTS(byte[] anySequence) {
		// The existence test is a full scan of its own, so a sequence lookup scans the table twice
		// and then does a Get.
		if(!existTS(anySequence)) return null;
		TemporaryProfile tprofile = null;
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			SingleColumnValueFilter filter = new SingleColumnValueFilter("key".getBytes(), "TemporarySequence".getBytes(), CompareFilter.CompareOp.EQUAL, anySequence );
			Scan scan=new Scan();
			scan.setFilter(filter);
			scan.addColumn("key".getBytes(), "TemporarySequence".getBytes());
			ResultScanner rs = table.getScanner(scan);
			// The scan returned only the sequence cell, so queryID fetches the whole row again by
			// its key; if several rows share the sequence, the first one returned is used.
			tprofile = queryID(rs.next().getRow());
			rs.close();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return tprofile;
	}

	public TemporaryProfile queryID(byte[] identifier) {
		// An absent identifier returns null, as in the other stores.
		if(!existID(identifier)) return null; 
		TemporaryProfile tprofile = null;
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			Get get = new Get(identifier);
			Result r = table.get(get);
			
			byte[] temporaryKey = r.getValue("key".getBytes(),"TemporaryKey".getBytes());
			byte[] temporarySequence = r.getValue("key".getBytes(),"TemporarySequence".getBytes());
			tprofile = new TemporaryProfile(identifier,temporarySequence,temporaryKey);
			
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return tprofile;
	}

	public void insert(TemporaryProfile profile) {
		if(existID(profile.getIdentifier())) 
			System.out.println("Identity " +  CipherUtil.hexDump(profile.getIdentifier()) + " has been exist.");
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			// The row key is the identifier, and the sequence is a plain column, so nothing here
			// keeps two rows from holding the same sequence.
			Put put = new Put(profile.getIdentifier());
			put.add("key".getBytes(),"TemporarySequence".getBytes(),profile.getTemporarySequence());
			put.add("key".getBytes(),"TemporaryKey".getBytes(),profile.getTemporaryKey());
			table.put(put);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public void deleteTS(byte[] anySequence)  {
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			// Same filter as existTS; an unmatched sequence deletes nothing.
			SingleColumnValueFilter filter = new SingleColumnValueFilter("key".getBytes(), "TemporarySequence".getBytes(), CompareFilter.CompareOp.EQUAL, anySequence );
			Scan scan=new Scan();
			scan.setFilter(filter);
			scan.addColumn("key".getBytes(), "TemporarySequence".getBytes());
			ResultScanner rs = table.getScanner(scan);
			// Only the first matching row is removed, even if other rows carry the same sequence.
			Result r = rs.next();
			// deleteID opens its own table handle; the one opened here only serves the scan.
			if(r != null) deleteID(r.getRow());
			rs.close();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public void deleteID(byte[] anyIdentity) {
		// The check only prints; the Delete is sent whether or not the row exists.
		if(!existID(anyIdentity)) 
			System.out.println("Identity " + CipherUtil.hexDump(anyIdentity) + " doesn't exist.");
		try {
			HTable table = new HTable(cfg, "TemporaryProfile");
			Delete delete = new Delete(anyIdentity);
			table.delete(delete);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}

	
}
