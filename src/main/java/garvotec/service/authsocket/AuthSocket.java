/*
 * Base for authenticated socket endpoints: subclasses supply the session key, authentication state
 * and byte streams, while the channel accessors here delegate to the Netty channel a subclass
 * assigns.
 */
package garvotec.service.authsocket;

import garvotec.secret.SessionKey;

import io.netty.channel.Channel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

public abstract class AuthSocket {

    /**
     * Set by the subclass; every concrete method below dereferences it, so it must be set before
     * any of them is called.
     */
    protected Channel channel;

    public abstract SessionKey getSessionKey();

    public abstract boolean isAuthenticated();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public Channel getChannel(){
        return channel;
    }

    public boolean isOpen(){
        return channel.isOpen();
    }

    public SocketAddress getLocalAddress(){
        return channel.localAddress();
    }

    public SocketAddress getRemoteAddress(){
        return channel.remoteAddress();
    }

    public void waitUntilClose() throws InterruptedException {
        channel.closeFuture().sync();
    }

    public void close() throws InterruptedException{
        channel.close().sync();
    }
}
