package com.solletor.securityservice;

import java.security.GeneralSecurityException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that convert between byte, Byte, one-character strings and two-digit hex strings,
 * plus loading of resource-bundle configuration. Every method is static and keeps no state between
 * calls.
 */
public class Util {

    private static CryptoFileInterface ccAppCryptoFileProvider;
    private static CryptoFileInterface studentLoanCryptoFileProvider;
    private static final Log log = LogFactory.getLog(Util.class);
    /**
     * Convert the given primitive <code>byte</code>
     * to an object of type <code>Byte</code>.
     *
     * @param primitiveByte
     *            A <code>byte</code> to be converted
     *            to a <code>Byte</code>.
     *
     * @return The <code>Byte</code>
     *         representation of the given
     *         <code>byte</code>.
     */
    public static final Byte convertToObjectByte(final byte primitiveByte) {

        // Each call builds a new Byte, so identity comparison between results is not meaningful.
        return new Byte(primitiveByte);

    }


    /**
     * Convert the given <code>byte</code>
     * to a one-character <code>String</code>; bytes outside
     * the printable ASCII range are given as their
     * bracketed hexadecimal value.
     *
     * @param primitiveByte
     *            A <code>byte</code> to be converted
     *            to a <code>String</code>.
     *
     * @return The <code>String</code>
     *         representation of the given
     *         <code>byte</code>.
     */
    public static final String convertToString(final byte primitiveByte) {

        // The char cast is only kept for the printable range. For any other byte the value is
        // overwritten just below.
        String str = "" + (char) primitiveByte;

        // string includes hex value when byte is not within printable ASCII
        // range
        if ((primitiveByte < 0x20) || (primitiveByte > 0x7e)) {
            str = "[" + convertToHexString(primitiveByte) + "]";
        }

        return str;

    }


    /**
     * Convert the given <code>byte</code> to its hexadecimal
     * representation; report byte as an unsigned value.
     *
     * @param primitiveByte
     *            A <code>byte</code> to be converted
     *            to a 2-character hex string.
     *
     * @return The hexadecimal representation of the given
     *         <code>byte</code>.
     */
    public static final String convertToHexString(final byte primitiveByte) {

        String[] hexChar = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "a", "b", "c", "d", "e", "f" };
        if (primitiveByte < 0) {
            // A negative byte is shifted into 0..127 and the high nibble gets 8 added back, which
            // gives its unsigned form. For example, -1 gives 127/16+8 = 15 and 127%16 = 15, so
            // "ff". (byte)0x88 = -120 gives 8/16+8 = 8 and 8%16 = 8, so "88".
            return hexChar[(primitiveByte + 128) / 16 + 8]
                    + hexChar[(primitiveByte + 128) % 16];
        } else {
            // For 0..127 plain division and remainder by 16 give the two digits, so the result is
            // always exactly two lowercase characters.
            return hexChar[primitiveByte / 16] + hexChar[primitiveByte % 16];
        }

    }


    /**
     * Convert the given <code>Byte</code>
     * to its primitive <code>byte</code>.
     *
     * @param objectByte
     *            A <code>Byte</code> to be converted
     *            to a primitive <code>byte</code>.
     *
     * @return The primitive <code>byte</code> representation
     *         of the given <code>Byte</code>.
     */
    public static final byte convertToPrimitiveByte(final Byte objectByte) {

        byte primitiveByte = 0;
        // A null Byte maps to 0, so callers cannot tell null apart from a real zero.
        if (objectByte != null) {
            primitiveByte = objectByte.byteValue();
        }
        return primitiveByte;
    }


    /**
     * Convert the given <code>Byte</code> object
     * to a <code>String</code>.
     *
     * @param objectByte
     *            A <code>Byte</code> to be converted
     *            to a <code>String</code>.
     *
     * @return The <code>String</code> representation
     *         of the given <code>Byte</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>.
     */
    public static final String convertToString(final Byte objectByte) {

        String str = null;
        if (objectByte != null) {
            str = convertToString(objectByte.byteValue());
        }
        return str;
    }


    /**
     * Convert the given <code>Byte</code> object
     * to a hexadecimal <code>String</code>.
     *
     * @param objectByte
     *            A <code>Byte</code> to be converted
     *            to a <code>String</code>.
     *
     * @return The <code>String</code> representation
     *         of the given <code>Byte</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>.
     */
    public static final String convertToHexString(
        final Byte objectByte) {

        String hexStr = null;
        if (objectByte != null) {
            hexStr = convertToHexString(objectByte.byteValue());
        }
        return hexStr;
    }


    /**
     * Convert the given ASCII <code>String</code>
     * representation of a single ASCII character
     * to its underlying value.
     *
     * @param charStr
     *            A one-character <code>String</code> representation
     *            to be converted to a <code>byte</code>.
     *
     * @return The underlying <code>byte</code> value
     *         of the given <code>String</code>;
     *         return <code>0</code> if given argument
     *         is <code>null</code>, contains more than
     *         one character, or the conversion is unsuccessful.
     */
    public static final byte convertToPrimitiveByte(
        final String charStr) {

        byte primitiveByte = 0x00;
        if (charStr != null) {
            // getBytes uses the platform default charset. A character that encodes to more than
            // one byte, or the empty string, gives 0, the same as null.
            byte bytes[] = charStr.getBytes();
            if ((bytes != null) && (bytes.length == 1)) {
                primitiveByte = bytes[0];
            }
        }
        return primitiveByte;
    }


    /**
     * Convert the given ASCII <code>String</code>
     * representation of a single ASCII character
     * to its <code>Byte</code> equivalent value.
     *
     * @param charStr
     *            A one-character <code>String</code> representation
     *            to be converted to a <code>Byte</code>.
     *
     * @return The underlying <code>Byte</code> value
     *         of the given <code>String</code>,
     *         or <code>null</code> if given argument
     *         is <code>null</code>, contains more than
     *         one character, or the conversion is unsuccessful.
     */
    public static final Byte convertToObjectByte(
        final String charStr) {

        Byte objectByte = null;
        if (charStr != null) {
            // As in the primitive version, anything that does not encode to exactly one byte gives
            // null rather than 0.
            byte bytes[] = charStr.getBytes();
            if ((bytes != null) && (bytes.length == 1)) {
                objectByte = new Byte(bytes[0]);
            }
        }
        return objectByte;

    }


    /**
     * Convert the given ASCII <code>String</code>
     * representation of a single ASCII character
     * to its two-character hexadecimal <code>String</code>.
     *
     * @param charStr
     *            A one-character <code>String</code> representation
     *            to be converted to a two-character <code>String</code>.
     *
     * @return The underlying hexadecimal <code>String</code> value
     *         of the given <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code> or contains more than
     *         one character.
     */
    public static final String convertCharToHexString(
        final String charStr) {

        // A null from the single-character conversion passes through as null, because the Byte hex
        // conversion returns null for null.
        return convertToHexString(convertToObjectByte(charStr));
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a single ASCII character
     * to its underlying <code>byte</code>.
     *
     * @param hexChar
     *            A two-character hexadecimal <code>String</code> representation
     *            to be converted to a <code>byte</code>.
     *
     * @return The <code>byte</code> value
     *         of the given <code>String</code>;
     *         return <code>0</code> if given argument
     *         is <code>null</code>, does not contain exactly
     *         two characters, or the conversion is unsuccessful.
     */
    public static final byte convertHexCharToPrimitiveByte(
        final String hexChar) {

        byte primitiveByte = 0;
        // Failure and a real "00" both give 0. Use the Byte version when the two must be told
        // apart.
        Byte objectByte = convertHexCharToObjectByte(hexChar);
        if (objectByte != null) {
            primitiveByte = objectByte.byteValue();
        }

        return primitiveByte;
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a single ASCII character
     * to its underlying <code>byte</code>.
     *
     * @param hexChar
     *            A two-character hexadecimal <code>String</code> representation
     *            to be converted to a <code>Byte</code>.
     *
     * @return The <code>Byte</code> value
     *         of the given <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>, does not contain exactly
     *         two characters, or the conversion is unsuccessful.
     */
    public static final Byte convertHexCharToObjectByte(
        final String hexChar) {

        Byte objectByte = null;
        if (hexChar != null) {
            // Input is lowercased first, so "E7" parses the same as "e7". The length check counts
            // encoded bytes, not characters.
            byte[] bytes = hexChar.toLowerCase().getBytes();
            if ((bytes != null) && (bytes.length == 2)) {
                byte ch;
                boolean error = false;
                byte primitiveByte = 0;
                ch = bytes[0];
                if ((ch >= '0') && (ch <= '9')) {
                    // The high nibble is multiplied by 16 and then narrowed to byte, so values
                    // from 128 up wrap negative. For example, "b0" gives 176, which is stored as
                    // -80.
                    primitiveByte = (byte) ((ch - '0') * 16);
                } else if ((ch >= 'a') && (ch <= 'f')) {
                    primitiveByte =
                        (byte) ((10 + (ch - 'a')) * 16);
                } else {
                    error = true;
                }
                // The second digit is examined only when the first one was valid, so a failure on
                // either digit leaves the result null.
                if (!error) {
                    ch = bytes[1];
                    if ((ch >= '0') && (ch <= '9')) {
                        // Adding the low nibble to the possibly negative high part still gives the
                        // right bit pattern. For example, "ff" gives -16 + 15 = -1, which is 0xff.
                        primitiveByte += (byte) (ch - '0');
                    } else if ((ch >= 'a') && (ch <= 'f')) {
                        primitiveByte += (byte) (10 + (ch - 'a'));
                    } else {
                        error = true;
                    }
                }
                if (!error) {
                    objectByte = new Byte(primitiveByte);
                }
            }
        }

        return objectByte;
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a single ASCII character
     * to its underlying <code>String</code>.
     *
     * @param hexChar
     *            A two-character hexadecimal <code>String</code> representation
     *            to be converted to a one-character <code>String</code>.
     *
     * @return The <code>String</code> value
     *         of the given hexadecimal <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>, does not contain exactly
     *         two characters, or the conversion is unsuccessful.
     */
    public static final String convertHexCharToString(
        final String hexChar) {

        // An invalid hex pair gives null here, because the Byte string conversion returns null for
        // null.
        return convertToString(convertHexCharToObjectByte(hexChar));
    }


    /**
     * Convert the given object of type <code>byte[]</code>
     * to an object of type <code>Byte[]</code>.
     *
     * @param primitiveBytes
     *            A <code>byte[]</code>
     *            to be converted
     *            to <code>Byte[]</code>.
     *
     * @return The <code>Byte[]</code>
     *         representation of the given
     *         <code>byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final Byte[] convertToObjectBytes(
        final byte[] primitiveBytes) {

        Byte[] objectBytes = null;
        if (primitiveBytes != null) {
            int len = primitiveBytes.length;
            objectBytes = new Byte[len];
            for (int i = 0; i < len; i++) {
                objectBytes[i] = convertToObjectByte(primitiveBytes[i]);
            }
        }
        return objectBytes;
    }


    /**
     * Convert the given object of type <code>byte[]</code>
     * to an object of type <code>String</code>;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param primitiveBytes
     *            A <code>byte[]</code>
     *            to be converted
     *            to <code>String</code>.
     *
     * @return The <code>String</code>
     *         representation of the given
     *         <code>byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final String convertToString(final byte[] primitiveBytes) {

        String str = null;
        if (primitiveBytes != null) {
            StringBuffer buf = new StringBuffer();
            int len = primitiveBytes.length;
            for (int i = 0; i < len; i++) {
                // Each byte adds either one printable character or a bracketed hex code, so the
                // output length can be more than the input length.
                buf.append(convertToString(primitiveBytes[i]));
            }
            str = buf.toString();
        }
        return str;
    }


    /**
     * Convert the given object of type <code>byte[]</code>
     * to an object of type <code>String</code> of hexadecimal numbers;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param primitiveBytes
     *            A <code>byte[]</code>
     *            to be converted
     *            to hexadecimal <code>String</code>.
     *
     * @return The <code>String</code>
     *         representation of the given
     *         <code>byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final String convertToHexString(
        final byte[] primitiveBytes) {

        String str = null;
        if (primitiveBytes != null) {
            StringBuffer buf = new StringBuffer();
            int len = primitiveBytes.length;
            for (int i = 0; i < len; i++) {
                // Each byte adds exactly two hex digits, so the output is twice as long as the
                // input.
                buf.append(convertToHexString(primitiveBytes[i]));
            }
            str = buf.toString();
        }
        return str;
    }


    /**
     * Convert the given object of type <code>Byte[]</code>
     * to an object of type <code>byte[]</code>.
     *
     * @param objectBytes
     *            A <code>Byte[]</code>
     *            to be converted
     *            to <code>byte[]</code>.
     *
     * @return The <code>byte[]</code>
     *         representation of the given
     *         <code>Byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final byte[] convertToPrimitiveBytes(
        final Byte[] objectBytes) {

        byte[] primitiveBytes = null;
        if (objectBytes != null) {
            int len = objectBytes.length;
            primitiveBytes = new byte[len];
            for (int i = 0; i < len; i++) {
                // Null elements inside the array become 0 through the single-Byte conversion, and
                // the array length is kept.
                primitiveBytes[i] = convertToPrimitiveByte(objectBytes[i]);
            }
        }
        return primitiveBytes;
    }


    /**
     * Convert the given object of type <code>Byte[]</code>
     * to an object of type <code>String</code>;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param objectBytes
     *            A <code>Byte[]</code>
     *            to be converted
     *            to <code>String</code>.
     *
     * @return The <code>String</code>
     *         representation of the given
     *         <code>Byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final String convertToString(
        final Byte[] objectBytes) {

        String str = null;
        if (objectBytes != null) {
            StringBuffer buf = new StringBuffer();
            int len = objectBytes.length;
            for (int i = 0; i < len; i++) {
                // A null element makes the single-Byte conversion return null, and
                // StringBuffer.append then writes the text "null" in its place.
                buf.append(convertToString(objectBytes[i]));
            }
            str = buf.toString();
        }
        return str;
    }


    /**
     * Convert the given object of type <code>Byte[]</code>
     * to an object of type <code>String</code> of hexadecimal numbers;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param objectBytes
     *            A <code>Byte[]</code>
     *            to be converted
     *            to hexadecimal <code>String</code>.
     *
     * @return The <code>String</code>
     *         representation of the given
     *         <code>Byte[]</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final String convertToHexString(
        final Byte[] objectBytes) {

        String str = null;
        if (objectBytes != null) {
            StringBuffer buf = new StringBuffer();
            int len = objectBytes.length;
            for (int i = 0; i < len; i++) {
                // As above, a null element appears as the literal text "null" in the hex output.
                buf.append(convertToHexString(objectBytes[i]));
            }
            str = buf.toString();
        }
        return str;
    }


    /**
     * Convert the given object of type <code>String</code>
     * to an object of type <code>byte[]</code>;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param str
     *            A <code>String</code>
     *            to be converted
     *            to <code>byte[]</code>.
     *
     * @return The <code>byte[]</code>
     *         representation of the given
     *         <code>String</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final byte[] convertToPrimitiveBytes(final String str) {

        byte[] primitiveBytes = null;
        if (str != null) {
            // Encoding uses the platform default charset, so non-ASCII text may produce more bytes
            // than characters.
            primitiveBytes = str.getBytes();
        }
        return primitiveBytes;
    }


    /**
     * Convert the given object of type <code>String</code>
     * to an object of type <code>Byte[]</code>;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param str
     *            A <code>String</code>
     *            to be converted
     *            to <code>Byte[]</code>.
     *
     * @return The <code>Byte[]</code>
     *         representation of the given
     *         <code>String</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final Byte[] convertToObjectBytes(final String str) {

        Byte[] objectBytes = null;
        byte[] primitiveBytes = convertToPrimitiveBytes(str);
        if (primitiveBytes != null) {
            objectBytes = convertToObjectBytes(primitiveBytes);
        }
        return objectBytes;
    }


    /**
     * Convert the given object of type <code>String</code>
     * to an object of type <code>String</code> of hexadecimal numbers;
     * if the given argument is <code>null</code>,
     * return <code>null</code>.
     *
     * @param str
     *            A <code>String</code>
     *            to be converted
     *            to hexadecimal <code>String</code>.
     *
     * @return The hexadecimal <code>String</code>
     *         representation of the given
     *         <code>String</code>,
     *         or <code>null</code> if
     *         the given argument
     *         is <code>null</code>.
     */
    public static final String convertToHexString(final String str) {

        String hexStr = null;
        byte[] primitiveBytes = convertToPrimitiveBytes(str);
        if (primitiveBytes != null) {
            // The hex form covers the encoded bytes, not the chars. For example, "JKL" gives
            // "4a4b4c".
            hexStr = convertToHexString(primitiveBytes);
        }
        return hexStr;
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a multi-character ASCII string
     * to its underlying <code>byte[]</code>.
     *
     * @param hexStr
     *            A hexadecimal <code>String</code> representation
     *            to be converted to a <code>byte[]</code>.
     *
     * @return The <code>byte[]</code> value
     *         of the given <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>, contains an odd number of characters, or
     *         the conversion is unsuccessful.
     */
    public static final byte[] convertHexStringToPrimitiveBytes(
        final String hexStr) {

        // A null from the Byte[] decoding passes through unchanged as null.
        return convertToPrimitiveBytes(convertHexStringToObjectBytes(hexStr));
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a multi-character ASCII string
     * to its underlying <code>Byte[]</code>.
     *
     * @param hexStr
     *            A hexadecimal <code>String</code> representation
     *            to be converted to a <code>Byte[]</code>.
     *
     * @return The <code>Byte[]</code> value
     *         of the given <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>, contains an odd number of characters, or
     *         the conversion is unsuccessful.
     */
    public static final Byte[] convertHexStringToObjectBytes(
        final String hexStr) {

        Byte[] objectBytes = null;
        // An odd length gives null at once. An empty string passes the check and yields an empty
        // array.
        if ((hexStr != null) && ((hexStr.length() % 2) == 0)) {
            int len = hexStr.length() / 2;
            objectBytes = new Byte[len];
            for (int i = 0; i < len; i++) {
                // Each pair of characters is decoded as one byte: pair i covers characters 2i and
                // 2i+1.
                String hexChar = "" + hexStr.charAt(2 * i)
                        + hexStr.charAt((2 * i) + 1);
                Byte objectByte = convertHexCharToObjectByte(hexChar);
                if (objectByte != null) {
                    objectBytes[i] = objectByte;
                } else {
                    // One invalid pair discards everything decoded so far, so callers get either a
                    // full array or null, never a partial one.
                    objectBytes = null;
                    break;
                }
            }
        }
        return objectBytes;
    }


    /**
     * Convert the given hexadecimal <code>String</code>
     * representation of a multi-character ASCII string
     * to its underlying <code>String</code>.
     *
     * @param hexStr
     *            A hexadecimal <code>String</code> representation
     *            to be converted to a <code>String</code>.
     *
     * @return The <code>String</code> value
     *         of the given <code>String</code>;
     *         return <code>null</code> if given argument
     *         is <code>null</code>, contains an odd number of characters, or
     *         the conversion is unsuccessful.
     */
    public static final String convertHexStringToString(
        final String hexStr) {

        // Bytes that are not printable come back bracketed, so this is not an exact inverse of the
        // hex string conversion.
        return convertToString(convertHexStringToObjectBytes(hexStr));
    }


    /**
     * Test harness to exercise conversion methods.
     *
     * @param argv
     *            command-line arguments; ignored
     */
    public static void main(final String[] argv) {

        testSection("convert byte");
        testConvertPrimitiveByte((byte) 0x4a);
        // (byte)200 is -56. It covers the negative branch of the hex conversion and should print
        // "c8".
        testConvertPrimitiveByte((byte) 200);
        testConvertPrimitiveByte((byte) 0);
        // (byte)255 is -1 and should print "ff".
        testConvertPrimitiveByte((byte) 255);
        testSectionEnd();

        testSection("convert Byte");
        testConvertObjectByte(new Byte((byte) 0x4a));
        testConvertObjectByte(new Byte((byte) 15));
        testConvertObjectByte(new Byte((byte) 0));
        testConvertObjectByte(new Byte((byte) 255));
        testConvertObjectByte(null);
        testSectionEnd();

        testSection("convert String representing single character");
        testConvertCharString("J");
        testConvertCharString("b");
        testConvertCharString(" ");
        testConvertCharString("");
        testConvertCharString(null);
        testSectionEnd();

        testSection("convert HexChar");
        testConvertHexChar("4a");
        testConvertHexChar("36");
        testConvertHexChar("b0");
        testConvertHexChar("00");
        testConvertHexChar("ff");
        // An uppercase pair checks the lowercasing step in the hex parser.
        testConvertHexChar("E7");
        testConvertHexChar("");
        testConvertHexChar(null);
        // The invalid second digit checks that the parse still fails after a valid first digit.
        testConvertHexChar("3g");
        // The invalid first digit checks the early failure path.
        testConvertHexChar("_x");
        testSectionEnd();

        testSection("convert byte[]");
        testConvertPrimitiveBytes(new byte[] { 0x4a, 0x4b, 0x4c });
        testConvertPrimitiveBytes(new byte[] { 0x7c, 0x36, (byte) 0xb0 });
        testConvertPrimitiveBytes(new byte[] { 0, (byte) 255 });
        testConvertPrimitiveBytes(new byte[] { (byte) 0x88 });
        testConvertPrimitiveBytes(new byte[] {});
        testConvertPrimitiveBytes(null);
        testSectionEnd();

        testSection("convert Byte[]");
        testConvertObjectBytes(new Byte[] { new Byte((byte) 0x4a),
                new Byte((byte) 0x4b), new Byte((byte) 0x4c) });
        testConvertObjectBytes(new Byte[] { new Byte((byte) 0x7c),
                new Byte((byte) 0x36), new Byte((byte) 0xb0) });
        testConvertObjectBytes(new Byte[] { new Byte((byte) 0),
                new Byte((byte) 255) });
        testConvertObjectBytes(new Byte[] { new Byte((byte) 0x88) });
        testConvertObjectBytes(new Byte[] {});
        testConvertObjectBytes(null);
        testSectionEnd();

        testSection("convert String representing multiple characters");
        testConvertString("JKL");
        testConvertString("IBM47");
        testConvertString("Z");
        testConvertString("");
        testConvertString(null);
        testSectionEnd();

        testSection("convert HexString");
        testConvertHexString("4a4b4c");
        testConvertHexString("7c36b0");
        testConvertHexString("00ff");
        testConvertHexString("88");
        testConvertHexString("ABCDEF");
        // An empty string is the edge case that should give empty results, not null.
        testConvertHexString("");
        testConvertHexString(null);
        testConvertHexString("3g");
        // A bad pair at the end checks that the earlier valid pairs are thrown away.
        testConvertHexString("0102_x");
        testSectionEnd();

    }


    private static void out(final String str) {

        System.out.print(str);
    }


    private static void outln(final String str) {

        // Output uses "\n" itself rather than println, so the line ending is the same on every
        // platform.
        out(str + "\n"); //$NON-NLS-1$
    }


    private static void outln() {

        outln(""); //$NON-NLS-1$
    }


    /**
     * The dashes match the label length plus two, so the rule lines frame " label".
     */
    private static void testSection(final String label) {

        int len = label.length();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            buf.append('-');
        }
        String separator = buf.toString();
        outln("--" + separator); //$NON-NLS-1$
        outln(" " + label); //$NON-NLS-1$
        outln("--" + separator); //$NON-NLS-1$
    }


    private static void testSectionEnd() {

        outln();
    }


    private static void testConvertPrimitiveByte(
        final byte primitiveByte) {

        Byte objectByte = convertToObjectByte(primitiveByte);
        String str = convertToString(primitiveByte);
        String hexStr = convertToHexString(primitiveByte);
        outln(fmt(primitiveByte) + " ="); //$NON-NLS-1$
        outln("  " + fmt(objectByte)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
        outln("  " + fmt(hexStr)); //$NON-NLS-1$
    }


    private static void testConvertObjectByte(
        final Byte objectByte) {

        byte primitiveByte = convertToPrimitiveByte(objectByte);
        String str = convertToString(objectByte);
        String hexStr = convertToHexString(objectByte);
        outln(fmt(objectByte) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveByte)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
        outln("  " + fmt(hexStr)); //$NON-NLS-1$
    }


    private static void testConvertCharString(
        final String str) {

        byte primitiveByte = convertToPrimitiveByte(str);
        Byte objectByte = convertToObjectByte(str);
        String hexChar = convertCharToHexString(str);
        outln(fmt(str) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveByte)); //$NON-NLS-1$
        outln("  " + fmt(objectByte)); //$NON-NLS-1$
        outln("  " + fmt(hexChar)); //$NON-NLS-1$
    }


    private static void testConvertHexChar(
        final String hexChar) {

        byte primitiveByte = convertHexCharToPrimitiveByte(hexChar);
        Byte objectByte = convertHexCharToObjectByte(hexChar);
        String str = convertHexCharToString(hexChar);
        outln(fmt(hexChar) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveByte)); //$NON-NLS-1$
        outln("  " + fmt(objectByte)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
    }


    private static void testConvertPrimitiveBytes(
        final byte[] primitiveBytes) {

        Byte[] objectBytes = convertToObjectBytes(primitiveBytes);
        String str = convertToString(primitiveBytes);
        String hexStr = convertToHexString(primitiveBytes);
        outln(fmt(primitiveBytes) + " ="); //$NON-NLS-1$
        outln("  " + fmt(objectBytes)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
        outln("  " + fmt(hexStr)); //$NON-NLS-1$
    }


    private static void testConvertObjectBytes(
        final Byte[] objectBytes) {

        byte[] primitiveBytes = convertToPrimitiveBytes(objectBytes);
        String str = convertToString(objectBytes);
        String hexStr = convertToHexString(objectBytes);
        outln(fmt(objectBytes) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveBytes)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
        outln("  " + fmt(hexStr)); //$NON-NLS-1$
    }


    private static void testConvertString(
        final String str) {

        byte[] primitiveBytes = convertToPrimitiveBytes(str);
        Byte[] objectBytes = convertToObjectBytes(str);
        String hexStr = convertToHexString(str);
        outln(fmt(str) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveBytes)); //$NON-NLS-1$
        outln("  " + fmt(objectBytes)); //$NON-NLS-1$
        outln("  " + fmt(hexStr)); //$NON-NLS-1$
    }


    private static void testConvertHexString(
        final String hexStr) {

        byte[] primitiveBytes = convertHexStringToPrimitiveBytes(hexStr);
        Byte[] objectBytes = convertHexStringToObjectBytes(hexStr);
        String str = convertHexStringToString(hexStr);
        outln(fmt(hexStr) + " ="); //$NON-NLS-1$
        outln("  " + fmt(primitiveBytes)); //$NON-NLS-1$
        outln("  " + fmt(objectBytes)); //$NON-NLS-1$
        outln("  " + fmt(str)); //$NON-NLS-1$
    }


    private static String fmt(final byte primitiveByte) {

        // Bytes are shown as unsigned hex with a 0x prefix, so -1 prints as "0xff".
        return "0x" + convertToHexString(primitiveByte); //$NON-NLS-1$
    }


    private static String fmt(final Byte objectByte) {

        // Null is printed as a bare word so it is not mistaken for a Byte.
        return ((objectByte == null) ? "null" //$NON-NLS-1$
                : ("Byte(0x" + convertToHexString(objectByte) + ")")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    private static String fmt(final String str) {

        // Quotes show an empty string apart from null in the output.
        return ((str == null) ? "null" : ("\"" + str + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }


    private static String fmt(
        final byte[] primitiveBytes) {

        String str = "null"; //$NON-NLS-1$
        if (primitiveBytes != null) {
            StringBuffer buf = new StringBuffer("{"); //$NON-NLS-1$
            for (int i = 0; i < primitiveBytes.length; i++) {
                // The first element gets a leading space and later ones get a comma. An empty
                // array prints "{}".
                buf.append((i == 0) ? " " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
                buf.append(fmt(primitiveBytes[i]));
            }
            // The closing space appears only when at least one element was written, which keeps
            // the spacing symmetric.
            buf.append((primitiveBytes.length == 0) ? "}" : " }"); //$NON-NLS-1$ //$NON-NLS-2$
            str = buf.toString();
        }
        return str;
    }


    private static String fmt(
        final Byte[] objectBytes) {

        String str = "null"; //$NON-NLS-1$
        if (objectBytes != null) {
            StringBuffer buf = new StringBuffer("{"); //$NON-NLS-1$
            for (int i = 0; i < objectBytes.length; i++) {
                // Null elements print as "null" through the single-Byte formatter.
                buf.append((i == 0) ? " " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
                buf.append(fmt(objectBytes[i]));
            }
            buf.append((objectBytes.length == 0) ? "}" : " }"); //$NON-NLS-1$ //$NON-NLS-2$
            str = buf.toString();
        }
        return str;
    }


     /**
      * Looks the name up as a ResourceBundle. A missing bundle is rethrown as
      * UncheckedCryptoException wrapping a GeneralSecurityException that carries only a fixed
      * message.
      */
     public static ResourceBundle loadConfigFile(String ssConfigFileName)
        throws UncheckedCryptoException {
        try {
            // Bundle names follow ResourceBundle rules: a base name with no extension, found on
            // the classpath.
            return java.util.ResourceBundle.getBundle(ssConfigFileName);
        } catch (java.util.MissingResourceException ex) {
            String msg = "Error loading security service config file";
            GeneralSecurityException e = new GeneralSecurityException(msg);
            throw new UncheckedCryptoException(e);
        }
    }


    /**
     * Reads one entry from an already loaded bundle. rb must not be null. A missing key is
     * rethrown as UncheckedCryptoException with a message naming the entry.
     */
    public static String getConfigInfo(java.util.ResourceBundle rb,
                                       String entryName)
        throws UncheckedCryptoException {
        String entryValue = null;
        try {
            // ResourceBundle.getString throws MissingResourceException when the key is absent, and
            // the catch below handles that case.
            entryValue = rb.getString(entryName);
            if (entryValue == null || entryValue.length() == 0) {
                String msg =
                    "Invalid value for " + entryName + " please configure correct value";
                GeneralSecurityException e = new GeneralSecurityException(msg);
                throw new UncheckedCryptoException(e);
            }
            return entryValue;
        } catch (java.util.MissingResourceException ex) {
            // The message names the entry, so the failing key shows up in the exception text.
            String msg = "Error loading value for entry " + entryName;
            GeneralSecurityException e = new GeneralSecurityException(msg);
            throw new UncheckedCryptoException(e);
        }

    }


    public static final byte[] getByteArray(String hexString) {

        byte ba[] = null;

        // A null input falls through and returns null. An empty string yields an empty array.
        if (hexString != null) {
            // An odd length cannot split into whole bytes, so null is returned before any parsing
            // is done.
            if (!(hexString.length() % 2 == 0)) {
                return null;
            } else {
                ba = new byte[hexString.length() / 2];

                try {
                    for (int i = 0; i < hexString.length() / 2; i++) {
                        // Each two-character slice is parsed as base 16, and upper or lower case
                        // both work. Values 128..255 are narrowed to negative bytes, for example
                        // "ff" becomes -1.
                        ba[i] = (byte) Integer.parseInt(hexString.substring(i * 2,
                                                                            (i * 2) + 2), 16);
                    }
                } catch (NumberFormatException e) {
                    ba = null;
                }
            }
        }
        return ba;

    }
}
