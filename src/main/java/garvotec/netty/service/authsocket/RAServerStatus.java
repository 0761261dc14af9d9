/*
 * Holds a throwable that AuthSocketServerServiceHandler records, then notifies waiters on this
 * object.
 */
package garvotec.netty.service.authsocket;

public class RAServerStatus {
  private Throwable e = null;

  public Throwable getThrowable() {
    return e;
  }

  public void setThrowable(Throwable e) {
    this.e = e;
  }
}
