/*
 * Extends the basic client handler with enhanced and synchronized enhanced key distribution,
 * driven by an EnhancedProfileManager. Instead of spinning, each do-method writes its request and
 * then waits on a monitor it shares with channelRead. On the event loop, channelRead stores the
 * result of any message it recognizes, including an Exception sent as a message, and then wakes
 * all waiters. After waking, each do-method rethrows a stored exception, if there is one. Messages
 * it does not recognize pass on without waking anyone.
 */
package garvotec.netty.service.authsocket;

import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionRequest;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionResponse;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionRequest;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionResponse;
import garvotec.netty.session.keyshare.ka.KeyAgreementRequest;
import garvotec.netty.session.keyshare.ka.KeyAgreementResponse;
import garvotec.netty.session.keyshare.kd.KeyDistributionRequest;
import garvotec.netty.session.keyshare.kd.KeyDistributionResponse;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationRequest;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationResponse;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class EnhancedAuthSocketClientServiceHandler extends ChannelInboundHandlerAdapter {
  
  protected ChannelHandlerContext context;
  
  protected EnhancedProfileManager profile;
  protected SessionKey sessionKey;
  protected byte[] token;
  protected boolean authenticated;
  
  /**
   * The only monitor used for wait/notify between channelRead and the do-methods.
   */
  protected Object pipeline_notifier = new Object();
  /**
   * Holds the last exception received as a message; each channelRead resets it, so a later
   * successful response clears an earlier failure.
   */
  protected Exception e; 
  
  public EnhancedAuthSocketClientServiceHandler(EnhancedProfileManager profile) {
    this.profile = profile;
  }
  
  @Override
  public void handlerAdded (ChannelHandlerContext context) throws Exception {
    this.context = context;
  }
  
  @Override
  public void handlerRemoved (ChannelHandlerContext context) throws Exception {
    this.context = null;
  }
  
  @Override
  public void channelRead(ChannelHandlerContext context, Object o) throws Exception {
    /* key sharing */
    e = null;
    if(o instanceof KeyAgreementResponse) {
      sessionKey = ((KeyAgreementResponse)o).getSessionKey();
      token = ((KeyAgreementResponse)o).getToken();
    } else if(o instanceof KeyDistributionResponse) {
      sessionKey = ((KeyDistributionResponse)o).getSessionKey();
      token = ((KeyDistributionResponse)o).getToken();
    } else if (o instanceof RapidAuthenticationResponse) {
      authenticated = true;
    } else if (o instanceof EnhancedKeyDistributionResponse) {
      sessionKey = ((EnhancedKeyDistributionResponse)o).getSessionKey();
      token = ((EnhancedKeyDistributionResponse)o).getToken();
    } else if (o instanceof SynchronizedEnhancedKeyDistributionResponse) {
      sessionKey = ((SynchronizedEnhancedKeyDistributionResponse)o).getSessionKey();
      token = ((SynchronizedEnhancedKeyDistributionResponse)o).getToken();
    } else if (o instanceof Exception) {
      // When an exception arrives, the key and the authenticated flag stay unchanged, but the
      // notify below still wakes the waiter, which then throws this exception.
      e = (Exception)o;
    } else {
      super.channelRead(context, o);
      // Returning here skips the notify, so waiters wake only for messages this handler consumed.
      return;
    }
    synchronized(pipeline_notifier) {
      pipeline_notifier.notifyAll();
    }
  }
  
  public void doKeyDistribution() throws Exception {
    sessionKey = null;
    // The plain request takes the primitive profile held by the manager.
    context.write(new KeyDistributionRequest(profile.getPrimitiveProfile())).sync();
    // The check is made under the lock, so a response that comes in before the wait is not
    // missed.
    synchronized(pipeline_notifier) {
      if(sessionKey == null) {
        pipeline_notifier.wait();
      }
    }
    if(e != null) {
      throw e;
    }
  }
  
  public void doKeyAgreement() throws Exception {
    sessionKey = null;
    context.write(new KeyAgreementRequest(profile.getPrimitiveProfile())).sync();
    synchronized(pipeline_notifier) {
      if(sessionKey == null) {
        pipeline_notifier.wait();
      }
    }
    if(e != null) {
      throw e;
    }
  }
  
  public void doRapidAuthentication() throws Exception {
    authenticated = false;
    if(token != null) {
      // Sends the key and token from an earlier exchange; without a token only the key is sent.
      context.write(new RapidAuthenticationRequest(sessionKey, token)).sync();
    } else {
      context.write(new RapidAuthenticationRequest(sessionKey)).sync();
    }
    synchronized(pipeline_notifier) {
      // A response that arrives before this check has already set the flag, so the thread does not
      // wait.
      if(!authenticated) {
        pipeline_notifier.wait();
      }
    }
    if(e != null) {
      throw e;
    }
  }
  
  public void doEnhancedKeyDistribution() throws Exception {
    sessionKey = null;
    // For example, with a temporary profile set, the plain enhanced request is sent. With none set
    // but one or more emergency profiles, the synchronized variant is sent. With neither, a
    // RuntimeException is thrown before anything is written.
    if(profile.getTemporaryProfile() != null) {
      context.write(new EnhancedKeyDistributionRequest(profile)).sync();
    } else if(!profile.getEmergencyProfiles().isEmpty()) {
      context.write(new SynchronizedEnhancedKeyDistributionRequest(profile)).sync();
    } else {
      throw new RuntimeException();
    }
    synchronized(pipeline_notifier) {
      if(sessionKey == null) {
        pipeline_notifier.wait();
      }
    }
    if(e != null) {
      throw e;
    }
  }
  
  public SessionKey getSessionKey() {
    return sessionKey;
  }
  
  public byte[] getToken() {
    return token;
  }
  
  public void setSessionKey(SessionKey sessionKey) {
    this.sessionKey = sessionKey;
  }
  
  public void setToken(byte[] token) {
    this.token = token;
  }
  
  public boolean isAuthenticated() {
    return authenticated;
  }
}
