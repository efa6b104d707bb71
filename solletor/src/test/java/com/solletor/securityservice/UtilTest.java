/*
 * Pins the conversions in Util between bytes, hex text and printable text, its configuration
 * lookups, and the layout of what its main prints.
 */
package com.solletor.securityservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

public class UtilTest {

    @Test
    public void bytesConvertToHexAndText() {
        // Bytes are read unsigned: 200 wraps to -56 as a byte and still prints as c8, and -1 as
        // ff.
        assertEquals("c8", Util.convertToHexString((byte) 200));
        assertEquals("ff", Util.convertToHexString((byte) -1));
        assertEquals("4a", Util.convertToHexString((byte) 0x4a));
        assertEquals("J", Util.convertToString((byte) 0x4a));
        // A printable byte becomes its character; non-printable ones such as 0x88 and 0 show as
        // their hex in brackets, [88] and [00].
        assertEquals("[88]", Util.convertToString((byte) 0x88));
        assertEquals("4a4b4c", Util.convertToHexString("JKL"));
        assertEquals("J[00]", Util.convertToString(new Byte[] { (byte) 0x4a, (byte) 0 }));
        // Null becomes byte 0, and a string of more than one character has no single byte, giving
        // null.
        assertEquals((byte) 0, Util.convertToPrimitiveByte((Byte) null));
        assertEquals((byte) 'b', Util.convertToPrimitiveByte("b"));
        assertNull(Util.convertToObjectByte("bb"));
    }

    @Test
    public void hexParsesBothCasesAndRefusesBadPairs() {
        assertEquals(Byte.valueOf((byte) 0xe7), Util.convertHexCharToObjectByte("E7"));
        assertEquals(Byte.valueOf((byte) 0xb0), Util.convertHexCharToObjectByte("b0"));
        // A pair with a non-hex character gives null, or 0 from the primitive variant.
        assertNull(Util.convertHexCharToObjectByte("3g"));
        assertNull(Util.convertHexCharToObjectByte("_x"));
        assertEquals((byte) 0, Util.convertHexCharToPrimitiveByte("3g"));
        assertArrayEquals(new byte[] { 0x7c, 0x36, (byte) 0xb0 }, Util.convertHexStringToPrimitiveBytes("7c36b0"));
        // One bad pair or an odd digit count makes the whole array null rather than partial.
        assertNull(Util.convertHexStringToObjectBytes("0102_x"));
        assertNull(Util.convertHexStringToObjectBytes("abc"));
        assertEquals("JKL", Util.convertHexStringToString("4a4b4c"));
        assertArrayEquals(new byte[] { (byte) 0xff, 0x10 }, Util.getByteArray("FF10"));
        assertNull(Util.getByteArray("f"));
        assertNull(Util.getByteArray("zz"));
        // getByteArray accepts either case and gives an empty array for empty input but null for
        // odd length or bad digits.
        assertArrayEquals(new byte[0], Util.getByteArray(""));
    }

    @Test
    public void configLookupsReportWhatIsMissing() {
        ResourceBundle bundle = new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "present", "value" } };
            }
        };
        assertEquals("value", Util.getConfigInfo(bundle, "present"));
        try {
            // A missing entry is wrapped in UncheckedCryptoException whose root names the entry.
            Util.getConfigInfo(bundle, "absent");
            fail();
        } catch (UncheckedCryptoException e) {
            assertEquals("Error loading value for entry absent", e.getRootException().getMessage());
        }
        try {
            // A bundle that cannot be found is also wrapped, with a fixed message.
            Util.loadConfigFile("no-such-bundle");
            fail();
        } catch (UncheckedCryptoException e) {
            assertEquals("Error loading security service config file", e.getCause().getMessage());
        }
    }

    @Test
    public void mainHarnessPrintsEachSection() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Util.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains(" convert HexString\n"));
        // Each value is printed, then each conversion on its own indented line: for 0xc8 the
        // object byte, its bracketed text and its hex.
        assertTrue(text.contains("0xc8 =\n  Byte(0xc8)\n  \"[c8]\"\n  \"c8\"\n"));
        assertTrue(text.contains("\"0102_x\" =\n  null\n  null\n  null\n"));
    }
}
