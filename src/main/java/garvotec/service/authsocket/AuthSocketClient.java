/*
 * Client end of an authenticated socket. connect opens a Netty channel to the server with key
 * agreement, key distribution and rapid authentication session handlers, plus an auth service
 * handler and a stream handler. After connect, the caller runs one of the do methods through
 * auth_handler to obtain a session key and token, then exchanges data through stream_handler's
 * streams. reconnect opens a fresh channel while carrying the session key and token over.
 */
package garvotec.service.authsocket;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.service.authsocket.AuthSocketClientServiceHandler;
import garvotec.netty.service.authsocket.SocketStreamHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.KeyAgreementClientHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionClientHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationClientHandler;
import garvotec.secret.Profile;
import garvotec.secret.SessionKey;
import garvotec.toolkit.NullOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public class AuthSocketClient extends AuthSocket {

    protected SocketStreamHandler stream_handler;
    protected AuthSocketClientServiceHandler auth_handler;
    protected String server_ip;
    protected int server_port;
    /**
     * Identity given to every AuthSocketClientServiceHandler that connect creates.
     */
    protected Profile profile;

    public AuthSocketClient(Profile profile){
        this.profile = profile;
    }

    public void connect(String server_ip, int server_port) throws InterruptedException {
        this.server_ip = server_ip;
        this.server_port = server_port;
        // Fresh handlers on each call, so state from an earlier channel survives only if copied
        // over, as reconnect does.
        auth_handler = new AuthSocketClientServiceHandler(profile);
        stream_handler = new SocketStreamHandler();
        // Session handlers are passed as single instances rather than factories, each given
        // NullOutputStream.PRINTSTREAM as its print stream.
        channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .message(OrdinaryMessage.builder, 0)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messageSerialID((short)2)
                .session(new KeyAgreementClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new KeyDistributionClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new RapidAuthenticationClientHandler(NullOutputStream.PRINTSTREAM))
                .service(auth_handler)
                .service(stream_handler)
                .connect(server_ip, server_port);
    }

    public void reconnect() throws InterruptedException{
        if (channel.isOpen()){
            channel.close();
        }
        // Read before connect replaces auth_handler, since the new handler starts empty.
        SessionKey sessionKey = auth_handler.getSessionKey();
        byte[] token = auth_handler.getToken();
        // connect registers the builders and serial ID the server expects, with fresh handlers.
        connect(server_ip, server_port);
        auth_handler.setSessionKey(sessionKey);
        auth_handler.setToken(token);
    }

    public void doKeyDistribution() throws InterruptedException{
        auth_handler.doKeyDistribution();
    }

    public void doKeyAgreement() throws InterruptedException{
        auth_handler.doKeyAgreement();
    }

    public void doRapidAuthentication() throws InterruptedException{
        auth_handler.doRapidAuthentication();
    }

    /**
     * Like the other delegating methods, this needs connect to have run; before that auth_handler
     * is null.
     */
    public SessionKey getSessionKey(){
        return auth_handler.getSessionKey();
    }

    public byte[] getToken(){ return auth_handler.getToken(); }

    public void setSessionKey(SessionKey key){
        auth_handler.setSessionKey(key);
    }

    public void setToken(byte[] token){
        auth_handler.setToken(token);
    }

    public boolean isAuthenticated(){
        return auth_handler.isAuthenticated();
    }

    /**
     * Streams come from the current stream_handler, so callers must fetch them again after
     * reconnect replaces it.
     */
    public InputStream getInputStream(){
        return stream_handler.getInputStream();
    }

    public OutputStream getOutputStream(){
        return stream_handler.getOutputStream();
    }

}
