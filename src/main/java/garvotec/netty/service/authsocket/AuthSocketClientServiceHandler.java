/*
 * A client-side Netty handler that runs one key-sharing exchange at a time and keeps its outcome.
 * Each do-method clears the state it waits on, writes a request through the context captured in
 * handlerAdded, and spins until channelRead, on the event loop thread, fills in the session key or
 * sets the authenticated flag. Because of this, the handler must already be in a pipeline before
 * any do-method is called. Rapid authentication sends whatever key and token an earlier
 * distribution or agreement, or the setters, left behind.
 */
package garvotec.netty.service.authsocket;

import garvotec.netty.session.keyshare.ka.KeyAgreementRequest;
import garvotec.netty.session.keyshare.ka.KeyAgreementResponse;
import garvotec.netty.session.keyshare.kd.KeyDistributionRequest;
import garvotec.netty.session.keyshare.kd.KeyDistributionResponse;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationRequest;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationResponse;
import garvotec.secret.Profile;
import garvotec.secret.SessionKey;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class AuthSocketClientServiceHandler extends ChannelInboundHandlerAdapter {
  
  protected ChannelHandlerContext context;
  
  protected Profile profile;
  /**
   * Volatile so that a caller thread spinning in a do-method sees the key that the event loop
   * thread writes.
   */
  protected volatile SessionKey sessionKey;
  protected byte[] token;
  /**
   * Volatile for the same reason: doRapidAuthentication polls this flag from another thread.
   */
  protected volatile boolean authenticated;
  
  public AuthSocketClientServiceHandler(Profile profile) {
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
    if(o instanceof KeyAgreementResponse) {
      // Both kinds of key response carry a key and a token, and doRapidAuthentication later sends
      // them back.
      sessionKey = ((KeyAgreementResponse)o).getSessionKey();
      token = ((KeyAgreementResponse)o).getToken();
    } else if(o instanceof KeyDistributionResponse) {
      sessionKey = ((KeyDistributionResponse)o).getSessionKey();
      token = ((KeyDistributionResponse)o).getToken();
    } else if (o instanceof RapidAuthenticationResponse) {
      authenticated = true;
    } else {
      // Messages that are not key-sharing responses go on unchanged to the next handler.
      super.channelRead(context, o);
    }
  }
  
  public void doKeyDistribution() throws InterruptedException {
    // Cleared first so the loop waits for a fresh key, instead of returning at once with the
    // previous one.
    sessionKey = null;
    context.write(new KeyDistributionRequest(profile)).sync();
    while(sessionKey == null) {}
  }
  
  public void doKeyAgreement() throws InterruptedException {
    sessionKey = null;
    context.write(new KeyAgreementRequest(profile)).sync();
    while(sessionKey == null) {}
  }
  
  public void doRapidAuthentication() throws InterruptedException {
    authenticated = false;
    // If no token has been received or set, the request carries only the session key.
    if(token != null) {
      context.write(new RapidAuthenticationRequest(sessionKey, token)).sync();
    } else {
      context.write(new RapidAuthenticationRequest(sessionKey)).sync();
    }
    while(!authenticated) {};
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
