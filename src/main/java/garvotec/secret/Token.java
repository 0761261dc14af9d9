/*
 * Extends a session key with a sequence number, a life span and a count limit. Constructors that
 * take a SessionKey reuse its key and id arrays. Every path ends in the six-argument constructor,
 * which calls the three-argument SessionKey constructor, so a token always has ACS.auth_IP as its
 * provider, even when built from a key with another provider.
 */
package garvotec.secret;

public class Token extends SessionKey{
	
	/**
	 * Used for life span and count limit when a constructor does not take them; the sequence
	 * number defaults to 0.
	 */
	protected static final int default_lifeSpan = -1;
	protected static final int default_countLimit = -1;
	
	protected final int sequenceNumber;
	protected final int lifeSpan;
	protected final int countLimit;
	
	public Token(SessionKey key){
		this(key.keyValue,key.ownerID,key.sharerID);
	}
	
	public Token(byte[] keyValue, byte[] ownerID, byte[] sharerID){
		this(keyValue,ownerID,sharerID,0,default_lifeSpan,default_countLimit);
	}
	
	public Token(SessionKey key, int sequenceNumber){
		this(key.keyValue,key.ownerID,key.sharerID,sequenceNumber);
	}
	
	public Token(byte[] keyValue, byte[] ownerID, byte[] sharerID, int sequenceNumber){
		this(keyValue,ownerID,sharerID,sequenceNumber,default_lifeSpan,default_countLimit);
	}
	
	public Token(SessionKey key, int sequenceNumber, int lifeSpan, int countLimit){
		this(key.keyValue,key.ownerID,key.sharerID,sequenceNumber,lifeSpan,countLimit);
	}
	
	public Token(byte[] keyValue, byte[] ownerID, byte[] sharerID, int sequenceNumber, int lifeSpan, int countLimit){
		super(keyValue,ownerID,sharerID);
		this.sequenceNumber = sequenceNumber;
		this.lifeSpan = lifeSpan;
		this.countLimit = countLimit;
	}
	
	//======== ELEMENTS ACCESSORS ========//

	public int getSequenceNumber(){ return sequenceNumber; }
	public int getLifeSpan(){ return lifeSpan; }
	public int getCountLimit(){ return countLimit; }

	//======== EQUALITY ========//

	@Override
	public boolean equals(Object o){
		if(!(o instanceof Token)) return false;
		Token token = (Token)o;
		// The SessionKey part must match first, and then the three counters are compared as plain
		// ints.
		return super.equals(token) &&
				this.sequenceNumber == token.sequenceNumber &&
				this.lifeSpan == token.lifeSpan &&
				this.countLimit == token.countLimit;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		// Starts from the SessionKey hash and folds in the three ints with the same multiplier of
		// 31.
		int result = super.hashCode();
		result = prime * result + sequenceNumber;
		result = prime * result + lifeSpan;
		result = prime * result + countLimit;
		return result;
	}
	
	@Override
	public String toString(){
		return super.toString()+
				"^( sq="+ sequenceNumber +", ls="+ lifeSpan +", cl="+ countLimit +" )";
	}
}
