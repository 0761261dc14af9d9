/*
 * Defines the storage operations for user profiles: checking for and creating the backing table,
 * counting entries, and testing, reading, adding or removing one profile by identity bytes.
 */
package garvotec.database;

import garvotec.secret.Profile;

public interface ProfileDatabase {
	public boolean existTable() throws Exception;
	public void create() throws Exception;
	
	public int count() throws Exception;
	public boolean exist(byte[] anyIdentity) throws Exception;
	public Profile query(byte[] anyIdentity) throws Exception;
	public void insert(Profile profile) throws Exception;
	public void delete(byte[] anyIdentity) throws Exception;
}
