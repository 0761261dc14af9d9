/*
 * Holds a temporary profile made of an identity, a temporary sequence and a temporary key, plus
 * the provider address. It can be built from the separate parts or from one concatenated array,
 * and getBytes produces such an array. The provider is not part of those bytes, so a profile
 * rebuilt from getBytes gets ACS.auth_IP as its provider, whatever the original had.
 */
package garvotec.secret;

import garvotec.service.acs.ACS;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

public class TemporaryProfile {

	public static final int ID_LENGTH = Identity.ID_LENGTH;
	public static final int TS_LENGTH = CipherUtil.HASH_LENGTH;
	public static final int TK_LENGTH = CipherUtil.HASH_LENGTH;
	
	/**
	 * Size of the concatenated form: the id first, then the sequence, then the key.
	 */
	public static final int TOTAL_LENGTH = ID_LENGTH + TS_LENGTH + TK_LENGTH;
	
	protected final String provider;
	protected final byte[] identifier;
	protected final byte[] temporarySequence;
	protected final byte[] temporaryKey;
	
	public TemporaryProfile(byte[] id, byte[] ts, byte[] tk){
		this(id, ts, tk, null);
	}
	
	public TemporaryProfile(byte[] id, byte[] ts, byte[] tk, String provider){
		if(id.length != ID_LENGTH) throw new IllegalArgumentException("illegal id size: "+ id.length);
		if(ts.length != TS_LENGTH) throw new IllegalArgumentException("illegal ts size: "+ ts.length);
		if(tk.length != TK_LENGTH) throw new IllegalArgumentException("illegal tk size: "+ tk.length);
		if(provider == null) provider = ACS.auth_IP;
		
		this.identifier = id;
		this.temporarySequence = ts;
		this.temporaryKey = tk;
		this.provider = provider;
	}
	
	/**
	 * Splits value at ID_LENGTH and at ID_LENGTH+TS_LENGTH, and the key takes everything after
	 * that. Only a value of exactly TOTAL_LENGTH passes the key length check; a shorter value
	 * makes copyOfRange or the size checks throw.
	 */
	public TemporaryProfile(byte[] value){
		this(Arrays.copyOfRange(value, 0, ID_LENGTH),
				Arrays.copyOfRange(value, ID_LENGTH, ID_LENGTH+TS_LENGTH),
				Arrays.copyOfRange(value, ID_LENGTH+TS_LENGTH, value.length));
	}
	
	//======== ELEMENTS ACCESSORS ========//

	public byte[] getIdentifier(){ return identifier; }
	public byte[] getTemporarySequence(){ return temporarySequence; }
	public byte[] getTemporaryKey(){ return temporaryKey; }
	public String getProvider(){ return provider; }
	
	//======== EQUALITY ========//
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof TemporaryProfile)) return false;
		TemporaryProfile profile = (TemporaryProfile)o;
		// Arrays.equals compares contents. The provider is compared too, so the same bytes from
		// different providers are not equal.
		return Arrays.equals(this.identifier, profile.identifier) && 
				this.provider.equals(profile.provider) && 
				Arrays.equals(this.temporarySequence, profile.temporarySequence) && 
				Arrays.equals(this.temporaryKey, profile.temporaryKey);
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + provider.hashCode();
		result = prime * result + Arrays.hashCode(identifier);
		result = prime * result + Arrays.hashCode(temporarySequence);
		result = prime * result + Arrays.hashCode(temporaryKey);
		return result;
	}
	
	@Override
	public String toString(){
		return "{ "+ CipherUtil.hexDump(identifier,0,4)
				+"; "+ CipherUtil.hexDump(temporarySequence,0,4)
				+", "+ CipherUtil.hexDump(temporaryKey,0,4)+" }"
				+"@"+ provider;
	}
	
	//======== CONCATENATION ========//
	
	public byte[] getBytes(){
		// Joins the three parts in the order in which the byte-array constructor reads them back.
		return CipherUtil.concat(identifier, temporarySequence, temporaryKey);
	}
	
}
