package util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * 문자열 관련 유틸리티
 */
public class StringUtils {

	/**
	 * null 이거나 "" 이면 비어 있는 것으로 본다.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 전화번호의 서식(공백, -, ., 괄호, 앞의 +)을 지우고 숫자, *, # 만 남긴다.
	 * 예: "+82 10-1234-5678" -> "821012345678"
	 */
	public static String normalizePhoneNumber(String number) {
		if (number == null) return "";
		return number.replaceAll("[^0-9*#]", "");
	}

	/**
	 * text 안의 query 를 대소문자 구분 없이 모두 찾아 앱의 강조색으로 칠한다.
	 * text 가 null 이면 "" 를 돌려준다.
	 */
	public static CharSequence highlight(String query, String text) {
		if (text == null) return "";
		SpannableString spannable = new SpannableString(text);
		if (isEmpty(query)) return spannable;

		String lowerText = text.toLowerCase(Locale.getDefault());
		String lowerQuery = query.toLowerCase(Locale.getDefault());
		int start = lowerText.indexOf(lowerQuery);
		while (start >= 0) {
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#00aeec")),
					start, start + lowerQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
		}
		return spannable;
	}

	/**
	 * 점으로 나뉜 버전을 마디마다 수로 비교한다 ("1.10" > "1.9", "2.0" > "1.0.0"). 마디에서 숫자 뒤의
	 * 글자("0-beta")는 보지 않고, 없는 마디는 0 으로 본다. first 가 새 버전이면 양수를 돌려준다.
	 */
	public static int compareVersions(String first, String second) {
		String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			int diff = Integer.compare(versionPart(firstParts, i), versionPart(secondParts, i));
			if (diff != 0) return diff;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index) {
		String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
