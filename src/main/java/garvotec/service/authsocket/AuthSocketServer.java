/*
 * Server end of one accepted authenticated connection. AuthSocketServerAcceptor.accept builds it
 * from the channel's auth and stream handlers and an RAServerStatus that it also gives to those
 * handlers. Callers can block in waitUntilAuthenticated, then use the streams.
 */
package garvotec.service.authsocket;

import garvotec.netty.service.authsocket.AuthSocketServerServiceHandler;
import garvotec.netty.service.authsocket.RAServerStatus;
import garvotec.netty.service.authsocket.SocketStreamHandler;
import garvotec.secret.SessionKey;

import io.netty.channel.Channel;

import java.io.InputStream;
import java.io.OutputStream;

public class AuthSocketServer extends AuthSocket {

    protected SocketStreamHandler stream_handler;
    protected AuthSocketServerServiceHandler auth_handler;
    /**
     * The object the acceptor gives to the pipeline's handlers as their notifier;
     * waitUntilAuthenticated waits on it and reads any stored throwable from it.
     */
    protected RAServerStatus ra_notifier;

    protected AuthSocketServer(Channel channel, AuthSocketServerServiceHandler auth_handler,
                               SocketStreamHandler stream_handler, RAServerStatus ra_notifier) {
        this.channel = channel;
        this.auth_handler = auth_handler;
        this.stream_handler = stream_handler;
        this.ra_notifier = ra_notifier;
    }

    public SessionKey getSessionKey(){
        return auth_handler.getSessionKey();
    }

    public boolean isAuthenticated(){
        return auth_handler.isAuthenticated();
    }

    public void waitUntilAuthenticated() throws Exception {
        // The check is made under the lock, so a notify sent before the wait is not missed.
        synchronized (ra_notifier){
            if (!this.isAuthenticated()){
                ra_notifier.wait();
            }
        }
        // A stored Exception is cleared before it is rethrown, so a later call does not throw it
        // again. A throwable that is not an Exception stays in place, and the method returns
        // normally.
        Throwable throwable = ra_notifier.getThrowable();
        if (throwable != null && throwable instanceof Exception){
            ra_notifier.setThrowable(null);
            throw (Exception) throwable;
        }
    }

    public InputStream getInputStream(){
        return stream_handler.getInputStream();
    }

    public OutputStream getOutputStream(){
        return stream_handler.getOutputStream();
    }

}
