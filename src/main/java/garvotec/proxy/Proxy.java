/*
 * Reads a config file, then runs a TCP relay that listens on a local port and hands each accepted
 * connection to ProxyInitializer, which gets the remote host and port arrays parsed from the file.
 * Child channels start with auto-read off, so the handlers decide when each side reads. main
 * blocks until the server channel closes and then shuts both event loop groups down.
 */
package garvotec.proxy;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * 代理启动
 */
public final class Proxy {

	static int LOCAL_PORT;

	static String[] REMOTE_HOST;
	static int[] REMOTE_PORT;
	static int remoteServerNum;

	public static void main(String[] args) throws Exception {
		// This must run first, because the static fields it fills are passed to the initializer
		// below.
		readconf("proxyconf.ini");
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();

		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO))
					.childHandler(new ProxyInitializer(REMOTE_HOST, REMOTE_PORT, remoteServerNum)).childOption(ChannelOption.AUTO_READ, false).bind(LOCAL_PORT)
					.sync().channel().closeFuture().sync();
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

	private static void readconf(String fileName) throws Exception {
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			List<String> hostList = new ArrayList<>();
			List<Integer> portList = new ArrayList<>();
			// The first line is the local port, and every later line must be host:port with a
			// numeric port, or parsing throws and the server never starts.
			LOCAL_PORT = Integer.parseInt(br.readLine());
			while ((line = br.readLine()) != null) {
				String[] address = line.split(":");
				hostList.add(address[0]);
				portList.add(Integer.parseInt(address[1]));
				System.out.println("adding remote target: " + line);
			}
			REMOTE_HOST = hostList.toArray(new String[hostList.size()]);
			REMOTE_PORT = ArrayUtils.toPrimitive(portList.toArray(new Integer[portList.size()]));
			remoteServerNum = portList.size();
		}
	}
}
