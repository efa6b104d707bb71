package com.solletor.securityservice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the lowercase hex form of the MD5 digest, two characters per byte, so the result is
 * always 32 characters long.
 */
public class MD5HashServiceImpl implements HashService {
	private static final String MD5_ALGORITHM_NAME = "MD5";
	private static final String[] HEX_CHAR = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	private static final int OFFSET_128 = 128;
	private static final int OFFSET_16 = 16;
	private static final int OFFSET_8 = 8;
	
	private static final Log logger = LogFactory.getLog(MD5HashServiceImpl.class);

	/**
	 * Returns a string representation of the Hex digits that make up
	 * the md5 digest of the given string
	 * 
	 * @param value
	 * @return hash value
	 * @throws NullPointerException if the input is null
	 */
	public String hash(String value) {
	    if (value != null) {
	        MessageDigest md = null;
	        byte[] digest = null;
	        try {
	            md = MessageDigest.getInstance(MD5_ALGORITHM_NAME);
	            // getBytes() uses the platform default charset, so non-ASCII input can hash
	            // differently on hosts whose defaults differ.
	            digest = md.digest(value.getBytes());
	        } catch (NoSuchAlgorithmException e) {
	            // If MD5 is unavailable the digest is empty and hash returns "".
	            digest = new byte[0];
	        }
	
	        return convertToHexString(digest);
	    } else {
	        logger.error(VALUE_TO_BE_HASHED_IS_NULL);
	        throw new NullPointerException (VALUE_TO_BE_HASHED_IS_NULL);
	    }
	
	}

	/**
	 * Returns a string of hex digits that represent the primitive byte passed in
	 * 
	 * @param primitiveByte
	 * @return String of hex digits that represent a byte
	 */
	private String convertToHexString(byte primitiveByte) {
		// A negative byte is shifted into 0..127 and the high nibble is raised by 8. For example,
		// -1 gives 127: 127/16=7, 7+8=15 gives "f", and 127%16=15 gives "f", so the result is
		// "ff". For -128: 0/16+8=8 gives "80". A positive 26 gives "1a".
		if (primitiveByte < 0) {
			
			return HEX_CHAR[(primitiveByte + OFFSET_128) / OFFSET_16 + OFFSET_8]
					+ HEX_CHAR[(primitiveByte + OFFSET_128) % OFFSET_16];
		} else {
			return HEX_CHAR[primitiveByte / OFFSET_16] + HEX_CHAR[primitiveByte % OFFSET_16];
		}
	}

	/**
	 * Returns a string of hex digits that represent the array of primitive bytes passed in
	 * 
	 * @param primitiveBytes
	 * @return String of hex digits that represent the array of primitive bytes passed in
	 */
    public String convertToHexString(byte[] primitiveBytes) {
    	// A null array gives null and an empty array gives "".
    	String hexString = null;
        // Convert bytes to readable digits
        if (primitiveBytes != null) {

            StringBuilder buf = new StringBuilder();
            
            int len = primitiveBytes.length;
            for (int i = 0; i < len; i++) {
                buf.append(convertToHexString(primitiveBytes[i]));
            }
            hexString = buf.toString();
        }
        
        return hexString;        
    }
}
