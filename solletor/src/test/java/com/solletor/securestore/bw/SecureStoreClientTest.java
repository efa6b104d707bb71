/*
 * Runs a real SecureStoreServer on a local port, filled from a temporary properties file whose
 * only token is codEncryptionKey, and reads that token back through the factory's key service,
 * SecureStoreClient, BizWorksSecretKeyServiceImpl and SecureStoreHTTPS. Each test starts its own
 * server and stops it in a finally block, because three tests bind port 8443 and a server left
 * running would keep the next one from starting.
 */
package com.solletor.securestore.bw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solletor.securityservice.BizWorksSecretKeyServiceImpl;
import com.solletor.securityservice.SecurityServiceFactory;
import com.solletor.securityservice.UncheckedCryptoException;
import com.solletor.securityservice.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import securestore.SecureStoreServer;

public class SecureStoreClientTest {

    /**
     * Hex text of the stored token; tests compare it both as returned text and as the 16 bytes
     * Util.getByteArray makes of its 32 digits.
     */
    private static final String KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File tokens;

    @BeforeClass
    public static void writeTokens() throws Exception {
        // Written once for the class; every server started below reads its tokens from this file's
        // path.
        tokens = folder.newFile("tokens.properties");
        Files.writeString(tokens.toPath(), "codEncryptionKey=" + KEY + "\n");
    }

    private static SecureStoreServer start(int port) throws Exception {
        SecureStoreServer server = new SecureStoreServer(port, "stubs/keystore.jks", "securestore", tokens.getPath(),
                "/securestore/token");
        server.start();
        return server;
    }

    @Test
    public void bizWorksKeyServiceReturnsTheStoredKey() throws Exception {
        SecureStoreServer server = start(8443);
        try {
            // The key service hands back bytes, so the expected value is the hex token converted
            // the same way.
            assertArrayEquals(Util.getByteArray(KEY),
                    SecurityServiceFactory.getInstance().getSecretKeyService("bizWorksKeyService").getKey());
        } finally {
            server.stop();
        }
    }

    @Test
    public void clientMovesOnToTheNextServer() throws Exception {
        SecureStoreServer server = start(8444);
        try {
            assertEquals(KEY, new SecureStoreClient().getSecurityToken("codEncryptionKey"));
        } finally {
            server.stop();
        }
        // With the 8444 server stopped no server answers, and the client reports that with a
        // SecureStoreException carrying this message.
        try {
            new SecureStoreClient().getSecurityToken("codEncryptionKey");
            fail();
        } catch (SecureStoreException e) {
            assertEquals("Could not read security token from any known server", e.getMessage());
        }
    }

    @Test
    public void unknownTokenIsAnUncheckedCryptoException() throws Exception {
        SecureStoreServer server = start(8443);
        try {
            // An unknown token name surfaces as UncheckedCryptoException whose cause names the
            // token.
            new BizWorksSecretKeyServiceImpl("noSuchToken").getKey();
            fail();
        } catch (UncheckedCryptoException e) {
            assertTrue(e.getCause().getMessage().startsWith("Error getting security token noSuchToken from secure store"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void hostNameIsCheckedAgainstTheCertificateOrNot() throws Exception {
        SecureStoreServer server = start(8443);
        try {
            SecureStoreHTTPS https = new SecureStoreHTTPS("stubs/keystore.jks", "securestore");
            // 127.0.0.1 is not the certificate's name, so the JDK hands the check to the verifier
            try {
                https.sendHTTPSCommand("127.0.0.1:8443", "/securestore/token?codEncryptionKey", true);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().startsWith("HTTPS hostname wrong"));
            }
            // Passing false skips the host name check, so the same request to the IP address
            // returns the stored key.
            assertEquals(KEY, https.sendHTTPSCommand("127.0.0.1:8443", "/securestore/token?codEncryptionKey", false).getContent());
        } finally {
            server.stop();
        }
    }
}
