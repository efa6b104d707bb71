/*
 * Round-trips text through CryptoProvider with its default key and with a Blowfish key given as
 * hex, and checks that a disabled provider leaves text alone.
 */
package com.solletor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptoProviderTest {

    @Test
    public void enabledProviderEncryptsToBase64AndBack() {
        CryptoProvider provider = new CryptoProvider();
        provider.setEnable(true);
        String cipherText = provider.encrypt("4000000000000002");
        assertNotEquals("4000000000000002", cipherText);
        // Sixteen characters in give 24 bytes once the Base64 is undone, so the result is cipher
        // bytes, not the text re-encoded.
        assertEquals(24, Base64.decodeToByteArray(cipherText).length);
        assertEquals("4000000000000002", provider.decrypt(cipherText));
    }

    @Test
    public void hexKeyProviderDecryptsOnlyItsOwnCipherText() {
        CryptoProvider provider = new CryptoProvider("Blowfish", "0123456789abcdef");
        provider.setEnable(true);
        assertEquals("0123456789abcdef", provider.getCipherSecretKeyAsHexString());
        String cipherText = provider.encrypt("secret");
        assertEquals("secret", provider.decrypt(cipherText));
        CryptoProvider other = new CryptoProvider();
        other.setEnable(true);
        // The default provider's key differs from the hex one, so the same plain text gives other
        // cipher text.
        assertNotEquals(cipherText, other.encrypt("secret"));
    }

    @Test
    public void disabledProviderPassesTextUnchanged() {
        CryptoProvider provider = new CryptoProvider();
        assertEquals("4000000000000002", provider.encrypt("4000000000000002"));
        // Until setEnable(true) both directions pass text through, so even input that is not
        // Base64 comes back as is.
        assertEquals("not base64!", provider.decrypt("not base64!"));
    }

    @Test(expected = RuntimeException.class)
    public void foreignCipherTextIsACipherError() {
        CryptoProvider provider = new CryptoProvider("Blowfish", "0123456789abcdef");
        provider.setEnable(true);
        provider.decrypt(Base64.encodeToString(new byte[] { 1, 2, 3 }));
    }
}
