/*
 * Manual check of CipherUtil authenticated encryption. It encrypts one buffer with a fixed 16-byte
 * key and IV, then overwrites one ciphertext byte at a time at three positions. After each change
 * it tries to decrypt and prints either the plaintext or the stack trace of the failure.
 */
package garvotec.test;

import garvotec.protocol.IntegrityCheckException;
import garvotec.toolkit.CipherUtil;

public class CipherTest {

    public static void main(String[] args) throws IntegrityCheckException {

        byte[] key = "1234567812345678".getBytes();
        byte[] iv = "0000000000000000".getBytes();

        byte[] buffer = "Helloworld77778888".getBytes();

        byte[] encrypted = CipherUtil.authEncrypt(key, iv, new byte[][]{buffer});

        try {
            // The second catch covers a ciphertext shorter than 27 bytes; because the same array
            // is reused, each later attempt also carries every earlier overwrite.
            encrypted[26] = 1;
            System.out.println(new String(CipherUtil.authDecrypt(key, iv, new byte[][]{encrypted})));
        } catch (IntegrityCheckException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        try {
            encrypted[5] = 1;
            System.out.println(new String(CipherUtil.authDecrypt(key, iv, new byte[][]{encrypted})));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            encrypted[0] = 1;
            System.out.println(new String(CipherUtil.authDecrypt(key, iv, new byte[][]{encrypted})));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
