/*
 * Connects to a server such as ServerAssumeUPDPS using a profile loaded from a card file, then
 * runs key distribution and rapid authentication. It prints what one read of the server's greeting
 * returns and writes the profile back to the same card. Host, port, card path and password all
 * come from standard input.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.authsocket.EnhancedAuthSocketClient;
import garvotec.toolkit.EZCardLoader;

import java.io.File;
import java.util.Scanner;

public class ClientAssumeUPDPSClient {

	public static void main(String[] args) {
		Scanner sin = new Scanner(System.in);
		System.out.println("Server IP: ");
		String serverIp = sin.next();
		System.out.println("Server Port Number: ");
		int serverPort = sin.nextInt();
		File cardPath = new File("./impossibleexistscards");
		// Scanner.next returns one whitespace-delimited token, and the prompt repeats until that
		// token names an existing file.
		while (!cardPath.exists()) {
			System.out.println("EZCard: ");
			String card = sin.next();
			cardPath = new File(card);
		}
		System.out.println("Password: ");
		String password = sin.next();
		sin.close();
		try {

			EnhancedProfileManager client = EZCardLoader.loadEnhancedProfile(cardPath, password);

			System.out.println("client: " + client);

			EnhancedAuthSocketClient authSocketClient = new EnhancedAuthSocketClient(client);
			authSocketClient.connect(serverIp, serverPort);
			System.out.println("auth: " + authSocketClient.isAuthenticated());

			authSocketClient.doEnhancedKeyDistribution();
			System.out.println("sk: " + authSocketClient.getSessionKey());
			System.out.println("pf: " + client);

			authSocketClient.doRapidAuthentication();
			byte[] serverSay = new byte["                ".length()];
			authSocketClient.getInputStream().read(serverSay);
			System.out.println("Server says: " + new String(serverSay).trim());
			authSocketClient.close();

			// Saving after close stores the profile as it stands after key distribution, under the
			// same password, over the card that was loaded.
			EZCardLoader.saveEnhancedProfile(client, cardPath, password);
			System.out.println("EZCard Renewed");

			System.out.println("AuthSocket Test success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
