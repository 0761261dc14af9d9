package garvotec.protocol;

/**
 * Signs and verifies protocol fields.
 */
class SignatureEngine {
    /**
     * Identifier of the engine's owner.
     */
    protected byte[] ID;

    protected byte[] MK;

    protected byte[] SigK;

    /**
     * Utility.
     */
    protected AbstractCipherUtil util;

    /**
     * Constructor.
     *
     * @param util  cipher utility
     * @param ID    owner ID
     * @param MK    secret master key
     * @param SigK  signature key
     */
    public SignatureEngine(AbstractCipherUtil util, byte[] ID, byte[] MK, byte[] SigK) {
        this.util = util;
        this.ID = ID;
        this.MK = MK;
        this.SigK = SigK;
    }

    /**
     * Get the owner ID.
     *
     * @return Owner ID of this engine.
     */
    public byte[] getID() {
        return this.ID;
    }

    /**
     * Get the master key.
     *
     * @return Master key of the account.
     */
    public byte[] getMK() {
        return this.MK;
    }

    /**
     * Get the signature key.
     *
     * @return Signature key of the account.
     */
    public byte[] getSigK() {
        return this.SigK;
    }

    /**
     * Signature with protocol specification.
     *
     * @param fields   signature fields
     * @return signature result.
     */
    public byte[] sign(byte[]... fields) {
        // Hash the fields together
        byte[] fieldsHash = this.util.hash(fields);
        // Throws or fails when SigK is null; use an engine built with a signature key.
        return this.util.encrypt(this.SigK, fieldsHash);
    }

    /**
     * Verify signature with protocol specification.
     *
     * @param sender signer ID
     * @param r      encrypted MAC key
     * @param hmac   HMAC for signature validation
     * @param fields Fields to verify
     * @return Signature verify status: true for valid and false for invalid.
     */
    public boolean verify(byte[] sender, byte[] r, byte[] hmac, byte[]... fields) {
        // Decrypt to check validity
        byte[] k = this.util.decrypt(this.MK, r);
        // Hash the fields together
        byte[] fieldsHash = this.util.hash(fields);
        // Validity check
        return this.util.equals(hmac, this.util.mac(k, fieldsHash, sender, this.ID));
    }
}
