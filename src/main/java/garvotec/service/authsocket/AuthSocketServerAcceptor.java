/*
 * Listens for authenticated socket clients and hands out each accepted connection as an
 * AuthSocketServer. bind sets up a bootstrap with two message sets: one for its own link to the
 * ACS at ACS.auth_IP and ACS.auth_port, and one matching the client's. Each connection gets fresh
 * service and session handlers from factories, built with a TokenEngine when a token key was
 * given. accept pulls one channel, finds its handlers and ties them to a new shared
 * RAServerStatus.
 */
package garvotec.service.authsocket;

import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.service.ChannelAcceptor;
import garvotec.netty.service.authsocket.AuthSocketServerServiceHandler;
import garvotec.netty.service.authsocket.RAServerStatus;
import garvotec.netty.service.authsocket.SocketStreamHandler;
import garvotec.netty.session.CompositeSessionHandler;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.KeyAgreementServerHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionServerHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationServerHandler;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Profile;
import garvotec.service.acs.ACS;
import garvotec.toolkit.NullOutputStream;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.group.ChannelGroup;

import java.util.Iterator;

public class AuthSocketServerAcceptor {

    protected Channel channel;
    protected ChannelAcceptor acceptor;
    protected Profile profile;
    /**
     * Null unless a token key was given; whether it is set decides which handler constructors bind
     * uses.
     */
    protected TokenEngine tokenEngine;

    public AuthSocketServerAcceptor(Profile profile){
        this(profile, null);
    }

    /**
     * A null tokenKey leaves tokenEngine null, the same as the one-argument constructor.
     */
    public AuthSocketServerAcceptor(Profile profile, byte[] tokenKey){
        this.profile = profile;
        if (tokenKey != null){
            this.tokenEngine = new TokenEngine(tokenKey);
        }
    }

    public void bind(int port) throws InterruptedException{
        // The ext settings describe messages to the ACS, with serial ID 1. The plain settings
        // describe client messages with the CLIENT2SERVER builders and serial ID 2, the same
        // values AuthSocketClient.connect registers.
        EZBootstrap bootstrap = new EZBootstrap.WithSender(ACS.auth_IP, ACS.auth_port)
                .extMessage(ErrorMessage.builder, -1)
                .extMessages(KeySharingMessageBuilders.SERVER2ACS)
                .extMessageSerialID((short)1)
                .message(ErrorMessage.builder, -1)
                .message(OrdinaryMessage.builder, 0)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messageSerialID((short)2)
                .service(new ChannelHandlerFactory<ChannelHandler>() {
                    @Override
                    public ChannelHandler newHandler() {
                        return new AuthSocketServerServiceHandler();
                    }
                })
                .service(new ChannelHandlerFactory<ChannelHandler>() {
                    @Override
                    public ChannelHandler newHandler() {
                        return new SocketStreamHandler();
                    }
                });
        // With a token engine, every session handler is built with it. Without one, key agreement
        // and distribution get only the profile, and rapid authentication gets just the print
        // stream.
        if (tokenEngine != null){
            bootstrap.session(new ChannelHandlerFactory<SessionHandler>() {
                @Override
                public SessionHandler newHandler() {
                    return new KeyAgreementServerHandler(profile, tokenEngine, NullOutputStream.PRINTSTREAM);
                }
            })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new KeyDistributionServerHandler(profile, tokenEngine, NullOutputStream.PRINTSTREAM);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new RapidAuthenticationServerHandler(tokenEngine, NullOutputStream.PRINTSTREAM);
                        }
                    });
        }else{
            bootstrap.session(new ChannelHandlerFactory<SessionHandler>() {
                @Override
                public SessionHandler newHandler() {
                    return new KeyAgreementServerHandler(profile, NullOutputStream.PRINTSTREAM);
                }
            })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new KeyDistributionServerHandler(profile, NullOutputStream.PRINTSTREAM);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new RapidAuthenticationServerHandler(NullOutputStream.PRINTSTREAM);
                        }
                    });
        }
        // The acceptor keeps accepted channels in a group, which accept drains one channel at a
        // time.
        acceptor = bootstrap.bindWithAcceptor(port);
        channel = acceptor.getServerChannel();
    }

    public AuthSocketServer accept() throws InterruptedException{
        ChannelGroup acceptedChannel = acceptor.getAcceptedChannel();
        // Keeps calling acceptor.accept until the group holds at least one channel.
        while (acceptedChannel.isEmpty()){
            acceptor.accept();
        }
        Iterator<Channel> iterator = acceptedChannel.iterator();
        Channel channel = iterator.next();
        // Removing the channel from the group means the next accept call returns a different one.
        iterator.remove();
        AuthSocketServerServiceHandler auth_handler = null;
        SocketStreamHandler stream_handler = null;
        // These loops retry until the pipeline contains the handler, so accept returns only once
        // the channel's handlers are in place.
        while (auth_handler == null){
            auth_handler = channel.pipeline().get(AuthSocketServerServiceHandler.class);
        }
        while (stream_handler == null){
            stream_handler = channel.pipeline().get(SocketStreamHandler.class);
        }
        // One new status per connection, given to both the rapid-authentication handler and the
        // service handler, so AuthSocketServer waits on the same object they were given.
        RAServerStatus status = new RAServerStatus();
        RapidAuthenticationServerHandler ra_handler = null;
        while (ra_handler == null){
            // The rapid-authentication handler sits inside the pipeline's CompositeSessionHandler,
            // so it is looked up there rather than in the pipeline directly.
            ra_handler = (RapidAuthenticationServerHandler) channel.pipeline()
                    .get(CompositeSessionHandler.class).getHandler(RapidAuthenticationServerHandler.class);
        }
        ra_handler.setNotifier(status);
        auth_handler.setNotifier(status);
        return new AuthSocketServer(channel, auth_handler, stream_handler, status);
    }

    public boolean isOpen(){
        return channel.isOpen();
    }

    /**
     * Like isOpen and close, this requires bind to have set channel.
     */
    public void WaitUntilClose() throws InterruptedException {
        channel.closeFuture().sync();
    }

    public void close() throws InterruptedException{
        channel.close().sync();
    }
}
