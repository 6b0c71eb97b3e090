/*
 * Turns a password into Base64 text of its DES cipher text and back, so that it can sit in a saved
 * task configuration. Both directions go through run, which builds and initialises a new Cipher on
 * every call, so callers share no cipher state.
 */
package com.zaltelix;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Encrypts the Jira Server password that the configurators save (marked isDES) and show in the edit
 * form, and decrypts it for the tasks. DES with the key held here; the stored form is Base64 text of
 * the UTF-8 password's cipher text.
 */
public class EncryptionHelper {

	/**
	 * ECB with PKCS5 padding fills whole 8-byte blocks: a 6-byte UTF-8 password becomes 8 cipher
	 * bytes, and an 8-byte one becomes 16.
	 */
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec("Zt4Lx9qB".getBytes(StandardCharsets.US_ASCII), "DES");

	public static String encrypt(String password) {
		return DatatypeConverter.printBase64Binary(run(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String encryptedPassword) {
		return new String(run(Cipher.DECRYPT_MODE, DatatypeConverter.parseBase64Binary(encryptedPassword)),
				StandardCharsets.UTF_8);
	}

	// The callers may throw no checked exception, so a cipher failure surfaces as a RuntimeException.
	private static byte[] run(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, KEY);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new RuntimeException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " the password", e);
		}
	}
}
