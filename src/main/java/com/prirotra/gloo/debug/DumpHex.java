/*
 * Formats byte or int arrays as timestamped hex dumps with 15 values per row, each row followed by
 * its text with newline, carriage return and NUL shown as '~'. dumpHex sends the result to the
 * Android log, while returnHex returns it as a string. Both rewrite the shared static date fields
 * on every call, so those fields hold the last call's time. Both turn any exception into an error
 * log line.
 */
package com.prirotra.gloo.debug;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DumpHex {
	public DumpHex() {

	}

	static private String TAG = "DumpHex";
	
	public static SimpleDateFormat  formatter;
	public static Date today;

	public static String output_date;

	public static void dumpHex(byte[] buf, String desc) {

		if (buf == null) return;

		dumpHex(buf, desc, buf.length);
	}

	public static void dumpHex(byte[] buf, String desc, int buf_len) {

		dumpHex(buf, desc, 0, buf_len);
		
	}

	public static void dumpHex(byte[] buf, String desc, int byteOffset, int buf_len) {

		if (buf == null) return;

		String tmp = null;
		int i, cnt = 0;
		try {

			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);
			today = Calendar.getInstance().getTime();

			output_date = formatter.format(today);

			StringBuffer buffer = new StringBuffer(desc + ": " + output_date + " - length= " + buf_len + "\n");

			// A row's text is appended only when the next row starts, at i = 15, 30 and so on; cnt
			// records where the last unprinted row begins, and that final partial or full row is
			// emitted after the loop.
			for (i = 0; i < buf_len; i++) {
				if (i % 15 == 0 && i != 0) {
					tmp = new String(buf, byteOffset + i - 15, 15).replace('\n', '~').replace('\r', '~').replace((char)0, '~');
					buffer.append(" | " + tmp + "\n");
					cnt = i;
				}

				// Taking the last three characters of "000" plus the hex plus a space yields two
				// hex digits and a space, also for negative bytes: -1 gives "ffffffff", which ends
				// as "ff ".
				tmp = new String("000" + Integer.toHexString(buf[byteOffset + i]) + " ");
				buffer.append(tmp.substring(tmp.length() - 3, tmp.length()));
			}	

			if (buf_len > 0) {
				tmp = new String(buf, byteOffset + cnt, buf_len - cnt).replace('\n', '~').replace('\r', '~').replace((char)0, '~');
				String extraSpaces = "";
				// Pads a short last row so its text column lines up: with 20 bytes the last row
				// holds 5 values, and (15 - 5) * 3 = 30 spaces fill the 10 missing 3-character
				// cells.
				if (buf_len % 15 != 0) extraSpaces = new String("                                                       ").substring(1, (15 - buf_len % 15) * 3 + 1);
				buffer.append(extraSpaces + " | " + tmp + "\n\n");
			}

			android.util.Log.d(TAG, buffer.toString());
		} catch (Exception e) {
			android.util.Log.e(TAG, "Exception in dumpHex:" + e.toString());
		}
	}
	
	public static String returnHex(int[] buf, String desc, int byteOffset, int buf_len) {

		if (buf == null) return "";

		String tmp = null;
		int i, cnt = 0;
		try {

			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);
			today = Calendar.getInstance().getTime();

			output_date = formatter.format(today);

			StringBuffer buffer = new StringBuffer(desc + ": " + output_date + " - length= " + buf_len + "\n");

			for (i = 0; i < buf_len; i++) {
				if (i % 15 == 0 && i != 0) {
					tmp = new String(buf, i-15, 15).replace('\n', '~').replace('\r', '~').replace((char)0, '~');
					buffer.append(" | " + tmp + "\n");
					cnt = i;
				}

				tmp = new String("000" + Integer.toHexString(buf[i]) + " ");
				buffer.append(tmp.substring(tmp.length() - 3, tmp.length()));
			}	

			if (buf_len > 0) {
				tmp = new String(buf, cnt, buf_len - cnt).replace('\n', '~').replace('\r', '~').replace((char)0, '~');
				String extraSpaces = "";
				if (buf_len % 15 != 0) extraSpaces = new String("                                                       ").substring(1, (15 - buf_len % 15) * 3 + 1);
				buffer.append(extraSpaces + " | " + tmp + "\n\n");
			}

			return buffer.toString();
		} catch (Exception e) {
			android.util.Log.e(TAG, "Exception in dumpHex:" + e.toString());
		}
		
		return "";
	}
}
