/*
 * Tests the cipher classes by round trips and tamper checks: CipherUtil's authenticated encrypt
 * and decrypt, the PFXCTRSpi engine with and without padding, re-initialisation of PFXCTRSpi and
 * PFCCTRSpi, and the A51 classes. The A51 tests set the input, sessionKey, frameCounter and MAC
 * fields directly before calling encrypt or decrypt. They decrypt with a second object given the
 * same key, counter and MAC. The pfx helper drives PFXCTRSpi's engine methods directly with one
 * fixed AES key and a 16-byte zero IV.
 */
package garvotec.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import garvotec.protocol.IntegrityCheckException;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CiphersTest {

	/**
	 * Exactly 26 bytes, the count the stream test copies and compares.
	 */
	private static final byte[] PLAIN = "twenty-six bytes of plain!".getBytes();
	/**
	 * 8 bytes of key material shared by every A51 object in these tests.
	 */
	private static final byte[] KEY = "8bytekey".getBytes();
	/**
	 * Counter and MAC arrays are shared, so both sides of each round trip see identical values.
	 */
	private static final byte[] COUNTER = { 1, 2, 3 };
	private static final byte[] MAC = { 4, 5, 6 };

	@Test
	public void authEncryptRoundTripAndTamper() throws Exception {
		// 16-byte key and IV for CipherUtil.
		byte[] key = "1234567812345678".getBytes();
		byte[] iv = "0000000000000000".getBytes();
		// The round trip must return the two inputs joined, "Helloworld".
		byte[] encrypted = CipherUtil.authEncrypt(key, iv, "Hello".getBytes(), "world".getBytes());
		assertArrayEquals("Helloworld".getBytes(), CipherUtil.authDecrypt(key, iv, encrypted));
		// Flips the lowest bit of the final byte; authDecrypt must then throw
		// IntegrityCheckException instead of returning data.
		encrypted[encrypted.length - 1] ^= 1;
		try {
			CipherUtil.authDecrypt(key, iv, encrypted);
			fail("a changed byte was accepted");
		} catch (IntegrityCheckException expected) {
		}
	}

	/**
	 * One key and IV reused by every pfx call.
	 */
	private static final SecretKeySpec AES = new SecretKeySpec("1234567812345678".getBytes(), "AES");
	private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

	/**
	 * Runs one whole operation on a fresh PFXCTRSpi; the boolean goes to the constructor and picks
	 * the padded or unpadded variant.
	 */
	private static byte[] pfx(boolean padding, int mode, byte[] input) throws Exception {
		PFXCTRSpi spi = new PFXCTRSpi(padding);
		spi.engineInit(mode, AES, IV, null);
		return spi.engineDoFinal(input, 0, input.length);
	}

	@Test
	public void tagIsCheckedBeforePaddingAndBadPaddingIsRefused() throws Exception {
		byte[] encrypted = pfx(true, Cipher.ENCRYPT_MODE, "Hello".getBytes());
		// With the first byte changed, decryption must fail on the tag with AEADBadTagException
		// before any padding is looked at.
		encrypted[0] ^= 1;
		try {
			pfx(true, Cipher.DECRYPT_MODE, encrypted);
			fail("a changed byte was accepted");
		} catch (AEADBadTagException expected) {
		}
		// valid tags over blocks whose last byte is no PKCS#7 padding
		for (byte last : new byte[] { 0, (byte) 0x80 }) {
			byte[] block = new byte[16];
			block[15] = last;
			try {
				pfx(true, Cipher.DECRYPT_MODE, pfx(false, Cipher.ENCRYPT_MODE, block));
				fail("padding " + last + " was accepted");
			} catch (BadPaddingException expected) {
				// AEADBadTagException is a subclass of BadPaddingException and would pass the
				// catch, so the exact class proves the padding, not the tag, was refused.
				assertEquals(BadPaddingException.class, expected.getClass());
			}
		}
	}

	@Test
	public void reinitialisedCiphersStartAfresh() throws Exception {
		byte[] message = "thirty-two bytes of plaintext!!!".getBytes();
		PFXCTRSpi pfx = new PFXCTRSpi();
		pfx.engineInit(Cipher.ENCRYPT_MODE, AES, IV, null);
		// The IV read straight after init must be the 16 zero bytes passed in.
		byte[] iv = pfx.engineGetIV();
		byte[] first = pfx.engineDoFinal(message, 0, message.length);
		assertArrayEquals(new byte[16], iv);
		// Re-initialising with the same key and IV must give the same ciphertext, so no counter
		// state may carry over from the first doFinal.
		pfx.engineInit(Cipher.ENCRYPT_MODE, AES, IV, null);
		assertArrayEquals(first, pfx.engineDoFinal(message, 0, message.length));

		// Initialised with no IV; two inits with the same key must still give identical output.
		PFCCTRSpi pfc = new PFCCTRSpi(16);
		pfc.engineInit(Cipher.ENCRYPT_MODE, AES, null);
		first = pfc.engineDoFinal(message, 0, message.length);
		pfc.engineInit(Cipher.ENCRYPT_MODE, AES, null);
		assertArrayEquals(first, pfc.engineDoFinal(message, 0, message.length));
	}

	@Test
	public void a51CiphersRoundTrip() throws Exception {
		A51AuthenCipher block = new A51AuthenCipher();
		block.input = PLAIN; block.sessionKey = KEY; block.frameCounter = COUNTER; block.MAC = MAC;
		A51AuthenCipher blockBack = new A51AuthenCipher();
		blockBack.input = block.encrypt(); blockBack.sessionKey = KEY; blockBack.frameCounter = COUNTER; blockBack.MAC = MAC;
		assertArrayEquals(PLAIN, blockBack.decrypt());

		A51AuthenCipherRTIA rtia = new A51AuthenCipherRTIA();
		rtia.input = Arrays.copyOf(PLAIN, 7); rtia.sessionKey = KEY; rtia.frameCounter = COUNTER; rtia.MAC = MAC;
		A51AuthenCipherRTIA rtiaBack = new A51AuthenCipherRTIA();
		rtiaBack.input = rtia.encrypt(); rtiaBack.sessionKey = KEY; rtiaBack.frameCounter = COUNTER; rtiaBack.MAC = MAC;
		assertArrayEquals(Arrays.copyOf(PLAIN, 7), rtiaBack.decrypt());
	}

	@Test
	public void a51StreamCipherMatchesBlockCipher() throws Exception {
		A51AuthenCipher block = new A51AuthenCipher();
		block.input = PLAIN; block.sessionKey = KEY; block.frameCounter = COUNTER; block.MAC = MAC;
		// Only the first 26 bytes, one per plaintext byte, are compared; anything encrypt appends
		// past them is ignored.
		byte[] expected = Arrays.copyOf(block.encrypt(), 26);

		A51AuthenStreamCipher stream = new A51AuthenStreamCipher();
		stream.input = PLAIN; stream.sessionKey = KEY; stream.frameCounter = COUNTER; stream.MAC = MAC;
		// Prepared once with init_enc before the byte loop starts.
		stream.init_enc();
		byte[] got = new byte[26];
		for (int i = 0; i < 26; i++)
			got[i] = stream.encrypt_byte()[i];
		assertArrayEquals(expected, got);
	}
}
