/*
 * Turns a Token into a fixed-length encrypted blob and back again. make serialises the fields,
 * appends their hash and zero padding, and encrypts everything under the engine's key. resolve
 * decrypts, recomputes the hash over the content part, then decodes the fields and applies check.
 * encode and decode must keep the same field order and widths.
 */
package garvotec.protocol;

import garvotec.secret.SessionKey;
import garvotec.secret.Token;
import garvotec.toolkit.CipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Token utility class.
 */
public class TokenEngine {

    //Token definition
    public static final int CONTENT_LENGTH =
            4 + SessionKey.KEY_LENGTH + SessionKey.ID_LENGTH + SessionKey.ID_LENGTH + 4 + 4;
    /**
     * Rounds content plus hash up to whole blocks. With content 60, hash 32 and block 16,
     * (60+32-1)/16 = 5, plus 1 gives 6 blocks, or 96 bytes, leaving 4 pad bytes. The pad is always
     * between zero and one block less one.
     */
    public static final int TOKEN_LENGTH =
            ((CONTENT_LENGTH + CipherUtil.HASH_LENGTH - 1) / CipherUtil.BLOCK_LENGTH + 1) * CipherUtil.BLOCK_LENGTH;

    //Private key.
    protected byte[] privateKey;

    public TokenEngine(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] make(Token token) {
        byte[] source = encode(token);
        byte[] hash = CipherUtil.hash(source);
        byte[] pad = new byte[TOKEN_LENGTH - CONTENT_LENGTH - CipherUtil.HASH_LENGTH];
        return CipherUtil.encrypt(privateKey, source, hash, pad);
    }

    public Token resolve(byte[] token) throws IntegrityCheckException, LimitationCheckException {
        byte[] source = CipherUtil.decrypt(privateKey, token);
        // Padding after the hash is ignored. A hash mismatch throws before decode, so altered
        // content is never parsed.
        byte[] content = CipherUtil.copy(source, 0, CONTENT_LENGTH);
        byte[] hash = CipherUtil.copy(source, CONTENT_LENGTH, CipherUtil.HASH_LENGTH);
        if (!CipherUtil.equals(hash, CipherUtil.hash(content))) {
            throw new IntegrityCheckException("Token.H");
        }

        Token tk = decode(content);
        check(tk);
        return tk;
    }

    private static Token decode(byte[] source) {
        ByteBuf buf = Unpooled.wrappedBuffer(source);
        int sequence = buf.readInt();
        byte[] keyValue = CipherUtil.unwrap(buf.readBytes(SessionKey.KEY_LENGTH));
        byte[] ownerID = CipherUtil.unwrap(buf.readBytes(SessionKey.ID_LENGTH));
        byte[] sharerID = CipherUtil.unwrap(buf.readBytes(SessionKey.ID_LENGTH));
        int lifespan = buf.readInt();
        int countLimit = buf.readInt();
        buf.release();
        return new Token(keyValue, ownerID, sharerID, sequence, lifespan, countLimit);
    }

    /**
     * Writes the fields in the order decode reads them. The key and both IDs must match
     * SessionKey's lengths exactly, or every later field shifts.
     */
    private static byte[] encode(Token token) {
        ByteBuf buf = Unpooled.buffer(CONTENT_LENGTH);
        buf.writeInt(token.getSequenceNumber());
        buf.writeBytes(token.getKeyValue());
        buf.writeBytes(token.getOwnerID());
        buf.writeBytes(token.getSharerID());
        buf.writeInt(token.getLifeSpan());
        buf.writeInt(token.getCountLimit());
        byte[] result = buf.array();
        buf.release();
        return result;
    }

    /**
     * Accepts only tokens whose lifespan and count limit are both zero or below, and any positive
     * value throws with the token's text.
     */
    public void check(Token token) throws LimitationCheckException {
        if (token.getLifeSpan() > 0) {
            throw new LimitationCheckException(token.toString());
        }
        if (token.getCountLimit() > 0) {
            throw new LimitationCheckException(token.toString());
        }
    }
}
