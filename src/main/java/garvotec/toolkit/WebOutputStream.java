/*
 * Captures bytes written through this output stream in memory and serves them as plain text over
 * HTTP on a chosen port. Call init first. It raises the capture flag and starts a thread that runs
 * a Netty server. One shared handler answers each request with a snapshot of the buffer. Writes
 * that arrive before init, or after the server fails or stops, are dropped. printStream wraps the
 * stream and can also echo String output to another PrintStream.
 */
package garvotec.toolkit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.hadoop.hbase.util.Threads;

public class WebOutputStream extends OutputStream {

    /**
     * Grows for the life of the object. The printing thread writes to it and Netty worker threads
     * read it; ByteArrayOutputStream synchronizes its write and toByteArray methods.
     */
    private ByteArrayOutputStream content;
    /**
     * Volatile because the server thread clears it on failure or shutdown while other threads read
     * it in write.
     */
    private volatile boolean webserverExists;

    private int port;

    public WebOutputStream(int port) {
        content = new ByteArrayOutputStream();
        webserverExists = false;
        this.port = port;
    }

    public PrintStream printStream() {
        return new PrintStream(this);
    }

    /**
     * All printing still lands in this stream's buffer. Only print(String) and println(String) are
     * also forwarded to origin; the other overloads are not overridden here.
     */
    public PrintStream printStream(PrintStream origin) {
        return new PrintStream(this) {
            @Override
            public void print(String s) {
                super.print(s);
                origin.print(s);
            }

            @Override
            public void println(String s) {
                // super.println prints s through print above, so origin only needs the line end.
                super.println(s);
                origin.println();
            }
        };
    }

    public void init() {
        // Output counts from here on, so what is printed while the server still binds is kept.
        webserverExists = true;
        Thread webserver = new Thread(new Runnable() {
            @Override
            public void run() {
                ChannelDuplexHandler h = new ChannelDuplexHandler() {
                    // One instance serves every connection.
                    @Override
                    public boolean isSharable() {
                        return true;
                    }

                    @Override
                    public void channelReadComplete(ChannelHandlerContext context) {
                        context.flush();
                    }

                    @Override
                    public void channelRead(ChannelHandlerContext context, Object o) {
                        // HttpServerCodec also passes body chunks, which are ignored, so only the
                        // request head triggers a reply.
                        if (o instanceof HttpRequest) {
                            HttpRequest request = (HttpRequest) o;
                            if (HttpHeaders.is100ContinueExpected(request)) {
                                // Queued without a flush; channelReadComplete flushes it together
                                // with the response.
                                context.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
                            }
                            boolean keepAlive = HttpHeaders.isKeepAlive(request);
                            // every request is answered with everything written so far
                            FullHttpResponse response = new DefaultFullHttpResponse(
                                    HttpVersion.HTTP_1_1,
                                    HttpResponseStatus.OK,
                                    Unpooled.wrappedBuffer(content.toByteArray()));
                            response.headers().set("Content-Type", "text/plain");
                            // Content-Length lets a keep-alive client find the end of the body
                            // without waiting for the connection to close.
                            response.headers().set("Content-Length", response.content().readableBytes());
                            if (!keepAlive) {
                                // The listener closes the connection once the write has completed.
                                context.write(response).addListener(ChannelFutureListener.CLOSE);
                            } else {
                                response.headers().set("Connection", "keep-alive");
                                context.write(response);
                            }
                        }
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
                        e.printStackTrace();
                        context.close();
                    }
                };
                // One boss thread accepts connections, and the worker group uses Netty's default
                // thread count for the accepted sockets.
                EventLoopGroup boss = new NioEventLoopGroup(1);
                EventLoopGroup worker = new NioEventLoopGroup();
                try {
                    ServerBootstrap bs = new ServerBootstrap();
                    bs.option(ChannelOption.SO_BACKLOG, 1024);
                    bs.group(boss, worker)
                            .channel(NioServerSocketChannel.class)
                            .childHandler(new ChannelInitializer<SocketChannel>() {

                                @Override
                                public void initChannel(SocketChannel channel) {
                                    ChannelPipeline pipeline = channel.pipeline();
                                    pipeline.addLast(new HttpServerCodec());
                                    pipeline.addLast(h);
                                }
                            });

                    // Blocks this thread until the server socket closes, so the finally block runs
                    // only on shutdown or on a bind failure.
                    Channel ch = bs.bind(port).sync().channel();
                    ch.closeFuture().sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("WebOutputStream not established!");
                    webserverExists = false;
                } finally {
                    boss.shutdownGracefully();
                    worker.shutdownGracefully();
                    // Clearing the flag here makes later writes no-ops, whether the server stopped
                    // normally or failed.
                    webserverExists = false;
                }
            }
        });
        webserver.start();
    }

    @Override
    public void write(int i) throws IOException {
        if (webserverExists)
            content.write(i);
    }

    @Override
    public void write(byte b[]) throws IOException {
        if (webserverExists)
            content.write(b, 0, b.length);
    }

    /**
     * Demo that starts a server on port 1234 and adds a test line each second; fetching that port
     * returns every line written so far.
     */
    public static void main(String[] args) throws Exception {
        WebOutputStream stream = new WebOutputStream(1234);
        stream.init();
        while (true) {
            stream.printStream().println("test");
            Threads.sleep(1000);
        }
    }
}
