/*
 * Provides two ciphers that share one CBC/PKCS5Padding routine. The AES key is fixed at
 * construction from the SHA-256 of user name, storage code and phone number. The triple DES key is
 * passed by the caller on each call. encrypt and decrypt serve both ciphers and differ only by
 * algorithm name and block size; each output starts with a fresh random IV that decrypt reads
 * back. Static helpers turn SHA-256 digests into hex strings for message hashes and database file
 * names, and wrap BCrypt.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;

import org.mindrot.jbcrypt.BCrypt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the user's local store, keyed from user name, storage code and phone number, and
 * triple DES with a given 24-byte key for the messages to the RoamPay server. Each cipher text
 * starts with its random IV.
 */
public class Crypto {

	/**
	 * One generator shared by every instance for all IVs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private final byte[] aesKey;

	public Crypto(Context context, String username, String storageCode, String phoneNumber)
			throws NoSuchAlgorithmException {
		// The parts are joined by newlines, and a null storage code or phone number becomes empty,
		// so null and "" give the same key. SHA-256 yields 32 bytes, so AES runs with a 256-bit
		// key.
		aesKey = sha256(username + "\n" + (storageCode == null ? "" : storageCode) + "\n"
				+ (phoneNumber == null ? "" : phoneNumber));
	}

	public byte[] encryptAesData(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// 16 is the AES block size, and therefore the IV length.
		return encrypt("AES", 16, data, aesKey);
	}

	public byte[] decryptAesData(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return decrypt("AES", 16, data, aesKey);
	}

	public byte[] encryptDesData(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// Triple DES has an 8-byte block, so its IV is 8 bytes.
		return encrypt("DESede", 8, data, key);
	}

	public byte[] decryptDesData(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return decrypt("DESede", 8, data, key);
	}

	private static byte[] encrypt(String algorithm, int blockSize, byte[] data, byte[] key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		byte[] iv = new byte[blockSize];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
		// PKCS5 always adds padding. With AES, 5 bytes of data give a 16-byte body, while 16 bytes
		// give 32 because a full block still gets a padding block.
		byte[] body = cipher.doFinal(data);
		// copyOf lengthens the IV with zeros to the full size, and the body is then copied in from
		// offset blockSize. For 5 bytes of AES data the result is 16 + 16 = 32 bytes.
		byte[] result = Arrays.copyOf(iv, blockSize + body.length);
		System.arraycopy(body, 0, result, blockSize, body.length);
		return result;
	}

	private static byte[] decrypt(String algorithm, int blockSize, byte[] data, byte[] key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		// Input shorter than one block cannot hold the IV that encrypt put in front.
		if (data.length < blockSize) {
			throw new IllegalBlockSizeException("no IV");
		}
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		// The first blockSize bytes are the IV, and the rest is the cipher body.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
				new IvParameterSpec(data, 0, blockSize));
		return cipher.doFinal(data, blockSize, data.length - blockSize);
	}

	private static byte[] sha256(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// Formatter treats a Byte as unsigned for %x, so -1 becomes "ff" and each byte gives
			// two lowercase digits; a SHA-256 digest gives 64 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * The HASH field over a URL string: SHA-256 in hex.
	 */
	public static String hashString(String urlString) throws NoSuchAlgorithmException {
		// CommonFunction.isValidHash compares this value with a reply's HASH field, computed over
		// the reply's other fields.
		return toHex(sha256(urlString));
	}

	/**
	 * The database file name of a user.
	 */
	public static String hashDbString(String username) throws NoSuchAlgorithmException {
		// The "db:" prefix makes this digest differ from hashString of the bare name. The result
		// is 64 hex characters followed by ".db".
		return toHex(sha256("db:" + username)) + ".db";
	}

	public static String bCryptHash(String password, String salt) {
		// salt must be a BCrypt salt string such as bCryptGensalt returns, and hashpw reads the
		// cost from it.
		return BCrypt.hashpw(password, salt);
	}

	public static String bCryptGensalt(int rounds) {
		// rounds is the log2 of the cost, so each step up doubles the work.
		return BCrypt.gensalt(rounds);
	}
}
