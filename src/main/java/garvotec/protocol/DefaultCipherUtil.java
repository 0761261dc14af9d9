/*
 * Implements every operation of AbstractCipherUtil by passing its arguments unchanged to the
 * static method of the same name on CipherUtil and returning that result. The class is
 * package-private, so only code in this package can create it. It adds no checks and keeps no
 * state. Null, empty or wrong-length input is therefore handled only by CipherUtil.
 */
package garvotec.protocol;

import garvotec.toolkit.CipherUtil;

/**封装EZ-PR协议用到的诸多JCA/JCE有关的实用工具，委托给CipherUtil实现
 */
class DefaultCipherUtil extends AbstractCipherUtil {
	
	@Override
	public byte[] concat(byte[]... segments) {
		return CipherUtil.concat(segments);
	}
	
	@Override
	public byte[] copy(byte[] block, int offset, int length) {
		return CipherUtil.copy(block, offset, length);
	}
	
	@Override
	public boolean equals(byte[] block1, byte[] block2) {
		return CipherUtil.equals(block1, block2);
	}
	
	@Override
	public boolean equals(byte[] block1, byte[] block2, 
			int offset1, int offset2, int length) {
		// The argument order stays as declared: both arrays first, then both offsets, then the
		// length.
		return CipherUtil.equals(block1, block2, offset1, offset2, length);
	}
	
	@Override
	public byte[] random() {
		// The no-argument forms of random and genKey use whatever default length CipherUtil
		// chooses.
		return CipherUtil.random();
	}
	
	@Override
	public byte[] random(int length) {
		return CipherUtil.random(length);
	}
	
	@Override
	public byte[] genKey() {
		return CipherUtil.genKey();
	}
	
	@Override
	public byte[] genKey(int length) {
		return CipherUtil.genKey(length);
	}
	
	@Override
	public byte[] xor(byte[]... blocks) {
		return CipherUtil.xor(blocks);
	}
	
	@Override
	public byte[] xor(int resLen, byte[]... blocks) {
		return CipherUtil.xor(resLen, blocks);
	}
	
	@Override
	public byte[] hash(byte[]... blocks) {
		return CipherUtil.hash(blocks);
	}
	
	@Override
	public byte[] encrypt(byte[] key, byte[]... segments) {
		return CipherUtil.encrypt(key, segments);
	}
	
	@Override
	public byte[] decrypt(byte[] key, byte[]... segments) {
		return CipherUtil.decrypt(key, segments);
	}
	
	@Override
	public byte[] authEncrypt(byte[] key, byte[] msgId, byte[]... segments) {
		return CipherUtil.authEncrypt(key, msgId, segments);
	}
	
	@Override
	public byte[] authDecrypt(byte[] key, byte[] msgId, byte[]... segments)
			throws IntegrityCheckException {
		// Nothing is caught here, so an IntegrityCheckException thrown by CipherUtil.authDecrypt
		// reaches the caller unchanged.
		return CipherUtil.authDecrypt(key, msgId, segments);
	}
	
	@Override
	public byte[] mac(byte[] key, byte[]... segments) {
		return CipherUtil.mac(key, segments);
	}
}
