/*
 * Creates signatures from registered profiles and checks them with
 * SignatureClient.verifyWithoutArbiter against the recipient's profile under an ACS opened by
 * AcsFixture.plain(). One test flips a bit of the signed message and expects verification to fail.
 * The other saves the signer's card and runs SignatureMaker.main, which writes a signature file
 * that SignatureLoader must read back into a verifiable signature.
 */
package garvotec.service.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garvotec.AcsFixture;
import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.service.register.ProfileRegistrationClient;
import garvotec.toolkit.CipherUtil;
import garvotec.toolkit.EZCardLoader;
import garvotec.toolkit.SignatureLoader;

import java.io.File;

import org.junit.Test;

/** Signatures verified through the ACS's signature service. */
public class SignatureClientTest {

	@Test(timeout = 60000)
	public void realSignatureVerifiesAndTamperedOneDoesNot() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			Profile signer = new ProfileRegistrationClient().register();
			Profile recipient = new ProfileRegistrationClient().register();
			Signature signature = new SignatureClient.SignatureCreater()
					.initSignerID(signer.getIdentifier()).initReceiverID(recipient.getIdentifier())
					.initSignatureKey(signer.getSignatureKey()).initMessage("Hello".getBytes())
					.initTimestamp(System.nanoTime()).createSignature();
			assertTrue(SignatureClient.verifyWithoutArbiter(signature, recipient));

			// The message is cloned so that the original signature keeps its bytes; flipping the
			// low bit of the first byte turns "Hello" into "Iello".
			byte[] message = signature.getMessage().clone();
			message[0] ^= 1;
			// Everything but the message is copied unchanged, so only the tampered message can
			// cause the failure.
			Signature tampered = new Signature(signature.getSignatureValue(), message, signature.getSignerID(),
					signature.getRecipientID(), signature.getTimestamp());
			assertFalse(SignatureClient.verifyWithoutArbiter(tampered, recipient));
		}
	}

	@Test(timeout = 60000)
	public void signatureMakerWritesAVerifiableFile() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			Profile signer = new ProfileRegistrationClient().register();
			Profile recipient = new ProfileRegistrationClient().register();
			File card = new File(acs.folder, "signer.card");
			File file = new File(acs.folder, "hello.sig");
			EZCardLoader.save(signer, card, "0000");
			// The arguments are the card path, the card password, the recipient ID as hex, the
			// message and the output file.
			SignatureMaker.main(new String[] { card.getPath(), "0000", CipherUtil.hexDump(recipient.getIdentifier()), "hello", file.getPath() });
			assertTrue(SignatureClient.verifyWithoutArbiter(SignatureLoader.load(file), recipient));
		}
	}
}
