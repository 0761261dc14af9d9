/*
 * Builds Netty client and server channels whose pipelines come from registered handler factories
 * and a message series. The fluent methods fill three factory lists, an attribute map and the
 * shared series. connect, bind and bindWithAcceptor then install this same instance as the
 * initializer, and Netty calls initChannel for each new socket channel. initChannel adds
 * transition handlers, then the message encoder and decoder, then one session handler, then the
 * service handlers, so inbound data passes them in that order. Each start method creates its own
 * event loop groups and shuts them down when the start fails or the resulting channel closes.
 */
package garvotec.netty.bootstrap;

import garvotec.netty.codec.DefaultMessageSeries;
import garvotec.netty.codec.Message;
import garvotec.netty.codec.MessageFrame;
import garvotec.netty.codec.MessageSeries;
import garvotec.netty.sender.ExternalMessageHandler;
import garvotec.netty.service.ChannelAcceptor;
import garvotec.netty.session.CompositeSessionHandler;
import garvotec.netty.session.SessionHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * a ez bootstrap
 * @see WithSender
 */
@ChannelHandler.Sharable
public class EZBootstrap extends ChannelInitializer<SocketChannel> {

    /**
     * One series instance goes to the encoder and decoder of every channel, so ids and the serial
     * ID registered here apply to all of them.
     */
    protected MessageSeries series;
    /**
     * The factory lists are read each time a channel is initialized, so registrations must be made
     * before connect or bind to reach the first channel.
     */
    protected List<ChannelHandlerFactory<ChannelHandler>> transitionFactories;
    /**
     * initSession handles zero, one or several session factories differently.
     */
    protected List<ChannelHandlerFactory<SessionHandler>> sessionFactories;
    protected List<ChannelHandlerFactory<ChannelHandler>> serviceFactories;


    /**
     * Insertion order is kept, so attributes are applied in the order attr was first called for
     * each key; a repeated key keeps its first position but takes the last value.
     */
    private final Map<AttributeKey<?>, Object> attrs = new LinkedHashMap<>();

    public EZBootstrap() {
        // Serial ID 0 stays in effect until messageSerialID replaces it.
        series = new DefaultMessageSeries((short)0);
        transitionFactories = new ArrayList<>();
        sessionFactories = new ArrayList<>();
        serviceFactories = new ArrayList<>();
    }

    /**
     * The generic signature ties the value's type to the key's type, which is what makes the later
     * casts to AttributeKey<Object> in connect and bind consistent.
     */
    public <T> EZBootstrap attr(AttributeKey<T> key, T value)
    {
        attrs.put(key, value);
        return this;
    }

    public EZBootstrap transition(ChannelHandlerFactory<ChannelHandler> factory)
    {
        transitionFactories.add(factory);
        return this;
    }

    public EZBootstrap transition(ChannelHandler transition)
    {
        transitionFactories.add(new ChannelHandlerFactory<ChannelHandler>() {
            @Override
            public ChannelHandler newHandler() {
                return transition;
            }
        });
        return this;
    }

    public EZBootstrap message(Message.Builder builder)
    {
        // The id is the String hashCode of the message class's fully qualified name, which depends
        // only on its characters, so two processes that register the same class derive the same
        // id.
        series.addMessageBuilder(builder, builder.getMessageClass().getName().hashCode());
        return this;
    }

    public EZBootstrap message(Message.Builder builder, int id)
    {
        series.addMessageBuilder(builder, id);
        return this;
    }

    public EZBootstrap messages(Collection<Message.Builder> collection)
    {
        for(Message.Builder builder : collection)
        {
            // Each builder gets the hash-derived id, as in message(Builder).
            message(builder);
        }
        return this;
    }

    public EZBootstrap messages(Map<Integer, Message.Builder> map)
    {
        for(Map.Entry<Integer, Message.Builder> entry : map.entrySet())
        {
            // The map key is used as the explicit id.
            message(entry.getValue(), entry.getKey());
        }
        return this;
    }

    public EZBootstrap messageSerialID(short serialID)
    {
        series.setSerialID(serialID);
        return this;
    }

    public EZBootstrap session(ChannelHandlerFactory<SessionHandler> factory)
    {
        sessionFactories.add(factory);
        return this;
    }

    /**
     * As with transition(ChannelHandler), every channel gets this one instance.
     */
    public EZBootstrap session(SessionHandler session)
    {
        sessionFactories.add(new ChannelHandlerFactory<SessionHandler>() {
            @Override
            public SessionHandler newHandler() {
                return session;
            }
        });
        return this;
    }

    public EZBootstrap service(ChannelHandlerFactory<ChannelHandler> factory)
    {
        serviceFactories.add(factory);
        return this;
    }

    public EZBootstrap service(ChannelHandler service)
    {
        serviceFactories.add(new ChannelHandlerFactory<ChannelHandler>() {
            @Override
            public ChannelHandler newHandler() {
                return service;
            }
        });
        return this;
    }

    /**
     * Starts a client on a fresh event loop group and blocks until connected; sync rethrows a
     * connect failure, including a timeout after 3000 milliseconds.
     */
    public Channel connect(String host, int port) throws InterruptedException {
        final NioEventLoopGroup worker = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(worker);
        for (Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet()) {
            // The raw cast is needed because the map erases each key's type; attr(key, value)
            // already matched the pair's types.
            bootstrap.attr((AttributeKey<Object>) entry.getKey(), entry.getValue());
        }
        bootstrap.channel(NioSocketChannel.class);
        // This instance is the initializer, so initChannel builds the pipeline when the channel
        // registers.
        bootstrap.handler(this);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        // A failed connect leaves no channel to close later, so the group is shut down here.
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                if (!result.isSuccess()) {
                    worker.shutdownGracefully();
                }
            }
        });
        // Closing the returned channel is what releases the client's event loop threads.
        future.channel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                worker.shutdownGracefully();
            }
        });

        return future.sync().channel();
    }

    /**
     * Starts a server with a boss group that accepts connections and a worker group that serves
     * them, and blocks until the port is bound. The returned channel is the listening channel, and
     * closing it shuts both groups down.
     */
    public Channel bind(int port) throws InterruptedException {
        final NioEventLoopGroup boss = new NioEventLoopGroup();
        final NioEventLoopGroup worker = new NioEventLoopGroup();

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(boss, worker);
        bootstrap.channel(NioServerSocketChannel.class);
        for (Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet()) {
            // childAttr puts the attributes on each accepted channel, not on the listening one.
            bootstrap.childAttr((AttributeKey<Object>) entry.getKey(), entry.getValue());
        }
        // initChannel runs for each accepted connection, not for the listening channel.
        bootstrap.childHandler(this);

        ChannelFuture future = bootstrap.bind(new InetSocketAddress(port));
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                if (!result.isSuccess()) {
                    boss.shutdownGracefully();
                    worker.shutdownGracefully();
                }
            }
        });
        future.channel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                boss.shutdownGracefully();
                worker.shutdownGracefully();
            }
        });

        return future.sync().channel();
    }

    /**
     * Works like bind but returns the acceptor installed on the listening channel instead of that
     * channel.
     */
    public ChannelAcceptor bindWithAcceptor(int port) throws InterruptedException {
        final NioEventLoopGroup boss = new NioEventLoopGroup();
        final NioEventLoopGroup worker = new NioEventLoopGroup();
        final ChannelAcceptor acceptor = new ChannelAcceptor();

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(boss, worker);
        bootstrap.channel(NioServerSocketChannel.class);
        // With auto-read off, the listening channel does not read, which for a server channel
        // means it does not accept connections, until a read is requested on it.
        bootstrap.option(ChannelOption.AUTO_READ, false);
        bootstrap.handler(acceptor);
        for (Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet()) {
            bootstrap.childAttr((AttributeKey<Object>) entry.getKey(), entry.getValue());
        }
        bootstrap.childHandler(this);

        ChannelFuture future = bootstrap.bind(new InetSocketAddress(port));
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                if (!result.isSuccess()) {
                    boss.shutdownGracefully();
                    worker.shutdownGracefully();
                }
            }
        });
        future.channel().closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture result) throws Exception {
                boss.shutdownGracefully();
                worker.shutdownGracefully();
            }
        });

        // Blocks until bound and rethrows a bind failure; the listener above shuts both groups
        // down in that case.
        future.sync();

        return acceptor;
    }

    /**
     * The order of these four steps fixes the pipeline order; an override of any step keeps its
     * position.
     */
    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        initTransition(channel);
        initCodec(channel);
        initSession(channel);
        initService(channel);
    }

    /**
     * Each handler is named after its toString(); Netty refuses a second handler under an existing
     * name, so two handlers with equal toString() values cannot share one pipeline.
     */
    protected void initTransition(SocketChannel channel) throws Exception
    {
        ChannelPipeline pipeline = channel.pipeline();

        for(ChannelHandlerFactory factory : transitionFactories)
        {
            ChannelHandler handler = factory.newHandler();
            pipeline.addLast("transition_" + handler.toString(), handler);
        }
    }

    protected void initCodec(SocketChannel channel) throws Exception {
        ChannelPipeline pipeline = channel.pipeline();
        // Encoder and decoder sit between the transitions and the session handler and share the
        // one series.
        pipeline.addLast("encoder", new MessageFrame.Encoder(series));
        pipeline.addLast("decoder", new MessageFrame.Decoder(series));
    }

    /**
     * With no session factories no session handler is added; with one, its handler goes in
     * directly. With several, each factory is asked in registration order and the results are
     * wrapped in a CompositeSessionHandler; for example, three factories yield a three-element
     * array with the first registered at index 0. In both cases the handler is named session.
     */
    protected void initSession(SocketChannel channel) throws Exception {
        ChannelPipeline pipeline = channel.pipeline();
        if(sessionFactories.size() == 1)
        {
            pipeline.addLast("session", sessionFactories.get(0).newHandler());
        }
        else if(sessionFactories.size() > 1)
        {
            SessionHandler[] handlers = new SessionHandler[sessionFactories.size()];
            for(int i = 0; i < handlers.length; i++)
            {
                handlers[i] = sessionFactories.get(i).newHandler();
            }
            pipeline.addLast("session", new CompositeSessionHandler(handlers));
        }
    }

    /**
     * Services go last, after the session handler, named like transitions and bound by the same
     * unique-name rule.
     */
    protected void initService(SocketChannel channel) throws Exception
    {
        ChannelPipeline pipeline = channel.pipeline();

        for(ChannelHandlerFactory factory : serviceFactories)
        {
            ChannelHandler handler = factory.newHandler();
            pipeline.addLast("service_" + handler.toString(), handler);
        }
    }

    /**
     * Bootstrap that also adds a "sender" handler after the codec, which
     * sends messages of its own series to an external address.
     */
    public static class WithSender extends EZBootstrap {

        /**
         * ext_series is separate from the channel's own codec series and starts with serial ID 0.
         */
        protected InetSocketAddress ext;
        protected DefaultMessageSeries ext_series;

        public WithSender(String host, int port) {
            super();
            ext = new InetSocketAddress(host, port);
            ext_series = new DefaultMessageSeries((short)0);
        }

        public WithSender extMessage(Message.Builder builder)
        {
            // The id is derived from the class name hash the same way as in message(Builder).
            ext_series.addMessageBuilder(builder, builder.getMessageClass().getName().hashCode());
            return this;
        }

        public WithSender extMessage(Message.Builder builder, int id)
        {
            ext_series.addMessageBuilder(builder, id);
            return this;
        }

        public WithSender extMessages(Collection<Message.Builder> collection)
        {
            for(Message.Builder builder : collection)
            {
                extMessage(builder);
            }
            return this;
        }

        public WithSender extMessages(Map<Integer, Message.Builder> map)
        {
            for(Map.Entry<Integer, Message.Builder> entry : map.entrySet())
            {
                extMessage(entry.getValue(), entry.getKey());
            }
            return this;
        }

        /**
         * The declared return type is EZBootstrap, so calls chained after it see only base-class
         * methods.
         */
        public EZBootstrap extMessageSerialID(short serialID) {
            ext_series.setSerialID(serialID);
            return this;
        }

        /**
         * Puts the sender right after the decoder and before the session handler. It receives the
         * group that owns this channel's event loop, which for accepted channels is the worker
         * group.
         */
        @Override
        protected void initCodec(SocketChannel channel) throws Exception {
            super.initCodec(channel);
            channel.pipeline().addLast("sender", new ExternalMessageHandler(channel.eventLoop().parent(), ext_series, ext));
        }
    }
}
