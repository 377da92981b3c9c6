package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption keyed by a name: text encrypted by an instance can only be decrypted by an
 * instance of the same name. The output is Base64 text (IV followed by the cipher text and its tag).
 */
public class SimpleCrypto {
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecretKeySpec key;

	private SimpleCrypto(String name) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SimpleCrypto getInstance(String name) {
		return new SimpleCrypto(name);
	}

	public String encrypt(String original) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));

			byte[] output = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, output, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(output, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for text that was not made by encrypt of an instance with the same name.
	 */
	public String decrypt(String encrypted) {
		try {
			byte[] input = Base64.decode(encrypted, Base64.NO_WRAP);
			if (input.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
