/*
 * Encrypts and decrypts strings with AES-128 in CBC mode; both directions derive the key from the
 * seed, so decrypt needs the seed encrypt used. encrypt puts a fresh random IV before the cipher
 * text, and decrypt reads the first 16 bytes back as that IV.
 */
package com.brivaria.gochat.yahoomessenger.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.brivaria.gochat.tools.JavaTools;

/**
 * AES encryption of the remembered password. The key is derived from the seed with SHA-256; the
 * result is the random IV followed by the cipher text, in hexadecimal.
 */
public class SimpleCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV on each call makes equal cleartexts encrypt to different strings.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte cleartext gives 16 cipher
		// bytes and a 32-byte result.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return JavaTools.toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = fromHex(encrypted);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// Only the first 16 digest bytes are kept, giving a 128-bit key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	private static byte[] fromHex(String hex) {
		// Two hex digits make one byte; an odd final digit is dropped by the integer division.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
