/*
 * Drives SecurityTokensStoreAccess directly, with no host in between: before each test the
 * onewire.ibutton.dir property points at a new temporary folder and a fresh store creates its
 * container there. Tests then check token round trips, file listing and deletion, container
 * passwords and the refusals for bad input, each refusal through the failure helper that returns
 * the expected exception's message.
 */
package com.solletor.security.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solletor.security.storage.exception.OneFBSecurityStorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Direct access to the iButton, each test on a new device. */
public class SecurityTokensStoreAccessTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SecurityTokensStoreAccess store;

    @Before
    public void attachDevice() throws Exception {
        // Set before the store is made, so each test starts on an empty device.
        System.setProperty("onewire.ibutton.dir", folder.newFolder("ibutton").getPath());
        store = new SecurityTokensStoreAccess();
        assertTrue(store.createOWContainerInstance());
    }

    /**
     * Lets failure take lambdas that throw checked exceptions, which Runnable cannot.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static String failure(Call call) throws Exception {
        try {
            call.run();
        } catch (OneFBSecurityStorageException e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test
    public void tokensFromABufferAndAFileReadBack() throws Exception {
        assertTrue(store.createDir("/keys"));
        // Both tokens are longer than 64 bytes, 160 and 71, so each crosses a chunk boundary.
        String longToken = "fedcba9876543210".repeat(10);
        assertTrue(store.writeSecurityToken(new StringBuffer(longToken), "/keys/buffer"));
        File source = folder.newFile("token.txt");
        Files.writeString(source.toPath(), "a".repeat(70) + "z");
        assertTrue(store.writeSecurityToken(source.getPath(), "/keys/file"));
        assertEquals(longToken, store.readSecurityToken("/keys/buffer"));
        assertEquals("a".repeat(70) + "z", store.readSecurityToken("/keys/file"));
    }

    @Test
    public void createdFilesAreListedThenDeleted() throws Exception {
        assertTrue(store.createDir("/dir"));
        assertTrue(store.createFile("/dir", "one"));
        assertTrue(store.createFile("/dir/two"));
        store.listStoredFileNamesAndTheirContents();
        // Creating an existing file fails; the check matches the message's own spelling.
        assertTrue(failure(() -> store.createFile("/dir/two")).contains("exits already"));
        assertTrue(store.deleteFile("/dir", "one"));
        // The second delete of the same file fails with the path in the message.
        assertEquals("DeleteFile failed for : /dir/one", failure(() -> store.deleteFile("/dir", "one")));
        store.formatOWDevice();
        // After formatting nothing is left, and listing an empty device is an error rather than an
        // empty listing.
        assertEquals("No entries found in one wire device", failure(() -> store.listStoredFileNamesAndTheirContents()));
    }

    @Test
    public void initializedDeviceIsEmptyWithItsNewPasswordsInForce() throws Exception {
        store.createDir("/keys");
        store.writeSecurityToken(new StringBuffer("old"), "/keys/token");
        // Initializing with empty current passwords wipes the device, as the failed read shows,
        // and puts the new pair in force.
        assertTrue(store.initializeContainer("", "", "rwpass01", "ropass01", true));
        assertTrue(failure(() -> store.readSecurityToken("/keys/token")).contains("no such file /keys/token"));
        store.writeSecurityToken(new StringBuffer("kept"), "/token");
        // Index 0 checks against the first password of the pair and 1 the second, so the second
        // password at index 0 is refused.
        assertTrue(store.authenticateAccessToOWContainer("rwpass01", 0));
        assertTrue(store.authenticateAccessToOWContainer("ropass01", 1));
        assertFalse(store.authenticateAccessToOWContainer("ropass01", 0));
        // false sets only the container's copy; with a wrong pair, directory creation, formatting
        // and password changes are all refused.
        store.setContainerPasswords("otherpw1", "otherpw2", false);
        assertTrue(failure(() -> store.createDir("/keys")).startsWith("CreateDir failed"));
        assertTrue(failure(() -> store.formatOWDevice()).contains("read-write password does not match"));
        assertTrue(failure(() -> store.setContainerNewPasswords("otherpw1", "otherpw2", "newpw001", "newpw002"))
                .contains("read-write password does not match"));
        // With the right current pair the change goes through, and reads then need the new pair in
        // the container.
        assertTrue(store.setContainerNewPasswords("rwpass01", "ropass01", "rwpass02", "ropass02"));
        assertTrue(store.authenticateAccessToOWContainer("rwpass02", 0));
        store.setContainerPasswords("rwpass01", "ropass01", false);
        assertTrue(failure(() -> store.readSecurityToken("/token")).contains("do not match"));
        store.setContainerPasswords("rwpass02", "ropass02", false);
        assertEquals("kept", store.readSecurityToken("/token"));
        // Device passwords are turned off, after which formatting succeeds even with a wrong
        // container pair.
        store.disableDevicePasswords();
        store.setContainerPasswords("otherpw1", "otherpw2", false);
        store.formatOWDevice();
    }

    @Test
    public void badArgumentsAndMissingTokensAreRefused() throws Exception {
        assertEquals("Invalid value for directory. Verify the path", failure(() -> store.createDir("")));
        // A five-character password and index 2 both fail inside the verify step.
        assertTrue(failure(() -> store.authenticateAccessToOWContainer("short", 0)).startsWith("verifyContainerPassword failed"));
        assertTrue(failure(() -> store.authenticateAccessToOWContainer("rwpass01", 2)).startsWith("verifyContainerPassword failed"));
        assertTrue(failure(() -> store.setContainerPasswords("rwpass01", "short", true)).startsWith("Invalid value or length"));
        assertTrue(failure(() -> store.readSecurityToken("/keys/missing")).contains("no such file /keys/missing"));
    }

    @Test
    public void displaySecurityTokenPrintsAStoredToken() throws Exception {
        store.createDir("/keys");
        store.writeSecurityToken(new StringBuffer("00112233445566778899aabbccddeeff"), "/keys/codkey");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            displaySecurityToken.main(new String[] { "/keys/codkey" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("security token content : 00112233445566778899aabbccddeeff"));
    }
}
