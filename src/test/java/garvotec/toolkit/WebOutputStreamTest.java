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

	static String fetch(int port) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		connection.setRequestProperty("Connection", "close");
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test(timeout = 30000)
	public void everyRequestShowsWhatWasPrintedAndConsoleGetsItOnce() throws Exception {
		int port = AcsFixture.freePort();
		WebOutputStream web = new WebOutputStream(port);
		web.init();
		while (true) {
			try {
				fetch(port);
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(50);
			}
		}
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = web.printStream(new PrintStream(console));
		out.println("hello");
		out.print("world");
		out.flush();
		assertEquals("hello" + System.lineSeparator() + "world", console.toString());
		assertEquals("hello" + System.lineSeparator() + "world", fetch(port));
		assertEquals("hello" + System.lineSeparator() + "world", fetch(port));
	}
}
