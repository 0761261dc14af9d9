/*
 * Defines the storage operations for emergency profiles: checking for and creating the backing
 * table, counting entries, and testing, reading, adding or removing one entry by identity bytes.
 */
package garvotec.database;

import garvotec.secret.EmergencyProfile;

public interface EmergencyProfileDatabase {
	public boolean existTable() throws Exception;
	public void create() throws Exception;
	
	public int count() throws Exception;
	public boolean exist(byte[] anyIdentity) throws Exception;
	public EmergencyProfile query(byte[] anyIdentity) throws Exception;
	public void insert(EmergencyProfile profile) throws Exception;
	public void delete(byte[] anyIdentity) throws Exception;
}
