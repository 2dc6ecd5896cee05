package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;

//this class implements the byte range request for HTTP seek. Seek is essentially like reading a file backwards and forwards.
//the content comes in via an input stream, but the requested output range is usually a subset within the input. The
//input stream is a BufferedInputStream, and the spots to return to are marked on it. If writing to the output "stream"
//in the writeTo() function fails, the input is reset to the last mark.
public class RangeStreamEntity extends AbstractHttpEntity implements Cloneable  {

    private BufferedInputStream content = null;


    private boolean isSeekableFile = false;
    String TAG = "RangeStreamEntity";
    private long overallLength = -1;
    private long respLength = -1;
    private long rangeStart = -1;
    private long rangeEnd = -1;
    private long rangeCurrent = -1;
    int BUF_SZ = 8192; //8K
    public static int RESET_SZ = 2000000; //must be >= BUF_SZ.
    File debug = new File(CloudFile.DOWNLOADSDIR.getPath() +"/RangeStream.dat");
    private JSONIntent jsonIntent = null;

    public RangeStreamEntity(JSONIntent jintent, String contentType, long start, long end, boolean lcl) throws Exception {


        this.jsonIntent = jintent;
        content = Args.notNull(jintent.getOutGoingContentStream(), "Source input stream");



        if (content != null && lcl) {
            content = jintent.localizeIncomingContent(content);
            overallLength = jintent.getLocalContentLength();
            isSeekableFile = true;

        }
        else {
            overallLength = content.available();

        }







        if (contentType != null) {
            setContentType(contentType);
        }

        rangeEnd = end;
        rangeStart = start;
        respLength = (end - start) + 1;
        Log.d(TAG, " created  entity fr input stream for type "+ contentType + ", overallLength="+overallLength);



    }



    @Override
    public long getContentLength() {

        return respLength;
    }

    public long getOverallLength(){
        return overallLength;

    }

    public boolean isSeekable(){
        return isSeekableFile;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }


    @Override
    public boolean isStreaming() {
        return true;
    }


     // Obtains input stream
    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return content;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException, RangeNotSatisfiableException {
        Args.notNull(stream, "Output stream");

        if (content == null) {
            throw new IOException( "Media Stream cannot be read twice ");
        }



        Log.d(TAG," Range stream entity now writing to output stream. type is "+contentType);
        Log.d(TAG,"         requested range fr: "+rangeStart+ " to:" + rangeEnd + " current marker ="+rangeCurrent);

        byte[] tmp = new byte[BUF_SZ];

        long remaining = (rangeEnd - rangeStart) + 1 ;  //+1 for the enclusiveness of the Range end value in an HTTP'ish range.

        if(remaining <0){
            Log.e(TAG, "browser/chromecast requests a negative byte range; Corrupt media file???");
            throw new RangeNotSatisfiableException( "Is this media file broken?? Does the destination device understand this format? (Browser/Chromecast requests a negative byte range.)");
        }

        Log.d(TAG," begin req for " + remaining + " bytes. currRange index is "+rangeCurrent);

        // Avoids arithmetic overflow. An int is never big enough to hold an
        // entire stream, but a long can hold a value that is beyond int.MaxValue.
        if (remaining > tmp.length)
            remaining = tmp.length;
        int len = (int) remaining;

        long overflowcnt = 0;
        long markLoc = rangeCurrent;

        content.mark(RESET_SZ);
        while ((len = content.read(tmp, 0, len)) != -1) {

            if(len < remaining)
                Log.d(TAG, "partial buffer of "+len+" bytes at curr "+rangeCurrent);


            try {
                //we are filling range: either first half, 2nd half, or both
                if (rangeCurrent >= rangeStart && rangeCurrent <=rangeEnd) {
                    stream.write(tmp, 0, len);
                }
                //this happens at 1st chunk at the beghin (prefix: has range start) or at last chunk (postix: has range end)
                else if (rangeCurrent + len >= rangeStart) {
                    int offset = (int) (rangeStart - rangeCurrent) - 1; //sometimes it starts 1 lower than start. I hope the rounding down is valid...
                    int cnt = len - offset;

                    Log.d(TAG, "curr " + rangeCurrent + ", st=" + rangeStart + ", end=" + rangeEnd + ", reqbytes=" + remaining + ", len=" + len);
                    Log.d(TAG, " offset="+offset+", cnt="+cnt);

                    Log.d(TAG, "write partial buffer of " + cnt + " bytes");
                    stream.write(tmp, offset, cnt);
                } //else we don't have anything to write in this byte range.

                //check our overflow and save media location checkpoint mark if necessary.
                if (overflowcnt % RESET_SZ + len > RESET_SZ) {
                    content.mark(RESET_SZ);
                    markLoc = rangeCurrent+len;
                    Log.d(TAG, "mark : " + (overflowcnt + len));

                }


            } catch (IOException e) {
                content.reset();
                rangeCurrent = markLoc; //fingers crossed that we dont over-run 1 circular buffer size between marks.
                Log.d(TAG, "IOException writing to output. bytes  written =" + (overflowcnt + len) +  ",  stream reset");

                throw new IOException(e);
            }


            overflowcnt += len;
            rangeCurrent += len;
            if(rangeCurrent > rangeEnd)
                break;

            //toss any stray bytes that are > rangelen to end of the range.
            remaining = rangeEnd - rangeCurrent;


            if (remaining  > tmp.length)
                remaining = tmp.length;
            else if (remaining <= 0)
                break;
            len = (int) remaining;



        }

        stream.flush();
        Log.d(TAG," Range stream entity wrote bytes = "+overflowcnt+", for request fr :"+rangeStart+ " to: " + rangeEnd);

        //at the end of stream, we reset the Range Marker back to the beginning of the media stream.
        //we also have to close & reopen the media file since the underlying InputStream doesn't have
        //an effective "seek to beginning" operation.
        if(len == -1) {
            Log.d(TAG,"EOF is reached on range stream. Closing & reopening inputstream.");
            content.close();
            rangeCurrent = -1;
            try {
                content = jsonIntent.reopenOutgoingContentStream();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }


    }








    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getRangeCurrent() {
        return rangeCurrent;
    }


    //if the new range starts at or before the current position, the input stream
    //is reopened from the beginning.
    public void setRange(long rStart, long rEnd) throws IOException {
        rangeStart = rStart;
        rangeEnd = rEnd;
        respLength = (rangeEnd - rangeStart) + 1;
        if(rangeStart<=rangeCurrent) {

            rangeCurrent = -1;
            try {
                content.close();
                content = jsonIntent.reopenOutgoingContentStream();
            }
            catch(Exception e){
                e.printStackTrace();
                throw new RangeNotSatisfiableException("Media stream is not repeatable due to Android Content Provider security restriction, Try re-sharing from the source app.");

            }


        }
    }
}
