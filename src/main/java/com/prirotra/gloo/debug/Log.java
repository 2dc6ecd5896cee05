package com.prirotra.gloo.debug;

import com.prirotra.gloo.CloudFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static logger; logcat output and file output are switched separately, and file lines are
 * prefixed with a timestamp.
 */
public class Log {

	/**
	 * Both outputs are off until setDebug or direct assignment turns them on.
	 */
	public static boolean LOGCAT = false;
	public static boolean LOGTOFILE = false;

	public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);

	static Calendar cal = Calendar.getInstance();
	static File logFile;
	static BufferedWriter buf;

	static {
		// The log file is opened for appending when the class loads; if that fails, buf stays
		// null and appendLog silently does nothing.
		try {
			// Create file
			String logFilePath = CloudFile.DOWNLOADSDIR.getCanonicalPath();

			logFile = new File(logFilePath + "/AirShare.log");
			// Although the writer is buffered, appendLog flushes after every line, so entries
			// reach the file even if the process dies.
			buf = new BufferedWriter(new FileWriter(logFile, true), 8192);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void setDebug(boolean debug) {
		LOGTOFILE = debug;
		LOGCAT = debug;
	}
	
	public static void requestStackTrace () {
		if (LOGCAT) {
		try {
		// The new Exception only captures the caller's stack.
		d("STACK-TRACE", " deed done by :\n" +  android.util.Log.getStackTraceString(new Exception()));
		} catch (Exception ex) {}
		}
	}

	/**
	 * Info Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void i(String tag, String text) {
		if (LOGCAT) {
			android.util.Log.i(tag, text);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Error Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void e(String tag, String text) {
		if (LOGCAT) {
			android.util.Log.e(tag, text);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Error Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void e(String tag, String text, Throwable cause) {
		if (LOGCAT) {
			android.util.Log.e(tag, text, cause);
		}
		if (LOGTOFILE) {
			// The cause goes only to logcat; the file gets just the tag and the text.
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Debug Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void d(String tag, String text) {
		if (LOGCAT) {
			android.util.Log.d(tag, text);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Verbose Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void v(String tag, String text) {
		if (LOGCAT) {
			android.util.Log.v(tag, text);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Warning Log
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param text
	 *            The log text.
	 */
	public static void w(String tag, String text) {
		if (LOGCAT) {
			android.util.Log.w(tag, text);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

	/**
	 * Standard Exception Report.
	 * 
	 * @param tag
	 *            The TAG for the log
	 * @param e
	 *            The exception to report
	 */
	public static void printStackTrace(String tag, Exception e) {

		// The trace is rendered to a string once so the same text can go to both the file and
		// logcat.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();

		if (LOGTOFILE) {
			appendLog(tag + " : :" + stacktrace);
		}
		if (LOGCAT) {
			android.util.Log.d(tag, stacktrace);
		}

	}

	public static void appendLog(String log) {
		if (log == null)
			return;
		if (buf == null)
			return;
		// The file is created and opened again if it no longer exists; a failure there is only
		// printed.
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
				buf.close();
				buf = new BufferedWriter(new FileWriter(logFile, true), 8192);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Calendar is read again on each call so the line carries the time of writing.
			cal = Calendar.getInstance();

			buf.append(formatter.format(cal.getTime()) + " : " + log);
			buf.newLine();
			buf.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The exception goes only to logcat; the file gets just the tag and the text.
	 */
	public static void d(String tag, String text, SocketException e) {
		if (LOGCAT) {
			android.util.Log.d(tag, text, e);
		}
		if (LOGTOFILE) {
			appendLog(tag + " : " + text);
		}
	}

}
