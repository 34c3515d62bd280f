/*
 * Wraps android.util.Log behind one static switch, enabled, which starts false, so nothing is
 * written until it is set. Methods without a tag take the calling class's name from the stack and
 * hand it to the tagged log* methods. The *Caught and *Exception methods turn an exception into
 * its stack trace string and write it at warn level for the verbose forms and at error level for
 * the debug forms. wtf splits long text through logChunked and writes it at assert level.
 */
package unnamed;

import android.util.Log;

/**
 * Makes filtering of log messages simple.
 */
public class Logger {
	public static boolean enabled;
	
	public static void verboseCaught(Exception e) {
		if(!enabled) return;
		// Frame 3 is taken as the caller, which holds only when the class to be tagged calls this
		// method directly; routing the call through another helper shifts the frame and changes
		// the tag.
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logWarn(className, Log.getStackTraceString(e));
	}
	
	/**
	 * Use this to automatically match the log message tag with the invoking class.
	 */
	public static void verbose(String message) {
		// This early check skips the stack walk when logging is off, even though logVerbose checks
		// again.
		if(!enabled) return;
		String 	className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logVerbose(className, message);
	}
	
	public static void verboseException(String TAG, Exception obj) {
		if(!enabled) return;
		String stackTrace = Log.getStackTraceString(obj);
		Logger.logWarn(TAG, stackTrace);
	}
	
	public static void logVerbose(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.VERBOSE, TAG, message);
	}

	public static void debugCaught(Exception e) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logError(className, Log.getStackTraceString(e));
	}
	
	public static void debug(String message) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logDebug(className, message);
	}
	
	public static void debugException(String TAG, Exception obj) {
		if(!enabled) return;
		String stackTrace = Log.getStackTraceString(obj);
		Logger.logError(TAG, stackTrace);
	}
	
	public static void logDebug(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.DEBUG, TAG, message);
	}
	
	public static void info(String message) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logInfo(className, message);
	}
	
	public static void logInfo(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.INFO, TAG, message);
	}

	public static void warn(String message) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logWarn(className, message);
	}
	
	public static void logWarn(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.WARN, TAG, message);
	}
	
	public static void error(String message) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		Logger.logError(className, message);
	}
	
	public static void logError(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.ERROR, TAG, message);
	}
	
	public static void wtf(String message) {
		if(!enabled) return;
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		logChunked(className, message);
	}
	
	public static void logAssert(String TAG, String message) {
		if(!enabled) return;
		Log.println(Log.ASSERT, TAG, message);
	}
	
	/**
	 * Logs the message in pieces of at most 3000 characters.
	 */
	public static void logChunked(String TAG, String message) {
		if(!enabled) return;
		int MAX_LOG_LENGTH = 3000;
		// Runs length/3000 + 1 times: a 6500-character message gives 0..3000, 3000..6000 and
		// 6000..6500, and an empty message logs one empty piece.
		for(int i = 0; i <= message.length() / MAX_LOG_LENGTH; i++) {
			int start = i * MAX_LOG_LENGTH;
			int end = (i+1) * MAX_LOG_LENGTH;
			end = end > message.length() ? message.length() : end;
			logAssert(TAG, message.substring(start, end));
		}
	}
	
}
