/*
 * Runs the server side of one encrypted exchange over an authenticated socket. It loads the server
 * profile from a card file, accepts a single client on port 1234, and waits for authentication. It
 * then reads one ciphertext and answers with one, using a key and IV cut from the shared session
 * key. Each message is a 4-byte big-endian length followed by that many bytes, which readMessage
 * collects. The reply is sent only after the client's message is decrypted, and the acceptor is
 * closed only after the client closes the connection.
 */
package garvotec.test.service;

import garvotec.netty.session.ProtocolException;
import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.AuthSocketServer;
import garvotec.service.authsocket.EnhancedAuthSocketServerAcceptor;
import garvotec.toolkit.CipherUtil;
import garvotec.toolkit.EZCardLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class AuthSocketExampleServer {
	public static void main(String[] args) {
		try {
			System.out.println("===== start EnhancedAuthSocketServerTest =====");
			Scanner sin = new Scanner(System.in);
			System.out.println("Path to server's card:");
			String serverCard = sin.nextLine();
			System.out.println("Password of server's card:");
			String serverCardPw = sin.nextLine();
			EnhancedProfileManager serverManager = EZCardLoader.loadEnhancedProfile(new File(serverCard), serverCardPw);
			EnhancedAuthSocketServerAcceptor serverAcceptor = new EnhancedAuthSocketServerAcceptor(serverManager);
			serverAcceptor.bind(1234);
			AuthSocketServer server = serverAcceptor.accept();
			System.out.println("Accepted a client from " + server.getRemoteAddress());
			// The session key is read below only after this returns, so decryption uses the key
			// both sides agreed on.
			server.waitUntilAuthenticated();

			DataInputStream dis = new DataInputStream(server.getInputStream());
			int bytes = dis.readInt();
			byte[] recCipherText = readMessage(dis, bytes);
			byte[] recSessionKey = server.getSessionKey().getKeyValue();
			// The first KEY_LENGTH bytes of the session key become the cipher key and the next
			// BLOCK_LENGTH bytes the IV. The client splits its copy the same way, so both sides
			// derive the same values.
			byte[] recKey = CipherUtil.copy(recSessionKey, 0, CipherUtil.KEY_LENGTH);
			byte[] recIv = CipherUtil.copy(recSessionKey, CipherUtil.KEY_LENGTH, CipherUtil.BLOCK_LENGTH);
			String clientSay = new String(CipherUtil.authDecrypt(recKey, recIv, new byte[][] { recCipherText }));
			System.out.println("client say: " + clientSay);

			byte[] sentMessage = CipherUtil.authEncrypt(recKey, recIv, new byte[][] { "hi, client.".getBytes() });

			System.out.println("[server] isOpen: " + server.isOpen());
			System.out.println("[server] localAddress: " + server.getLocalAddress());
			System.out.println("[server] remoteAddress: " + server.getRemoteAddress());
			System.out.println("[server] auth: " + server.isAuthenticated());
			System.out.println("[server] sk: " + server.getSessionKey());

			DataOutputStream dout = new DataOutputStream(server.getOutputStream());
			dout.writeInt(sentMessage.length);
			dout.write(sentMessage);
			dout.flush();
			server.waitUntilClose();
			serverAcceptor.close();
			System.out.println("===== end EnhancedAuthSocketServerTest =====");
		} catch (ProtocolException pe) {
			System.out.println(pe);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Reads exactly length bytes or throws. A negative length raises IOException, a stream that
	 * ends before the count is reached raises EOFException, and zero returns an empty array.
	 * Capacity starts at no more than 8192, so a large length prefix is not allocated up front.
	 * For length 20000 with full reads, it takes 8192, then 8192, then 3616 bytes.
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
