/*
 * Writes messages to the Android log and drops any message whose priority is below a minimum level
 * that is fixed at construction. Each level method checks isLoggable before calling the matching
 * Log method. The two-argument forms pass a null throwable to the three-argument forms, and
 * printLog can bypass the filter with its force flag.
 */
package unnamed;

import android.util.Log;

public class AndroidLogger implements LogPrinter {

	private int minLevel;

	public AndroidLogger() {
		// By default, verbose and debug output are filtered out.
		this.minLevel = Log.INFO;
	}

	public AndroidLogger(int minLevel) {
		this.minLevel = minLevel;
	}

	@Override
	public void println(int priority, String tag, String msg) {
		this.printLog(priority, tag, msg, false);
	}

	@Override
	public void printLog(int priority, String tag, String msg, boolean force) {
		// With force set, the message is written whatever minLevel is.
		if (force || isLoggable(tag, priority))
			Log.println(priority, tag, msg);
	}

	@Override
	public void debug(String tag, String msg) {
		this.debug(tag, msg, null);
	}

	@Override
	public void debug(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, Log.DEBUG))
			Log.d(tag, msg, tr);
	}

	@Override
	public boolean isLoggable(String tag, int level) {
		// The tag is ignored, and the check relies on Android's priority constants rising from
		// VERBOSE to ERROR; with minLevel INFO (4), a DEBUG (3) message fails 4 <= 3 and is
		// dropped.
		return this.minLevel <= level;
	}

	@Override
	public void verbose(String tag, String msg) {
		this.verbose(tag, msg, null);
	}

	/**
	 * This overload and the matching info overload are not declared in LogPrinter, so they are
	 * reachable only through an AndroidLogger reference.
	 */
	public void verbose(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, Log.VERBOSE))
			Log.v(tag, msg, tr);
	}

	@Override
	public void info(String tag, String msg) {
		this.info(tag, msg, null);
	}

	public void info(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, Log.INFO))
			Log.i(tag, msg, tr);
	}

	@Override
	public void warn(String tag, String msg) {
		this.warn(tag, msg, null);
	}

	@Override
	public void warn(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, Log.WARN))
			Log.w(tag, msg, tr);
	}

	@Override
	public void error(String tag, String msg) {
		this.error(tag, msg, null);
	}

	@Override
	public void error(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, Log.ERROR))
			Log.e(tag, msg, tr);
	}

}

/**
 * What AndroidLogger implements: a log printer with a priority filter.
 */
interface LogPrinter {
	void println(int priority, String tag, String msg);
	void printLog(int priority, String tag, String msg, boolean force);
	void debug(String tag, String msg);
	void debug(String tag, String msg, Throwable tr);
	boolean isLoggable(String tag, int level);
	void verbose(String tag, String msg);
	void info(String tag, String msg);
	void warn(String tag, String msg);
	void warn(String tag, String msg, Throwable tr);
	void error(String tag, String msg);
	void error(String tag, String msg, Throwable tr);
}
