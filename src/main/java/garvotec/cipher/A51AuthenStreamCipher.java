/*
 * Runs the same register cipher in steps: init_enc or init_dec checks the public fields and loads
 * the key, the frame counter and 100 majority clocks, and the registers left behind are then used
 * by encrypt_byte or decrypt. encrypt_byte handles one plaintext byte per call and carries state
 * between calls in the registers and the clock counter, while decrypt processes a whole 29-byte
 * message and checks its 3-byte tag against MAC. Each data bit, after its keystream bit is used,
 * is XORed into the registers, which is how the tag comes to depend on the plaintext.
 */
package garvotec.cipher;

/**
 * <p>
 * Title: A51AuthenStreamCipher
 * </p>
 * 
 * <p>
 * A51 Stream authenticated cipher, both encrypts and decrypt.
 * </p>
 */
public class A51AuthenStreamCipher{
	
    public byte[] input;
    public byte[] sessionKey;
    public byte[] frameCounter;
	public byte[] MAC;

	/**
	 * The register lives in one int; Shift moves bits up one place with feedback in bit 0, and
	 * only bits 0 to 22 are read.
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
	 * Checks the argument lengths for a 26-byte plaintext and initializes the registers
	 * 
	 * @throws AuthEncBadArgumentLength 
	 */
	public void init_enc() throws AuthEncBadArgumentLength {
		// The registers are replaced before the length check, so a failed check leaves zeroed
		// registers rather than the previous state.
		regX = new Register32();
		regY = new Register32();
		regZ = new Register32();

		chkLength_Enc();

		clockRegistersWithSessionKey();
		clockFrameCounter();
		clockOneHundredTimes();
	}
	
	
	/**
	 * Checks the argument lengths for a 29-byte ciphertext and initializes the registers
	 * 
	 * @throws IntegrityCheckException, AuthEncBadArgumentLength 
	 */
	public void init_dec() throws IntegrityCheckException, AuthEncBadArgumentLength {
		// decrypt depends on this having run, since it creates and loads the registers.
		regX = new Register32();
		regY = new Register32();
		regZ = new Register32();

		chkLength_Dec();

		clockRegistersWithSessionKey();
		clockFrameCounter();
		clockOneHundredTimes();
	}

	private boolean chkLength_Enc() throws AuthEncBadArgumentLength {
		if (!(input != null && input.length == 26)) {
			throw new AuthEncBadArgumentLength("plaintext should be 26 bytes.");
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
		if (!(input != null && input.length == 29)) {
			throw new AuthEncBadArgumentLength("ciphertext should be 29 bytes.");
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
			// i = 13 reads sessionKey[1] bit 5, least significant bit first in each byte.
			int inbit = (((sessionKey[i / 8] & (1<<(i % 8))) == 0) ? 0 : 1);
			regX.Shift(inbit ^ regX.get(13) ^ regX.get(16) ^ regX.get(17) ^ regX.get(18));
			regY.Shift(inbit ^ regY.get(20) ^ regY.get(21));
			regZ.Shift(inbit ^ regZ.get(7) ^ regZ.get(20) ^ regZ.get(21) ^ regZ.get(22));
		}
	}

	private void clockFrameCounter() {
		for (int i = 0; i < 22; ++i) {
			// 22 bits only: bits 6 and 7 of frameCounter[2] are never loaded.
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
	
	/**
	 * Counts bits consumed by encrypt_byte; it starts at 0 when the object is created and only
	 * encrypt_byte changes it, so after three calls it is 24 and the next call handles input[3].
	 */
	private int clock = 0;
	
	// encrypts the next input byte, selected by clock; only that byte of the result is set
	public byte[] encrypt_byte() {

		// Only ans[i] is filled and every other byte stays 0, so the caller must take the byte at
		// the index this call used.
		byte[] ans = new byte[29];
		// input holds 26 bytes after init_enc, so on a new object the 27th call reads input[26]
		// and throws ArrayIndexOutOfBoundsException.
		int i = clock / 8;
		
		byte bchr = 0;
		for (int j = 0; j < 8; ++j) {
			// The keystream bit comes from the state before clocking and injection, the same order
			// decrypt follows.
			bchr |= (regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j;
			shiftMajor();
			// The masked bit (0 or 1 << j) counts as set whenever it is nonzero.
			authencryptionXOR((input[i] & (1<<j)));
		}
		ans[i] = (byte) (input[i] ^ bchr);
		clock += 8;
		
		return ans;
	}

	/**
	 * Needs init_dec first; otherwise regX is null and the first get throws NullPointerException.
	 */
	public byte[] decrypt() throws IntegrityCheckException {
		byte[] ans = new byte[26];
		for (int i = 0; i < 26; ++i) {
			for (int j = 0; j < 8; ++j) {
				// Plaintext bit at position j: for j = 2, a ciphertext bit of 4 with keystream 1
				// gives 4 ^ 4 = 0.
				int bchr = (input[i] & (1<<j)) ^ ((regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j);
				ans[i] |= bchr;

				shiftMajor();

				// The recovered plaintext bit is injected, matching what encryption injected for
				// the same plaintext.
				authencryptionXOR(bchr);
			}
		}
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 8; ++j) {
				int bchr = (input[i + 26] & (1<<j)) ^ ((regX.get(18) ^ regY.get(21) ^ regZ.get(22)) << j);
				// Throws on the first tag bit that differs; earlier altered bits change the state
				// that produces these keystream bits.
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
		// A set bit toggles X8, X17, Y20 and Z10; a clear bit toggles X16, Y10 and Y19, so the
		// data also changes the bits shiftMajor votes on.
		regX.XOR(8, dataBit);
		regX.XOR(16, flip(dataBit));
		regX.XOR(17, dataBit);

		regY.XOR(10, flip(dataBit));
		regY.XOR(19, flip(dataBit));
		regY.XOR(20, dataBit);

		regZ.XOR(10, dataBit);
	}

	private void shiftMajor() {
		// Sum 2 or 3 gives major 1: with 1, 1, 0, X and Y shift and Z holds, so at least two
		// registers always move.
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
