package garvotec.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.util.ReferenceCountUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Opens one outbound connection per accepted client and relays bytes both ways, reading only after
 * each write has flushed.
 */
public class ProxyClientHandler extends ChannelInboundHandlerAdapter {
	private String[] remoteHost;
	private int[] remotePort;
	private int remoteServerNum;

	/**
	 * These counters and log arrays are static, so they are shared by every handler instance and
	 * every worker thread; channelActive uses them under the class lock.
	 */
	private static int currentServerID = 0;
	private static String[] clientIPLog = new String[100];
	private static int[] clientPortLog = new int[100];
	private static int[] serverLog = new int[100];
	private static int currentLogID = 0;
	private static File logFile = new File("log.txt");

	private volatile Channel outboundChannel;

	public ProxyClientHandler(String[] remoteHost, int[] remotePort, int remoteServerNum) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteServerNum = remoteServerNum;
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) {
		final Channel inboundChannel = ctx.channel();
		Bootstrap b = new Bootstrap();
		// The outbound channel shares the inbound event loop and class, and also has AUTO_READ
		// off, so both sides read only on demand.
		b.group(inboundChannel.eventLoop()).channel(ctx.channel().getClass()).handler(new ProxyServerHandler(inboundChannel)).option(ChannelOption.AUTO_READ, false);
		ChannelFuture f;
		synchronized (ProxyClientHandler.class) {
			int i = 0;
			// Searches the 100-entry ring for an earlier client with the same IP and port.
			for (i = 0; i < 100; i++) {
				if (((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress().equals(ProxyClientHandler.clientIPLog[i])) {
					if (((InetSocketAddress) ctx.channel().remoteAddress()).getPort() == ProxyClientHandler.clientPortLog[i]) {
						break;
					}
				}
			}
			// Not found: record the client in the ring slot at currentLogID, overwriting the oldest
			// entry once 100 are stored.
			if (i == 100) {
				ProxyClientHandler.clientIPLog[ProxyClientHandler.currentLogID] = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
				ProxyClientHandler.clientPortLog[ProxyClientHandler.currentLogID] = ((InetSocketAddress) ctx.channel().remoteAddress()).getPort();
				ProxyClientHandler.serverLog[ProxyClientHandler.currentLogID] = ProxyClientHandler.currentServerID;
			} else {
				// Found: the round-robin position jumps to that client's recorded server, and the
				// increment below then moves it one past.
				ProxyClientHandler.currentServerID = ProxyClientHandler.serverLog[i];
				System.out.println("found in log");
			}
			// The connect comes after the lookup, so a client seen before goes to the server it had.
			f = b.connect(remoteHost[currentServerID], remotePort[currentServerID]);
			// The slot that holds this client.
			int slot = (i == 100) ? ProxyClientHandler.currentLogID : i;
			try {
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				String currentTime = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss").format(Calendar.getInstance().getTime());
				FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write("(LOG) " + currentTime + " Proxying " + ProxyClientHandler.clientIPLog[slot] + " : "
						+ ProxyClientHandler.clientPortLog[slot] + " to server no." + ProxyClientHandler.serverLog[slot]
						+ "\n");
				bufferedWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Round-robin step, for example with 3 targets: 0, 1, 2, 0.
			ProxyClientHandler.currentServerID = (ProxyClientHandler.currentServerID + 1) % remoteServerNum;
			// The ring index wraps at 100, matching the array size.
			ProxyClientHandler.currentLogID = (ProxyClientHandler.currentLogID + 1) % 100;
		}
		// Kept before the connect finishes, so channelRead and channelInactive can reach it.
		outboundChannel = f.channel();
		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					// connection complete start to read first data
					inboundChannel.read();
				} else {
					// Close the connection if the connection attempt has
					// failed.
					inboundChannel.close();
				}
			}
		});
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg) {
		// Data that arrives while the outbound side is inactive is dropped and released.
		if (!outboundChannel.isActive()) {
			ReferenceCountUtil.release(msg);
		} else {
			outboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) {
					if (future.isSuccess()) {
						// was able to flush out data, start to read the next
						// chunk
						ctx.channel().read();
					} else {
						future.channel().close();
					}
				}
			});
		}
	}

	/**
	 * A closed client closes the outbound side once pending writes are flushed.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if (outboundChannel != null) {
			closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		closeOnFlush(ctx.channel());
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	static void closeOnFlush(Channel ch) {
		// An empty write followed by CLOSE lets earlier queued writes go out before the close.
		if (ch.isActive()) {
			ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
