package garvotec.netty.session.tlz.cert;

import garvotec.netty.session.SessionRequest;

/**向TLZ申请证书的请求，即允许申请证书*/
public class TLZCertificateRequest implements SessionRequest {

}
