package util;

/**
 * 한글 초성 유틸리티
 */
public class ChosungUtil {

	private static final char[] CHOSUNG = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	/**
	 * 한글 음절은 초성으로 바꾸고 나머지 문자는 그대로 둔다.
	 * 예: "홍길동" -> "ㅎㄱㄷ", "kim" -> "kim"
	 */
	public static String getInitial(String text) {
		StringBuilder initial = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c >= 0xAC00 && c <= 0xD7A3) {
				// 음절 = 0xAC00 + (초성 * 21 + 중성) * 28 + 종성
				initial.append(CHOSUNG[(c - 0xAC00) / (21 * 28)]);
			} else {
				initial.append(c);
			}
		}
		return initial.toString();
	}
}
