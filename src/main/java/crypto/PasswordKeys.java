/*
 * Derives key bytes from a password with PBKDF2 at a fixed 10000 iterations, using HMAC-SHA256 or
 * HMAC-SHA1.
 */
package crypto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class PasswordKeys {

    public static byte[] derivePbkdf2(char[] password, byte[] salt, int keyLenBits, boolean useSha256) {
        try {
            // keyLenBits counts bits, so 256 yields a 32-byte array.
            PBEKeySpec  pbeKeySpec = new PBEKeySpec(password, salt, 10000, keyLenBits);
            SecretKeyFactory  factory = useSha256 ?  SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") :
                     SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(pbeKeySpec).getEncoded();
        } catch  (NoSuchAlgorithmException  |  InvalidKeySpecException  e) {
            android.util.Log.i("PBKDF2", "pbkdf exception : " +  e.getMessage());
            return  new  byte[0];
        }
    }

}
