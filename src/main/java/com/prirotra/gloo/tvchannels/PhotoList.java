/*
 * Keeps a persisted set of photo entries and hands them out one at a time in rotation. init loads
 * a serialized map of short file name to JSON text from the app's files directory. It must run
 * before add or save do anything, and before getNextValidFile, which reads the shared preferences
 * that init opens. add writes a JSON entry and rewrites the whole file. getNextValidFile walks the
 * keys after the last one served, which is saved in preferences, and drops entries whose file is
 * gone.
 */
package com.prirotra.gloo.tvchannels;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoList {
	
	/**
	 * Maps short file name to the entry's JSON text; init replaces this instance with the loaded
	 * map or a fresh one.
	 */
	static ConcurrentHashMap<String, String> entries  = new ConcurrentHashMap<String, String>(60);
	private static boolean initOK = false;
	static String fName = "/photo_list.properties";
	static File internFile = null;
	static SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SharedPreferences mPrefs; 
	private static String lastKey = null;
	
	
	/**
	 * Returns true on every path, so callers cannot tell a fresh list from a loaded one. Later
	 * calls return at once because initOK stays set.
	 */
	public static boolean init(Context cxt){
		
		if(initOK) return true;
		
		 mPrefs =  cxt.getSharedPreferences(
			      "com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		//check for existing 
		internFile = new File(cxt.getFilesDir(),fName); 


		if(internFile != null && internFile.exists()){
				try{
					FileInputStream fis = new FileInputStream(internFile);
					ObjectInputStream ois = new ObjectInputStream(fis);
					entries = (ConcurrentHashMap<String, String> ) ois.readObject();
					ois.close();
					fis.close();
					initOK = true;
					return true;
				}catch(Exception x){
					x.printStackTrace();
					
					// A file that cannot be read back as a map is deleted when writable and
					// replaced by an empty list.
					if(internFile != null && internFile.canWrite()){
						internFile.delete();
					}

					entries = new ConcurrentHashMap<String, String>(30);
					initOK = true;
					return true;
				}
		}
		entries = new ConcurrentHashMap<String, String>(30);
		initOK = true;
		return true;
	}
					
	
	/**
	 * Rewrites the whole map on every change; write errors are only printed, leaving the in-memory
	 * map ahead of the file.
	 */
	static void save(){
		if(!initOK) return;
		
		try{
			FileOutputStream fos = new FileOutputStream(internFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(entries);
			oos.close();
			fos.close();
		}catch(Exception x){
			x.printStackTrace();
		}
		
	}
	
	/**
	 * JSON field names for an entry; MusicList builds its entries with the same names.
	 */
	public static String SUBJECT = "subject";
	public static String SHORTFILENAME = "shortName";
	public static String FROM = "from";
	public static String FILEURI = "uri";
	
	
	/*
	 * Stores the entry as JSON under its short file name.
	 * @fileUri the uri of the file
	 * @shortName the name of the file or link, used as the key
	 * @subject the subject line as defined in share intent ACTION_SEND 
	 * @from the sender
	 * */
	public static void add(String fileUri, String shortName,String  subject, String from){
	
		if(!initOK) return;
		
		String value = null;
				
		final JSONObject jsonj = new JSONObject();
		
		try {
			jsonj.put ( PhotoList.SUBJECT , subject == null ? "" : subject);
			jsonj.put ( PhotoList.SHORTFILENAME , shortName == null ? "" : shortName);
			jsonj.put ( PhotoList.FROM , from == null ? "" : from);
			jsonj.put ( PhotoList.FILEURI, fileUri == null ? "" : fileUri );
			
			Log.d("PhotoList", "adding file :"  + fileUri );
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		
		lastKey = shortName;
		value = jsonj.toString();
		
		// Entries are keyed by shortName, so adding a name that already exists replaces the old
		// entry; a null shortName makes ConcurrentHashMap.put throw NullPointerException.
		entries.put(shortName, value);

		save();
					
	}
		
	
	public static boolean isPhotoType(String mediaType){
		// True only for non-null strings beginning with image/, for example image/jpeg.
		return mediaType != null && mediaType.length() >= 2 && mediaType.startsWith("image/"); 
		
     }
	
	
	
	/**
	 * Example with keys a, b, c in map iteration order and b saved: the loop reaches b, takes c,
	 * and if c's file is readable saves c and returns it. With c saved, the next call wraps to a.
	 * With no saved key, the first key matches, so b is served first.
	 */
	public static File getNextValidFile(Channel chan){
		
		if(entries.isEmpty()) return null;
		
		String lastPhoto = mPrefs.getString("lastPhotoKey", null);
		//a saved key whose entry was dropped starts the walk again from the first key
		if(lastPhoto != null && !entries.containsKey(lastPhoto)) lastPhoto = null;
		
		//go through the stored photos after the last used one until a valid one is found
		
		Set<String> entrySet = entries.keySet();
		Iterator<String> keys = entrySet.iterator();
		
		
		
		boolean backAtStart = true;
		String nextKey = null;
		
		while( !entries.isEmpty() &&   keys.hasNext() ){
			String key = keys.next();
			
			if( backAtStart == true ){
				//remember the first key
				nextKey = key;
				backAtStart = false;
			}
			
			if(key.equals(lastPhoto) || lastPhoto == null ){
        						
        		try{
        			String json;
        			try{
        				// Takes the key after the match; at the end of the set the iterator throws
        				// and the first key is used instead.
        				lastPhoto = keys.next();
        				json = entries.get(lastPhoto);
        			}catch(NoSuchElementException x){
        				//end of the key set, wrap around to the first key
        				lastPhoto = nextKey;
        				json = entries.get(nextKey);
        			}
        			
        					//test the file system actually has the file and that we have permission to open the file
        					File f = PhotoList.testJsonValueForFile( json );
        					
        					if(f != null){
        						
        						SharedPreferences.Editor edit =  mPrefs.edit();
        						edit.putString("lastPhotoKey", lastPhoto);
        						// commit writes the preference synchronously, so the next call
        						// continues after this entry.
        						edit.commit();
        						
        						return f;
        					}
        					
        					//safe to remove from registry
        					if(lastPhoto != null)
        			        remove(lastPhoto);
        					//IS there any work left to do???
        					if(entries.isEmpty()) return null;
        					
        					//go to beginning and on from the key that matched, to the entry now after it
        					lastPhoto = key;
        					// A fresh iterator is needed after a removal; lastPhoto is set back to
        					// the matched key so the next pass takes whatever entry now follows
        					// it.
        					keys = entrySet.iterator();
        					backAtStart=  true;
            		
        		}catch(Exception x){
            		x.printStackTrace();
        		}
        		
        }
	}
		
		return null;	
	}
	
	/**
	 * Returns a File only when the entry's uri field, read as a path, names an existing, readable
	 * regular file. A missing field or a parse failure gives null.
	 */
	public static File testJsonValueForFile(String json){
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
		
		File f = null;
		
		if( jsonObj.has(PhotoList.FILEURI) ){
			f = new File( Uri.parse(jsonObj.getString(PhotoList.FILEURI)).getPath() );
		}
		
		if(f == null || ! f.exists() || ! f.canRead() || ! f.isFile() ) return null;
		
		return f;
		

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private static void remove( String key){
		entries.remove(key);
		save();
	}
	
	private static final int INDEX_ORIENTATION = 0;
    
    private static final String[] IMAGE_PROJECTION = new String[]{
        MediaStore.Images.ImageColumns.ORIENTATION,
    };
    
    /**
     * Reads only the image header with inJustDecodeBounds, so no pixels are loaded, and the result
     * spans 0,0 to width,height. A missing file leaves the rect all zero, and an error while
     * closing the stream is thrown to the caller.
     */
    private Rect getBitmapBounds(Uri uri, Context cxt) throws IOException {
        Rect rect = new Rect();
        InputStream is = null;
        try {
            is = cxt.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            BitmapFactory.decodeStream(is, null, options);
            rect.right = options.outWidth;
            rect.bottom = options.outHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return rect;
    }
    
    /**
     * Reads the orientation column of the first row the content resolver returns; no row or any
     * failure gives 0.
     */
    private int getOrientation(Uri uri, Context cxt) {
        Cursor cursor = null;
        try {
            cursor = cxt.getContentResolver().query(uri, IMAGE_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(INDEX_ORIENTATION);
            }
        } catch (Exception e) {
            // orientation unavailable, fall back to 0
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
	
}
