/*
 * Wraps an input stream so that each read goes straight to the wrapped stream and is then logged,
 * and the returned values are passed back unaltered. Single-byte reads are logged through Log.d,
 * which writes only when its flags are on. Buffer reads are hex-dumped by DumpHex, which writes to
 * the Android log unconditionally.
 */
package com.prirotra.gloo.debug;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends FilterInputStream {
	
	private static final String TAG = "DebugInputStream";
	
	public DebugInputStream(InputStream in) {
		super(in);
	}

	/* 
	 * This method just reads a single byte at a time!!!!
	 */
	@Override
	public int read() throws IOException {
		Log.d(TAG ,"single byte read called");
		// At end of stream this is -1, which the char cast below prints as the character 0xFFFF.
		int single = in.read();
		Log.d(TAG ,"single byte read called : " + single + " | " + (char) single);

		return single;
	}
	
	@Override
	public int read(@NonNull byte[] buffer) throws IOException {
		
		Log.d(TAG, "read buf called at " + System.currentTimeMillis());
		int bytesRead = in.read(buffer);
		DumpHex.dumpHex(buffer,"read bytes :", bytesRead);

		return bytesRead;
	}
	
	@Override
	public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
		
		Log.d(TAG , "read buf subset called at " + System.currentTimeMillis());
		int bytesRead = in.read(buffer, byteOffset, byteCount);
		DumpHex.dumpHex(buffer,"read bytes :", byteOffset, bytesRead);

		return bytesRead;
	}

	@Override
	public void close() throws IOException {
		Log.d(TAG ," >>>>>>>>>>>>>>>>>> close called at " + System.currentTimeMillis());
		in.close();
	}
	

}
