/*
 * clickListEnc seals any Serializable with AES/CBC, and clickListDec opens it with the same key
 * string and casts the result to RespClickList.
 */
package com.evrerio.adon.android.utils;

import com.evrerio.adon.android.entity.RespClickList;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the click list with AES under a key derived from a key string. Any failure is an
 * IOException, so a list that cannot be read back counts as unreadable.
 */
public class CryptUtils {

	private static SecretKeySpec deriveKey(String key) throws GeneralSecurityException {
		// The key bytes come from the platform's default charset.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes());
		// The first 16 of the 32 digest bytes make a 128-bit AES key, so a key string of any
		// length maps to a valid key size.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static SealedObject clickListEnc(String key, Serializable object) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key));
			// The SealedObject keeps the cipher parameters, including the IV generated at init, so
			// clickListDec needs only the key string.
			return new SealedObject(object, cipher);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static RespClickList clickListDec(String key, SealedObject sealedObject)
			throws IOException, ClassNotFoundException {
		if (sealedObject == null) {
			throw new IOException("no sealed click list");
		}
		try {
			// A wrong key usually fails in the padding check and becomes an IOException. A
			// different sealed class is not caught and surfaces as ClassCastException.
			return (RespClickList) sealedObject.getObject(deriveKey(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
