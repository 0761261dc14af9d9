/*
 * Runs the enhanced authentication protocols over local sockets against an ACS held open by
 * AcsFixture, one test per kind of client state. The shared helper authenticate binds a server
 * acceptor on a free port, connects an EnhancedAuthSocketClient, and runs enhanced key
 * distribution and then rapid authentication. It then checks that both ends hold mirrored session
 * keys and can pass bytes each way. The other tests build the client profile first, for example
 * popped, reloaded from a card or enhanced from a primitive profile, and then call authenticate.
 * They also cover a server the ACS does not know, a server holding a set of managers, and six
 * concurrent clients.
 */
package garvotec.service.authsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garvotec.AcsFixture;
import garvotec.database.HbaseTemporaryProfileDatabase;
import garvotec.netty.session.ProtocolException;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;
import garvotec.secret.TemporaryProfile;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.toolkit.EZCardLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class EnhancedAuthSocketTest {

	/**
	 * Serves a newly registered server, runs the session on the client, and checks both sides. A
	 * reconnecting client authenticates on the new channel with its token, so the server then has
	 * a master key.
	 */
	static void authenticate(EnhancedProfileManager client, boolean reconnect) throws Exception {
		// Only the reconnecting case gives the server a fixed 16-byte master key; a single-channel
		// run passes null.
		byte[] masterKey = reconnect ? "0123456789abcdef".getBytes() : null;
		// The server profile is registered fresh on each call, so it is never the client's own
		// profile.
		EnhancedAuthSocketServerAcceptor acceptor = new EnhancedAuthSocketServerAcceptor(EnhancedProfileRegistrationClient.register(), masterKey);
		int port = AcsFixture.freePort();
		acceptor.bind(port);
		try {
			EnhancedAuthSocketClient socket = new EnhancedAuthSocketClient(client);
			socket.connect("127.0.0.1", port);
			AuthSocketServer accepted = acceptor.accept();
			// Distribution runs on the first channel; when reconnecting, accepted is replaced
			// below so that the rapid authentication and every later check use the new channel's
			// server end.
			socket.doEnhancedKeyDistribution();
			if (reconnect) {
				socket.reconnect();
				accepted = acceptor.accept();
			}
			socket.doRapidAuthentication();
			// Waiting here keeps the server-side session key read below from racing the handshake.
			accepted.waitUntilAuthenticated();
			assertTrue(socket.isAuthenticated());

			SessionKey clientKey = socket.getSessionKey();
			SessionKey serverKey = accepted.getSessionKey();
			assertArrayEquals(clientKey.getKeyValue(), serverKey.getKeyValue());
			// The IDs are mirrored: the client owns the key the server shares, and the reverse, as
			// the next line also checks.
			assertArrayEquals(clientKey.getOwnerID(), serverKey.getSharerID());
			assertArrayEquals(clientKey.getSharerID(), serverKey.getOwnerID());

			// Both directions are checked, so each end must be able to write as well as read after
			// authentication.
			exchange(socket.getOutputStream(), accepted.getInputStream(), "to server");
			exchange(accepted.getOutputStream(), socket.getInputStream(), "to client");
			socket.close();
		} finally {
			acceptor.close();
		}
	}

	/**
	 * Callers pass ASCII text, so text.length() equals the number of bytes written.
	 */
	static void exchange(OutputStream out, InputStream in, String text) throws Exception {
		out.write(text.getBytes());
		out.flush();
		byte[] got = new byte[text.length()];
		for (int n = 0; n < got.length;)
			n += in.read(got, n, got.length - n);
		assertArrayEquals(text.getBytes(), got);
	}

	@Test(timeout = 60000)
	public void enhancedKeyDistributionOnSqlite() throws Exception {
		// The two tests that follow differ only in the flag passed to AcsFixture.enhanced and the
		// extra call in the second.
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			authenticate(EnhancedProfileRegistrationClient.register(), false);
		}
	}

	@Test(timeout = 60000)
	public void enhancedKeyDistributionOnHbaseStandIn() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(false)) {
			authenticate(EnhancedProfileRegistrationClient.register(), false);
			// This is called while the fixture is still open, and the test only needs it not to
			// throw.
			new HbaseTemporaryProfileDatabase().deleteTS(new byte[TemporaryProfile.TS_LENGTH]);	// a sequence no row holds
		}
	}

	@Test(timeout = 60000)
	public void failedSynchronizedDistributionLeavesTheEmergencyProfileAtTheAcs() throws Exception {
		EnhancedProfileManager stranger;
		// The stranger is registered with a fixture that is closed before the next one opens, so
		// the ACS used below has no record of it.
		try (AcsFixture other = AcsFixture.enhanced(true)) {
			stranger = EnhancedProfileRegistrationClient.register();
		}
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			EnhancedProfileManager client = EnhancedProfileRegistrationClient.register();
			// With the temporary profile popped, distribution has to fall back on an emergency
			// profile, and the first one is copied here before the attempt.
			client.popTemporaryProfile();
			EmergencyProfile emergency = client.getEmergencyProfiles().iterator().next();
			EnhancedAuthSocketServerAcceptor acceptor = new EnhancedAuthSocketServerAcceptor(stranger);
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				EnhancedAuthSocketClient socket = new EnhancedAuthSocketClient(client);
				socket.connect("127.0.0.1", port);
				acceptor.accept();
				try {
					// The server holds the stranger's profile, so the client must reject the run
					// with a ProtocolException; any other exception fails the test.
					socket.doEnhancedKeyDistribution();
					fail("a server unknown to the ACS was served");
				} catch (ProtocolException expected) {
				}
				socket.close();
			} finally {
				acceptor.close();
			}
			client.putEmergencyProfile(emergency);	// the client's own copy
			// This succeeds only if the ACS still honours the emergency profile after the failed
			// run.
			authenticate(client, false);
		}
	}

	@Test(timeout = 60000)
	public void synchronizedDistributionThenReloadedCard() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			EnhancedProfileManager client = EnhancedProfileRegistrationClient.register();
			client.popTemporaryProfile();
			// The first authentication changes the client's state, and the card saved next records
			// that state.
			authenticate(client, false);

			File card = new File(acs.folder, "client.card");
			EZCardLoader.saveEnhancedProfile(client, card, "0000");
			// The card is written and read with the same password, so the reloaded manager must
			// authenticate just as the original did.
			EnhancedProfileManager reloaded = EZCardLoader.loadEnhancedProfile(card, "0000");
			authenticate(reloaded, false);
		}
	}

	@Test(timeout = 60000)
	public void enhancedCardOfAPrimitiveProfileAuthenticates() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			// The client starts from only the primitive profile of a registration and is enhanced
			// from it before the card round trip.
			EnhancedProfileManager enhanced = EnhancedProfileRegistrationClient.enhance(EnhancedProfileRegistrationClient.register().getPrimitiveProfile());
			File card = new File(acs.folder, "enhanced.card");
			EZCardLoader.saveEnhancedProfile(enhanced, card, "0000");
			authenticate(EZCardLoader.loadEnhancedProfile(card, "0000"), false);
		}
	}

	@Test(timeout = 60000)
	public void rapidAuthenticationAfterReconnect() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			authenticate(EnhancedProfileRegistrationClient.register(), true);
		}
	}

	@Test(timeout = 60000)
	public void agreementAndDistributionWithASetOfManagers() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			// A ConcurrentSkipListSet orders its elements by compareTo, so two managers that
			// compared as equal would collapse into one entry.
			ConcurrentSkipListSet<EnhancedProfileManager> managers = new ConcurrentSkipListSet<EnhancedProfileManager>();
			managers.add(EnhancedProfileRegistrationClient.register());
			managers.add(EnhancedProfileRegistrationClient.register());
			EnhancedAuthSocketServerAcceptor acceptor = new EnhancedAuthSocketServerAcceptor(managers);
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				// The client's own registration is not in the server's set.
				EnhancedAuthSocketClient socket = new EnhancedAuthSocketClient(EnhancedProfileRegistrationClient.register());
				socket.connect("127.0.0.1", port);
				AuthSocketServer accepted = acceptor.accept();
				// All four protocols run in turn on one connection, and the key is compared after
				// the two that replace it.
				socket.doKeyAgreement();
				assertArrayEquals(socket.getSessionKey().getKeyValue(), accepted.getSessionKey().getKeyValue());
				socket.doKeyDistribution();
				assertArrayEquals(socket.getSessionKey().getKeyValue(), accepted.getSessionKey().getKeyValue());
				socket.doEnhancedKeyDistribution();
				socket.doRapidAuthentication();
				assertTrue(socket.isAuthenticated());
				socket.close();
			} finally {
				acceptor.close();
			}
		}
	}

	/**
	 * The timeout is twice the others because six full registrations and authentications share it.
	 */
	@Test(timeout = 120000)
	public void concurrentClientsAllSucceed() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			// Six threads for six tasks let every client run at once, each with its own acceptor
			// and port.
			ExecutorService pool = Executors.newFixedThreadPool(6);
			List<Future<Object>> runs = new ArrayList<Future<Object>>();
			for (int i = 0; i < 6; i++)
				runs.add(pool.submit(new Callable<Object>() {
					public Object call() throws Exception {
						EnhancedProfileManager client = EnhancedProfileRegistrationClient.register();
						assertTrue(client.getTemporaryProfile() != null);
						authenticate(client, false);
						return null;
					}
				}));
			for (Future<Object> run : runs)
				assertNull(run.get());
			pool.shutdown();
		}
	}
}
