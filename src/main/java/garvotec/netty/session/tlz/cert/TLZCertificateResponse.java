package garvotec.netty.session.tlz.cert;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.Signature;

/**TLZ给出证书后的响应
 */
public class TLZCertificateResponse implements SessionResponse {
	protected Signature certificate;
	
	/**
	 * The no-argument form leaves the certificate null until setTLZCerificate is called.
	 */
	public TLZCertificateResponse() { }
	
	public TLZCertificateResponse(Signature certificate) {
		this.setTLZCerificate(certificate);
	}
	
	public void setTLZCerificate(Signature certificate) {
		this.certificate = certificate;
	}
	
	public Signature getTLZCerificate() {
		return this.certificate;
	}
}
