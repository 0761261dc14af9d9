/*
 * Implements a counter-mode variant in which each block's keystream is the AES encryption of a
 * chaining value XORed with a little-endian counter, and each plaintext block is fed back into
 * that chaining value. Both directions run AES forward, so encryption and decryption differ only
 * in whether the input or the output is the plaintext written back. The block size may be smaller
 * than the AES block, in which case only the leading keystream bytes are used. Authentication
 * comes from the base class appending a zero-filled indicator block, which the decryptor must
 * recover exactly. No IV or parameters are exposed or accepted.
 */
package garvotec.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

// plaintext/ciphertext feedback CTR mode which could be used for authentication
public class PFCCTRSpi extends AuthenBlockCipherSpi {
	
	/**
	 * Initialised after the base constructor has created the AES cipher, so this is the AES block
	 * length that bounds block_size.
	 */
	private int cipher_block_size = cipher.getBlockSize();
	
	private byte[] iv;
	private byte[] ind;	// used for storing temp indicator, initialize by zero IV
	private byte[] counter;
	private byte[] buffer;
	
	public PFCCTRSpi(int blockSize) throws IllegalBlockSizeException {
		this(blockSize, true);
	}

	public PFCCTRSpi(int block_size, boolean isPadding)
			throws IllegalBlockSizeException {
		super(isPadding);
		// Each step can produce at most one AES block of keystream.
		if(block_size > cipher_block_size) {
			throw new IllegalBlockSizeException();
		}
		// Replaces the base value, so framing, padding and indicator sizes all use the chosen
		// block size.
		this.block_size = block_size;
		iv = new byte[cipher_block_size];
		ind = new byte[block_size];
		counter = new byte[cipher_block_size];
		buffer = new byte[cipher_block_size];
	}
	
	@Override
	public int engineGetBlockSize() {
		return block_size;
	}


	@Override
	public byte[] engineGetIV() {
		return null;
	}


	@Override
	public AlgorithmParameters engineGetParameters() {
		return null;
	}


	@Override
	public void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		this.opmode = opmode;
		// Each init restarts from a zeroed chaining value and counter; random is not used.
		iv = new byte[cipher_block_size];
		counter = new byte[cipher_block_size];
		inputBufferOffset = 0;
		outputBuffer = null;
		// Always encrypt mode, because decryption also needs only the keystream.
		cipher.init(Cipher.ENCRYPT_MODE, key);
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		throw new InvalidAlgorithmParameterException();
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		throw new InvalidAlgorithmParameterException();
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if(!mode.equals("PFCCTR")) {
			 throw new NoSuchAlgorithmException();
		}
	}

	@Override
	protected void updateBlock(byte[] input, int inputOffset,
			byte[] output, int outputOffset) throws ShortBufferException {
		if(opmode == Cipher.ENCRYPT_MODE) {
			// The counter is XORed into the chaining value in place, so bytes past block_size keep
			// accumulating across blocks.
			for(int i = 0; i < cipher_block_size; ++i) {
				iv[i] = (byte) (iv[i] ^ counter[i]);
			}
			cipher.update(iv, 0, cipher_block_size, buffer, 0);
			for(int i = 0; i < block_size; ++i) {
				output[outputOffset + i] = (byte) (buffer[i] ^ input[inputOffset + i]);
			}
			// Plaintext feedback: when encrypting, the input is the plaintext.
			System.arraycopy(input, inputOffset, iv, 0, block_size);
			nextCounter();
		} else {
			for(int i = 0; i < cipher_block_size; ++i) {
				iv[i] = (byte) (iv[i] ^ counter[i]);
			}
			cipher.update(iv, 0, cipher_block_size, buffer, 0);
			for(int i = 0; i < block_size; ++i) {
				output[outputOffset + i] = (byte) (buffer[i] ^ input[inputOffset + i]);
			}
			// When decrypting, the plaintext is the output, so both sides keep the same chaining
			// value.
			System.arraycopy(output, outputOffset, iv, 0, block_size);
			nextCounter();
		}
	}

	@Override
	protected int computeIndicator(byte[] output, int outputOffset) throws ShortBufferException {
		// Encrypts the never-written ind block as one more data step.
		updateBlock(ind, 0, output, outputOffset);
		return block_size;
	}

	@Override
	protected boolean checkIndicator(byte[] input, int inputOffset) throws ShortBufferException {
		byte[] output = new byte[block_size];
		updateBlock(input, inputOffset, output, 0);
		// Decrypts the final block through the same chain and compares it with ind.
		return Arrays.equals(output, ind);
	}
	
	protected void nextCounter() {
		// Increments with index 0 as the least significant byte, carrying while a byte wraps to 0;
		// for example, {FF,00} becomes {00,01}.
		for(int i = 0; i < counter.length; ++i) {
			++counter[i];
			if(counter[i] != 0) break;
		}
	}

}
