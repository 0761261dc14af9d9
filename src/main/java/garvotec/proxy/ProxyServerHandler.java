/*
 * Handles the outbound channel to a remote server and relays what it receives back to the client
 * channel it was given.
 */
package garvotec.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Handles a client-side channel.
 */
public class ProxyServerHandler extends ChannelInboundHandlerAdapter {
	private final Channel inboundChannel;

	public ProxyServerHandler(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// Auto-read is off on this channel, so this read starts data flowing from the remote side.
		ctx.read();
		ctx.write(Unpooled.EMPTY_BUFFER);
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg) {
		// The next read is requested only after this chunk is flushed to the client, so at most
		// one chunk is in flight and a slow client slows the remote reads.
		inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					// was able to flush out data, start to read the next chunk
					ctx.channel().read();
				} else {
					future.channel().close();
				}
			}
		});
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		ProxyClientHandler.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ProxyClientHandler.closeOnFlush(ctx.channel());
	}
}
