/*
 * Binds a message to a signer, a recipient and a timestamp with a signature value. make hashes the
 * message, both ids and the 8-byte timestamp with CipherUtil.hash, encrypts that hash under the
 * given key and wraps the result. The two constructors only check sizes and store the parts.
 * getTimestampAsBytes returns the same big-endian bytes that make feeds into the hash, so the hash
 * input can be rebuilt from the getters.
 */
package garvotec.secret;

import garvotec.toolkit.CipherUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * [byte]VALUE_LENGTH: signature value
 * [byte]: message
 * [byte]ID_LENGTH: signer id
 * [byte]ID_LENGTH: recipient id
 * [byte]8: timestamp (long, in byte format)
 * 
 */

public class Signature implements Serializable{
	private static final long serialVersionUID = -3645953693800972518L;
	
	public static final int VALUE_LENGTH = CipherUtil.HASH_LENGTH;
	public static final int ID_LENGTH = Identity.ID_LENGTH;
	
	protected final byte[] signatureValue;
	protected final byte[] message;
	protected final byte[] signerID;
	protected final byte[] recipientID;
	protected final long timestamp;
	
	/**
	 * Builds from a byte-form timestamp. bytesToLong reads the first 8 bytes big-endian, so extra
	 * bytes are ignored and fewer than 8 throw a BufferUnderflowException.
	 */
	public Signature(byte[] signatureValue,
			byte[] message,
			byte[] signerID,
			byte[] recipientID,
			byte[] timestamp){
		this(signatureValue,
				message,
				signerID,
				recipientID,
				bytesToLong(timestamp));
	}
	
	public Signature(byte[] signatureValue,
			byte[] message,
			byte[] signerID,
			byte[] recipientID,
			long timestamp){
		// The value must be exactly HASH_LENGTH bytes and both ids must be ID_LENGTH bytes. The
		// message has no length check and may be any size.
		if(signatureValue.length != VALUE_LENGTH) throw new IllegalArgumentException("illegal value size: "+ signatureValue.length);
		if(signerID.length != ID_LENGTH) throw new IllegalArgumentException("illegal signer id size: "+ signerID.length);
		if(recipientID.length != ID_LENGTH) throw new IllegalArgumentException("illegal recipient id size: "+ recipientID.length);
		
		this.signatureValue = signatureValue;
		this.message = message;
		this.signerID = signerID;
		this.recipientID = recipientID;
		this.timestamp = timestamp;
	}
	
	public static Signature make(byte[] key,
			byte[] message,
			byte[] signerID,
			byte[] recipientID,
			long timestamp){
		final byte[] hash = CipherUtil.hash(message,
				signerID,
				recipientID,
				longToBytes(timestamp));
		// The encrypted hash must still be VALUE_LENGTH bytes, or the constructor rejects it.
		final byte[] signatureValue = CipherUtil.encrypt(key,new byte[][]{hash});
		return new Signature(signatureValue,
				message,
				signerID,
				recipientID,
				timestamp);
	}
	
	//======== ELEMENTS ACCESSORS ========//

	public byte[] getSignatureValue(){ return signatureValue; }
	public byte[] getMessage(){ return message; }
	public byte[] getSignerID(){ return signerID; }
	public byte[] getRecipientID(){ return recipientID; }
	public long getTimestamp(){ return timestamp; }
	public byte[] getTimestampAsBytes(){ return longToBytes(timestamp); }
	
	/**
	 * ByteBuffer writes big-endian, so 1 becomes 00 00 00 00 00 00 00 01, and bytesToLong turns
	 * those bytes back into 1.
	 */
	public static byte[] longToBytes(long value){
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}
	
	public static long bytesToLong(byte[] bytes){
		return ByteBuffer.wrap(bytes).getLong();
	}
	
	//======== EQUALITY ========//

	@Override
	public boolean equals(Object o){
		if(!(o instanceof Signature)) return false;
		Signature signature = (Signature)o;
		return CipherUtil.equals(this.signatureValue,signature.signatureValue) && 
				CipherUtil.equals(this.message,signature.message) && 
				CipherUtil.equals(this.signerID,signature.signerID) &&
				CipherUtil.equals(this.recipientID,signature.recipientID) &&
				this.timestamp == signature.timestamp;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(signatureValue);
		result = prime * result + Arrays.hashCode(message);
		result = prime * result + Arrays.hashCode(signerID);
		result = prime * result + Arrays.hashCode(recipientID);
		result = prime * result + Long.valueOf(timestamp).hashCode();
		return result;
	}
	
	@Override
	public String toString(){
		// The message is decoded with the platform default charset, so binary messages print as
		// unreadable characters.
		return new String(message)+
				"#[ "+ CipherUtil.hexDump(signerID,0,4) +"->"+ CipherUtil.hexDump(recipientID,0,4) +" ]"+
				"^(ts="+ timestamp +"): "+ CipherUtil.hexDump(signatureValue,0,4);
	}

}
