/*
 * Wraps an HTTP entity so that writing its body reports progress as a percentage to a listener.
 * writeTo routes the wrapped entity's output through a ProgressOutputStream, which counts bytes on
 * every write and calls the listener after each one.
 */
package com.prirotra.gloo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class HttpEntityProgressWrapper extends HttpEntityWrapper {

    private ProgressListener progressListener;
    private long size = 0;

    public HttpEntityProgressWrapper(HttpEntity entity, ProgressListener progressListener, long size) {
        super(entity);

        this.progressListener = progressListener;
        this.size = size;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A content length below 1 falls back to the constructor's size as the percentage base; a
        // stream that already reports progress is reused so bytes are not counted twice.
        if (getContentLength() < 1) {
            this.wrappedEntity.writeTo(
                    out instanceof ProgressOutputStream
                            ? out
                            : new ProgressOutputStream(out, this.progressListener, this.size)
            );
        }else{
	        this.wrappedEntity.writeTo(
	                out instanceof ProgressOutputStream
	                        ? out
	                        : new ProgressOutputStream(out, this.progressListener, this.getContentLength())
	        );
        }
    }


    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener progressListener;
        private long transferred;
        private long total;

        public ProgressOutputStream(OutputStream out, ProgressListener progressListener, long size) {
            super(out);
            this.progressListener = progressListener;
            this.transferred = 0;
            this.total = size;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.progressListener.transferred(this._getCurrentProgress());
        }

        /**
         * Forwards the whole chunk in one call rather than FilterOutputStream's per-byte loop, and
         * reports once per chunk.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            this.progressListener.transferred(this._getCurrentProgress());
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            this.transferred += buffer.length;
            this.progressListener.transferred(this._getCurrentProgress());
        }

        private float _getCurrentProgress() {
            // For example 500 of 2000 bytes gives 25.0; with a total of 0 the float division
            // yields NaN or infinity instead of throwing.
            return ((float) this.transferred/this.total * 100);
        }
    }
    
    /**
     * Called with the percentage after each write, on the thread doing the writing.
     */
    public interface ProgressListener {
    	void transferred(float num);
    }
}
