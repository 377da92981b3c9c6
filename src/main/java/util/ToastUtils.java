package util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;

/**
 * 앱 Context 로 짧은 토스트를 띄운다. 백그라운드 스레드에서 불려도 메인 스레드에서 보여준다.
 */
public class ToastUtils {

	public static void showToast(final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CubeCallLiteApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
