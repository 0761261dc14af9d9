/*
 * Write-only store for signatures; put may throw any checked exception.
 */
package garvotec.netty.session.signature.cmmt;

import garvotec.secret.Signature;

public interface SignatureCommissionServerDataInterface {
    void put(Signature signature) throws Exception;
}
