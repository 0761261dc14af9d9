/*
 * Routes outbound ExternalMessage writes to one long-lived external channel given at construction,
 * and routes what that channel reads back into this pipeline. Adding this handler installs a
 * ResponseHandler on the external channel that fires each Message read there into this handler's
 * context.
 */
package garvotec.netty.sender;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ChannelPromiseNotifier;

public class FixedSingleChannelExternalMessageHandler extends ChannelOutboundHandlerAdapter {
	protected final Channel externalChannel;
	
	public FixedSingleChannelExternalMessageHandler(Channel externalChannel) {
		this.externalChannel = externalChannel;
	}

	public void handlerAdded(ChannelHandlerContext context) throws Exception {
		ResponseHandler handler = new ResponseHandler(context);
		// The fixed name means a second instance added for the same external channel would clash,
		// as Netty rejects duplicate handler names in one pipeline.
		externalChannel.pipeline().addLast("responser", handler);
	}

	@Override
	public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof ExternalMessage) {
			ExternalMessage message = (ExternalMessage) msg;
			// The original promise is notified by the external channel's write, so it completes with
			// that write.
			externalChannel.writeAndFlush(message.getMessage()).addListener(new ChannelPromiseNotifier(promise));
		} else {
			context.write(msg, promise);
		}
	}
}
