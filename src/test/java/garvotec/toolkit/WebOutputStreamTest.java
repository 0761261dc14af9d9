/*
 * Starts a WebOutputStream on a free port, wraps a console PrintStream with it, and checks that
 * each HTTP request returns every byte printed since init. It also checks that the console
 * receives the same text exactly once.
 */
package garvotec.toolkit;

import static org.junit.Assert.assertEquals;

import garvotec.AcsFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class WebOutputStreamTest {

	/**
	 * Connection: close asks for a fresh connection on each request, and the whole response body
	 * is read as the page.
	 */
	static String fetch(int port) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		connection.setRequestProperty("Connection", "close");
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test(timeout = 30000)
	public void everyRequestShowsAllPrintedSinceInitAndConsoleGetsItOnce() throws Exception {
		int port = AcsFixture.freePort();
		WebOutputStream web = new WebOutputStream(port);
		web.init();
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = web.printStream(new PrintStream(console));
		out.println("first");
		String page;
		// The server may not accept connections yet, so an IOException is retried every 50 ms; the
		// test timeout bounds the loop.
		while (true) {
			try {
				page = fetch(port);
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(50);
			}
		}
		assertEquals("first" + System.lineSeparator(), page);
		out.println("hello");
		out.print("world");
		out.flush();
		String printed = "first" + System.lineSeparator() + "hello" + System.lineSeparator() + "world";
		assertEquals(printed, console.toString());
		// Two fetches in a row return the same text, so a request does not consume what it shows.
		assertEquals(printed, fetch(port));
		assertEquals(printed, fetch(port));
	}
}
