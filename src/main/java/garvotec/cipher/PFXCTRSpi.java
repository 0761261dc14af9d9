/*
 * Implements a mode in which each plaintext block is XORed with a little-endian counter, encrypted
 * with AES, then XORed with the previous plaintext block, with the IV standing in for the first.
 * Decryption reverses this using AES decryption: it XORs the ciphertext with the previous
 * plaintext, decrypts, and XORs out the counter. The IV comes from the parameters or from the
 * given SecureRandom. A copy of it is the plaintext of the indicator block that the base class
 * appends and checks. Each engineInit resets the counter and the buffering state.
 */
package garvotec.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

// plaintext/ciphertext XOR CTR mode which could be used for authentication
public class PFXCTRSpi extends AuthenBlockCipherSpi {
	
	/**
	 * Chaining value: the IV after init, then the previous plaintext block.
	 */
	private byte[] iv;
	private byte[] ind;	// used for storing temp indicator, initialized as a copy of the IV
	/**
	 * Field initialisers run after the base constructor, so block_size is already the AES block
	 * length here.
	 */
	private byte[] counter = new byte[block_size];
	private byte[] buffer = new byte[block_size];
	
	// default constructor with padding method
	public PFXCTRSpi() {
		this(true);
	}

	// constructor with flag determining padding method
	// If is_padding=true, PKCS#7 padding is adopted.
	public PFXCTRSpi(boolean is_padding) {
		super(is_padding);
	}

	@Override
	public int engineGetBlockSize() {
		return block_size;
	}


	@Override
	public byte[] engineGetIV() {
		// Returns the current chaining value, which equals the IV only until the first block is
		// processed.
		return iv == null ? null : iv.clone();
	}


	@Override
	public AlgorithmParameters engineGetParameters() {
		AlgorithmParameters alg_para = null;
		try {
			alg_para = AlgorithmParameters.getInstance("AES");
			alg_para.init(new IvParameterSpec(iv));
		} catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new RuntimeException("unexpected exception", e);
		}
		return alg_para;
	}


	@Override
	public void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		iv = new byte[block_size];
		// A random IV is drawn, so random must not be null here.
		random.nextBytes(iv);
		// Copied before iv changes, so the indicator keeps the starting IV.
		ind = iv.clone();
		counter = new byte[block_size];
		inputBufferOffset = 0;
		outputBuffer = null;
		
		this.opmode = opmode;
		// The AES cipher runs in the requested direction, since decryption inverts the block
		// function.
		cipher.init(opmode, key);
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		IvParameterSpec paramSpec;
		try {
			// Only parameters convertible to an IvParameterSpec are usable; others raise
			// InvalidAlgorithmParameterException.
			paramSpec = params.getParameterSpec(IvParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
		engineInit(opmode, key, paramSpec, random);
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		if(!(params instanceof IvParameterSpec)) {
			throw new InvalidAlgorithmParameterException();
		}
		// The IV needs at least block_size bytes, because updateBlock reads that many.
		iv = ((IvParameterSpec)params).getIV();
		ind = iv.clone();
		counter = new byte[block_size];
		inputBufferOffset = 0;
		outputBuffer = null;
		
		this.opmode = opmode;
		cipher.init(opmode, key);
	}


	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if(!mode.equals("PFXCTR")) {
			 throw new NoSuchAlgorithmException();
		}
	}

	@Override
	protected void updateBlock(byte[] input, int inputOffset,
			byte[] output, int outputOffset) throws ShortBufferException {
		if(opmode == Cipher.ENCRYPT_MODE) {
			// Copied so the counter can be mixed in without touching the caller's input.
			System.arraycopy(input, inputOffset, buffer, 0, block_size);
			for(int i = 0; i < block_size; ++i) {
				buffer[i] ^= counter[i];
			}
			cipher.update(buffer, 0, block_size, output, outputOffset);
			for(int i = 0; i < block_size; ++i) {
				// XOR with the previous plaintext, or the IV for the first block, completes C =
				// E(P xor counter) xor previous.
				output[outputOffset + i] ^= iv[i];
			}
			System.arraycopy(input, inputOffset, iv, 0, block_size);
			nextCounter();
		} else {
			for(int i = 0; i < block_size; ++i) {
				// Because iv holds the previous plaintext, this leaves E(P xor counter) in iv.
				iv[i] ^= input[inputOffset + i];
			}
			cipher.update(iv, 0, block_size, output, outputOffset);
			for(int i = 0; i < block_size; ++i) {
				// Removing the counter leaves the plaintext, which is then fed back as the next
				// chaining value.
				output[outputOffset + i] ^= counter[i];
			}
			System.arraycopy(output, outputOffset, iv, 0, block_size);
			nextCounter();
		}
	}

	@Override
	protected int computeIndicator(byte[] output, int outputOffset) throws ShortBufferException {
		// Encrypts the IV copy as a final block chained on the last plaintext.
		updateBlock(ind, 0, output, outputOffset);
		return block_size;
	}

	@Override
	protected boolean checkIndicator(byte[] input, int inputOffset) throws ShortBufferException {
		// Decrypts into buffer, which decryption otherwise leaves unused, and compares the whole
		// block with the IV copy.
		updateBlock(input, inputOffset, buffer, 0);
		return Arrays.equals(buffer, ind);
	}
	
	protected void nextCounter() {
		// Same little-endian increment as in PFCCTRSpi: byte 0 first, carrying when a byte wraps
		// to 0.
		for(int i = 0; i < counter.length; ++i) {
			++counter[i];
			if(counter[i] != 0) break;
		}
	}

}
