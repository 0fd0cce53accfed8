/*
 * Wraps a SharedPreferences so strings and longs go in and out as ciphertext: encrypt prefixes a
 * fresh IV to the AES-CBC body, decrypt splits them again. Getters return their default whenever a
 * value is missing, undecodable, fails to decrypt or, for longs, is not a number. Writes go
 * through EncryptedEditor and persist only on its commit.
 */
package com.ralnora.minimap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted (Base64, random IV first) with a key
 * derived from the device's ANDROID_ID and the package name.
 */
public class EncryptedPreferences {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SharedPreferences prefs;
	private final SecretKeySpec key;

	public EncryptedPreferences(Context context, SharedPreferences prefs) {
		this.prefs = prefs;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((androidId + context.getPackageName()).getBytes("UTF-8"));
			// The first 16 of SHA-256's 32 bytes make an AES-128 key; a different ANDROID_ID or
			// package name gives another key, under which stored values read as defaults.
			this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks the raw entry only: true even for a value that will not decrypt, whose getter still
	 * returns the default.
	 */
	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public String getString(String key, String defValue) {
		String value = decrypt(prefs.getString(key, null));
		return value != null ? value : defValue;
	}

	public long getLong(String key, long defValue) {
		// Longs are stored as their decimal text, encrypted like strings.
		String value = decrypt(prefs.getString(key, null));
		if (value == null) return defValue;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public EncryptedEditor newEditor() {
		return new EncryptedEditor();
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[16];
			// A new IV on each call, so writing the same value twice stores different text.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text, or null when missing or not decryptable. */
	private String decrypt(String stored) {
		if (stored == null) return null;
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			// The first 16 bytes are the IV; 16 or fewer leave no ciphertext, so null.
			if (in.length <= 16) return null;
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Editor that encrypts the values it puts. */
	public class EncryptedEditor {
		/**
		 * One Editor per EncryptedEditor, taken from the wrapped prefs; nothing is written until
		 * commit.
		 */
		private final SharedPreferences.Editor editor = prefs.edit();

		public EncryptedEditor putEncryptedString(String key, String value) {
			editor.putString(key, encrypt(value));
			return this;
		}

		public EncryptedEditor putEncryptedLong(String key, long value) {
			editor.putString(key, encrypt(String.valueOf(value)));
			return this;
		}

		public EncryptedEditor removeKey(String key) {
			editor.remove(key);
			return this;
		}

		public boolean commit() {
			return editor.commit();
		}
	}
}
