/*
 * Feeds each SecurityServiceBuilder a small in-memory bundle under the prefix "svc" and checks how
 * it refuses missing, malformed or unknown settings.
 */
package com.solletor.securityservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Test;

public class BuilderSettingsTest {

    /**
     * Pairs the arguments as key, value, key, value; with an odd count the last key is dropped.
     */
    private static ResourceBundle settings(final String... keysAndValues) {
        return new ListResourceBundle() {
            protected Object[][] getContents() {
                Object[][] contents = new Object[keysAndValues.length / 2][];
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = new Object[] { keysAndValues[2 * i], keysAndValues[2 * i + 1] };
                }
                return contents;
            }
        };
    }

    private static String failure(SecurityServiceBuilder builder, ResourceBundle settings) {
        try {
            builder.buildInstance(settings, "svc");
        } catch (RuntimeException e) {
            // UncheckedCryptoException is unwrapped so both kinds of failure compare by the
            // underlying message.
            return e instanceof UncheckedCryptoException ? e.getCause().getMessage() : e.getMessage();
        }
        fail(builder.getClass().getSimpleName() + " built a service");
        return null;
    }

    @Test
    public void buildersRefuseMissingKeys() {
        ResourceBundle empty = settings();
        // These five let MissingResourceException escape, naming a key under the svc. prefix.
        for (SecurityServiceBuilder builder : new SecurityServiceBuilder[] { new FakeEncryptionServiceBuilder(),
                new FakeHashServiceBuilder(), new LocalizedSecretKeyServiceBuilder(), new RealEncryptionServiceBuilder(),
                new ESAPIEncryptionServiceBuilder() }) {
            try {
                builder.buildInstance(empty, "svc");
                fail(builder.getClass().getSimpleName() + " built a service");
            } catch (MissingResourceException e) {
                assertTrue(e.getKey(), e.getKey().startsWith("svc."));
            }
        }
        // The two key-service builders report the miss in the same words as Util.getConfigInfo;
        // the iButton one asks for the keystore file first and for the token name only once both
        // keystore entries exist.
        assertEquals("Error loading value for entry svc.keyssTokenName", failure(new BizWorksSecretKeyServiceBuilder(), empty));
        assertEquals("Error loading value for entry svc.sslKeyStoreFileName",
                failure(new IButtonSecretKeyServiceBuilder(), empty));
        assertEquals("Error loading value for entry svc.keyssTokenName", failure(new IButtonSecretKeyServiceBuilder(),
                settings("svc.sslKeyStoreFileName", "ks", "svc.sslKeyStorePassword", "pw")));
    }

    @Test
    public void keyServiceRefusesHexThatIsNoKey() {
        // Three hex digits do not make whole bytes, so the key service fails with its
        // configuration error.
        assertEquals(LocalizedSecretKeyServiceImpl.CONFIGURATION_ERROR,
                failure(new LocalizedSecretKeyServiceBuilder(), settings("svc.keyHexStr", "abc")));
    }

    @Test
    public void encryptionBuildersRefuseAnUnknownKeyService() {
        // A key-service name the factory does not know makes both encryption builders fail with
        // their own message constant.
        ResourceBundle unknown = settings("svc.secretKeyService", "noSuchKeyService");
        assertEquals(RealEncryptionServiceImpl.INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE,
                failure(new RealEncryptionServiceBuilder(), unknown));
        assertEquals(ESAPIEncryptionServiceBuilder.INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE,
                failure(new ESAPIEncryptionServiceBuilder(), unknown));
    }
}
