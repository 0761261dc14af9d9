/*
 * Client side of an authenticated socket. connect builds a channel through EZBootstrap that
 * registers the message builders, the key-sharing session handlers and two service handlers. The
 * auth operations, key and token calls are forwarded to the service handler, and the byte streams
 * come from the stream handler. connect must run before any other method, because both handler
 * fields stay null until it does. reconnect carries the session key and token over to the handlers
 * of a fresh channel.
 */
package garvotec.service.authsocket;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.service.authsocket.EnhancedAuthSocketClientServiceHandler;
import garvotec.netty.service.authsocket.SocketStreamHandler;
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionClientHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionClientHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.KeyAgreementClientHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionClientHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationClientHandler;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;
import garvotec.toolkit.NullOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class EnhancedAuthSocketClient extends AuthSocket {

    /**
     * Replaced on every connect, so a reference to either handler, or to its streams, taken before
     * a reconnect belongs to the old channel.
     */
    protected SocketStreamHandler stream_handler;
    protected EnhancedAuthSocketClientServiceHandler auth_handler;

    /**
     * Kept so that reconnect can dial the same server again without the caller passing the
     * address.
     */
    protected String server_ip;
    protected int server_port;

    protected EnhancedProfileManager profile;

    public EnhancedAuthSocketClient(EnhancedProfileManager profile) {
        this.profile = profile;
    }

    public void connect(String server_ip, int server_port) throws InterruptedException {
        this.server_ip = server_ip;
        this.server_port = server_port;

        // New handler instances on each call, so state from an earlier connection is not shared
        // unless reconnect copies it across.
        auth_handler = new EnhancedAuthSocketClientServiceHandler(profile);
        stream_handler = new SocketStreamHandler();

        // The builder ids (error -1, ordinary 0), the serial id 7 and the order of the five
        // session handlers match the client-facing registrations in
        // EnhancedAuthSocketServerAcceptor.bind, so both ends use the same message set.
        channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .message(OrdinaryMessage.builder, 0)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                .messageSerialID((short)7)
                .session(new KeyAgreementClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new KeyDistributionClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new RapidAuthenticationClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new EnhancedKeyDistributionClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new SynchronizedEnhancedKeyDistributionClientHandler(NullOutputStream.PRINTSTREAM))
                .service(auth_handler)
                .service(stream_handler)
                .connect(server_ip, server_port);
    }

    public void reconnect() throws InterruptedException {
        // Closing is skipped when the channel has already dropped, for example after the server
        // hung up.
        if(channel.isOpen()) {
            channel.close();
        }

        // Key and token are read before connect runs, because connect replaces auth_handler with a
        // new instance that does not hold them.
        SessionKey sessionKey = auth_handler.getSessionKey();
        byte[] token = auth_handler.getToken();

        // connect registers the messages and sessions the server expects, with fresh handlers; the
        // new handler then holds the previous key and token, so rapid authentication can run on
        // the fresh channel without a full key exchange.
        connect(server_ip, server_port);
        auth_handler.setSessionKey(sessionKey);
        auth_handler.setToken(token);
    }

    /**
     * Like the other do-methods, this only forwards to the current auth_handler, so it throws a
     * NullPointerException if connect has not run yet.
     */
    public void doKeyDistribution() throws Exception {
        auth_handler.doKeyDistribution();
    }

    public void doKeyAgreement() throws Exception {
        auth_handler.doKeyAgreement();
    }

    public void doRapidAuthentication() throws Exception {
        auth_handler.doRapidAuthentication();
    }

    public void doEnhancedKeyDistribution() throws Exception {
        auth_handler.doEnhancedKeyDistribution();
    }

    /**
     * Reflects the current handler, so after reconnect it returns the key copied into the new
     * handler.
     */
    @Override
    public SessionKey getSessionKey() {
        return auth_handler.getSessionKey();
    }

    public byte[] getToken() {
        return auth_handler.getToken();
    }

    public void setSessionKey(SessionKey key) {
        auth_handler.setSessionKey(key);
    }

    public void setToken(byte[] token) {
        auth_handler.setToken(token);
    }

    @Override
    public boolean isAuthenticated() {
        return auth_handler.isAuthenticated();
    }

    /**
     * Both stream getters return the current stream_handler's streams; after reconnect, callers
     * must fetch them again to use the new channel.
     */
    @Override
    public InputStream getInputStream() {
        return stream_handler.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return stream_handler.getOutputStream();
    }
}
