package util;

import android.util.Log;

import kr.or.zalsalin.cubecalllite.common.CubeCallLiteApplication;

/**
 * 로그 관리 클래스
 */
public class Logger {
	/**
	 * Prepares the message to be written to log.
	 * 
	 * @param message
	 *            Original message passed to the log.
	 * @return Prepared message for log.
	 */
	private static String formatMessage(String message) {
		// Index 4 is the caller of the public log method. Adding another wrapper layer around
		// formatMessage would report the wrong class and method.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String className = stackTraceElements[4].getFileName().replace(".java", "");
		String methodName = stackTraceElements[4].getMethodName();
		return "[" + className + "::" + methodName + "] " + message;
	}

	/**
	 * Logs debug message.
	 * 
	 * @param message
	 *            Debug message
	 */
	public static void logDebug(String message) {
        // Every level is suppressed unless the app is debuggable, and all levels use the single
        // tag "A-Call".
        if(CubeCallLiteApplication.isDebuggable()){
            Log.d("A-Call", formatMessage(message));
        }
	}

	/**
	 * Logs error message.
	 * 
	 * @param message
	 *            Error message
	 */
	public static void logError(String message) {
        if(CubeCallLiteApplication.isDebuggable()){
            Log.e("A-Call", formatMessage(message));
        }

	}

	/**
	 * Logs error message.
	 * 
	 * @param message
	 *            Error message
	 * @param e
	 *            Exception throwable
	 */
	public static void logErrorWithThrowable(String message, Throwable e) {
        if(CubeCallLiteApplication.isDebuggable()){
            Log.e("A-Call", formatMessage(message), e);
        }
	}

	/**
	 * Logs info message.
	 * 
	 * @param message
	 *            Info message
	 */
	public static void logInfo(String message) {
        if(CubeCallLiteApplication.isDebuggable()){
            Log.i("A-Call", formatMessage(message));
        }

	}

}
