package com.prirotra.gloo.tvchannels;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A persistent map from short file name to a JSON entry, serialised to the app's files dir. Adding
 * the same short name again replaces the earlier entry.
 */
public class MusicList {
	
	static ConcurrentHashMap<String, String> entries  = new ConcurrentHashMap<String, String>(30);
	private static boolean initOK = false;
	static String fName = "/music_list.properties";
	static String prefKeyPlaceHolder = "lastMusicKey";
	static File internFile = null;
	static SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SharedPreferences mPrefs ;
	
	
	public static boolean init(Context cxt){
			
			// Runs only once per process. Later calls return at once, whatever context they pass.
			if(initOK) return true;
			
			mPrefs = cxt.getSharedPreferences(
				      "com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
			//check for existing 
			internFile = new File(cxt.getFilesDir(),fName); 


			// A file that cannot be read back is deleted and the list starts empty. init always
			// returns true.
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
	 * Rewrites the whole map on every change. Write failures are only printed.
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
	
	/*
	 * Stores the entry as JSON under its short file name.
	 * @fileUri the uri of the file
	 * @shortName the name of the file or link, used as the key
	 * @subject the subject line as defined in share intent ACTION_SEND 
	 * @from the sender
	 * */
	public static void add(String fileUri, String shortName,String  subject, String from){
	
		// Calls made before init are ignored. Null fields are stored as "", but a null shortName
		// makes the map put throw, and that exception is caught and printed.
		if(!initOK) return;
		
		String value = null;
				
		final JSONObject jsonj = new JSONObject();
		
		//keys are the names defined in the PhotoList class
		try {
			jsonj.put ( PhotoList.SUBJECT , subject == null ? "" : subject);
			jsonj.put ( PhotoList.SHORTFILENAME , shortName == null ? "" : shortName);
			jsonj.put ( PhotoList.FROM , from == null ? "" : from);
			jsonj.put ( PhotoList.FILEURI, fileUri == null ? "" : fileUri );
			
			value = jsonj.toString();
			
			entries.put(shortName, value);

			save();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
					
	}
	
	private static void remove( String key){
		entries.remove(key);
		
		save();
	}
	
	/**
	 * Round-robin picker. It returns the first valid entry after the key stored under
	 * "lastMusicKey", wrapping to the start, and drops invalid entries from the list. Order
	 * follows the map's iteration order, not the order entries were added.
	 */
	public static Uri getNextValidAudioURI(Channel chan){
		
		if(entries.isEmpty()) return null;
		
		
		String lastPhoto = mPrefs.getString(prefKeyPlaceHolder, null);
		//a saved key whose entry was dropped starts the walk again from the first key
		if(lastPhoto != null && !entries.containsKey(lastPhoto)) lastPhoto = null;
		
		
		//go through the stored entries after the last used one until a valid one is found
		
		Set<String> entrySet = entries.keySet();
		Iterator<String> keys = entrySet.iterator();
		
		String nextKey = null;
		
		boolean backAtStart = true;
		
		while( !entries.isEmpty() &&   keys.hasNext() ){
			String key = keys.next();
			
			if( backAtStart == true ){
				//remember the first key
				nextKey = key;
				backAtStart = false;
			}
		
			// With no stored key, the first key matches and the key after it is used. For keys A,
			// B, C that means B is used, and after C it wraps to A.
			if(key.equals(lastPhoto) || lastPhoto == null ){
				try{
					String json;
					try{
						// Running past the end throws NoSuchElementException, so nextKey (the
						// first key since the iterator was last started) is used instead.
						lastPhoto = keys.next();
						json = entries.get(lastPhoto);
					}catch(NoSuchElementException x){
						//end of the key set, wrap around to the first key
						lastPhoto = nextKey;
						json = entries.get(nextKey);
					}
						
					//test the file system actually has the file and that we have permission to open the file
					Uri uri = MusicList.testJsonValueForUri( json );
					
					if(uri != null){
						
						SharedPreferences.Editor edit =  mPrefs.edit();
						edit.putString(prefKeyPlaceHolder, lastPhoto);
						edit.commit();
						
						return uri;
					}
					
							//safe to remove from registry
							if(lastPhoto != null)
					        remove(lastPhoto);
		
					//IS there any work left to do???
							if(entries.isEmpty()) return null;
		
					//go to beginning and on from the key that matched, to the entry now after it
							lastPhoto = key;
		        				// Restarts the iterator. backAtStart makes nextKey pick up the new
		        				// first key.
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
	 * Returns a file: URI only if the stored "uri" path names an existing, readable regular file.
	 * A missing key or bad JSON yields null.
	 */
	public static Uri testJsonValueForUri(String json){
		JSONObject jsonObj;
		Uri uri = null;
		try {
			jsonObj = new JSONObject(json);
		
		File f = null;
		
		if( jsonObj.has(PhotoList.FILEURI) ){
			uri = Uri.parse(jsonObj.getString(PhotoList.FILEURI));
			f = new File( uri.getPath() );
		}
		
		if(f == null || ! f.exists() || ! f.canRead() || ! f.isFile() ) return null;
		
		
		return Uri.parse(f.toURI().toString());
		

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
}
