/*
 * Declares the byte-array and cipher operations the protocol code needs, so callers depend on this
 * abstract type while a subclass does the work. The length values are public static fields that
 * are not final, so any code can change them.
 */
package garvotec.protocol;

/**封装EZ-PR协议用到的诸多JCA/JCE有关的实用工具
 */
public abstract class AbstractCipherUtil {
	public static int HASH_LENGTH = 32;//哈希摘要长度
	/**
	 * PARA_LENGTH copies HASH_LENGTH once when the class loads, so a later change to HASH_LENGTH
	 * does not carry over to it.
	 */
	public static int PARA_LENGTH = HASH_LENGTH;//数字签名参数长度
	public static int KEY_LENGTH = 16;//秘钥长度
	public static int BLOCK_LENGTH = 16;//分组密码块长度
	
	public abstract byte[] concat(byte[]... segments);
	
	public abstract byte[] copy(byte[] block, int offset, int length);
	
	public abstract boolean equals(byte[] block1, byte[] block2);
	
	public abstract boolean equals(byte[] block1, byte[] block2, 
			int offset1, int offset2, int length);
	
	public abstract byte[] random();
	
	public abstract byte[] random(int length);
	
	public abstract byte[] genKey();
	
	public abstract byte[] genKey(int length);
	
	public abstract byte[] xor(byte[]... blocks);
	
	public abstract byte[] xor(int resLen, byte[]... blocks);
	
	public abstract byte[] hash(byte[]... blocks);
	
	public abstract byte[] encrypt(byte[] key, byte[]... segments);
	
	public abstract byte[] decrypt(byte[] key, byte[]... segments);
	
	public abstract byte[] authEncrypt(byte[] key, byte[] msgId, byte[]... segments);
	
	/**
	 * authDecrypt is the only operation here that declares a checked exception,
	 * IntegrityCheckException.
	 */
	public abstract byte[] authDecrypt(byte[] key, byte[] msgId, byte[]... segments) 
			throws IntegrityCheckException;
	
	public abstract byte[] mac(byte[] key, byte[]... segments);
}
