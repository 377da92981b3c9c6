/*
 * Hides the soft keyboard for the focused view of an activity, and does nothing when no view has
 * focus or the input method service is not returned.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 소프트 키보드 관련 유틸리티
 */
public class KeyboardUtils {

	/**
	 * 포커스를 가진 뷰의 소프트 키보드를 내린다.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
