/*
 * Drives the plain AuthSocketServerAcceptor and AuthSocketClient against an ACS opened by
 * AcsFixture.plain(). One test runs key agreement, rapid authentication, key distribution and a
 * reconnect over a single client, with data exchanged through the helper exchange from
 * EnhancedAuthSocketTest. Another connects 100 clients from a worker thread while the main thread
 * accepts them one by one. The last streams a large random payload to a client whose reader is
 * already blocked, then closes the server and expects end of stream.
 */
package garvotec.service.authsocket;

import static garvotec.service.authsocket.EnhancedAuthSocketTest.exchange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garvotec.AcsFixture;
import garvotec.secret.Profile;
import garvotec.service.register.ProfileRegistrationClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The plain ACS (HBase stand-in) with AuthSocketServerAcceptor and AuthSocketClient. */
public class PlainAuthSocketTest {

	@Test(timeout = 60000)
	public void agreementDistributionAndReconnect() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			// This acceptor is given a fixed master key, which the later reconnect and rapid
			// authentication rely on.
			AuthSocketServerAcceptor acceptor = new AuthSocketServerAcceptor(new ProfileRegistrationClient().register(), "0123456789abcdef".getBytes());
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			try {
				AuthSocketClient client = new AuthSocketClient(new ProfileRegistrationClient().register());
				client.connect("127.0.0.1", port);
				AuthSocketServer server = acceptor.accept();
				client.doKeyAgreement();
				// Rapid authentication follows agreement directly, with no distribution first.
				client.doRapidAuthentication();
				server.waitUntilAuthenticated();
				assertArrayEquals(client.getSessionKey().getKeyValue(), server.getSessionKey().getKeyValue());
				exchange(client.getOutputStream(), server.getInputStream(), "to server");
				exchange(server.getOutputStream(), client.getInputStream(), "to client");

				// Distribution replaces the agreed key, and the next line checks that both ends
				// moved to the new one.
				client.doKeyDistribution();
				assertArrayEquals(client.getSessionKey().getKeyValue(), server.getSessionKey().getKeyValue());

				client.reconnect();
				// After a reconnect the old server end is dropped, and rapid authentication must
				// succeed on the newly accepted channel.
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

	/** Clients connect while one acceptor hands them out in turn, each accept right after the last. */
	@Test(timeout = 60000)
	public void everyClientIsAcceptedInTurn() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			final Profile profile = new ProfileRegistrationClient().register();
			// The acceptor and all 100 clients share one profile.
			AuthSocketServerAcceptor acceptor = new AuthSocketServerAcceptor(profile);
			final int port = AcsFixture.freePort();
			acceptor.bind(port);
			// A single worker connects clients one after another while this thread accepts, so
			// each accept waits on the next connect.
			ExecutorService pool = Executors.newSingleThreadExecutor();
			final List<AuthSocketClient> clients = new ArrayList<AuthSocketClient>();
			try {
				Future<Object> connecting = pool.submit(new Callable<Object>() {
					public Object call() throws Exception {
						for (int i = 0; i < 100; i++) {
							AuthSocketClient client = new AuthSocketClient(profile);
							client.connect("127.0.0.1", port);
							clients.add(client);
						}
						return null;
					}
				});
				for (int i = 0; i < 100; i++)
					assertTrue(acceptor.accept().isOpen());
				// Waiting on the future ensures every connect has finished and the worker's
				// additions to the unsynchronized list are visible here before it is walked.
				assertNull(connecting.get());
				for (AuthSocketClient client : clients)
					client.close();
			} finally {
				pool.shutdown();
				acceptor.close();
			}
		}
	}

	/**
	 * The server sends a short message and 40000 bytes to a client that is already reading, then
	 * closes while the client waits for more.
	 */
	@Test(timeout = 60000)
	public void largeTransferToAWaitingReaderThenEndOfStream() throws Exception {
		try (AcsFixture acs = AcsFixture.plain()) {
			Profile profile = new ProfileRegistrationClient().register();
			AuthSocketServerAcceptor acceptor = new AuthSocketServerAcceptor(profile);
			int port = AcsFixture.freePort();
			acceptor.bind(port);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			try {
				AuthSocketClient client = new AuthSocketClient(profile);
				client.connect("127.0.0.1", port);
				AuthSocketServer server = acceptor.accept();
				client.doKeyAgreement();
				final InputStream in = client.getInputStream();
				// 40005 bytes is the 5-byte short message plus the 40000-byte block written below.
				final byte[] sent = new byte[40005];
				// A fixed seed keeps the payload the same on every run.
				new Random(7).nextBytes(sent);
				Future<byte[]> read = pool.submit(new Callable<byte[]>() {
					public byte[] call() throws Exception {
						byte[] got = new byte[sent.length];
						for (int n = 0; n < got.length; n++)
							got[n] = (byte) in.read();
						return got;
					}
				});
				// On the single-thread pool this task starts only after the first has read all
				// 40005 bytes, so its read is the one after the last byte.
				Future<Integer> end = pool.submit(new Callable<Integer>() {
					public Integer call() throws Exception {
						return in.read();
					}
				});
				// The pause lets the reader block on an empty stream before any data arrives.
				Thread.sleep(200);
				OutputStream out = server.getOutputStream();
				out.write(sent, 0, 5);
				out.flush();
				out.write(sent, 5, 40000);
				out.flush();
				assertArrayEquals(sent, read.get(20, TimeUnit.SECONDS));
				// The pause lets the second read block before the server closes, so -1 must come
				// from the close and not from a stream that was already closed.
				Thread.sleep(200);
				server.close();
				assertEquals(-1, (int) end.get(20, TimeUnit.SECONDS));
				client.close();
			} finally {
				// shutdownNow interrupts a reader still stuck after a failed assertion.
				pool.shutdownNow();
				acceptor.close();
			}
		}
	}
}
