/*
 * Builds three lookup tables from numeric message codes to signature message builders. ALL holds
 * the eight codes 0x12 to 0x19. VERIFIER2ACS holds the verification pair 0x12 and 0x13, and
 * CLIENT2SERVER holds the remaining six for commission, status checking and confirmation. Each
 * table is its own HashMap, so a new message needs an entry in ALL and in whichever subset covers
 * its link.
 */
package garvotec.netty.session.signature;

import garvotec.netty.codec.Message;
import garvotec.netty.session.signature.cfrm.SignatureConfirmationMessage;
import garvotec.netty.session.signature.chk.SignatureStatusCheckingMessage;
import garvotec.netty.session.signature.cmmt.SignatureCommissionMessage;
import garvotec.netty.session.signature.vrfy.SignatureVerificationMessage;

import java.util.HashMap;
import java.util.Map;

public class SignatureMessageBuilders
{

	public static Map<Integer, Message.Builder> ALL =
			initAllSignatureMessages();
	public static Map<Integer, Message.Builder> VERIFIER2ACS =
			initSignatureVerificationMessages();
	public static Map<Integer, Message.Builder> CLIENT2SERVER =
			initSignatureServerMessages();

  /**
   * put in the orders, which are (almost) all the SignatureMessages created
   */
  private static Map<Integer, Message.Builder>
      initAllSignatureMessages()
  {
    Map<Integer, Message.Builder> tm
      = new HashMap<Integer, Message.Builder>();

    // Codes run in pairs: the even key holds the builder for the side that opens the exchange and
    // the odd key holds the reply, e.g. 0x14 for C2S and 0x15 for S2C.
    tm.put(0x12, SignatureVerificationMessage.V2A.builder);
    tm.put(0x13, SignatureVerificationMessage.A2V.builder);
    tm.put(0x14, SignatureCommissionMessage.C2S.builder);
    tm.put(0x15, SignatureCommissionMessage.S2C.builder);
    tm.put(0x16, SignatureStatusCheckingMessage.C2S.builder);
    tm.put(0x17, SignatureStatusCheckingMessage.S2C.builder);
    tm.put(0x18, SignatureConfirmationMessage.C2S.builder);
    tm.put(0x19, SignatureConfirmationMessage.S2C.builder);

    return tm;
  }

  private static Map<Integer, Message.Builder>
      initSignatureVerificationMessages()
  {
    Map<Integer, Message.Builder> tm
      = new HashMap<Integer, Message.Builder>();

    // These are the same two entries as 0x12 and 0x13 in ALL, sharing the same builder objects.
    tm.put(0x12, SignatureVerificationMessage.V2A.builder);
	tm.put(0x13, SignatureVerificationMessage.A2V.builder);

    return tm;
  }
	private static Map<Integer, Message.Builder>
			initSignatureServerMessages()
	{
	  Map<Integer, Message.Builder> tm
	    = new HashMap<Integer, Message.Builder>();

    // These six entries repeat the 0x14 to 0x19 part of ALL.
    tm.put(0x14, SignatureCommissionMessage.C2S.builder);
    tm.put(0x15, SignatureCommissionMessage.S2C.builder);

    tm.put(0x16, SignatureStatusCheckingMessage.C2S.builder);
    tm.put(0x17, SignatureStatusCheckingMessage.S2C.builder);

    tm.put(0x18, SignatureConfirmationMessage.C2S.builder);
    tm.put(0x19, SignatureConfirmationMessage.S2C.builder);

	  return tm;
	}
}
