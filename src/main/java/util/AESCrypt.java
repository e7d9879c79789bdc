/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, using the fixed key
 * held in KEY.
 */
package util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-128/ECB/PKCS5Padding with the project key, used by both ends (program, server, devices)
public class AESCrypt {
	private static final byte[] KEY = "IOTWorkshop@2017".getBytes();

	public static byte[] HFEncrypt(byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] HFDecrypt(byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * Any failure, including wrong padding on decrypt, returns null instead of throwing, so
	 * callers must check for null.
	 */
	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
