/*
 * Stores emergency profiles in an HBase table named EmergencyProfile, one row per emergency
 * identifier, with the user identifier and emergency key as columns of the single family "key".
 * Every operation opens its own table or admin handle from the configuration built in the
 * constructor and closes it afterwards. IOExceptions are printed and swallowed, so callers get
 * defaults (false, -1 or null) instead of exceptions. create() should run first whenever the table
 * may be missing.
 */
package garvotec.database;

import garvotec.secret.EmergencyProfile;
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

public class HbaseEmergencyProfileDatabase implements EmergencyProfileDatabase{
	/**
	 * Connection settings shared by every method; set once in the constructor and not changed
	 * afterwards.
	 */
	HBaseConfiguration cfg;
	
	public HbaseEmergencyProfileDatabase() {
		Configuration conf = new Configuration();
		// The ZooKeeper hosts and port tell the client where the HBase cluster is; each handle
		// opened later reads them from cfg.
		conf.set("hbase.zookeeper.quorum", "Slave1,Slave2,Slave3");
		conf.set("hbase.zookeeper.property.clientPort", "2181");
		cfg = new HBaseConfiguration(conf);
	}

	public boolean existTable() { return existTable("EmergencyProfile"); }
	/**
	 * Returns false both when the table is absent and when the check throws an IOException, so
	 * create() will still attempt creation after a failed check.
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
		if(existTable("EmergencyProfile")) return;	
		try  {
			HBaseAdmin admin = new HBaseAdmin(cfg);
			HTableDescriptor table = new HTableDescriptor("EmergencyProfile".getBytes());
			// Every column that insert writes lives under this one family.
			table.addFamily(new HColumnDescriptor("key".getBytes()));
			admin.createTable(table);
			admin.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public int count() {
		// Stays -1 only if opening the table or scanner throws; an empty table gives 0.
		int i = -1;
		try {
			HTable table = new HTable(cfg, "EmergencyProfile");
			// Counts rows by scanning the whole table, so the cost grows with the table size.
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
			HTable table = new HTable(cfg, "EmergencyProfile");
			Get get = new Get(anyIdentity);
			// A row counts as present when the Get returns at least one cell.
			result = !table.get(get).isEmpty();
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		  catch (NullPointerException e) { 
			  result = false;
			  System.out.println("warning: java.lang.NullPointerException" + e.getStackTrace()[0]);
		  }
		return result;
	}
	
	public EmergencyProfile query(byte[] anyIdentity) throws SQLException {
		EmergencyProfile eprofile = null;
		try {
			HTable table = new HTable(cfg, "EmergencyProfile");
			Get get = new Get(anyIdentity);
			Result r = table.get(get);
			
			// The row key is the emergency identity itself; the user identifier comes back from
			// the UserID column.
			byte[] emergencyKey=r.getValue("key".getBytes(), "EmergencyKey".getBytes());
			byte[] identifier=r.getValue("key".getBytes(), "UserID".getBytes());
			// An absent row gives null, as in the other stores.
			if(!r.isEmpty()) eprofile = new EmergencyProfile(identifier, anyIdentity, emergencyKey);
			
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
		return eprofile;
	}
	
	public void insert(EmergencyProfile profile) {
		// The message is informational only; the Put below still runs and overwrites the cells
		// under that row key.
		if(exist(profile.getIdentifier())) 
			System.out.println("Identity " +  CipherUtil.hexDump(profile.getIdentifier()) + " has been exist.");
		try {
			HTable table = new HTable(cfg, "EmergencyProfile");
			// The row key is the emergency identifier, which is what query and delete look up.
			Put put = new Put(profile.getEmergencyIdentifier());
			put.add("key".getBytes(), "UserID".getBytes(), profile.getIdentifier());
			put.add("key".getBytes(), "EmergencyKey".getBytes(), profile.getEmergencyKey());
			table.put(put);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	public void delete(byte[] anyIdentity) throws SQLException {
		// As in insert, the check only prints; the Delete is sent either way.
		if(!exist(anyIdentity)) 
			System.out.println("Identity " + CipherUtil.hexDump(anyIdentity) + " doesn't exist.");
		try {
			HTable table = new HTable(cfg, "EmergencyProfile");
			Delete delete = new Delete(anyIdentity);
			table.delete(delete);
			table.close();
		} catch (IOException e) { e.printStackTrace(); }
	}

}
