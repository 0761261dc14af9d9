package garvotec.netty.session.tlz.cert;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.Signature;

/**TLZ给出证书后的响应
 */
public class TLZCertificateResponse implements SessionResponse {
	protected Signature certificate;
	
	/**
	 * The no-argument form leaves the certificate null until setTLZCertificate is called.
	 */
	public TLZCertificateResponse() { }
	
	public TLZCertificateResponse(Signature certificate) {
		this.setTLZCertificate(certificate);
	}
	
	public void setTLZCertificate(Signature certificate) {
		this.certificate = certificate;
	}
	
	public Signature getTLZCertificate() {
		return this.certificate;
	}
}
