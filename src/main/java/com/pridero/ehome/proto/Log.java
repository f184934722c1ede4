package com.pridero.ehome.proto;

/**
 * 日志输出类，所有的输出都封装在此来控制。
 */
public class Log 
{
	/**
	 * 调试输出开关，修改此处可以开关全部DEBUG输出。总开关。
	 */
	public static boolean DEBUG = true;
	

	/** TAG which will in ADT log. */
	protected final static String TAG = "i+Home";

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 *            see android.util.Log.v(final String tag, final String msg)
	 */
	public static void v(final String msg) 
	{
		// DEBUG gates every method here, including e(), so clearing it silences all output.
		// LogCatListener captures only the "i+Home" tag, so TAG must keep matching that filter.
		if (DEBUG)
			android.util.Log.v(TAG, buildMessage(msg));
	}

	/**
	 * Send a VERBOSE log message and log the exception.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param thr
	 *            The exception which you would like logged.
	 * <p>
	 * see android.util.Log.v(final String tag, final String msg, final Throwable thr)
	 */
	public static void v(final String msg, final Throwable thr) 
	{
		if (DEBUG)
			android.util.Log.v(TAG, buildMessage(msg), thr);
	}

	/**
	 * see android.util.Log.d(final String tag, final String msg)
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(final String msg) 
	{
		if (DEBUG)
			android.util.Log.d(TAG, buildMessage(msg));
	}

	/**
	 * see android.util.Log.d(final String tag, final String msg, final Throwable thr)
	 * @param msg
	 *            The message you would like logged.
	 * @param thr
	 *            The exception which you would like logged.
	 */
	public static void d(final String msg, final Throwable thr) 
	{
		if (DEBUG)
			android.util.Log.d(TAG, buildMessage(msg), thr);
	}

	/**
	 * see android.util.Log.i(final String tag, final String msg)
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(final String msg) 
	{
		if (DEBUG)
			android.util.Log.i(TAG, buildMessage(msg));
	}

	/**
	 * see android.util.Log.i(final String tag, final String msg, final Throwable thr)
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param thr
	 *            The exception which you would like logged.
	 */
	public static void i(final String msg, final Throwable thr) 
	{
		if (DEBUG)
			android.util.Log.i(TAG, buildMessage(msg), thr);
	}

	/**
	 * see android.util.Log.e(final String tag, final String msg)
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void e(final String msg) 
	{
		if (DEBUG)
			android.util.Log.e(TAG, buildMessage(msg));
	}

	/**
	 * see android.util.Log.w(final String tag, final String msg)
	 * 
	 * @param msg The message you would like logged.
	 */
	public static void w(final String msg) 
	{
		if (DEBUG)
			android.util.Log.w(TAG, buildMessage(msg));
	}

	public static void w(final String msg, final Throwable thr) 
	{
		if (DEBUG)
			android.util.Log.w(TAG, buildMessage(msg), thr);
	}

	public static void w(final Throwable thr) 
	{
		// Logs with an empty message, but the line still carries the caller prefix.
		if (DEBUG)
			android.util.Log.w(TAG, buildMessage(""), thr);
	}

	/**
	 * see android.util.Log.e(final String tag, final String msg, final Throwable thr)
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param thr
	 *            The exception which you would like logged.
	 */
	public static void e(final String msg, final Throwable thr) 
	{
		if (DEBUG)
			android.util.Log.e(TAG, buildMessage(msg), thr);
	}

	/**
	 * Frame [0] is buildMessage, [1] the Log method, and [2] its caller. This only holds when a
	 * public Log method calls buildMessage directly. Adding another wrapper layer would name the
	 * wrong caller.
	 */
	protected static String buildMessage(final String msg) 
	{
		// prefix the message with the calling class and method
		StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];

		return caller.getClassName() + "." + caller.getMethodName() + "(): "
			+ msg;
	}
	
}
