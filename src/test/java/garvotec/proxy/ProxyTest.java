/*
 * Starts a ProxyInitializer-based proxy in front of two line servers, A and B, and checks that two
 * successive clients are answered one by each. namedEcho serves one line per connection on a
 * daemon thread and replies with its name, a colon and the line. ask sends "hi" and reads one line
 * back. The answers are compared as a set, so either order passes.
 */
package garvotec.proxy;

import static org.junit.Assert.assertEquals;

import garvotec.AcsFixture;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The proxy as Proxy.main assembles it, in front of two loopback servers that answer with their name. */
public class ProxyTest {

	static ServerSocket namedEcho(final String name) throws Exception {
		// Port 0 picks a free port; callers read it back with getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread() {
			public void run() {
				try {
					// Loops until the server socket is closed in finally; accept then throws, and
					// the thread ends.
					while (true) {
						// One line in, one line out, then try-with-resources closes the
						// connection.
						try (Socket socket = server.accept()) {
							String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
							new PrintWriter(socket.getOutputStream(), true).println(name + ":" + line);
						}
					}
				} catch (Exception closed) {
				}
			}
		};
		// Daemon, so a thread still blocked in accept cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	static String ask(int port) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The auto-flushing PrintWriter sends the line as soon as println returns.
			new PrintWriter(socket.getOutputStream(), true).println("hi");
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	@Test(timeout = 30000)
	public void clientsGoToTheTargetsInTurn() throws Exception {
		ServerSocket a = namedEcho("A");
		ServerSocket b = namedEcho("B");
		EventLoopGroup boss = new NioEventLoopGroup(1);
		EventLoopGroup worker = new NioEventLoopGroup();
		int port = AcsFixture.freePort();
		try {
			Channel proxy = new ServerBootstrap().group(boss, worker).channel(NioServerSocketChannel.class)
					.childHandler(new ProxyInitializer(new String[] { "127.0.0.1", "127.0.0.1" },
							new int[] { a.getLocalPort(), b.getLocalPort() }, 2))
					.childOption(ChannelOption.AUTO_READ, false).bind(port).sync().channel();
			Set<String> answers = new HashSet<String>();
			answers.add(ask(port));
			answers.add(ask(port));
			// Both "A:hi" and "B:hi" must appear, each target answering exactly one of the two
			// clients.
			assertEquals(answers, new HashSet<String>(java.util.Arrays.asList("A:hi", "B:hi")));
			proxy.close().sync();
		} finally {
			boss.shutdownGracefully();
			worker.shutdownGracefully();
			a.close();
			b.close();
		}
	}
}
