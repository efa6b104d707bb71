/*
 * Starts OneFBNetAdapterHost once for the class through its main, answering its prompts from a
 * byte stream set as System.in, then talks to it on localhost:6161 with OneFBNetAdapter clients, a
 * raw SSL socket and a multicast discovery packet. All tests share that one host and its device,
 * so each writes under its own directory, and the password test's changes stay in force on the
 * device for whatever runs after it.
 */
package com.solletor.security.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalsemi.onewire.utils.CRC16;
import com.dalsemi.onewire.utils.Convert;
import com.solletor.connection.SSLConnection;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;
import com.solletor.securityservice.SecurityServiceFactory;
import com.solletor.securityservice.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;

import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The secure store server, started as its main starts it, on a new iButton, and its client. */
public class SecureStoreServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the host starts, so its device is kept in a new temporary folder.
        System.setProperty("onewire.ibutton.dir", folder.newFolder("ibutton").getPath());
        InputStream in = System.in;
        // The lines answer main's prompts in order: keystore file, keystore password, and two
        // eight-character passwords.
        System.setIn(new ByteArrayInputStream("stubs/keystore.jks\nsecurestore\nrwpass01\nropass01\n".getBytes()));
        try {
            OneFBNetAdapterHost.main(new String[0]);
        } finally {
            // Restored even if main throws, so later tests see the real standard input.
            System.setIn(in);
        }
    }

    private static OneFBNetAdapter connect() throws Exception {
        OneFBNetAdapter client = new OneFBNetAdapter();
        client.setKeyStoreFileName("stubs/keystore.jks");
        client.setKeyStorePassword("securestore");
        // Discovery must report exactly the one host before connecting.
        assertEquals(Collections.singletonList("localhost:6161"), Collections.list(client.getSecureServerHostPortInfo()));
        assertTrue(client.connectToSecureStoreServer("localhost:6161"));
        return client;
    }

    /**
     * Returns the storage exception's message for a read that must fail, and fails the test if the
     * read succeeds.
     */
    private static String failure(OneFBNetAdapter client, String tokenName) {
        try {
            client.readSecurityToken(tokenName);
        } catch (OneFBSecurityStorageException e) {
            return e.getMessage();
        }
        fail("read " + tokenName);
        return null;
    }

    @Test
    public void tokensWrittenThroughTheClientReadBack() throws Exception {
        OneFBNetAdapter client = connect();
        assertTrue(client.pingServer());
        assertTrue(client.formatOWDevice());
        assertTrue(client.createDirectory("/tokens"));
        assertTrue(client.createOWFile("/tokens/empty"));
        assertTrue(client.createOWFile("/tokens", "other"));
        // A file created but never written reads back as the empty string.
        assertEquals("", client.readSecurityToken("/tokens/other"));
        // 144 characters, filling two 64-byte chunks and 16 bytes of a third.
        String longToken = "0123456789abcdef".repeat(9);
        assertTrue(client.writeSecurityToken(new StringBuffer(longToken), "/tokens/long"));
        File source = folder.newFile("token.txt");
        Files.writeString(source.toPath(), "from a file");
        assertTrue(client.writeSecurityToken(source.getPath(), "/tokens/file"));
        assertEquals(longToken, client.readSecurityToken("/tokens/long"));
        assertEquals("from a file", client.readSecurityToken("/tokens/file"));
        // a two-byte character across the first 64-byte chunk
        String wideToken = "a".repeat(63) + "\u00e9-b";
        Files.writeString(source.toPath(), wideToken);
        // In UTF-8 the text is 67 bytes and the é takes bytes 63 and 64, so it reads back whole
        // only if the chunks are joined before decoding.
        assertTrue(client.writeSecurityToken(source.getPath(), "/tokens/wide"));
        assertEquals(wideToken, client.readSecurityToken("/tokens/wide"));
        assertTrue(failure(client, "/tokens/missing").endsWith("DS1977: no such file /tokens/missing"));
        client.freeConnection();
    }

    @Test
    public void iButtonKeyServiceReturnsTheStoredKey() throws Exception {
        OneFBNetAdapter client = connect();
        client.createDirectory("/keys");
        client.writeSecurityToken(new StringBuffer("00112233445566778899aabbccddeeff"), "/keys/codkey");
        // The connection is freed before iButtonKeyService, which the factory builds from its own
        // settings, reads the key just written.
        client.freeConnection();
        assertArrayEquals(Util.getByteArray("00112233445566778899aabbccddeeff"),
                SecurityServiceFactory.getInstance().getSecretKeyService("iButtonKeyService").getKey());
    }

    @Test
    public void challengeFailsWithAnotherSecret() throws Exception {
        OneFBNetAdapter client = new OneFBNetAdapter();
        client.setKeyStoreFileName("stubs/keystore.jks");
        client.setKeyStorePassword("securestore");
        try {
            // The address may carry a third field, a shared secret; one that differs from the
            // host's fails the challenge.
            client.connectToSecureStoreServer("localhost:6161:another secret");
            fail();
        } catch (OneFBSecurityStorageException e) {
            assertEquals("Client Authentication Failed", e.getMessage());
        }
        // An empty port field still reaches the host, and this secret passes the challenge.
        assertTrue(client.connectToSecureStoreServer("localhost::solletor secure store secret"));
        client.freeConnection();
    }

    @Test
    public void passwordsNotOfEightCharactersAreRefusedBeforeSending() {
        OneFBNetAdapter client = new OneFBNetAdapter();
        try {
            // Both checks run on a client that never connected: passwords must be eight
            // characters, and "short" has five and "too long!" nine.
            client.authenticateAccess("short", "ropass01");
            fail();
        } catch (OneFBSecurityStorageException e) {
            assertTrue(e.getMessage().startsWith("Invalid value for read-write password"));
        }
        try {
            client.setOWContainerNewPassword("rwpass01", "ropass01", "rwpass01", "too long!");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid value for current or new"));
        }
    }

    @Test
    public void devicePasswordsOnceSetGuardTheTokens() throws Exception {
        OneFBNetAdapter client = connect();
        client.createDirectory("/guarded");
        client.writeSecurityToken(new StringBuffer("kept"), "/guarded/token");
        assertTrue(client.setOWContainerPassword("rwpass01", "ropass01"));
        assertTrue(client.setOWContainerNewPassword("rwpass01", "ropass01", "rwpass02", "ropass02"));
        assertTrue(client.setOWContainerNewPassword("rwpass02", "ropass02", "rwpass03", "ropass03"));
        // authenticateAccess returns true for the outdated pair; the mismatch with the device only
        // shows on the next read.
        assertTrue(client.authenticateAccess("rwpass02", "ropass02"));
        assertTrue(failure(client, "/guarded/token").endsWith("the container's passwords do not match the device's"));
        assertTrue(client.authenticateAccess("rwpass03", "ropass03"));
        assertEquals("kept", client.readSecurityToken("/guarded/token"));
        client.freeConnection();
    }

    @Test
    public void secondHostOnTheSamePortFailsToStart() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("stubs/keystore.jks\nsecurestore\n".getBytes()));
        try {
            // Port 6161 is already held by the class's host, so a second one fails while creating
            // its SSL socket; only the keystore lines are needed to get that far.
            new OneFBNetAdapterHost(new SecurityTokensStoreAccess().getOWAdapterToUse(), 6161, true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unable to create SSLSocket"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void hostServesTheAdapterAndAnswersDiscovery() throws Exception {
        SSLConnection ssl = new SSLConnection();
        ssl.init("stubs/keystore.jks", "securestore");
        try (SSLSocket socket = ssl.createSSLSocket("localhost", 6161)) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The host opens with the int 1, the client answers 0xFF, and the host sends an 8-byte
            // challenge.
            assertEquals(1, in.readInt());
            out.writeByte(0xFF);
            byte[] challenge = new byte[8];
            in.readFully(challenge);
            // The reply is the CRC16 of the challenge seeded with the CRC16 of the shared secret;
            // a -1 byte back means success, and -1 also leads each successful reply below.
            out.writeInt(CRC16.compute(challenge, CRC16.compute("solletor secure store secret".getBytes(), 0)));
            assertEquals(-1, in.readByte());
            // password blocks of the wrong length are refused with a message, and the next command is read
            for (int[] command : new int[][] { { 80, 8 }, { 85, 8 }, { 86, 16 } }) {
                out.writeByte(command[0]);
                out.writeInt(command[1]);
                out.write(new byte[command[1]]);
                assertEquals(-16, in.readByte());
                assertTrue(in.readUTF().contains("data length mismatch"));
            }
            // 29 with the int 2, then 30, reads back that 2; 33 answers a boolean and 35 eight
            // bytes, of which only the first is checked.
            out.writeByte(29);
            out.writeInt(2);
            assertEquals(-1, in.readByte());
            out.writeByte(30);
            assertEquals(-1, in.readByte());
            assertEquals(2, in.readInt());
            out.writeByte(33);
            assertEquals(-1, in.readByte());
            assertTrue(in.readBoolean());
            out.writeByte(35);
            assertEquals(-1, in.readByte());
            assertEquals(0x37, in.readByte());
            in.readFully(new byte[7]);
            out.writeByte(8);
            // the host closes the connection
            assertEquals(-1, in.read());
        }
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(Convert.toByteArray(1), 4, InetAddress.getByName("228.5.6.7"), 6163));
            DatagramPacket reply = new DatagramPacket(new byte[5], 5);
            socket.receive(reply);
            assertEquals(6161, Convert.toInt(reply.getData(), 0, 4));
        }
    }
}
