/*
 * Registers two new profiles and saves them to sender.card and client.card under the same
 * password; SignatureTest loads both cards and ExampleEnhancedClient loads client.card.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.toolkit.EZCardLoader;

import java.io.File;

public class RegisterTest {

	public static void main(String[] args) throws Exception {
		EnhancedProfileManager sender = EnhancedProfileRegistrationClient.register();
		File sendercard = new File("sender.card");
		// createNewFile returns false and leaves the file alone when it already exists, so a rerun
		// does not fail here.
		sendercard.createNewFile();
		EZCardLoader.saveEnhancedProfile(sender, sendercard, "0000");

		EnhancedProfileManager receiver = EnhancedProfileRegistrationClient.register();
		File receivercard = new File("client.card");
		receivercard.createNewFile();
		EZCardLoader.saveEnhancedProfile(receiver, receivercard, "0000");
	}

}
