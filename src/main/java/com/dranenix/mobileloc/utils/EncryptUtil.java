package com.dranenix.mobileloc.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption: AES/CBC/PKCS5Padding with a random IV, the text being URL-safe Base64
 * (no padding, no wrap) of IV + cipher text. Transfer passwords and JSON parameters use the app key
 * the server shares; the password kept in the prefs uses a local key.
 */
public class EncryptUtil {
	private static final byte[] APP_KEY = "dRnX#mLoc$2013k!".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] LOCAL_KEY = "mL0c.l0cal/Pwd#7".getBytes(StandardCharsets.US_ASCII);
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/** Password sent to the server (login, register, change password). */
	public static String encryptTransferPwd(String pwd) {
		return encrypt(APP_KEY, pwd);
	}

	/** JSON sent as a request parameter. */
	public static String encryptJsonParam(String json) {
		return encrypt(APP_KEY, json);
	}

	/** Password kept in the prefs; decryptLocalPwd gives it back. */
	public static String encryptLocalPwd(String pwd) {
		return encrypt(LOCAL_KEY, pwd);
	}

	/** The stored password, or null when nothing (or something unreadable) is stored. */
	public static String decryptLocalPwd(String stored) {
		if (stored == null)
			return null;
		try {
			byte[] all = Base64.decode(stored, FLAGS);
			byte[] iv = new byte[16];
			System.arraycopy(all, 0, iv, 0, 16);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOCAL_KEY, "AES"), new IvParameterSpec(iv));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static String encrypt(byte[] key, String text) {
		if (text == null)
			return null;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[16 + enc.length];
			System.arraycopy(iv, 0, all, 0, 16);
			System.arraycopy(enc, 0, all, 16, enc.length);
			return Base64.encodeToString(all, FLAGS);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
