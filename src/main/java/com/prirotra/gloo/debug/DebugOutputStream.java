/*
 * Wraps an output stream and, when Log.LOGCAT is on, hex-dumps each buffer write before forwarding
 * it unchanged; close also logs the caller's stack trace.
 */
package com.prirotra.gloo.debug;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DebugOutputStream extends FilterOutputStream {

	private static final String TAG = "DebugOutputStream";

	public DebugOutputStream(OutputStream out) {
		super(out);

	}

	public void write(int oneByte) throws IOException {
		super.write(oneByte);
	}

	public void write(byte[] buffer) throws IOException {

		if (Log.LOGCAT) {
			DumpHex.dumpHex(buffer, "out buffer");
		}
		// Writes to out directly rather than through super.write, because FilterOutputStream would
		// route the array through write(byte[], int, int) and dump it a second time.
		out.write(buffer);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		byte[] buffSubset = new byte[count];

		int j = offset;
		for (int i=0; i< count; i++) {
			buffSubset[i] = buffer[j];
			j++;
		}


		if (Log.LOGCAT) {
			DumpHex.dumpHex(buffSubset, "out buffer");
		}

		out.write(buffer, offset, count);
	}
	
	public void flush () throws IOException
	{
		out.flush();
	}
	
	public void close() throws IOException
	{
		if (Log.LOGCAT) {
		Log.d(TAG , " >>>>>>>>>>>>>>>>>> close called at " + System.currentTimeMillis());
		try {
		Log.d(TAG ,"dirty deed done by :\n" +  android.util.Log.getStackTraceString(new Exception()));
		} catch (Exception ex) {}
		}
		super.close();
	}
	

}
