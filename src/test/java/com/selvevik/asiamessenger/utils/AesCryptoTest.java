/*
 * Checks AesCrypto with a string key. A round trip must restore JSON text that contains non-ASCII
 * characters, and each encryption of the same text must differ. A wrong key must not give the
 * plain text back.
 */
package com.selvevik.asiamessenger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AesCryptoTest {

    @Test
    public void roundTripGivesThePlainTextBack() throws Exception {
        String plain = "{\"IdUser\":\"42\",\"Name\":\"Ünïcode ✓\"}";
        String cipher = AesCrypto.encrypt("server-key", plain);
        assertNotEquals(plain, cipher);
        assertEquals(plain, AesCrypto.decrypt("server-key", cipher));
        // a random IV: the same text encrypts differently each time
        assertNotEquals(cipher, AesCrypto.encrypt("server-key", plain));
    }

    @Test
    public void wrongKeyDoesNotGiveThePlainText() throws Exception {
        String cipher = AesCrypto.encrypt("right-key", "secret body");
        try {
            // The test passes whether decrypt throws or returns other text. It fails only if the
            // wrong key yields the original.
            assertNotEquals("secret body", AesCrypto.decrypt("wrong-key", cipher));
        } catch (Exception expected) {
            // usually a padding error
        }
    }
}
