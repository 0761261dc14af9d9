/*
 * Runs EZBootstrap and HttpBootstrap end to end on loopback ports, plus one EmbeddedChannel check
 * of FixedSingleChannelExternalMessageHandler. message and text convert between strings and
 * OrdinaryMessage payloads. Collector queues what a client pipeline receives, so the test thread
 * can block on take until the reply arrives, bounded by the test timeout. The last test compares
 * the live threads before and after a failing bind and connect, to see that no new
 * nioEventLoopGroup thread stays alive.
 */
package garvotec.netty.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garvotec.AcsFixture;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.sender.ExternalMessage;
import garvotec.netty.sender.FixedSingleChannelExternalMessageHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

public class BootstrapTest {

	/**
	 * Uses the platform charset, the same one text decodes with.
	 */
	static OrdinaryMessage message(String text) {
		OrdinaryMessage message = new OrdinaryMessage();
		message.setDatabuf(Unpooled.copiedBuffer(text.getBytes()));
		return message;
	}

	/**
	 * getBytes with an explicit index leaves readerIndex where it was.
	 */
	static String text(ByteBuf buf) {
		byte[] bytes = new byte[buf.readableBytes()];
		buf.getBytes(buf.readerIndex(), bytes);
		return new String(bytes);
	}

	/** Collects what reaches the end of a client pipeline. */
	static class Collector extends ChannelInboundHandlerAdapter {
		/**
		 * Blocking queue that hands results from the event-loop thread to the test thread.
		 */
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			// Only OrdinaryMessage payloads and HttpContent bodies are queued; any other object,
			// such as an HTTP response head without content, is ignored.
			if (msg instanceof OrdinaryMessage)
				received.add(text(((OrdinaryMessage) msg).getDatabuf()));
			else if (msg instanceof HttpContent)
				received.add(text(((HttpContent) msg).content()));
		}
	}

	@Test(timeout = 30000)
	public void withSenderForwardsToTheExternalServerAndBack() throws Exception {
		// Three hops, client to middle to external and back, each server on its own port.
		int externalPort = AcsFixture.freePort();
		int middlePort = AcsFixture.freePort();
		// Uses serial ID 9, the same value the middle server sets for its outgoing side.
		Channel external = new EZBootstrap()
				.message(OrdinaryMessage.builder, 0)
				.messageSerialID((short) 9)
				.service(new ChannelHandlerFactory<ChannelHandler>() {
					public ChannelHandler newHandler() {
						return new ChannelInboundHandlerAdapter() {
							@Override
							public void channelRead(ChannelHandlerContext ctx, Object msg) {
								// Prefixes the payload with "external:", so the client can tell
								// its answer passed through this server.
								ctx.writeAndFlush(message("external:" + text(((OrdinaryMessage) msg).getDatabuf())));
							}
						};
					}
				})
				.bind(externalPort);
		Channel middle = new EZBootstrap.WithSender("127.0.0.1", externalPort)
				.extMessage(OrdinaryMessage.builder, 0)
				.extMessageSerialID((short) 9)
				.message(OrdinaryMessage.builder, 0)
				.service(new ChannelHandlerFactory<ChannelHandler>() {
					public ChannelHandler newHandler() {
						return new ChannelInboundHandlerAdapter() {
							@Override
							public void channelRead(ChannelHandlerContext ctx, Object msg) {
								// An incoming ExternalMessage is the external server's reply and
								// is unwrapped back to the client; a client's OrdinaryMessage is
								// wrapped and sent toward the external server.
								if (msg instanceof ExternalMessage)
									ctx.writeAndFlush(((ExternalMessage) msg).getMessage());
								else
									ctx.writeAndFlush(new ExternalMessage((OrdinaryMessage) msg));
							}
						};
					}
				})
				.bind(middlePort);
		Collector collector = new Collector();
		Channel client = new EZBootstrap()
				.message(OrdinaryMessage.builder, 0)
				.service(collector)
				.connect("127.0.0.1", middlePort);
		try {
			// sync waits only for the write; take then blocks until "external:hi" has come back
			// through both hops.
			client.writeAndFlush(message("hi")).sync();
			assertEquals("external:hi", collector.received.take());
		} finally {
			// Client closes first, then the servers in hop order.
			client.close().sync();
			middle.close().sync();
			external.close().sync();
		}
	}

	@Test
	public void fixedChannelSenderForwardsAndFlushes() {
		// The outbound buffer of this channel records what the handler forwards into it.
		EmbeddedChannel external = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
		EmbeddedChannel channel = new EmbeddedChannel(new FixedSingleChannelExternalMessageHandler(external));
		OrdinaryMessage forwarded = message("out");
		// The write must complete, and the very same OrdinaryMessage instance must be waiting in
		// external's outbound buffer, so it was forwarded unchanged and flushed.
		assertTrue(channel.writeAndFlush(new ExternalMessage(forwarded)).isSuccess());
		assertSame(forwarded, external.readOutbound());
	}

	@Test(timeout = 30000)
	public void httpServerAnswersHttpClient() throws Exception {
		int port = AcsFixture.freePort();
		Channel server = HttpBootstrap.server()
				.service(new ChannelHandlerFactory<ChannelHandler>() {
					public ChannelHandler newHandler() {
						return new ChannelInboundHandlerAdapter() {
							@Override
							public void channelRead(ChannelHandlerContext ctx, Object msg) {
								if (msg instanceof HttpRequest) {
									DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
											HttpResponseStatus.OK, Unpooled.copiedBuffer(("got " + ((HttpRequest) msg).getUri()).getBytes()));
									// Content-Length lets the client's HTTP decoder know where the
									// body ends.
									HttpHeaders.setContentLength(response, response.content().readableBytes());
									ctx.writeAndFlush(response);
								}
							}
						};
					}
				})
				.bind(port);
		Collector collector = new Collector();
		Channel client = HttpBootstrap.client().service(collector).connect("127.0.0.1", port);
		try {
			// Expected body: "got " plus the request URI, "got /page".
			client.writeAndFlush(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/page")).sync();
			assertEquals("got /page", collector.received.take());
		} finally {
			client.close().sync();
			server.close().sync();
		}
	}

	@Test(timeout = 30000)
	public void failedHttpBindAndConnectStopTheirThreads() throws Exception {
		// Snapshot of threads before the failures; only threads created afterwards are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try (ServerSocket taken = new ServerSocket(0)) {
			// The port is still held by taken, so bind must throw.
			HttpBootstrap.server().bind(taken.getLocalPort());
			fail("bound a port in use");
		} catch (Exception expected) {
		}
		try {
			// Nothing listens on a port freePort just released, so connect must throw.
			HttpBootstrap.client().connect("127.0.0.1", AcsFixture.freePort());
			fail("connected to a closed port");
		} catch (Exception expected) {
		}
		// Each new nioEventLoopGroup thread gets up to 10 s to end; one still alive means a failed
		// bind or connect left its event-loop group running.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("nioEventLoopGroup")) {
				thread.join(10000);
				assertFalse(thread.getName(), thread.isAlive());
			}
	}
}
