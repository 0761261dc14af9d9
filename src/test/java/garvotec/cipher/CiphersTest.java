package garvotec.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import garvotec.protocol.IntegrityCheckException;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

import org.junit.Test;

public class CiphersTest {

	private static final byte[] PLAIN = "twenty-six bytes of plain!".getBytes();
	private static final byte[] KEY = "8bytekey".getBytes();
	private static final byte[] COUNTER = { 1, 2, 3 };
	private static final byte[] MAC = { 4, 5, 6 };

	@Test
	public void authEncryptRoundTripAndTamper() throws Exception {
		byte[] key = "1234567812345678".getBytes();
		byte[] iv = "0000000000000000".getBytes();
		byte[] encrypted = CipherUtil.authEncrypt(key, iv, "Hello".getBytes(), "world".getBytes());
		assertArrayEquals("Helloworld".getBytes(), CipherUtil.authDecrypt(key, iv, encrypted));
		encrypted[encrypted.length - 1] ^= 1;
		try {
			CipherUtil.authDecrypt(key, iv, encrypted);
			fail("a changed byte was accepted");
		} catch (IntegrityCheckException expected) {
		}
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
		byte[] expected = Arrays.copyOf(block.encrypt(), 26);

		A51AuthenStreamCipher stream = new A51AuthenStreamCipher();
		stream.input = PLAIN; stream.sessionKey = KEY; stream.frameCounter = COUNTER; stream.MAC = MAC;
		stream.init_enc();
		byte[] got = new byte[26];
		for (int i = 0; i < 26; i++)
			got[i] = stream.encrypt_byte()[i];
		assertArrayEquals(expected, got);
	}
}
