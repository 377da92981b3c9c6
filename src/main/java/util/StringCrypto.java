package util;

import crypto.SimpleCrypto;

/**
 * 문자열을 암호화하거나 복호화한다.
 */
public class StringCrypto {

	/**
	 * 주어진 문자열을 암호화한다.
	 * @param original 원본 문자열
	 * @return 암호화된 문자열
	 */
	public static String encrypt(String original){
		// The instance is keyed by this class's name, so encrypt and decrypt must both go through
		// this class to match.
		SimpleCrypto simple = 
			SimpleCrypto.getInstance(StringCrypto.class.getName());
		return simple.encrypt(original);
	}

	/**
	 * 주어진 문자열을 복호화한다.
	 * @param encrypted 암호화된 문자열
	 * @return 복호화된 문자열
	 */
	public static String decrypt(String encrypted){
		SimpleCrypto simple = 
			SimpleCrypto.getInstance(StringCrypto.class.getName());
		String decrypted = simple.decrypt(encrypted);
		// Whatever StringUtils.isEmpty treats as empty comes back as "".
		return StringUtils.isEmpty(decrypted)? "" : decrypted;
    }
}
