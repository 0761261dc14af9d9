/*
 * Holds a fixed-size session key together with the owner and sharer identities it belongs to and
 * the address of the provider that issued it. The constructor checks every array length and puts
 * ACS.auth_IP in place of a null provider. equals and hashCode both cover all four parts, so two
 * instances with the same key bytes, ids and provider compare equal.
 */
package garvotec.secret;

import garvotec.service.acs.ACS;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

/**
 * [byte]KEY_LENGTH: session key
 * [byte]ID_LENGTH: owner id
 * [byte]ID_LENGTH: sharer id
 * 
 */

public class SessionKey {

	public static final int KEY_LENGTH = CipherUtil.PARA_LENGTH;
	public static final int ID_LENGTH = Identity.ID_LENGTH;

	protected final byte[] ownerID;
	protected final byte[] sharerID;
	protected final byte[] keyValue;
	protected final String provider;

	public SessionKey(byte[] keyValue, byte[] ownerID, byte[] sharerID){ this(keyValue,ownerID,sharerID,null); }
	
	/**
	 * Each array must match its declared length, or an IllegalArgumentException names the wrong
	 * size. The arrays are stored as given, not copied, and the getters hand back those same
	 * arrays.
	 */
	public SessionKey(byte[] keyValue, byte[] ownerID, byte[] sharerID, String provider){
		if(keyValue.length != KEY_LENGTH) throw new IllegalArgumentException("illegal key size: "+ keyValue.length);
		if(ownerID.length != ID_LENGTH) throw new IllegalArgumentException("illegal owner id size: "+ ownerID.length);
		if(sharerID.length != ID_LENGTH) throw new IllegalArgumentException("illegal sharer id size: "+ sharerID.length);
		// Reading ACS.auth_IP loads the ACS class, whose static block reads the configuration the
		// first time it runs.
		if(provider == null) provider = ACS.auth_IP;

		this.keyValue = keyValue;
		this.ownerID = ownerID;
		this.sharerID = sharerID;
		this.provider = provider;
	}
	
	//======== ELEMENTS ACCESSORS ========//

	public byte[] getKeyValue(){ return keyValue; }
	public byte[] getOwnerID(){ return ownerID; }
	public byte[] getSharerID(){ return sharerID; }
	public String getProvider(){ return provider; }
	
	//======== EQUALITY ========//
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof SessionKey)) return false;
		SessionKey key = (SessionKey)o;
		return CipherUtil.equals(this.keyValue,key.keyValue) && 
				CipherUtil.equals(this.sharerID,key.sharerID) && 
				CipherUtil.equals(this.ownerID,key.ownerID) &&
				this.provider.equals(key.provider);
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(keyValue);
		result = prime * result + Arrays.hashCode(sharerID);
		result = prime * result + Arrays.hashCode(ownerID);
		result = prime * result + provider.hashCode();
		return result;
	}
	
	@Override
	public String toString(){
		// The result has the form key#[ owner, sharer ]@provider, with each array shown through
		// CipherUtil.hexDump.
		return CipherUtil.hexDump(keyValue,0,4)+
				"#[ "+ CipherUtil.hexDump(ownerID,0,4) +", "+ CipherUtil.hexDump(sharerID,0,4) +" ]"+
				"@"+ provider;
	}

}
