/*
 * Carries one signature from the caller to the commission client handler, which reads it in its
 * waiting state and sends it as a C2S message.
 */
package garvotec.netty.session.signature.cmmt;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Signature;

public class SignatureCommissionRequest implements SessionRequest {

    protected Signature signature;

    public SignatureCommissionRequest() {}

    public SignatureCommissionRequest(Signature signature) {
        setSignature(signature);
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public Signature getSignature() {
        return signature;
    }
}
