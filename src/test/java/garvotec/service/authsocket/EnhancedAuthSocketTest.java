package garvotec.service.authsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import garvotec.AcsFixture;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;
import garvotec.service.register.EnhancedProfileRegistrationClient;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class EnhancedAuthSocketTest {

	/** Registers a server and a client, serves one with the other, authenticates and exchanges data. */
	static void authenticate(AcsFixture acs) throws Exception {
		EnhancedProfileManager server = EnhancedProfileRegistrationClient.register();
		EnhancedProfileManager client = EnhancedProfileRegistrationClient.register();
		EnhancedAuthSocketServerAcceptor acceptor = new EnhancedAuthSocketServerAcceptor(server);
		int port = AcsFixture.freePort();
		acceptor.bind(port);
		try {
			EnhancedAuthSocketClient socket = new EnhancedAuthSocketClient(client);
			socket.connect("127.0.0.1", port);
			AuthSocketServer accepted = acceptor.accept();
			socket.doEnhancedKeyDistribution();
			socket.doRapidAuthentication();
			accepted.waitUntilAuthenticated();
			assertTrue(socket.isAuthenticated());

			SessionKey clientKey = socket.getSessionKey();
			SessionKey serverKey = accepted.getSessionKey();
			assertArrayEquals(clientKey.getKeyValue(), serverKey.getKeyValue());
			assertArrayEquals(clientKey.getOwnerID(), serverKey.getSharerID());
			assertArrayEquals(clientKey.getSharerID(), serverKey.getOwnerID());

			exchange(socket.getOutputStream(), accepted.getInputStream(), "to server");
			exchange(accepted.getOutputStream(), socket.getInputStream(), "to client");
			socket.close();
		} finally {
			acceptor.close();
		}
	}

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
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			authenticate(acs);
		}
	}

	@Test(timeout = 60000)
	public void enhancedKeyDistributionOnHbaseStandIn() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(false)) {
			authenticate(acs);
		}
	}
}
