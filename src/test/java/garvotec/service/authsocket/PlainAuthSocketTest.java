package garvotec.service.authsocket;

import static garvotec.service.authsocket.EnhancedAuthSocketTest.exchange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import garvotec.AcsFixture;
import garvotec.service.register.ProfileRegistrationClient;

import org.junit.Test;

/** The plain ACS (HBase stand-in) with AuthSocketServerAcceptor and AuthSocketClient. */
public class PlainAuthSocketTest {

	@Test(timeout = 60000)
	public void agreementDistributionAndReconnect() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			AuthSocketServerAcceptor acceptor = new AuthSocketServerAcceptor(new ProfileRegistrationClient().register(), "0123456789abcdef".getBytes());
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				AuthSocketClient client = new AuthSocketClient(new ProfileRegistrationClient().register());
				client.connect("127.0.0.1", port);
				AuthSocketServer server = acceptor.accept();
				client.doKeyAgreement();
				client.doRapidAuthentication();
				server.waitUntilAuthenticated();
				assertArrayEquals(client.getSessionKey().getKeyValue(), server.getSessionKey().getKeyValue());
				exchange(client.getOutputStream(), server.getInputStream(), "to server");
				exchange(server.getOutputStream(), client.getInputStream(), "to client");

				client.doKeyDistribution();
				assertArrayEquals(client.getSessionKey().getKeyValue(), server.getSessionKey().getKeyValue());

				client.reconnect();
				server = acceptor.accept();
				client.doRapidAuthentication();
				server.waitUntilAuthenticated();
				assertTrue(client.isAuthenticated());
				exchange(client.getOutputStream(), server.getInputStream(), "again");
				client.close();
			} finally {
				acceptor.close();
			}
		}
	}
}
