/*
 * Copies a stream into a file in the public Downloads directory, then marks the copy usable only
 * if a readable, non-empty file exists. Callers construct it, retrieve, read the path and finally
 * delete the copy; getfilePath stays null until retrieval succeeds. The uri and parent fields are
 * not set by the constructor or the methods here. Static helpers resolve a media URI to a path
 * through MediaStore's DATA column, sort URIs into local file or cloud content, and guess an
 * extension from a MIME type.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * a CloudFile copies a content uri or an InputStream into a file in the public Downloads directory
 *  
 *  To construct one, supply an InputStream, the short file name to write and the contentType.
 *  
 *  Once locally retrieved, you can get the path using getfilePath()
 *  When finished, call destroyLocalCopy() so that the file is deleted
 */


public class CloudFile {
      
    static String TYPE_JPG =  "image/jpeg";
    static String TYPE_PNG =  "image/png";
    static String TYPE_GIF =  "image/gif";
    /**
     * Resolved once, when the class loads.
     */
    public static File DOWNLOADSDIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); 
         
    Activity parent =       null;
    Uri uri =               null;
    boolean retrievedLocal = false;
    File localFile =        null;
    InputStream is =        null;
    String contentType =    null;
    
    String fileExt =        ".jpg";
    String shortFileName =  "localfile.jpg";
    String fullFileName =   null;
    
    public CloudFile(InputStream passedIS, String fileNameToWrite, String inContentType) throws IOException {
        this.is =                passedIS;
        this.contentType =       inContentType;
        this.shortFileName =     fileNameToWrite;
        // The canonical Downloads path is joined with the short name with no separator added, e.g.
        // "/localfile.png" yields ".../Download/localfile.png".
        this.fullFileName =      DOWNLOADSDIR.getCanonicalPath() + shortFileName;
        // A file of this name already in Downloads is deleted before anything is written.
        File oldFile = new File(DOWNLOADSDIR, shortFileName);
        if (oldFile.exists())
            oldFile.delete();
    }


    // derive the local file name from the mime type, then retrieve into it
    public void retrieveFromCloud(String mimeType) throws IOException {
        // For example, "image/png" gives ".png" and the path Downloads + "/localfile.png". This
        // replaces the file name given to the constructor.
        this.fileExt =        makePlausibleFileExt(mimeType);
        this.shortFileName =  "/localfile"+fileExt;
        this.fullFileName =   DOWNLOADSDIR.getCanonicalPath() + shortFileName;
        
        retrieveFromCloud();
    }


    /**
     * Copies in 1000-byte chunks until read returns 0 or -1. When there is no uri and a content
     * type is known, a MIME-Version and Content-Type header and a blank line are written first. On
     * any failure both streams are closed and retrievedLocal stays false.
     */
    public void retrieveFromCloud() {
            
        // do nothing if a uri was given without an inputstream and it cannot be opened as content
        if ( uri != null  && is == null && (parent == null || !uri.getScheme().startsWith("content")))
                return;
            
        int count;
        byte data[] = new byte[1000];
        FileOutputStream output = null;
        try {
            // A uri without a stream is opened through parent's content resolver. The guard above
            // returns early unless parent is set and the scheme starts with "content".
            if (uri != null && is == null)
                is = parent.getContentResolver().openInputStream(uri);
            output = new FileOutputStream(this.fullFileName);

            if (uri == null && this.contentType != null){
                String MIME =   "MIME-Version: 1.0\nContent-Type: ";
                output.write(MIME.getBytes(), 0, MIME.length());
                output.write(this.contentType.getBytes(), 0, this.contentType.length());
                output.write("\n\n".getBytes(), 0, "\n\n".length());
            }


            do{
                count = is.read(data);
                if (count > 0)
                    output.write(data, 0, count);
            } while (count > 0);
                    
            output.flush();
            output.close();
            is.close();
        } catch (Exception immediate) {
            immediate.printStackTrace();
            try {
                if (output != null)
                    output.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        
        localFile = new File(this.fullFileName);
        
        // The header bytes count toward the length, so a header-only file still counts as
        // retrieved.
        if (localFile.exists() && localFile.isFile() && localFile.canRead() && localFile.length() > 0)
            retrievedLocal = true;
        return;
        
    }

    /**
     * Returns false without deleting when nothing was retrieved or the file is missing, not a
     * regular file, or not writable.
     */
    public boolean destroyLocalCopy(){
        if (this.localFile == null || !this.localFile.exists() || !this.localFile.isFile() || !this.localFile.canWrite())
            return false;
        this.localFile.delete();
        return true;
    }

    public boolean isLocalNow() {
        return retrievedLocal;
    }

    public String getfilePath(){
        if (!retrievedLocal || this.localFile == null)
            return null;
        return this.localFile.getPath();
    }

    /**
     * Reads the DATA column of the first row for the URI. A null or empty URI, a null cursor, no
     * row or no such column all end in null.
     */
    public static String convertMediaUriToFilePath(Activity theActivity, Uri theUri){
        if (theUri == null || "".equals(theUri.toString()))
            return null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = theActivity.getContentResolver().query(theUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String filePath = cursor.getString(column_index);
            cursor.close();
            return filePath;
        } catch (Exception oops){
            oops.printStackTrace();
            return null;
        }
    }

    

	/**
	 * True for a file-scheme URI with a path, or for any URI that MediaStore resolves to a file
	 * path.
	 */
	public static boolean isValidLocalFileURI(Activity contextActivity, Uri checkURI) {
	    if (checkURI == null || checkURI.toString().length() == 0)
            return false;
         
        // it is just a file uri?
        if (checkURI.getPath() != null && checkURI.getScheme().startsWith("file")) 
            return true;
         
        // is it really a disguised file uri?
        if (CloudFile.convertMediaUriToFilePath(contextActivity,checkURI) != null) 
            return true;

        return false;
	}

    /**
     * True only for a content URI that MediaStore cannot resolve to a path. For content URIs, this
     * and isValidLocalFileURI therefore never both return true.
     */
    public static boolean isValidCloudFileURI(Activity contextActivity, Uri checkURI){
        if (checkURI == null || checkURI.toString().length() ==0)
            return false;
        if (!checkURI.getScheme().startsWith("content"))
            return false;
        if (CloudFile.convertMediaUriToFilePath(contextActivity,checkURI) != null)
            return false;
        return true;
    }

 


    /**
     * For example, "image/jpeg" gives ".jpg" and "video/mp4" gives ".mp4". "text", with no slash,
     * or "/x", with its slash at index 0, also gives ".jpg". A null type other than the jpeg match
     * throws NullPointerException at lastIndexOf.
     */
    public static String makePlausibleFileExt(String mimeType){
        String result = ".jpg";
        if (TYPE_JPG.equalsIgnoreCase(mimeType))
            return result;
        if (mimeType.lastIndexOf('/') < 1)
            return result; 
        return "."+mimeType.substring(mimeType.lastIndexOf('/')+1);
    }
}
