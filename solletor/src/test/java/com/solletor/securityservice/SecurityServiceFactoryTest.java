/*
 * Looks services up by name on the SecurityServiceFactory singleton, whose settings decide which
 * implementation each name gives, and exercises the encryption and hash services and the decorator
 * in front of them. Unknown names give null rather than an exception.
 */
package com.solletor.securityservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solletor.security.Base64;

import org.junit.Test;

public class SecurityServiceFactoryTest {

    private final SecurityServiceFactory factory = SecurityServiceFactory.getInstance();

    @Test
    public void servicesComeBackByNameAndUnknownNamesGiveNull() {
        assertTrue(factory.getEncryptionService("codEncryptionService") instanceof RealEncryptionServiceImpl);
        assertTrue(factory.getEncryptionService("esapiEncryptionService") instanceof ESAPIEncryptionServiceImpl);
        assertTrue(factory.getHashService("hashService") instanceof MD5HashServiceImpl);
        assertTrue(factory.getSecretKeyService("bizWorksKeyService") instanceof BizWorksSecretKeyServiceImpl);
        assertTrue(factory.getSecretKeyService("iButtonKeyService") instanceof IButtonSecretKeyServiceImpl);
        // The local key service returns the bytes of its configured hex key.
        assertArrayEquals(Util.getByteArray("6b3c9e11d2a0457f88e4c1b07a5d2f93"),
                factory.getSecretKeyService("localKeyService").getKey());
        assertNull(factory.getEncryptionService("noSuchService"));
    }

    @Test
    public void decoratorEncryptsDecryptsAndHashesThroughTheFactory() {
        SecurityServiceDecorator decorator = new SecurityServiceDecorator();
        String cipherText = decorator.encrypt("4000000000000002");
        // The decorator's cipher text equals the one from codEncryptionService for the same input,
        // so that service gives the same output each time for a given text.
        assertEquals(cipherText, factory.getEncryptionService("codEncryptionService").encrypt("4000000000000002"));
        assertEquals("4000000000000002", decorator.decrypt(cipherText));
        // 32 lowercase hex digits of the MD5 digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", decorator.hash("abc"));
    }

    @Test
    public void passThroughAndPrefixServices() {
        assertEquals("card", factory.getEncryptionService("noEncryptionService").encrypt("card"));
        assertEquals("card", factory.getEncryptionService("noEncryptionService").decrypt("card"));
        EncryptionService fake = factory.getEncryptionService("fakeEncryptionService");
        // The fake service adds the FAKE- prefix on encrypt and strips it on decrypt; null passes
        // through as null.
        assertEquals("FAKE-card", fake.encrypt("card"));
        assertEquals("card", fake.decrypt("FAKE-card"));
        assertNull(fake.encrypt(null));
        assertEquals("card", factory.getHashService("noHashService").hash("card"));
        assertEquals("HASH-card", factory.getHashService("fakeHashService").hash("card"));
    }

    @Test
    public void hashServicesRefuseNull() {
        // All three hash services, pass-through and fake included, refuse null with the same
        // NullPointerException message.
        for (String name : new String[] { "hashService", "noHashService", "fakeHashService" }) {
            try {
                factory.getHashService(name).hash(null);
                throw new AssertionError(name + " hashed null");
            } catch (NullPointerException e) {
                assertEquals(HashService.VALUE_TO_BE_HASHED_IS_NULL, e.getMessage());
            }
        }
    }

    @Test
    public void md5IsHexOfTheDigest() {
        HashService md5 = factory.getHashService("hashService");
        // The empty string still has a digest; results are 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hash(""));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", md5.hash("The quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void blowfishServiceGivesBase64CipherTextAndBack() {
        EncryptionService real = factory.getEncryptionService("codEncryptionService");
        String cipherText = real.encrypt("4000000000000002");
        assertNotEquals("4000000000000002", cipherText);
        // As with CryptoProvider, a 16-character input gives 24 cipher bytes after Base64
        // decoding.
        assertEquals(24, Base64.decodeToByteArray(cipherText).length);
        assertEquals("4000000000000002", real.decrypt(cipherText));
        // Null in gives null out rather than an exception.
        assertNull(real.encrypt(null));
    }

    @Test
    public void esapiServiceRoundTrip() {
        EncryptionService esapi = factory.getEncryptionService("esapiEncryptionService");
        String cipherText = esapi.encrypt("4000000000000002");
        assertNotEquals("4000000000000002", cipherText);
        // The ESAPI output is only checked to differ from the input and to decrypt back.
        assertEquals("4000000000000002", esapi.decrypt(cipherText));
    }
}
