/*
 * Checks that a client the ACS does not know fails key distribution with an error naming
 * NoSuchIdentifierException. It then checks that the same acceptor, on the same port, still serves
 * a registered client. The enhanced case registers its stranger with a first fixture, closes it,
 * and starts a second fixture whose SQLite files sit in a new folder without that profile. The
 * plain case builds the client's profile from new arrays that were never registered.
 */
package garvotec.netty.session;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garvotec.AcsFixture;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;
import garvotec.service.authsocket.AuthSocketClient;
import garvotec.service.authsocket.AuthSocketServerAcceptor;
import garvotec.service.authsocket.EnhancedAuthSocketClient;
import garvotec.service.authsocket.EnhancedAuthSocketServerAcceptor;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.service.register.ProfileRegistrationClient;

import org.junit.Test;

/** A failed session is handled by its own handler, and the ACS and the server go on serving. */
public class SessionFailureTest {

	@Test(timeout = 60000)
	public void unknownEnhancedClientLeavesServerProfileInPlace() throws Exception {
		EnhancedProfileManager stranger;
		// A separate fixture with its own temporary folder, so this profile is absent from the
		// next fixture's databases.
		try (AcsFixture other = AcsFixture.enhanced(true)) {
			stranger = EnhancedProfileRegistrationClient.register();
		}
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			// The server's profile is registered with the second fixture, so only the client side
			// is unknown.
			EnhancedAuthSocketServerAcceptor acceptor = new EnhancedAuthSocketServerAcceptor(EnhancedProfileRegistrationClient.register());
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				EnhancedAuthSocketClient bad = new EnhancedAuthSocketClient(stranger);
				bad.connect("127.0.0.1", port);
				// For each client, accept follows connect, and both clients go through this one
				// acceptor.
				acceptor.accept();
				try {
					bad.doEnhancedKeyDistribution();
					fail("an unregistered client was served");
				} catch (ProtocolException e) {
					// The failure reaches the client as a ProtocolException whose message names
					// the ACS-side exception.
					assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("NoSuchIdentifierException"));
				}
				bad.close();

				EnhancedAuthSocketClient good = new EnhancedAuthSocketClient(EnhancedProfileRegistrationClient.register());
				good.connect("127.0.0.1", port);
				acceptor.accept();
				// Key distribution and then rapid authentication, on the acceptor that has just
				// refused a stranger.
				good.doEnhancedKeyDistribution();
				good.doRapidAuthentication();
				assertTrue(good.isAuthenticated());
				good.close();
			} finally {
				acceptor.close();
			}
		}
	}

	@Test(timeout = 60000)
	public void unknownPlainClientIsReportedAndAcsGoesOn() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			AuthSocketServerAcceptor acceptor = new AuthSocketServerAcceptor(new ProfileRegistrationClient().register());
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				// Array lengths come from Profile's constants, so the profile has the expected
				// shape but an identifier nobody registered.
				AuthSocketClient bad = new AuthSocketClient(new Profile(new byte[Profile.ID_LENGTH], new byte[Profile.PK_LENGTH], new byte[Profile.SK_LENGTH]));
				bad.connect("127.0.0.1", port);
				acceptor.accept();
				try {
					bad.doKeyAgreement();
					fail("an unregistered client was served");
				} catch (Exception e) {
					// Any exception type passes here; only its message is checked.
					assertTrue(e.toString(), e.getMessage().contains("NoSuchIdentifierException"));
				}
				bad.close();

				AuthSocketClient good = new AuthSocketClient(new ProfileRegistrationClient().register());
				good.connect("127.0.0.1", port);
				acceptor.accept();
				good.doKeyAgreement();
				assertNotNull(good.getSessionKey());
				good.close();
			} finally {
				acceptor.close();
			}
		}
	}
}
