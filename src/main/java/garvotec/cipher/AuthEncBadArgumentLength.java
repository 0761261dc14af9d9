package garvotec.cipher;

/**
 *
 * <p>Title: AuthEncBadArgumentLength</p>
 *
 * <p>Description: This Exception is thrown when an argument of the
 * authenticated A51 ciphers has the wrong length</p>
 *
 */
public class AuthEncBadArgumentLength extends CipherException{
    /**
     * Every message starts with the same prefix, whichever constructor is used.
     */
    public AuthEncBadArgumentLength(){
        super("Argument length is wrong");
    }
    public AuthEncBadArgumentLength(String s){
        super("Argument length is wrong: "+ s);
    }
}
