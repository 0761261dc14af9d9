/*
 * Encrypts a 7-byte plaintext with a 3-byte tag appended, giving 10 bytes, or decrypts such a
 * 10-byte message and checks its tag. Callers set the public input, sessionKey, frameCounter and
 * MAC fields, then call encrypt or decrypt; each call builds new registers, checks the field
 * lengths, loads the key and frame counter, runs 100 majority clocks, then walks the data and tag
 * bits. Every data bit is XORed into fixed register positions right after its keystream bit is
 * used, so the keystream covering the tag depends on the whole plaintext, and decrypt fails when
 * the recovered tag differs from MAC.
 */
package garvotec.cipher;

/**
 * <p>
 * Title: A51AuthenCipherRTIA
 * </p>
 * 
 * <p>
 * A51 authenticated cipher for reduced input length, both encrypts and decrypt.
 * Takes a 7-byte plaintext and a 3-byte MAC, and produces a 10-byte ciphertext.
 * </p>
 */
public class A51AuthenCipherRTIA{
	
    public byte[] input;
    public byte[] sessionKey;
    public byte[] frameCounter;
	/**
	 * Tag embedded by encrypt and expected by decrypt; the caller must set it to the same value on
	 * both sides.
	 */
	public byte[] MAC;

	/**
	 * One int holds the register; Shift pushes bits toward the high end and writes feedback into
	 * bit 0, dropping anything past bit 31.
	 */
	private class Register32 {
		private int reg = 0;

		public void Shift(int feedback) {
			reg = reg << 1;
			if (feedback != 0)
				reg |= 1;
		}

		public void XOR(int position, int enable) {
			if (enable != 0)
				reg ^= (1 << position);
		}

		public int get(int position) {
			return ((reg & (1 << position)) == 0) ? 0 : 1;
		}
	}

	private Register32 regX;
	private Register32 regY;
	private Register32 regZ;

	/**
	 * 
	 * @return ciphertext with MAC, using java primitive array type, no wrapping is done
	 * @throws AuthEncBadArgumentLength 
	 */
	public byte[] encrypt() throws AuthEncBadArgumentLength {
		// New registers per call make the output depend only on the fields, not on earlier calls.
		regX = new Register32();
		regY = new Register32();
		regZ = new Register32();

		chkLength_Enc();

		clockRegistersWithSessionKey();
		clockFrameCounter();
		clockOneHundredTimes();
		return outputKeyStreamAndXOR_Enc();
	}

	/**
	 * 
	 * @return plaintext, using java primitive array type, no wrapping is done
	 * @throws IntegrityCheckException, AuthEncBadArgumentLength 
	 */
	public byte[] decrypt() throws IntegrityCheckException, AuthEncBadArgumentLength {
		regX = new Register32();
		regY = new Register32();
		regZ = new Register32();

		chkLength_Dec();

		clockRegistersWithSessionKey();
		clockFrameCounter();
		clockOneHundredTimes();
		return outputKeyStreamAndXOR_Dec();
	}

	private boolean chkLength_Enc() throws AuthEncBadArgumentLength {
		if (!(input != null && input.length == 7)) {
			throw new AuthEncBadArgumentLength("plaintext should be 7 bytes.");
		}
		if (!(sessionKey != null && sessionKey.length == 8)) {
			throw new AuthEncBadArgumentLength("key should be 8 bytes, not " + (sessionKey == null ? "null" : sessionKey.length));
		}
		if (!(frameCounter != null && frameCounter.length == 3)) {
			throw new AuthEncBadArgumentLength("IV should be 3 bytes.");
		}
		if (!(MAC != null && MAC.length == 3)) {
			throw new AuthEncBadArgumentLength("MAC should be 3 bytes.");
		}

		return true;
	}

	private boolean chkLength_Dec() throws AuthEncBadArgumentLength {
		if (!(input != null && input.length == 10)) {
			throw new AuthEncBadArgumentLength("ciphertext should be 10 bytes.");
		}
		if (!(sessionKey != null && sessionKey.length == 8)) {
			throw new AuthEncBadArgumentLength("key should be 8 bytes, not " + (sessionKey == null ? "null" : sessionKey.length));
		}
		if (!(frameCounter != null && frameCounter.length == 3)) {
			throw new AuthEncBadArgumentLength("IV should be 3 bytes.");
		}
		if (!(MAC != null && MAC.length == 3)) {
			throw new AuthEncBadArgumentLength("MAC should be 3 bytes.");
		}

		return true;
	}

	private void clockRegistersWithSessionKey() {
		for (int i = 0; i < 64; ++i) {
			// Bit order is least significant first: i = 62 reads sessionKey[7] bit 6.
			int inbit = (((sessionKey[i / 8] & (1<<(i % 8))) == 0) ? 0 : 1);
			regX.Shift(inbit ^ regX.get(13) ^ regX.get(16) ^ regX.get(17) ^ regX.get(18));
			regY.Shift(inbit ^ regY.get(20) ^ regY.get(21));
			// Here every register shifts on every step; the majority rule applies only in later
			// phases.
			regZ.Shift(inbit ^ regZ.get(7) ^ regZ.get(20) ^ regZ.get(21) ^ regZ.get(22));
		}
	}

	private void clockFrameCounter() {
		for (int i = 0; i < 22; ++i) {
			// i = 8 reads frameCounter[1] bit 0; the loop stops at 22, so the top two bits of the
			// last byte are ignored.
			int inbit = (((frameCounter[i / 8] & (1<<(i % 8))) == 0) ? 0 : 1);
			regX.Shift(inbit ^ regX.get(13) ^ regX.get(16) ^ regX.get(17) ^ regX.get(18));
			regY.Shift(inbit ^ regY.get(20) ^ regY.get(21));
			regZ.Shift(inbit ^ regZ.get(7) ^ regZ.get(20) ^ regZ.get(21) ^ regZ.get(22));
		}
	}

	private void clockOneHundredTimes() {
		for (int i = 0; i < 100; ++i) {
			shiftMajor();
		}
	}

	private byte[] outputKeyStreamAndXOR_Enc() {
		byte[] ans = new byte[10];
		// 56 data bits are processed, then 24 tag bits in the next loop, giving 80 output bits.
		for (int i = 0; i < 7; ++i) {
			byte bchr = 0;
			for (int j = 0; j < 8; ++j) {
				// Read the keystream bit before clocking and injecting, the same order decrypt
				// uses.
				bchr |= (regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j;

				shiftMajor();

				// The argument is 0 or 1 << j; XOR and flip treat any nonzero value as a set bit.
				authencryptionXOR((input[i] & (1<<j)));
			}

			ans[i] = (byte) (input[i] ^ bchr);
		}
		for (int i = 0; i < 3; ++i) {
			byte bchr = 0;
			for (int j = 0; j < 8; ++j) {
				bchr |= (regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j;

				shiftMajor();

				authencryptionXOR((MAC[i] & (1<<j)));
			}

			// Tag bytes go to indices 7, 8 and 9, after the seven data bytes.
			ans[i + 7] = (byte) (MAC[i] ^ bchr);
		}
		return ans;
	}

	private byte[] outputKeyStreamAndXOR_Dec() throws IntegrityCheckException {
		byte[] ans = new byte[7];
		for (int i = 0; i < 7; ++i) {
			for (int j = 0; j < 8; ++j) {
				// Ciphertext bit XOR keystream bit, still at position j: at j = 0 with ciphertext
				// bit 1 and keystream 0, bchr = 1.
				int bchr = (input[i] & (1<<j)) ^ ((regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j);
				ans[i] |= bchr;

				shiftMajor();

				// Feeds back the plaintext bit so the state stays equal to the encryption state.
				authencryptionXOR(bchr);
			}
		}
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 8; ++j) {
				int bchr = (input[i + 7] & (1<<j)) ^ ((regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j);
				// Throws at the first mismatching tag bit; any altered ciphertext bit earlier
				// changes the feedback and so the keystream used for the tag.
				if (bchr != (MAC[i] & (1<<j)))
					throw new IntegrityCheckException();

				shiftMajor();

				authencryptionXOR(bchr);
			}
		}
		return ans;
	}

	// to encrypt and calculate MAC
	private void authencryptionXOR(int dataBit) {
		// A set bit toggles X8, X17, Y20 and Z10; a clear bit toggles X16, Y10 and Y19, including
		// two of the clocking bits that shiftMajor reads.
		regX.XOR(8, dataBit);
		regX.XOR(16, flip(dataBit));
		regX.XOR(17, dataBit);

		regY.XOR(10, flip(dataBit));
		regY.XOR(19, flip(dataBit));
		regY.XOR(20, dataBit);

		regZ.XOR(10, dataBit);
	}

	private void shiftMajor() {
		// Example: X8 = 0, Y10 = 0, Z10 = 1 gives sum 1, major 0, so X and Y shift and Z holds.
		int major = (regX.get(8) + regY.get(10) + regZ.get(10) > 1) ? 1 : 0;
		if (regX.get(8) == major) {
			regX.Shift(regX.get(13) ^ regX.get(16) ^ regX.get(17) ^ regX.get(18));
		}
		if (regY.get(10) == major) {
			regY.Shift(regY.get(20) ^ regY.get(21));
		}
		if (regZ.get(10) == major) {
			regZ.Shift(regZ.get(7) ^ regZ.get(20) ^ regZ.get(21) ^ regZ.get(22));
		}
	}

	private static int flip (int bit) {
		return bit==0?1:0;
	}
}
