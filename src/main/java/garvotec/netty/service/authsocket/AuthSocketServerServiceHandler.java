/*
 * Reads the authentication state that other handlers store in the channel's attributes. While
 * attached, the getters read the AUTHENTICATED and SESSIONKEY attributes directly. On removal the
 * handler copies their last values into fields, so the getters keep answering after it leaves the
 * pipeline. Exceptions are handed to an optional RAServerStatus, and any threads waiting on it are
 * woken.
 */
package garvotec.netty.service.authsocket;

import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.secret.SessionKey;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class AuthSocketServerServiceHandler extends ChannelInboundHandlerAdapter {
  
  protected ChannelHandlerContext context;
  
  protected SessionKey sessionKey;
  protected boolean authenticated;
  protected RAServerStatus notifier = null;
  
  public void handlerAdded (ChannelHandlerContext context) throws Exception {
    this.context = context;
  }
  
  @Override
  public void handlerRemoved (ChannelHandlerContext context) throws Exception {
    if(this.context != null) {
      // The values are read before context is cleared, because afterwards the getters would return
      // the stale fields instead of the attributes.
      authenticated = isAuthenticated();
      sessionKey = getSessionKey();
      this.context = null;
    }
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
    if(notifier != null) {
      // notifyAll needs the notifier's monitor, and a thread waiting on it can then read the
      // stored throwable.
      synchronized (notifier) {
        notifier.setThrowable(e);
        notifier.notifyAll();
      }
    }
  }
  
  public boolean isAuthenticated() {
    if (context != null) {
      Boolean b = context.channel().attr(KeySharingContextKey.AUTHENTICATED).get();
      // An attribute that was never set counts as not authenticated.
      if(b == null) return false;
      else return b;
    } else {
      return authenticated;
    }
  }
  
  public SessionKey getSessionKey() {
    if (context != null) {
      return context.channel().attr(KeySharingContextKey.SESSIONKEY).get();
    } else {
      return sessionKey;
    }
  }

  public void setNotifier(RAServerStatus notifier) {
    this.notifier = notifier;
  }
}
