package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;

/**
 * Provides entity whose content is obtained from {@link InputStream}.
 * The content length is always reported as unknown.
 *
 */
@NotThreadSafe
public class MyInputStreamEntity extends AbstractHttpEntity implements Cloneable {
	
	/**
	 * Wraps a stream that can be read once only, so it is not repeatable and has no known length.
	 */
	String TAG = "MyInputStreamEntity";

    private InputStream content;
    private long length;

    /**
     * Creates an entity of unknown content length.
     *
     * @param in         the stream of content to be read.
     * @param contentType the content type of this entity,
     *                   or {@code null} if unknown. May be {@code null}.
     */
    public MyInputStreamEntity(final InputStream in, final String contentType) {
        super();
        this.content = Args.notNull(in, "Source input stream");
        // A negative length means unknown. HttpClient then sends the body chunked.
        this.length = -1l;
        if(contentType!=null){
        	setContentType(contentType);
        }
        Log.d(TAG, " created  entity fr input stream for type " + contentType);
    }

    /**
     * Tells that this entity is not repeatable.
     */
    public boolean isRepeatable() {
        return false;
    }

    /**
     * Returns the length of this entity.
     *
     * @return  always a negative value, the length is not known
     */
    public long getContentLength() {
        return -1l;
    }

    /**
     * Obtains the content of this entity.
     * See {@link org.apache.http.HttpEntity#getContent HttpEntity#getContent} for more
     * information.
     *
     * @return  the source input stream
     */
    public InputStream getContent() throws IOException {
        return this.content;
    }

    /**
     * Writes the entity content out to the output stream.
     *
     * @param outStream
     *            the output stream to write entity content to
     * @throws IOException
     *             if an I/O error occurs while writing to the specfied output
     *             stream
     */
    public void writeTo(final OutputStream outStream) throws IOException {
    	
    	BufferedInputStream in;
    	long bytesTot= 0l;
        Args.notNull(outStream, "Output stream");
        // Closing the buffered wrapper in finally also closes content, so a second writeTo reads a
        // closed stream.
        in=new BufferedInputStream(content);
        Log.d(TAG, " input stream entity now writing to output stream. type is " + contentType);
        try {
            int l;
            final byte[] tmp = new byte[4096];
            while ((l = in.read(tmp)) != -1) {
                outStream.write(tmp, 0, l);
                bytesTot += l;
            }
            outStream.flush();
        } finally {
            in.close();
        }
        // Skipped when the copy throws.
        Log.d(TAG, " input stream entity wrote bytes = " + bytesTot);
    }

    /**
     * Tells that this entity is streaming.
     *
     * @return  {@code true}
     */
    public boolean isStreaming() {
        return true;
    }

    /**
     * Object.clone is shallow, so a clone shares the same content stream.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
