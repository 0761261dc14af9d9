/*
 * Builds Netty HTTP client or server channels by placing transition and service handlers around
 * the standard HTTP codecs. server() and client() pick one of two private subclasses, whose
 * constructors create the factory lists that the base leaves null. Each subclass supports one
 * start method and throws on the other. The supported method installs this instance as the
 * initializer, and initChannel adds transitions, then the codec pair for that role, then services.
 * Event loop groups are created anew on each start call.
 */
package garvotec.netty.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Marked sharable so the one instance can initialize every channel it is installed on.
 */
@ChannelHandler.Sharable
public abstract class HttpBootstrap extends ChannelInitializer<SocketChannel> {

    /**
     * These lists are null until a subclass constructor assigns them, which must happen before
     * transition or service is called.
     */
    protected List<ChannelHandlerFactory<ChannelHandler>> transitionFactories;
    protected List<ChannelHandlerFactory<ChannelHandler>> serviceFactories;

    /**
     * Insertion-ordered, so attributes reach the bootstrap in the order attr was first called for
     * each key.
     */
    protected final Map<AttributeKey<?>, Object> attrs = new LinkedHashMap<>();

    /**
     * Each call returns a new instance with empty lists.
     */
    public static HttpBootstrap server()
    {
        return new HttpServerBootstrap();
    }

    public static HttpBootstrap client()
    {
        return new HttpClientBootstrap();
    }

    public <T> HttpBootstrap attr(AttributeKey<T> key, T value)
    {
        attrs.put(key, value);
        return this;
    }

    public HttpBootstrap transition(ChannelHandlerFactory<ChannelHandler> factory)
    {
        transitionFactories.add(factory);
        return this;
    }

    public HttpBootstrap transition(final ChannelHandler trans)
    {
        transitionFactories.add(new ChannelHandlerFactory<ChannelHandler>() {
            @Override
            public ChannelHandler newHandler() {
                return trans;
            }
        });
        return this;
    }

    public HttpBootstrap service(ChannelHandlerFactory<ChannelHandler> factory)
    {
        serviceFactories.add(factory);
        return this;
    }

    public HttpBootstrap service(final ChannelHandler serv)
    {
        serviceFactories.add(new ChannelHandlerFactory<ChannelHandler>() {
            @Override
            public ChannelHandler newHandler() {
                return serv;
            }
        });
        return this;
    }

    public abstract Channel connect(String host, int port) throws InterruptedException;

    public abstract Channel bind(int port) throws InterruptedException;

    /**
     * Transitions sit nearest the socket, then the codec, then services; there is no session step.
     */
    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        initTransition(channel);
        initCodec(channel);
        initService(channel);
    }

    /**
     * Names come from toString(), and Netty refuses a duplicate name within one pipeline.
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

    protected abstract void initCodec(SocketChannel channel) throws Exception;

    protected void initService(SocketChannel channel) throws Exception {
        ChannelPipeline pipeline = channel.pipeline();

        for(ChannelHandlerFactory factory : serviceFactories)
        {
            ChannelHandler handler = factory.newHandler();
            pipeline.addLast("service_" + handler.toString(), handler);
        }
    }

    private static class HttpServerBootstrap extends HttpBootstrap
    {
        public HttpServerBootstrap() {
            transitionFactories = new ArrayList<>();
            serviceFactories = new ArrayList<>();
        }

        /**
         * Blocks until bound and returns the listening channel; each accepted channel gets the
         * attributes and runs initChannel.
         */
        @Override
        public Channel bind(int port) throws InterruptedException {
            EventLoopGroup boss = null;
            EventLoopGroup worker = null;
            try {
                boss = new NioEventLoopGroup();
                worker = new NioEventLoopGroup();

                ServerBootstrap bootstrap = new ServerBootstrap();
                bootstrap.group(boss, worker);
                bootstrap.channel(NioServerSocketChannel.class);
                for(Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet())
                {
                    // The raw cast is needed because the map erases each key's type; attr(key,
                    // value) matched the pair's types.
                    bootstrap.childAttr((AttributeKey<Object>)entry.getKey(), entry.getValue());
                }
                bootstrap.childHandler(this);

                // Unlike EZBootstrap, no close listener is attached here, so the groups stay alive
                // after the channel closes.
                return bootstrap.bind(new InetSocketAddress(port)).sync().channel();

            }
            catch (Exception e)
            {
                // Runs when the bind fails or sync is interrupted.
                boss.shutdownGracefully();
                worker.shutdownGracefully();
                // Rethrowing a caught Exception fits the InterruptedException clause because
                // Java's precise rethrow sees only InterruptedException or unchecked exceptions
                // from this try block.
                throw e;
            }
        }

        @Override
        public Channel connect(String host, int port) throws InterruptedException {
            // A server makes no outgoing connection, so this method always throws.
            throw new RuntimeException("illegal operation");
        }

        @Override
        protected void initCodec(SocketChannel channel) throws Exception {
            ChannelPipeline pipeline = channel.pipeline();
            pipeline.addLast("encoder", new HttpResponseEncoder());
            pipeline.addLast("decoder", new HttpRequestDecoder());
        }
    }

    private static class HttpClientBootstrap extends HttpBootstrap
    {
        public HttpClientBootstrap() {
            transitionFactories = new ArrayList<>();
            serviceFactories = new ArrayList<>();
        }

        @Override
        public Channel bind(int port) throws InterruptedException {
            // A client does not listen, so this method always throws.
            throw new RuntimeException("illegal operation");
        }

        /**
         * Blocks until connected; sync rethrows a connect failure, which the catch passes on after
         * shutting the group down.
         */
        @Override
        public Channel connect(String host, int port) throws InterruptedException {
            EventLoopGroup group = null;
            try {
                group = new NioEventLoopGroup();
                Bootstrap bootstrap = new Bootstrap();
                bootstrap.group(group);
                for(Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet())
                {
                    bootstrap.attr((AttributeKey<Object>)entry.getKey(), entry.getValue());
                }
                bootstrap.channel(NioSocketChannel.class);
                bootstrap.handler(this);

                // No connect timeout is set here. The group is not shut down on channel close.
                return bootstrap.connect(new InetSocketAddress(host, port)).sync().channel();

            }
            catch (Exception e){
                group.shutdownGracefully();
                // Precise rethrow again lets this compile under the InterruptedException clause.
                throw e;
            }
        }

        @Override
        protected void initCodec(SocketChannel channel) throws Exception {
            ChannelPipeline pipeline = channel.pipeline();
            pipeline.addLast("encoder", new HttpRequestEncoder());
            pipeline.addLast("decoder", new HttpResponseDecoder());
        }
    }
}
