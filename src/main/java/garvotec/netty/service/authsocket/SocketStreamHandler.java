/*
 * Turns a Netty channel into blocking java.io streams. Inbound OrdinaryMessage payloads are
 * appended to a composite buffer, which the InputStream drains byte by byte. Bytes written to the
 * OutputStream collect in a buffer of fixed capacity and go out as one OrdinaryMessage on each
 * flush, or when the buffer fills. The handler instance is the lock for the inbound buffer. The
 * active and failed flags tell open, closed normally and broken apart, and these states decide
 * what reads and writes return or throw.
 */
package garvotec.netty.service.authsocket;

import garvotec.netty.codec.OrdinaryMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketStreamHandler extends ChannelInboundHandlerAdapter {
  
  /**
   * Capacity of outbuffer, 8192 by default; a write that fills it triggers a send.
   */
  protected int bufferSize;
  protected ChannelHandlerContext context;
  protected CompositeByteBuf inbuffer;
  protected ByteBuf outbuffer;
  
  protected OutputStream out;
  protected InputStream in;
  
  protected boolean active;
  protected boolean failed;
  
  public SocketStreamHandler() {
    this(8192);
  }
  
  public SocketStreamHandler(int bufferSize) {
    this.bufferSize = bufferSize;
  }
  
  @Override
  public void channelRead(ChannelHandlerContext context, Object o) throws Exception {
    if(o instanceof OrdinaryMessage) {
      OrdinaryMessage message = (OrdinaryMessage)o;
      ByteBuf databuf = message.getDatabuf();
      // inbuffer is shared with the application's reading thread, so it is touched under the lock.
      synchronized(this) {
        inbuffer.addComponent(databuf);
        // addComponent alone leaves the writer index where it was, so the payload's bytes become
        // readable only after the index is advanced by their count.
        inbuffer.writerIndex(inbuffer.writerIndex() + databuf.readableBytes());
        // Adds the reference that the composite buffer now holds, separate from the message
        // released below.
        databuf.retain();
      }
      message.release();
    } else {
      // Any other message goes on to the next handler.
      context.fireChannelRead(o);
    }
  }
  
  @Override
  public void handlerAdded (ChannelHandlerContext context) throws Exception {
    this.context = context;
    initStream();
  }
  
  @Override
  public void handlerRemoved (ChannelHandlerContext context) throws Exception {
    // The stream is closed before context goes, so a reader holding the lock never sees it gone.
    if(active) {
      closeStream();
    }
    this.context = null;
  }
  
  @Override
  public void exceptionCaught (ChannelHandlerContext context, Throwable e) throws Exception {
    if(active) {
      // Marks the streams broken, so later calls throw "channel has broken" instead of acting as a
      // normal end of stream.
      failStream();
    }
    context.fireExceptionCaught(e);
    // The exception is passed on, and the channel is then closed.
    context.close();
  }
  
  public Channel getChannel() {
    if (context == null) return null;
    return context.channel();
  }
  
  public OutputStream getOutputStream() {
    return out;
  }
  
  public InputStream getInputStream() {
    return in;
  }
  
  protected void initStream() {
    active = true;
    failed = false;
    
    outbuffer = Unpooled.buffer(bufferSize);
    inbuffer = Unpooled.compositeBuffer();
    
    out = new OrdinaryMessageOutputStream();
    in = new OrdinaryMessageInputStream();
  }
  
  /**
   * Synchronized with readers, so the buffers are not released while read() or available() is
   * using them.
   */
  protected synchronized void closeStream() {
    active = false;
    failed = false;
    
    outbuffer.release();
    inbuffer.release();
  }
  
  protected synchronized void failStream() {
    active = false;
    failed = true;

    outbuffer.release();
    inbuffer.release();
  }
  
  private class OrdinaryMessageOutputStream extends OutputStream {
    
    @Override
    public void write(int i) throws IOException {
      if(active) {
        outbuffer.writeByte(i);
        // With the default size, the 8192nd byte written fills the buffer and sends it at once.
        if(outbuffer.writableBytes() == 0) {
          flush();
        }
      } else {
        if(failed) {
          throw new IOException("channel has broken");
        } else {
          throw new IOException("output stream has been closed");
        }
      }
    }
    
    @Override
    public void flush() throws IOException {
      if(active) {
        OrdinaryMessage message = new OrdinaryMessage();
        // Sends a copy, so the message owns its bytes and outbuffer can be cleared and reused once
        // sync() reports the write done.
        message.setDatabuf(outbuffer.copy());
        try {
          context.writeAndFlush(message).sync();
        } catch (Exception e) {
          throw new IOException("fail to write data", e);
        }
        outbuffer.clear();
      } else {
        if(failed) {
          throw new IOException("channel has broken");
        } else {
          throw new IOException("output stream has been closed");
        }
      }
    }

    @Override
    public void close() throws IOException {
      if(active) {
        // Closing either stream closes the whole channel, not just this stream.
        context.close();
      }
    }
  }
  
  private class OrdinaryMessageInputStream extends InputStream {
    
    @Override
    public int read() throws IOException {
      // Busy waits for data, taking the lock only to look, and returns end of stream once the
      // stream is closed or the channel is inactive and the stream has not failed (available()
      // throws once it has).
      while(true) {
        synchronized(SocketStreamHandler.this) {
          if(available() > 0) {
            // The mask maps the signed byte to 0..255, so -1 stays free to mean end of stream;
            // consumed components are then discarded.
            int i = inbuffer.readByte() & 0xFF;
            inbuffer.discardSomeReadBytes();
            return i;
          }
          // && binds tighter than ||, so this reads: closed, or the channel is inactive and the
          // stream did not fail.
          if(!active || !context.channel().isActive() && !failed) {
            return -1;
          }
        }
      }
    }

    @Override
    public int available() throws IOException {
      synchronized(SocketStreamHandler.this) {
        if(active) {
          return inbuffer.readableBytes();
        } else {
          if(failed) {
            throw new IOException("channel has broken");
          } else {
            // A stream closed normally reports nothing available, so read() returns -1.
            return 0;
          }
        }
      }
    }
    
    @Override
    public void close() throws IOException {
      if(active) {
        context.close();
      }
    }
  }
}
