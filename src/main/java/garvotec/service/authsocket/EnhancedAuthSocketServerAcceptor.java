/*
 * Server side of the authenticated socket. bind sets up a listening channel through
 * EZBootstrap.WithSender, aimed at ACS.auth_IP and ACS.auth_port. It registers two message sets:
 * server-to-ACS "ext" messages with serial id 6, and client-facing messages with serial id 7.
 * Service and session handlers are registered through factories, so each accepted channel gets its
 * own instances, and the session handlers receive a TokenEngine only when a master key was given.
 * accept then takes one accepted channel, finds its handlers in the pipeline, links them through a
 * shared RAServerStatus and wraps them in an AuthSocketServer. bind must come before accept,
 * isOpen, WaitUntilClose and close, which all use fields that bind sets.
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
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionServerHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionServerHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.KeyAgreementServerHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionServerHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationServerHandler;
import garvotec.protocol.TokenEngine;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;
import garvotec.service.acs.ACS;
import garvotec.toolkit.NullOutputStream;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.group.ChannelGroup;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

public class EnhancedAuthSocketServerAcceptor {

    /**
     * The listening server channel set by bind; accept works on a separate local channel variable
     * that shadows this field.
     */
    protected Channel channel;
    protected ChannelAcceptor acceptor;
    protected Profile profile;
    /**
     * Handed whole to the two enhanced key distribution handlers, while the other handlers get
     * only the single profile.
     */
    protected ConcurrentSkipListSet<EnhancedProfileManager> profiles;
    /**
     * Stays null when no master key is given, which makes bind pick the session handlers built
     * without a token engine.
     */
    protected TokenEngine tokenEngine;

    public EnhancedAuthSocketServerAcceptor(ConcurrentSkipListSet<EnhancedProfileManager> profiles) {
        this(profiles, null);
    }

    public EnhancedAuthSocketServerAcceptor(ConcurrentSkipListSet<EnhancedProfileManager> profiles, byte[] masterKey) {
        // Uses the first element in the set's sorted order as the primitive profile; an empty set
        // makes iterator().next() throw NoSuchElementException.
        this(profiles.iterator().next().getPrimitiveProfile(), profiles, masterKey);
    }

    public EnhancedAuthSocketServerAcceptor(Profile profile, ConcurrentSkipListSet<EnhancedProfileManager> profiles) {
        this(profile, profiles, null);
    }

    public EnhancedAuthSocketServerAcceptor(Profile profile, ConcurrentSkipListSet<EnhancedProfileManager> profiles, byte[] masterKey) {
        this.profile = profile;
        this.profiles = profiles;
        if(masterKey != null) {
            tokenEngine = new TokenEngine(masterKey);
        }
    }

    public EnhancedAuthSocketServerAcceptor(EnhancedProfileManager profileManager) {
        this(profileManager, null);
    }

    public EnhancedAuthSocketServerAcceptor(EnhancedProfileManager profileManager, byte[] masterKey) {
        this.profile = profileManager.getPrimitiveProfile();
        // A single manager is wrapped in a new one-element set, so the enhanced handlers see the
        // same type as with the set-based constructors.
        this.profiles = new ConcurrentSkipListSet<>();
        this.profiles.add(profileManager);

        if(masterKey != null) {
            this.tokenEngine = new TokenEngine(masterKey);
        }
    }

    public void bind(int port) throws InterruptedException {
        // The ext messages are registered with serial id 6, separate from the client-facing serial
        // id 7. The client-facing builders and id match those in EnhancedAuthSocketClient.connect.
        EZBootstrap ezBootstrap = new EZBootstrap.WithSender(ACS.auth_IP, ACS.auth_port)
                .extMessage(ErrorMessage.builder, -1)
                .extMessages(KeySharingMessageBuilders.SERVER2ACS)
                .extMessages(EnhancedKeySharingMessageBuilders.SERVER2ACS)
                .extMessageSerialID((short) 6)
                .message(ErrorMessage.builder, -1)
                .message(OrdinaryMessage.builder, 0)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                .messageSerialID((short) 7)
                .service(new ChannelHandlerFactory<ChannelHandler>() {
                    // A factory rather than one instance, so every accepted connection gets its
                    // own AuthSocketServerServiceHandler, which accept later looks up in that
                    // connection's pipeline.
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

        // The two branches register the same five handlers in the same order as the client; they
        // differ only in whether tokenEngine is passed in.
        if(tokenEngine != null) {
            ezBootstrap
                    .session(new ChannelHandlerFactory<SessionHandler>() {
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
                            // Unlike key agreement and key distribution, rapid authentication
                            // takes no profile here, only the token engine.
                            return new RapidAuthenticationServerHandler(tokenEngine, NullOutputStream.PRINTSTREAM);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new EnhancedKeyDistributionServerHandler(profiles, tokenEngine, NullOutputStream.PRINTSTREAM);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new SynchronizedEnhancedKeyDistributionServerHandler(profiles, tokenEngine, NullOutputStream.PRINTSTREAM);
                        }
                    });
        } else {
            ezBootstrap
                    .session(new ChannelHandlerFactory<SessionHandler>() {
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
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new EnhancedKeyDistributionServerHandler(profiles, NullOutputStream.PRINTSTREAM);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new SynchronizedEnhancedKeyDistributionServerHandler(profiles, NullOutputStream.PRINTSTREAM);
                        }
                    });
        }

        // Keeps the acceptor for accept; the server channel it exposes backs isOpen,
        // WaitUntilClose and close.
        acceptor = ezBootstrap.bindWithAcceptor(port);
        channel = acceptor.getServerChannel();
    }

    public AuthSocketServer accept() throws InterruptedException {
        // Blocks by calling acceptor.accept repeatedly until at least one accepted channel is
        // waiting in the group.
        ChannelGroup channelGroup = acceptor.getAcceptedChannel();
        while(channelGroup.isEmpty()) acceptor.accept();

        // Takes one channel and removes it from the group, so the next accept call cannot return
        // the same connection.
        Iterator<Channel> iterator = channelGroup.iterator();
        Channel channel = iterator.next();
        iterator.remove();

        AuthSocketServerServiceHandler authServer = null;
        SocketStreamHandler streamServer = null;

        // spin until the handlers show up in the accepted channel's pipeline
        while(authServer == null)
            authServer = channel.pipeline().get(AuthSocketServerServiceHandler.class);

        while(streamServer == null)
            streamServer = channel.pipeline().get(SocketStreamHandler.class);

        // One status object is shared by the rapid authentication session handler and the auth
        // service handler, and is also passed into the AuthSocketServer, so all three see the same
        // rapid-authentication state for this connection.
        RAServerStatus raServerStatus = new RAServerStatus();

        CompositeSessionHandler sessionHandlers = null;

        while(sessionHandlers == null)
            sessionHandlers = channel.pipeline().get(CompositeSessionHandler.class);

        // The cast holds because both branches of bind register a RapidAuthenticationServerHandler
        // factory for every channel.
        RapidAuthenticationServerHandler raServer
                = (RapidAuthenticationServerHandler) sessionHandlers.getHandler(RapidAuthenticationServerHandler.class);
        raServer.setNotifier(raServerStatus);

        authServer.setNotifier(raServerStatus);

        return new AuthSocketServer(channel, authServer, streamServer, raServerStatus);
    }

    /**
     * Reports on the listening channel only, not on connections already returned by accept.
     */
    public boolean isOpen() {
        return channel.isOpen();
    }

    /**
     * Blocks the calling thread until the listening channel's close future completes, whether
     * through close or some other way.
     */
    public void WaitUntilClose() throws InterruptedException {
        channel.closeFuture().sync();
    }

    /**
     * Waits for the listening channel's close to complete before returning.
     */
    public void close() throws InterruptedException {
        channel.close().sync();
    }
}
