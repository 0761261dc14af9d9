/*
 * Provides the buffering, padding and authentication framing shared by block-cipher modes, while
 * subclasses supply the per-block transform, the closing indicator block and its check. Input is
 * gathered into inputBuffer one block at a time and passed to updateBlock through
 * bufferedUpdateBlock. Encryption appends PKCS#7 padding when it is enabled, then one indicator
 * block from computeIndicator. Decryption always keeps the last full input block back so
 * engineDoFinal can hand it to checkIndicator, and with padding it also holds the last decrypted
 * block in outputBuffer so the padding can be stripped. opmode, inputBuffer, inputBufferOffset and
 * outputBuffer are shared state that both subclasses reset in engineInit.
 */
package garvotec.cipher;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

// AES is used as the default basic block cipher
public abstract class AuthenBlockCipherSpi extends CipherSpi {
	/**
	 * Used by subclasses as a raw single-block function; each update call is given exactly one
	 * block.
	 */
	protected Cipher cipher;	// hidden cipher
	protected int block_size;	// hidden cipher block size
	
	protected int opmode;
	protected boolean is_padding;
	/**
	 * Holds a partial block, with inputBufferOffset counting its filled bytes from 0 to
	 * block_size; the count equals block_size only while a full block waits, either after padding
	 * or as the held-back indicator when decrypting.
	 */
	protected byte[] inputBuffer;
	protected int inputBufferOffset;
	/**
	 * Used only when decrypting with padding: it stays null until the first block is decrypted,
	 * then holds the latest plaintext block, not yet released, so doFinal can strip its padding.
	 */
	protected byte[] outputBuffer = null;
	
	// default constructor with padding method
	public AuthenBlockCipherSpi() {
		this(true);
	}

	// constructor with flag determining padding method
	// If is_padding=true, PKCS#7 padding is adopted.
	public AuthenBlockCipherSpi(boolean is_padding) {
		try {
			cipher =  Cipher.getInstance("AES/ECB/NoPadding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			// Every Java platform must support this transformation, so failure is treated as
			// unreachable.
			throw new RuntimeException("unexpected exception", e);
		}
		this.is_padding = is_padding;
		this.block_size = cipher.getBlockSize();
		this.inputBuffer = new byte[block_size];
		this.inputBufferOffset = 0;
	}
	
	// the constructor with the specified cipher
	public AuthenBlockCipherSpi(Cipher cipher, boolean is_padding) {
		this.cipher = cipher;
		this.is_padding = is_padding;
		this.block_size = this.cipher.getBlockSize();
		this.inputBuffer = new byte[block_size];
		this.inputBufferOffset = 0;
	}

	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Only these two exact names are accepted; any other, including a different letter case,
		// throws.
		if(padding.equals("NoPadding")) {
			is_padding = false;
		}
		else if(padding.equals("PKCS7Padding")) {
			is_padding = true;
		}
		else
			throw new NoSuchPaddingException();
	}

	@Override
	public int engineGetBlockSize() {
		return block_size;
	}

	@Override
	public int engineGetOutputSize(int inputLen) {
		// The larger of the two sizes is enough whether the next call is an update or a doFinal.
		return Math.max(getUpdateOutputSize(inputLen), getFinalOutputSize(inputLen));
	}

	protected int getUpdateOutputSize(int inputLen) {
		if(opmode == Cipher.ENCRYPT_MODE) {
			// Encryption emits every completed block; for example, with block_size 16, 5 buffered
			// bytes plus 30 new ones give 35/16*16 = 32.
			return (inputBufferOffset + inputLen) / block_size * block_size;
		} else {
			int outputLen;
			// When the total ends on a block boundary, engineUpdate keeps that last block back as
			// the possible indicator, so one block less is emitted.
			if((inputBufferOffset + inputLen) % block_size == 0) {
				outputLen = inputBufferOffset + inputLen - block_size;
			} else {
				outputLen = (inputBufferOffset + inputLen) / block_size * block_size;
			}
			// The first padded decryption goes into outputBuffer rather than the output; for
			// example, 48 bytes on a fresh decryptor with block_size 16 give 32 and then 16.
			if(is_padding && outputBuffer == null) {
				return Math.max(outputLen - block_size, 0);
			} else {
				return outputLen;
			}
		}
	}

	protected int getFinalOutputSize(int inputLen) {
		if(opmode == Cipher.ENCRYPT_MODE) {
			if(is_padding) {
				// The size counts whole blocks, one padding block that exists even when the data
				// ends on a boundary, and the indicator; for example, 20 bytes with block_size 16
				// give 16 + 16 + 16 = 48.
				return ( (inputBufferOffset + inputLen) / block_size ) * block_size + block_size + block_size;
			} else {
				// Without padding the data must fill whole blocks, so the size is the data plus
				// one indicator block.
				return (inputBufferOffset + inputLen) + block_size;
			}
		} else {
			// The size is everything except the indicator block; with padding it is an upper
			// bound, because the padding bytes are removed afterwards.
			return inputBufferOffset + inputLen - block_size;
		}
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if(opmode == Cipher.ENCRYPT_MODE && is_padding) {
			byte[] output = new byte[getFinalOutputSize(inputLen)];
			int outLen;
			try {
				outLen = engineDoFinal(input, inputOffset, inputLen, output, 0);
			} catch (ShortBufferException e) {
				throw new RuntimeException("unexpected exception", e);
			}
		
			if(opmode == Cipher.DECRYPT_MODE && is_padding) {
				return Arrays.copyOf(output, outLen);
			} else {
				return output;
			}
		} else {
			// Every other case needs the buffered and new bytes together to fill whole blocks.
			if((inputBufferOffset + inputLen) % block_size == 0) {
				byte[] output = new byte[getFinalOutputSize(inputLen)];
				int outLen;
				try {
					outLen = engineDoFinal(input, inputOffset, inputLen, output, 0);
				} catch (ShortBufferException e) {
					throw new RuntimeException("unexpected exception", e);
				}
			
				if(opmode == Cipher.DECRYPT_MODE && is_padding) {
					// Decryption with padding writes fewer bytes than were allocated, so the
					// result is trimmed to the count actually written.
					return Arrays.copyOf(output, outLen);
				} else {
					return output;
				}
			}
			else {
				throw new IllegalBlockSizeException();
			}
		}
	}
	
	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException,
			ShortBufferException {
		if(opmode == Cipher.ENCRYPT_MODE && is_padding
				|| (inputBufferOffset + inputLen) % block_size == 0) {	// if input data will be padded or fills whole blocks
			if(opmode == Cipher.ENCRYPT_MODE) {
				int outLen = 0;
				// Whole blocks are flushed first; any remainder stays in inputBuffer to be padded.
				outLen += engineUpdate(input, inputOffset, inputLen, output, outputOffset);
				if(is_padding) {
					// padding() fills inputBuffer to a full block, and a zero-length update then
					// needs no input bytes and encrypts that buffered block.
					padding();
					outLen += engineUpdate(input, inputOffset + inputLen, 0, output, outputOffset + outLen);
				}
				// The indicator comes after all data and padding, so it passes through the same
				// chained state.
				outLen += computeIndicator(output, outputOffset + outLen);
				return outLen;
			} else {
				int outLen = 0;
				// The decrypt loop in engineUpdate stops while a full block remains, so the final
				// block, which is the indicator, is left in inputBuffer rather than decrypted
				// here.
				outLen += engineUpdate(input, inputOffset, inputLen, output, outputOffset);
				// The check runs before the held-back padded block is copied out, so a mismatch
				// releases none of it.
				if(!checkIndicator(inputBuffer, 0)) {
					throw new AEADBadTagException();
				}
				if(is_padding) {
					if(outputBuffer == null) {	// no block before the indicator
						throw new BadPaddingException();
					}
					// depadding validates the PKCS#7 bytes and returns how many data bytes the
					// held block contains.
					int depadding_len = depadding(outputBuffer);
					System.arraycopy(outputBuffer, 0, output, outputOffset + outLen, depadding_len);
					outLen += depadding_len;
				}
				return outLen;
			}
		}
		else {
			throw new IllegalBlockSizeException();
		}
	}
	
	@Override
	public int engineDoFinal(ByteBuffer input, ByteBuffer output)
			throws BadPaddingException, IllegalBlockSizeException,
			ShortBufferException {
		// Defers to CipherSpi's default, which works through the byte-array overloads.
		return super.engineDoFinal(input, output);
	}
	
	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// The buffer is sized exactly by getUpdateOutputSize, so no ShortBufferException is
		// expected.
		byte[] output = new byte[getUpdateOutputSize(inputLen)];
		try {
			engineUpdate(input, inputOffset, inputLen, output, 0);
		} catch (ShortBufferException e) {
			throw new RuntimeException("unexpected exception", e);
		}
		return output;
	}
	
	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		int outLen = 0;
		if(opmode == Cipher.ENCRYPT_MODE) {
			int block_len_neccessary = this.block_size - inputBufferOffset;
			// The >= test encrypts a block as soon as it is complete; block_len_neccessary is 0
			// after padding() has filled inputBuffer.
			while(inputLen >= block_len_neccessary) {
				int block_len = this.block_size;
				int update_out_len = bufferedUpdateBlock(input, inputOffset, output, outputOffset);
				outputOffset += block_len;
				outLen += block_len;
				// bufferedUpdateBlock returns the input bytes it consumed, which is less than a
				// block when it only topped up inputBuffer.
				inputOffset += update_out_len;
				inputLen -= update_out_len;
				
				block_len_neccessary = this.block_size - inputBufferOffset;
			}
			if(inputLen > 0) {
				System.arraycopy(input, inputOffset, inputBuffer, inputBufferOffset, inputLen);
				inputBufferOffset += inputLen;
			}
		} else {
			int block_len_neccessary = this.block_size - inputBufferOffset;
			// The > test makes input that ends exactly on a block boundary leave its last block in
			// inputBuffer, where doFinal expects the indicator.
			while(inputLen > block_len_neccessary) {
				int block_len = this.block_size;
				// The first padded decryption only fills outputBuffer, so nothing reaches the
				// caller's output for it.
				if(is_padding && outputBuffer == null) {
					block_len = 0;
				}
				int update_out_len = bufferedUpdateBlock(input, inputOffset, output, outputOffset);
				outputOffset += block_len;
				outLen += block_len;
				inputOffset += update_out_len;
				inputLen -= update_out_len;
				
				block_len_neccessary = this.block_size - inputBufferOffset;
			}
			if(inputLen > 0) {
				System.arraycopy(input, inputOffset, inputBuffer, inputBufferOffset, inputLen);
				inputBufferOffset += inputLen;
			}
		}
		return outLen;
	}
	
	@Override
	public int engineUpdate(ByteBuffer input, ByteBuffer output)
			throws ShortBufferException {
		return super.engineUpdate(input, output);
	}

	// return the length of the block data
	protected int bufferedUpdateBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) throws ShortBufferException {
		// With padding, the previously held plaintext block is released to the caller and the new
		// block is decrypted into outputBuffer instead.
		if(opmode == Cipher.DECRYPT_MODE && is_padding) {
			if(outputBuffer == null) {
				outputBuffer = new byte[block_size];
			} else {
				System.arraycopy(outputBuffer, 0, output, outputOffset, block_size);
			}
			output = outputBuffer;	// modify the reference
			outputOffset = 0;
		}
		if(inputBufferOffset > 0) {	// inputBufferOffset should < block_size first
			int updateInputOffset = 0;
			// When inputBuffer already holds a full block, remain_len_neccessary is 0 and no input
			// is taken; that buffered block is processed first.
			int remain_len_neccessary = block_size - inputBufferOffset;
			if(remain_len_neccessary > 0) {
				System.arraycopy(input, inputOffset, inputBuffer, inputBufferOffset, remain_len_neccessary);
				updateInputOffset += remain_len_neccessary;
			}
			updateBlock(inputBuffer, 0, output, outputOffset);
			inputBufferOffset = 0;
			return updateInputOffset;
		} else {
			updateBlock(input, inputOffset, output, outputOffset);
			return block_size;
		}
	}

	protected abstract void updateBlock(byte[] input, int inputOffset, byte[] output, int outputOffset) throws ShortBufferException;
	/**
	 * Called after the last data block; it writes the indicator at outputOffset and returns its
	 * length.
	 */
	protected abstract int computeIndicator(byte[] output, int outputOffset) throws ShortBufferException;
	/**
	 * Receives the held-back final ciphertext block and reports whether it decodes to the expected
	 * indicator.
	 */
	protected abstract boolean checkIndicator(byte[] input, int inputOffset) throws ShortBufferException;
	
	protected void padding() {
		// PadLen is the number of bytes missing from the block, or a whole block when inputBuffer
		// is empty; for example, block_size 16 with 5 buffered bytes writes eleven bytes of value
		// 11.
		byte PadLen = (byte) (block_size - ((inputBufferOffset) % block_size));
		Arrays.fill(inputBuffer, inputBufferOffset, block_size, PadLen);
		// Marks the block as full so the next update call encrypts it.
		inputBufferOffset = block_size;
	}
	
	protected int depadding(byte[] buf) throws BadPaddingException {
		// The last byte, read unsigned, gives the pad length; for example, a 16-byte block ending
		// in three bytes of value 3 yields 13 data bytes.
		int PadLen = buf[buf.length - 1] & 0xff;
		// A pad length of zero or longer than the block is invalid and would otherwise index
		// outside buf.
		if(PadLen == 0 || PadLen > buf.length) {
			throw new BadPaddingException();
		}
		for(int i = 0; i < PadLen; ++i) {
			if(buf[buf.length - 1 - i] != PadLen){
				throw new BadPaddingException();
			}
		}
		return buf.length - PadLen;
	}

}
