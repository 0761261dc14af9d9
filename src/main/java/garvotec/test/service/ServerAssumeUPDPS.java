/*
 * Starts a server on a port read from standard input, backed by two newly registered profiles.
 * Each accepted connection goes to its own ServerAction thread, so several clients can be served
 * at once.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.EnhancedAuthSocketServerAcceptor;
import garvotec.service.register.EnhancedProfileRegistrationClient;

import java.util.Scanner;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Start the server, waiting for the data transmission.
 *
 */
public class ServerAssumeUPDPS {

	public static void main(String[] args) {
		Scanner sin = new Scanner(System.in);
		System.out.println("Server Port Number: ");
		int serverPort = sin.nextInt();
		sin.close();
		try {
			EnhancedProfileManager s1 = EnhancedProfileRegistrationClient.register();
			EnhancedProfileManager s2 = EnhancedProfileRegistrationClient.register();
			ConcurrentSkipListSet<EnhancedProfileManager> profileSet = new ConcurrentSkipListSet<>();
			profileSet.add(s1);
			profileSet.add(s2);

			System.out.println("server: " + profileSet);

			EnhancedAuthSocketServerAcceptor serverAcceptor = new EnhancedAuthSocketServerAcceptor(profileSet);

			serverAcceptor.bind(serverPort);

			// accept blocks the main thread between connections while earlier handlers keep
			// running. The loop is left only by an exception, after which the stack trace is
			// printed and main returns.
			while(true)
				new Thread(new ServerAction(serverAcceptor.accept())).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
