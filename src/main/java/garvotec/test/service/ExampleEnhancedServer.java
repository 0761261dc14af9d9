/*
 * Runs a one-client demo server. It registers to get a profile manager, listens on port 1234 and
 * accepts one connection. After waiting for authentication, it reads one length-prefixed encrypted
 * message and decrypts it with a key and IV taken from the session key. It replies with an
 * encrypted greeting in the same framing, then waits for the peer to close before closing the
 * acceptor.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.AuthSocketServer;
import garvotec.service.authsocket.EnhancedAuthSocketServerAcceptor;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.toolkit.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 服务器端的认证套接字测试程序
 */
public class ExampleEnhancedServer {
    public static void main(String[] args) {
        try {
            System.out.println("===== start EnhancedAuthSocketServerTest =====");

            // Registration runs first because the acceptor is built from the profile manager it
            // returns.
            EnhancedProfileManager pkm = EnhancedProfileRegistrationClient.register();
            EnhancedAuthSocketServerAcceptor authSocketServerAcceptor = new EnhancedAuthSocketServerAcceptor(pkm);
            authSocketServerAcceptor.bind(1234);

            // Accept is called only once, so a single client is served and later connections are
            // not taken.
            AuthSocketServer authSocketServer = authSocketServerAcceptor.accept();
            System.out.println("Accepted a client from " + authSocketServer.getRemoteAddress());

            // The message read and the session key lookup are placed after this wait.
            authSocketServer.waitUntilAuthenticated(); // 阻塞,等待,直到认证完成

            DataInputStream dis = new DataInputStream(authSocketServer.getInputStream());
            // Framing is a 4-byte big-endian length from readInt, followed by exactly that many
            // ciphertext bytes.
            int length = dis.readInt();
            byte[] cipherText = readBytes(dis, length);

            byte[] sessionKey = authSocketServer.getSessionKey().getKeyValue();
            // The session key value holds the cipher key followed by the IV: the first
            // KEY_LENGTH bytes are the key and the next BLOCK_LENGTH bytes are the IV.
            byte[] key = CipherUtil.copy(sessionKey, 0, CipherUtil.KEY_LENGTH);
            byte[] iv = CipherUtil.copy(sessionKey, CipherUtil.KEY_LENGTH, CipherUtil.BLOCK_LENGTH);
            byte[] plainText = CipherUtil.authDecrypt(key, iv, new byte[][]{cipherText});
            // The default platform charset is used here and in getBytes below.
            String clientString = new String(plainText);
            System.out.println("client say: " + clientString);
            String serverString = "hi, client.";

            byte[] ciphertext = CipherUtil.authEncrypt(key, iv, new byte[][]{serverString.getBytes()});

            System.out.println("[server] isOpen: " + authSocketServer.isOpen());
            System.out.println("[server] localAddress: " + authSocketServer.getLocalAddress());
            System.out.println("[server] remoteAddress: " + authSocketServer.getRemoteAddress());
            System.out.println("[server] auth: " + authSocketServer.isAuthenticated());
            System.out.println("[server] sk: " + authSocketServer.getSessionKey());

            DataOutputStream dos = new DataOutputStream(authSocketServer.getOutputStream());
            // The reply uses the same length-then-bytes framing the client's message arrived in.
            dos.writeInt(ciphertext.length);
            dos.write(ciphertext);
            dos.flush();

            authSocketServer.waitUntilClose(); // 阻塞,等待,直到关闭

            authSocketServerAcceptor.close();

            System.out.println("===== end EnhancedAuthSocketServerTest =====");
        } catch (Exception e) {
            // Any failure is printed, and execution still reaches the final print.
            e.printStackTrace();
        }
        System.out.print(":");
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; for length 10000 the
     * buffer holds 8192 bytes, so at least two reads are needed (8192, then 1808).
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is capped at 8192 bytes whatever length is declared; for length 0 the loop is
        // skipped and an empty array is returned.
        byte[] buf = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            // The stream ending before length bytes arrive raises EOFException instead of
            // returning short data.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

}
