/*
 * Builds the pipeline of each accepted connection: a logging handler, then a new
 * ProxyClientHandler given the shared remote-target arrays, so every connection gets its own
 * handler instance.
 */
package garvotec.proxy;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class ProxyInitializer extends ChannelInitializer<SocketChannel> {
	private final String[] remoteHost;
	private final int[] remotePort;
	private final int remoteServerNum;

	public ProxyInitializer(String[] remoteHost, int[] remotePort, int remoteServerNum) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteServerNum = remoteServerNum;
	}

	@Override
	public void initChannel(SocketChannel ch) {
		ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO), new ProxyClientHandler(remoteHost, remotePort, remoteServerNum));
	}
}
