/*
 * Supplies a handler each time a channel pipeline is built, either a new instance or the same one.
 */
package garvotec.netty.bootstrap;

import io.netty.channel.ChannelHandler;

public interface ChannelHandlerFactory<H extends ChannelHandler> {

    H newHandler();
}
