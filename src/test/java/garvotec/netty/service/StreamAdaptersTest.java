/*
 * Checks that ByteToStreamHandler's InputStream and OutputStream carry bytes unchanged over a real
 * connection, with OrdinaryMessagePacker between the stream and the OrdinaryMessage codec. The
 * echo server writes back every message it reads, so what the client's OutputStream sends should
 * reappear on its InputStream in the same order. A second test uses an EmbeddedChannel to see that
 * the packer passes a written message through to the outbound side.
 */
package garvotec.netty.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import garvotec.AcsFixture;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.OrdinaryMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

/** ByteToStreamHandler over OrdinaryMessagePacker, against an echo server packing the same way. */
public class StreamAdaptersTest {

	/**
	 * Factories give each accepted connection its own packer and echo handler instances.
	 */
	static Channel echoServer(int port) throws Exception {
		return new EZBootstrap()
				.message(OrdinaryMessage.builder, 0)
				.service(new ChannelHandlerFactory<ChannelHandler>() {
					public ChannelHandler newHandler() {
						return new OrdinaryMessagePacker();
					}
				})
				.service(new ChannelHandlerFactory<ChannelHandler>() {
					public ChannelHandler newHandler() {
						return new ChannelInboundHandlerAdapter() {
							@Override
							public void channelRead(ChannelHandlerContext ctx, Object msg) {
								ctx.writeAndFlush(msg);
							}
						};
					}
				})
				.bind(port);
	}

	/**
	 * read may return fewer bytes than asked, so it loops, advancing n, until length bytes are in.
	 */
	static byte[] read(InputStream in, int length) throws Exception {
		byte[] got = new byte[length];
		for (int n = 0; n < length;)
			n += in.read(got, n, length - n);
		return got;
	}

	@Test(timeout = 30000)
	public void largeAndQueuedWritesArriveAsWritten() throws Exception {
		int port = AcsFixture.freePort();
		Channel server = echoServer(port);
		// Kept in a local so the test can take its streams once connected.
		ByteToStreamHandler stream = new ByteToStreamHandler();
		Channel client = new EZBootstrap()
				.message(OrdinaryMessage.builder, 0)
				.service(new OrdinaryMessagePacker())
				.service(stream)
				.connect("127.0.0.1", port);
		try {
			OutputStream out = stream.getOutputStream();
			InputStream in = stream.getInputStream();
			// 40000 random bytes, more than one piece for the packer; seed 1 makes the content
			// repeatable.
			byte[] large = new byte[40000];
			new Random(1).nextBytes(large);
			out.write(large);
			out.flush();
			assertArrayEquals(large, read(in, large.length));

			// Two flushed 9-byte writes must come back as 18 bytes in write order.
			out.write("line one|".getBytes());
			out.flush();
			out.write("line two|".getBytes());
			out.flush();
			assertArrayEquals("line one|line two|".getBytes(), read(in, 18));
		} finally {
			client.close().sync();
			server.close().sync();
		}
	}

	@Test
	public void packerFlushesWritesItPassesOn() {
		// No network here: the same message instance must reach readOutbound, which needs the
		// packer to pass it on and flush it.
		EmbeddedChannel channel = new EmbeddedChannel(new OrdinaryMessagePacker());
		OrdinaryMessage message = new OrdinaryMessage();
		channel.writeAndFlush(message);
		assertSame(message, channel.readOutbound());
	}
}
