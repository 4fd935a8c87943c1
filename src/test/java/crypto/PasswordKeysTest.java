/*
 * Checks PasswordKeys.derivePbkdf2 for the password "password" with the salt "salt", choosing
 * SHA-1 or SHA-256 and an output length in bits, by comparing the hex of each key with fixed
 * expected values.
 */
package crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** PBKDF2 keys at the fixed 10000 rounds, against values from an independent implementation (Python's hashlib). */
@RunWith(RobolectricTestRunner.class)
public class PasswordKeysTest {

    private static String hex(char[] password, int bits, boolean sha256) {
        StringBuilder s = new StringBuilder();
        for (byte b : PasswordKeys.derivePbkdf2(password, "salt".getBytes(StandardCharsets.UTF_8), bits, sha256)) {
            // Masking with 0xff turns a signed byte into 0 to 255, so "%02x" always prints two
            // digits.
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    @Test
    public void derivesWithTheChosenHashAndLengthInBits() {
        char[] password = "password".toCharArray();
        // The flag false selects SHA-1, and 160 bits is 20 bytes, which gives 40 hex digits.
        assertEquals("a21618d3d2e5e907228b174dfe687aeef5bc17e2", hex(password, 160, false));
        assertEquals("5ec22b60ee7c5cab34c375b1f3b199a60c3403f8b08aa70314834efa0142727e", hex(password, 256, true));
        // At 128 bits the SHA-256 key is the first 16 bytes of the 256-bit one, because PBKDF2
        // output no longer than one hash block is a prefix of the longer output.
        assertEquals("5edd3dd0588190b9d00654881d1a8cd8", hex(password, 128, true));
    }
}
