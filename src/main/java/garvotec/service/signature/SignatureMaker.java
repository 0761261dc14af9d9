/*
 * Command-line tool that loads a profile from an EZ card file using a password. It signs a message
 * for a recipient given in hex, with the profile's identifier and signature key and the current
 * time, then saves the signature to a file.
 */
package garvotec.service.signature;

import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.toolkit.CipherUtil;
import garvotec.toolkit.EZCardLoader;
import garvotec.toolkit.SignatureLoader;

import java.io.File;

public class SignatureMaker {

    public static void main(String[] args) throws Exception {
        // Exactly five arguments are required; with any other count only the usage line is printed
        // and nothing is written.
        if(args.length != 5) {
            System.out.println("usage: SignatureMaker <ezcard_name> <password> <recipientID_hex> <message> <signFile_name>.");
            return;
        }

        String ezcardName = args[0];
        String password = args[1];
        String recipientHex = args[2];
        String message = args[3];
        String signFileName = args[4];

        Profile prof = EZCardLoader.load(new File(ezcardName), password);

        SignatureClient.SignatureCreater creater = new SignatureClient.SignatureCreater();
        // The message is encoded as UTF-8 so the same text gives the same signed bytes on any
        // platform default charset.
        Signature sign = creater.initSignerID(prof.getIdentifier())
                .initSignatureKey(prof.getSignatureKey())
                .initReceiverID(CipherUtil.parseHexBinary(recipientHex))
                .initTimestamp(System.currentTimeMillis())
                .initMessage(message.getBytes("UTF-8")).createSignature();

        File f = new File(signFileName);
        // The file is created only when missing; an existing file is handed to
        // SignatureLoader.save as it is.
        if(!f.exists())
            f.createNewFile();
        SignatureLoader.save(sign, f);
    }

}
