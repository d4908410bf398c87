package com.valravik.android.utils;

public final class Log {
    public static final String TAG = "Pyze Android Agent";
    /**
     * Levels run from 1 (Minimal) to 4 (All); every check below also needs sEnabled.
     */
    private static int sLogLevel = 1;
	private static boolean sEnabled = false;

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void setEnabled(boolean isEnabled) {
		Log.sEnabled = isEnabled;

	}
	/**
	 * An unknown name leaves the current level as it is.
	 */
	public static void setLogLevel (String logLevel) {
		if ("PyzelogLevelMinimal".equalsIgnoreCase(logLevel)) {
			sLogLevel = 1;
		}
		else if ("PyzelogLevelErrors".equalsIgnoreCase(logLevel)) {
			sLogLevel = 2;
		} else if ("PyzelogLevelWarnings".equalsIgnoreCase(logLevel)) {
			sLogLevel = 3;
		} else if ("PyzelogLevelAll".equalsIgnoreCase(logLevel)) {
			sLogLevel = 4;
		}
	}
    /**
     * Prevent instantiation
     */
    private Log() {
    }
    /**
     * Is the logging enabled
     *
     * @return whether the logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return sEnabled;
    }
    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int d(final String msg) {
        // Debug output needs level 3 or more (Warnings or All).
        if (sEnabled && sLogLevel >= 3)
            return android.util.Log.d(TAG, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int d(final String tag, final String msg) {
        if (sEnabled && sLogLevel >= 3)
            return android.util.Log.d(tag, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int d(final String msg, final Throwable tr) {
        if (sEnabled && sLogLevel >= 3)
            return android.util.Log.d(TAG, msg, tr);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int d(final String tag, final String msg, final Throwable tr) {
        if (sEnabled && sLogLevel >= 3)
            return android.util.Log.d(tag, msg, tr);
        else
            return 0;
    }
    /**
     * Send an {@link android.util.Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int i(final String msg) {
        // Info output depends only on sEnabled, so the level setting never hides it.
        if (sEnabled)
            return android.util.Log.i(TAG, msg);
        else
            return 0;
    }
    /**
     * Send an {@link android.util.Log#INFO} log message.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int i(final String tag, final String msg) {
        if (sEnabled)
            return android.util.Log.i(tag, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int i(final String msg, final Throwable tr) {
        if (sEnabled)
            return android.util.Log.i(TAG, msg, tr);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int i(final String tag, final String msg, final Throwable tr) {
        if (sEnabled)
            return android.util.Log.i(tag, msg, tr);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int w(final String msg) {
        // Warnings, like info, are shown at every level once logging is enabled.
        if (sEnabled)
            return android.util.Log.w(TAG, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int w(final String tag, final String msg) {
        if (sEnabled)
            return android.util.Log.w(tag, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int w(final String msg, final Throwable tr) {
        if (sEnabled)
            return android.util.Log.w(TAG, msg, tr);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int w(final String tag, final String msg, final Throwable tr) {
        if (sEnabled)
            return android.util.Log.w(tag, msg, tr);
        else
            return 0;
    }
    /**
     * Send an {@link android.util.Log#ERROR} log message.
     *
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int e(final String msg) {
        // Error output needs level 2 or more (Errors, Warnings or All).
        if (sEnabled && sLogLevel >= 2)
            return android.util.Log.e(TAG, msg);
        else
            return 0;
    }
    /**
     * Send an {@link android.util.Log#ERROR} log message.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int e(final String tag, final String msg) {
        if (sEnabled && sLogLevel >= 2)
            return android.util.Log.e(tag, msg);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     *
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int e(final String msg, final Throwable tr) {
        if (sEnabled && sLogLevel >= 2)
            return android.util.Log.e(TAG, msg, tr);
        else
            return 0;
    }
    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     *
     * @param tag Used to identify the source of a log  message.  It usually identifies the class or activity  where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log.
     * @return the number of bytes written or zero  if  no
     * log was written, e.g. due to the fact that logging has been disabled.
     */
    public static int e(final String tag, final String msg, final Throwable tr) {
        if (sEnabled && sLogLevel >= 2)
            return android.util.Log.e(tag, msg, tr);
        else
            return 0;
    }
	/**
	 * Any value other than 1, 2 or 3 is reported as All; setLogLevel only ever stores 1 to 4.
	 */
	public static String getCurrentLogLevel() {
		if (sLogLevel == 1) {
			return "PyzelogLevelMinimal";
		} else if (sLogLevel == 2) {
			return "PyzelogLevelErrors";
		} else if (sLogLevel == 3) {
			return "PyzelogLevelWarnings";
		} else {
			return "PyzelogLevelAll";
		}
	}
}
