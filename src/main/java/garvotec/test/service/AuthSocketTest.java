/*
 * Runs a server acceptor and a client in one process on a port read from standard input. Two
 * freshly registered profiles back the server and a third backs the client. After connecting, the
 * client repeats the enhanced key distribution 2000 times and prints each session key. It then
 * sends a plain 13-byte text, which the server side reads once and prints.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.AuthSocketServer;
import garvotec.service.authsocket.EnhancedAuthSocketClient;
import garvotec.service.authsocket.EnhancedAuthSocketServerAcceptor;
import garvotec.service.register.EnhancedProfileRegistrationClient;

import java.util.Scanner;
import java.util.concurrent.ConcurrentSkipListSet;

public class AuthSocketTest {

	public static void main(String[] args) {
		Scanner sin = new Scanner(System.in);
		System.out.println("Server Port Number: ");
		int serverPort = sin.nextInt();
		// Closing the Scanner also closes System.in, so no later console input is possible.
		sin.close();
		try {
			EnhancedProfileManager s1 = EnhancedProfileRegistrationClient.register();
			EnhancedProfileManager s2 = EnhancedProfileRegistrationClient.register();
			// The set orders profiles by their natural ordering, so the profile type must be
			// comparable, and two profiles that compare equal are kept only once.
			ConcurrentSkipListSet<EnhancedProfileManager> profileSet = new ConcurrentSkipListSet<>();
			profileSet.add(s1);
			profileSet.add(s2);

			EnhancedProfileManager client = EnhancedProfileRegistrationClient.register();
			System.out.println("client: " + client);

			System.out.println("server: " + profileSet);

			EnhancedAuthSocketServerAcceptor serverAcceptor = new EnhancedAuthSocketServerAcceptor(profileSet);
			EnhancedAuthSocketClient authSocketClient = new EnhancedAuthSocketClient(client);

			serverAcceptor.bind(serverPort);
			authSocketClient.connect("localhost", serverPort);
			AuthSocketServer server = serverAcceptor.accept();
			System.out.println("auth: " + authSocketClient.isAuthenticated());
			for (int i = 0; i < 2000; i++) {
				authSocketClient.doEnhancedKeyDistribution();
				System.out.println("sk: " + authSocketClient.getSessionKey());
				System.out.println("pf: " + client);
			}
			authSocketClient.getOutputStream().write("hello, world.".getBytes());
			authSocketClient.getOutputStream().flush();
			System.out.println("client: hello, world.");

			// The buffer matches the sent text's length. If the single read returns fewer bytes,
			// trim removes the unfilled zero bytes.
			byte[] serverSay = new byte["hello, world.".length()];
			server.getInputStream().read(serverSay);
			System.out.println("server: " + new String(serverSay).trim());

			serverAcceptor.close();
			server.close();
			authSocketClient.close();

			System.out.println("AuthSocket Test success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
