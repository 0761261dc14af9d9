/*
 * Runs a TLZ handshake between TLZServerHandler and TLZClientHandler over a loopback connection,
 * then echoes data through the secured channel. Three profiles are registered with the plain ACS
 * fixture: an authority, the server and the client. The authority signs the text "localhost", the
 * host the client connects to, for the server's identifier. The client gets a set holding only the
 * authority's identity. The client's application handler sends "ping" when the channel becomes
 * active and queues each ByteBuf it reads; the test thread checks the ping, then rebuilds a
 * 40000-byte message from the echoed pieces.
 */
package garvotec.netty.service.tlz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import garvotec.AcsFixture;
import garvotec.secret.Identity;
import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.service.register.ProfileRegistrationClient;
import garvotec.service.signature.SignatureClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

/** A TLZ server and client in their pipelines, distributing keys through the plain ACS. */
public class TLZTest {

	@Test(timeout = 60000)
	public void handshakeThenEncryptedEchoOfSmallAndLargeMessages() throws Exception {
		// Every registration and the whole exchange run inside the fixture's lifetime.
		try (AcsFixture acs = AcsFixture.plain()) {
			Profile authority = new ProfileRegistrationClient().register();
			final Profile server = new ProfileRegistrationClient().register();
			final Profile client = new ProfileRegistrationClient().register();
			final Signature certificate = new SignatureClient.SignatureCreater()
					.initSignerID(authority.getIdentifier()).initReceiverID(server.getIdentifier())
					.initSignatureKey(authority.getSignatureKey()).initMessage("localhost".getBytes())
					.initTimestamp(System.currentTimeMillis()).createSignature();
			// 16-byte master key, given to the server handler only.
			final byte[] masterKey = "0123456789abcdef".getBytes();
			// Hands each piece the client reads from the event loop to the test thread.
			final BlockingQueue<byte[]> echoed = new ArrayBlockingQueue<byte[]>(8);
			// One event-loop group serves both ends and is shut down in finally, even when an
			// assertion fails.
			EventLoopGroup group = new NioEventLoopGroup();
			try {
				int port = AcsFixture.freePort();
				Channel listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
						.childHandler(new ChannelInitializer<SocketChannel>() {
							public void initChannel(SocketChannel channel) {
								// The TLZ handler comes first, so the echo handler sits after it
								// and writes back whatever TLZ passes up.
								channel.pipeline().addLast("tlz", new TLZServerHandler(server, certificate, masterKey));
								channel.pipeline().addLast("echo", new ChannelInboundHandlerAdapter() {
									public void channelRead(ChannelHandlerContext ctx, Object msg) {
										ctx.writeAndFlush(msg);
									}
								});
							}
						}).bind(port).sync().channel();
				Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
						.handler(new ChannelInitializer<SocketChannel>() {
							public void initChannel(SocketChannel channel) {
								channel.pipeline().addLast("tlz", new TLZClientHandler(client, Collections.singleton(new Identity(authority.getIdentifier()))));
								channel.pipeline().addLast("app", new ChannelInboundHandlerAdapter() {
									// Sends the first message as soon as the connection is up.
									public void channelActive(ChannelHandlerContext ctx) {
										ctx.writeAndFlush(Unpooled.copiedBuffer("ping".getBytes()));
									}

									public void channelRead(ChannelHandlerContext ctx, Object msg) {
										ByteBuf buf = (ByteBuf) msg;
										// Copies the readable bytes into a fresh array for the
										// queue.
										byte[] bytes = new byte[buf.readableBytes()];
										buf.readBytes(bytes);
										echoed.add(bytes);
									}
								});
							}
						}).connect("localhost", port).sync().channel();
				// Blocks until the first piece arrives; it must be exactly "ping".
				assertEquals("ping", new String(echoed.take()));
				// Over one frame: the packer splits it, and each piece must still fit once encrypted.
				byte[] large = new byte[40000];
				new Random(7).nextBytes(large);
				channel.writeAndFlush(Unpooled.wrappedBuffer(large)).sync();
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				// Appends pieces until 40000 bytes are in, whatever number of pieces the echo
				// arrives in.
				while (got.size() < large.length)
					got.write(echoed.take());
				assertArrayEquals(large, got.toByteArray());
				// Both channels close before the group's shutdown in finally.
				channel.close().sync();
				listener.close().sync();
			} finally {
				group.shutdownGracefully();
			}
		}
	}
}
