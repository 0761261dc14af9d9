/*
 * Client counterpart of AuthSocketExampleServer. It loads client.card, connects to localhost:1234,
 * and runs key distribution and rapid authentication. It then sends one encrypted, length-prefixed
 * greeting and reads one reply framed the same way. The key and IV are cut from the session key
 * exactly as the server cuts them, so each side can decrypt the other's message. The client must
 * send first, because the server reads before it writes.
 */
package garvotec.test.service;

import garvotec.netty.session.ProtocolException;
import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.EnhancedAuthSocketClient;
import garvotec.toolkit.CipherUtil;
import garvotec.toolkit.EZCardLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class ExampleEnhancedClient {

	public static void main(String[] args) {
		try {

			EnhancedProfileManager clientManager = EZCardLoader.loadEnhancedProfile(new File("client.card"),
					"0000");
			System.out.println("[client] profile: " + clientManager);

			EnhancedAuthSocketClient client = new EnhancedAuthSocketClient(clientManager);
			client.connect("localhost", 1234);
			client.doEnhancedKeyDistribution();
			System.out.println("[client] sk: " + client.getSessionKey());
			client.doRapidAuthentication();
			System.out.println("[client] auth: " + client.isAuthenticated());

			byte[] sessionKey = client.getSessionKey().getKeyValue();
			// The first KEY_LENGTH bytes are the key and the following BLOCK_LENGTH bytes the IV,
			// matching the server's split.
			byte[] key = CipherUtil.copy(sessionKey, 0, CipherUtil.KEY_LENGTH);
			byte[] iv = CipherUtil.copy(sessionKey, CipherUtil.KEY_LENGTH, CipherUtil.BLOCK_LENGTH);
			byte[] sentMessage = CipherUtil.authEncrypt(key, iv,
					new byte[][] { "hello, server.".getBytes() });
			DataOutputStream dout = new DataOutputStream(client.getOutputStream());
			// writeInt sends the length as 4 big-endian bytes, which the server's readInt reads
			// back before collecting the ciphertext.
			dout.writeInt(sentMessage.length);
			dout.write(sentMessage);
			dout.flush();

			DataInputStream din = new DataInputStream(client.getInputStream());
			int bytes = din.readInt();
			byte[] recMessage = readMessage(din, bytes);
			String serverSay = new String(CipherUtil.authDecrypt(key, iv, new byte[][] { recMessage }));
			System.out.println("server say: " + serverSay);

			client.close();
			System.out.println("===== end EnhancedAuthSocketClientTest =====");
		} catch (ProtocolException pe) {
			System.out.println("[ProtocolException]" + pe.getLocalizedMessage());
			// A ProtocolException whose message mentions NoSuchIdentifierException also prints a
			// hint that a card may need renewing.
			if (pe.getLocalizedMessage().contains("NoSuchIdentifierException")) {
				System.out.println("Yours or server's EZCard may be outdated.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same framing reader as the server's. It reads exactly length bytes in chunks of at most
	 * 8192, rejects a negative length, throws EOFException if the stream ends early, and returns
	 * an empty array for zero.
	 */
	private static byte[] readMessage(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
