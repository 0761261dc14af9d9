/*
 * Loads the sender and receiver cards written by RegisterTest. It builds a signature over a fixed
 * message using the sender's signature key, the signer and receiver identifiers, and a timestamp.
 * It checks the signature against the receiver's profile without an arbiter and prints the boolean
 * result.
 */
package garvotec.test.service;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.signature.SignatureClient;
import garvotec.toolkit.EZCardLoader;

import java.io.File;

public class SignatureTest {
	public static void main(String[] args) throws Exception {
		EnhancedProfileManager sender = EZCardLoader.loadEnhancedProfile(new File("sender.card"),"0000");
		EnhancedProfileManager receiver = EZCardLoader.loadEnhancedProfile(new File("client.card"),"0000");
		// System.nanoTime has an arbitrary origin, so this timestamp can only be compared with
		// other nanoTime readings from the same JVM.
		boolean result = SignatureClient.verifyWithoutArbiter(new SignatureClient.SignatureCreater()
				.initSignerID(sender.getPrimitiveProfile().getIdentifier())
				.initReceiverID(receiver.getPrimitiveProfile().getIdentifier())
				.initMessage("Hello This Is Sender".getBytes())
				.initSignatureKey(sender.getPrimitiveProfile().getSignatureKey())
				.initTimestamp(System.nanoTime())
				.createSignature(), receiver.getPrimitiveProfile());
		System.out.println(result);
	}
}
