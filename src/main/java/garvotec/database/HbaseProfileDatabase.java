/*
 * Keeps user profiles in an HBase table named Profile, keyed by identifier, with private key,
 * signature key and a "using" flag as columns of the family "key". Each call opens and closes its
 * own handle from the configuration set in the constructor, and IOExceptions are printed and
 * turned into default results. checkID and unlockID act as a lock on one identifier: checkID
 * atomically moves "using" from "0" to "1", and unlockID writes "0" back. insert never writes
 * "using", so a new row needs an unlockID call before checkID can succeed on it.
 */
package garvotec.database;

import garvotec.secret.Profile;
import garvotec.toolkit.CipherUtil;

import java.io.IOException;
import java.sql.SQLException;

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

public class HbaseProfileDatabase implements ProfileDatabase{
	/**
	 * Connection settings shared by every method; set once in the constructor.
	 */
	HBaseConfiguration cfg;
	
	public HbaseProfileDatabase() {
		Configuration conf = new Configuration();
		conf.set("hbase.zookeeper.quorum", "Slave1,Slave2,Slave3");
		conf.set("hbase.zookeeper.property.clientPort", "2181");
		cfg = new HBaseConfiguration(conf);
	}

	public boolean existTable() { return existTable("Profile"); }
	/**
	 * Returns false both for a missing table and for a failed check, so create() will still try to
	 * create the table after an IOException.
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
		if(existTable("Profile")) return;	
		try  {
			HBaseAdmin admin = new HBaseAdmin(cfg);
			HTableDescriptor table = new HTableDescriptor("Profile".getBytes());
			// All profile columns, including the "using" flag, are stored under this family.
			table.addFamily(new HColumnDescriptor("key".getBytes()));
			admin.createTable(table);
			admin.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public int count() {
		// Stays -1 only when opening the table or scanner throws; an empty table gives 0.
		int i = -1;
		try {
			HTable table = new HTable(cfg, "Profile");
			// Counts rows with a full table scan, so the cost grows with the number of profiles.
			ResultScanner scanner = table.getScanner(new Scan());
			i = 0;
			for(Result r : scanner)  i++;
			scanner.close();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return i;
	}
	
	public boolean exist(byte[] anyIdentity) {
		boolean result = false;
		try {
			HTable table = new HTable(cfg, "Profile");
			Get get = new Get(anyIdentity);
			// Present means the Get returned at least one cell for that row key, including a row
			// holding only the "using" flag.
			result = !table.get(get).isEmpty();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		  catch (NullPointerException e) { 
			  result = false;
			  System.out.println("warning: java.lang.NullPointerException" + e.getStackTrace()[0]);
		  }
		return result; 
	}
	
	public Profile query(byte[] anyIdentity) throws SQLException {
		Profile profile = null;
		try {
			HTable table = new HTable(cfg, "Profile");
			Get get = new Get(anyIdentity);
			Result r = table.get(get);
			
			// Both values are read before the emptiness check; for a missing row they are null and
			// never used.
			byte[] signatureKey = r.getValue("key".getBytes(),"SignatureKey".getBytes());
			byte[] privateKey = r.getValue("key".getBytes(),"PrivateKey".getBytes());
			// An absent identity gives null, as in the other stores.
			if(!r.isEmpty()) profile = new Profile(anyIdentity,privateKey,signatureKey);
			
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return profile;
	}
	
	public void insert(Profile profile) {
		if(exist(profile.getIdentifier())) 
			System.out.println("Identity " +  CipherUtil.hexDump(profile.getIdentifier()) + " has been exist.");
		try {
			HTable table = new HTable(cfg, "Profile");
			// The "using" cell already on the row is left as it is, because this Put writes only
			// the two key columns.
			Put put = new Put(profile.getIdentifier());
			put.add("key".getBytes(),"PrivateKey".getBytes(),profile.getPrivateKey());
			put.add("key".getBytes(),"SignatureKey".getBytes(),profile.getSignatureKey());
			table.put(put);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public void delete(byte[] anyIdentity) throws SQLException {
		// The check only prints; the Delete is sent whether or not the row exists.
		if(!exist(anyIdentity)) 
			System.out.println("Identity " + CipherUtil.hexDump(anyIdentity) + " doesn't exist.");
		try {
			HTable table = new HTable(cfg, "Profile");
			Delete delete = new Delete(anyIdentity);
			table.delete(delete);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	// Atomically marks the identifier as in use; succeeds only if it was "0"
	public boolean checkID(byte[] identifier){
		// Stays false when the table cannot be opened, and also when "using" holds "1" or has
		// never been written.
		boolean success=false;
		try {
			HTable table = new HTable(cfg, "Profile");
			Put put = new Put(identifier);
			put.add("key".getBytes(),"using".getBytes(),"1".getBytes());
			// The compare and the write run as one step on the server, so two callers racing on
			// the same identifier cannot both get true.
			success=table.checkAndPut(identifier, "key".getBytes(), "using".getBytes(), "0".getBytes(), put);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }  
		return success;
	}
	
	public void unlockID(byte[] identifier){
		try {
			HTable table = new HTable(cfg, "Profile");
			Put put = new Put(identifier);
			// Written unconditionally: it releases a lock taken by checkID, and on a row that
			// never had the flag it creates the "0" state checkID needs.
			put.add("key".getBytes(),"using".getBytes(),"0".getBytes());
			table.put(put);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
}
