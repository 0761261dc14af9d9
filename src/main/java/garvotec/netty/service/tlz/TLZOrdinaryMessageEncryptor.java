/*
 * Encrypts and decrypts the payload of ordinary messages with the channel's session key and leaves
 * all other messages untouched. In both directions it swaps the message's data buffer for a new
 * one, releases the buffer it replaced, and passes the same OrdinaryMessage object on. Key and IV
 * both come from the session key stored on the channel, so an ordinary message handled before that
 * attribute is set fails with IllegalStateException.
 */
package garvotec.netty.service.tlz;

import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.secret.SessionKey;
import garvotec.toolkit.CipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * In TLZ, ordinary messages are encrypted using negotiated/distributed/rapid authenticated session key
 */
public class TLZOrdinaryMessageEncryptor extends ChannelDuplexHandler {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof OrdinaryMessage) {
            OrdinaryMessage om = (OrdinaryMessage) msg;
            ByteBuf encrypted = om.getDatabuf();
            ByteBuf decrypted;
            try {
                // The ciphertext buffer is released in the finally block even when authenticated
                // decryption throws, so a message that fails the check does not keep its buffer.
                decrypted = decrypt(ctx, encrypted);
            } finally {
                encrypted.release();
            }
            om.setDatabuf(decrypted);
            ctx.fireChannelRead(om);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        try {
            if (msg instanceof OrdinaryMessage) {
                OrdinaryMessage om = (OrdinaryMessage) msg;
                ByteBuf decrypted = om.getDatabuf();
                ByteBuf encrypted = encrypt(ctx, decrypted);
                decrypted.release();
                om.setDatabuf(encrypted);
                ctx.write(om, promise);
            } else ctx.write(msg, promise);
        } catch (Exception e) {
            // Failing the promise tells the writer the message was not sent; the exception is
            // still rethrown to the caller.
            promise.setFailure(e);
            throw e;
        }
    }

    protected ByteBuf decrypt(ChannelHandlerContext ctx, ByteBuf encrypted) throws Exception {
        // The payload is copied into a byte array, processed whole, and wrapped into a new buffer.
        byte[] temp = CipherUtil.unwrap(encrypted);
        byte[] decrypted = CipherUtil.authDecrypt(getKey(ctx), getIV(ctx), temp);
        return CipherUtil.wrap(decrypted);
    }

    protected ByteBuf encrypt(ChannelHandlerContext ctx, ByteBuf decrypted) throws Exception {
        byte[] temp = CipherUtil.unwrap(decrypted);
        byte[] encrypted = CipherUtil.authEncrypt(getKey(ctx), getIV(ctx), temp);
        return CipherUtil.wrap(encrypted);
    }

    /**
     * The key is the first KEY_LENGTH bytes of the session key value.
     */
    private byte[] getKey(ChannelHandlerContext ctx) {
        SessionKey sk = ctx.channel().attr(KeySharingContextKey.SESSIONKEY).get();
        if (sk == null)
            throw new IllegalStateException("try to get session key before finish MAKA/MAKD");
        else
            return CipherUtil.copy(sk.getKeyValue(), 0, CipherUtil.KEY_LENGTH);
    }

    /**
     * The IV is the BLOCK_LENGTH bytes that follow the key, so the session key value must be at
     * least KEY_LENGTH + BLOCK_LENGTH bytes long.
     */
    private byte[] getIV(ChannelHandlerContext ctx) {
        SessionKey sk = ctx.channel().attr(KeySharingContextKey.SESSIONKEY).get();
        if (sk == null)
            throw new IllegalStateException("try to get session key before finish MAKA/MAKD");
        else
            return CipherUtil.copy(sk.getKeyValue(), CipherUtil.KEY_LENGTH, CipherUtil.BLOCK_LENGTH);
    }

}
