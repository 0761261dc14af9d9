/*
 * Catches outbound ExternalMessage writes and sends each one over a new client connection to a
 * fixed remote address, instead of passing it down this pipeline. The new connection's pipeline
 * frames messages with the shared MessageSeries and ends in a RequestResponseTaskHandler. That
 * handler writes the request once connected, completes the caller's promise from that write, and
 * fires the single response back into this pipeline as an ExternalMessage. Other writes pass
 * through unchanged.
 */
package garvotec.netty.sender;

import garvotec.netty.codec.MessageFrame;
import garvotec.netty.codec.MessageSeries;
import garvotec.netty.session.SessionInterruptedException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.SocketAddress;

public class ExternalMessageHandler extends ChannelOutboundHandlerAdapter {
	EventLoopGroup senderChannelWorker;
	MessageSeries series;
	SocketAddress remote;

	public ExternalMessageHandler(EventLoopGroup senderChannelWorker, MessageSeries series, SocketAddress remote) {
		this.senderChannelWorker = senderChannelWorker;
		this.series = series;
		this.remote = remote;
	}

	@Override
	public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
		try {
			if (msg instanceof ExternalMessage) {
				ExternalMessage message = (ExternalMessage) msg;
				// The connection is only started here; the promise is completed later by the task
				// handler, not by this method.
				connect(new RequestResponseTaskHandler(context, message.getMessage(), promise));
			} else {
				context.write(msg, promise);
			}
		} catch (Exception e) {
			context.fireExceptionCaught(e);
		}
	}

	private void connect(ChannelHandler task) throws SessionInterruptedException {
		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(senderChannelWorker);
			bootstrap.channel(NioSocketChannel.class);
			bootstrap.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel channel) throws Exception {
					ChannelPipeline pipeline = channel.pipeline();
					pipeline.addLast("encoder", new MessageFrame.Encoder(series));
					pipeline.addLast("decoder", new MessageFrame.Decoder(series));
					// Each write builds its own task handler, so each handler instance serves
					// exactly one connection.
					pipeline.addLast("task", task);
				}
			});
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
			// The returned future is not kept, so the catch below covers only failures thrown
			// while setting up the connect, not a refused or timed-out connection.
			bootstrap.connect(remote);
		} catch (Throwable e) {
			throw (SessionInterruptedException) new SessionInterruptedException("ExternalMessageHandler connecting").initCause(e);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable e) throws Exception {
		System.out.println("exception in ExternalMessageHandler: " + e);
		context.fireExceptionCaught(e);
	}
}
