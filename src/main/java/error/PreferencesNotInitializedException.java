package error;

/**
 * PrefsUtil 이 init 전에 사용되었을 때의 예외
 */
public class PreferencesNotInitializedException extends RuntimeException {

	public PreferencesNotInitializedException() {
		super("PrefsUtil is used before PrefsUtil.init(Context) was called");
	}
}
