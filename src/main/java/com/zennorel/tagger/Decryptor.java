/*
 * Decrypts hex-encoded AES ciphertext with a key derived from a text seed and returns the
 * plaintext as a string. The seed's bytes are hashed with MD5 to give a 16-byte, 128-bit AES key,
 * the hex text becomes bytes, and the cipher decrypts them.
 */
package com.zennorel.tagger;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Decryptor {

	/**
	 * The seed and the result both use the platform default charset. Key or padding errors surface
	 * as one of the declared exceptions.
	 */
	public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    byte[] rawKey = getRawKey(seed.getBytes());
	    byte[] enc = toByte(encrypted);
	    byte[] result = decrypt(rawKey, enc);
	    return new String(result);
	}

	// the AES key is the MD5 hash of the seed
	private static byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException {
	    byte[] digest = MessageDigest.getInstance("MD5").digest(seed);
	    byte[] raw = new SecretKeySpec(digest, "AES").getEncoded();
	    return raw;
	}
	
	private static byte[] decrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    byte[] decrypted = cipher.doFinal(clear);
	    return decrypted;
	}

	/**
	 * Reads two hex digits per byte, so "0aff" gives 0x0A and 0xFF (-1 as a byte). An odd trailing
	 * digit is dropped, and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] toByte(String hexString) {
	    int len = hexString.length()/2;
	    byte[] result = new byte[len];
	    for (int i = 0; i < len; i++)
	    	result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
	    return result;
	}
}
