/*
 * Placed on a server channel's pipeline, it gathers each accepted child channel into a
 * ChannelGroup and lets a caller wait for accepts one read at a time. accept stores a fresh
 * promise, requests a read and blocks until channelReadComplete succeeds the promise or
 * exceptionCaught fails it. It then returns the whole group of channels accepted so far, not just
 * the new ones.
 */
package garvotec.netty.service;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ServerChannel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

public class ChannelAcceptor extends ChannelInboundHandlerAdapter {

	protected ChannelGroup group;
	protected ChannelHandlerContext context;
	protected ChannelPromise readPromise;
	
	public ChannelAcceptor() {
		this(new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
	}
	
	public ChannelAcceptor(ChannelGroup group) {
		this.group = group;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		// On a server channel each message read is an accepted child channel, hence the cast.
		group.add((Channel)msg);
		context.fireChannelRead(msg);
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext context) throws Exception {
		// Assumes accept set readPromise first; a read completing without a pending accept fails
		// here.
		// The promise is taken before it is completed, as the woken accept may store its next one.
		ChannelPromise promise = readPromise;
		readPromise = null;
		promise.setSuccess();
		context.fireChannelReadComplete();
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext context) throws Exception {
		this.context = context;
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext context) throws Exception {
		this.context = null;
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable e) throws Exception {
		if (readPromise != null) {
			readPromise.setFailure(e);
		}
		context.fireExceptionCaught(e);
	}
	
	public ServerChannel getServerChannel() {
		return (ServerChannel)this.context.channel();
	}
	
	public ChannelGroup getAcceptedChannel() {
		return this.group;
	}
	
	public ChannelGroup accept() throws InterruptedException {
		// Requires the handler to be in a pipeline, since context is set only by handlerAdded; it
		// must also run off the channel's event loop, where Netty rejects blocking waits.
		ChannelPromise promise = this.context.newPromise();
		this.readPromise = promise;
		this.context.read();
		// sync rethrows the failure set by exceptionCaught.
		promise.sync();
		return this.getAcceptedChannel();
	}

}
