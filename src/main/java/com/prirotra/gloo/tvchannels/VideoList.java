/*
 * Keeps an app-wide, persistent list of video files and hands them out one at a time in rotation.
 * Each entry is keyed by its short file name and holds a JSON string with subject, file name,
 * sender and file URI. init must run first: it opens the shared preferences and loads the map from
 * a serialized file in the app's files directory. add and remove rewrite that whole file after
 * each change, and getNextValidAudioURI drops entries whose file can no longer be read.
 */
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

public class VideoList {

    /**
     * Until init runs this is an empty map, so getNextValidAudioURI returns null early instead of
     * touching the still-null preferences.
     */
    static ConcurrentHashMap<String,String> entries = new ConcurrentHashMap<>(30);
    private static SharedPreferences mPrefs= null;
    private static String lastKey = null;
    private static boolean initOK = false;
    static String fName = "/video_list.properties";
    /**
     * Preferences key under which the last key handed out is stored, so the rotation resumes after
     * a restart.
     */
    static String prefKeyPlaceHolder="lastVideoKey";
    static File internFile = null;
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The body runs only once per process, and later calls return true at once. Every path returns
     * true, even a corrupt file, which is deleted when writable so the next save starts over from
     * an empty map.
     */
    public static boolean init(Context instance ) {
        if (initOK) {
            return true;
        }
        mPrefs=instance.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        internFile = new File(instance.getFilesDir(),fName);
        if (internFile != null && internFile.exists()) {
            try{
                FileInputStream fileIn = new FileInputStream(internFile);
                ObjectInputStream objIn = new ObjectInputStream(fileIn);
                entries = (ConcurrentHashMap<String,String>) objIn.readObject();
                objIn.close();
                fileIn.close();
                initOK = true;
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (internFile != null && internFile.canWrite()) {
                    internFile.delete();
                }
                entries = new ConcurrentHashMap<>(30);
                initOK = true;
                return true;
            }
        }
        entries = new ConcurrentHashMap<>(30);
        initOK = true;
        return true;
    }

    /**
     * Serializes the whole map over the file on each call. Before init it returns because
     * internFile is still null. Write errors are only printed, and the in-memory map keeps the
     * change.
     */
    static void save () {
        if (!initOK) {
            return;
        }
        try {
            FileOutputStream fileOut = new FileOutputStream(internFile);
            ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
            objOut.writeObject(entries);
            objOut.close();
            fileOut.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The parameter fName shadows the static file-name field and is the map key here.
     * ConcurrentHashMap rejects a null key, so a null fName ends in the catch with nothing stored.
     * Adding an existing name replaces its entry.
     */
    public static void add(String srcUri,String fName,String subj,String from) {
        if (!initOK) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(PhotoList.SUBJECT,(subj==null?"":subj));
            jsonObj.put(PhotoList.SHORTFILENAME,(fName==null?"":fName));
            jsonObj.put(PhotoList.FROM,(from==null?"":from));
            jsonObj.put(PhotoList.FILEURI,(srcUri==null?"":srcUri));
            lastKey = fName;
            entries.put(fName,jsonObj.toString());
            save();
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void remove(String key) {

        entries.remove(key);
        save();
    }

    /**
     * Example with keys iterated as A, B, C and B remembered: A is recorded as the wrap-around
     * key, B matches, and the next key C is tested and, if readable, saved and returned. With C
     * remembered the next call wraps to A. With nothing remembered it returns B, or A if that is
     * the only key. Iteration follows ConcurrentHashMap key order, not insertion order.
     */
    public static Uri getNextValidAudioURI (Channel feed) {

        if (entries.isEmpty()) { return null; }
        String skipTo =  mPrefs.getString(prefKeyPlaceHolder,null);
        // a stored key whose entry was removed starts the scan again from the first key
        if (skipTo != null && !entries.containsKey(skipTo)) { skipTo = null; }
        Uri ret = null;
        Set<String> myKeys = entries.keySet();
        Iterator<String> iter = myKeys.iterator();
        String skipKey = null;
        boolean first = true;
        while (!entries.isEmpty() && iter.hasNext()) {
            String key = iter.next();
            if (first){
                first = false;
                skipKey = key;
            }
            if (key.equals(skipTo) || skipTo == null) {
                try {
                    String value;
                    try {
                        // Advancing the shared iterator makes the candidate the key after the
                        // match, not the match itself.
                        skipTo = iter.next();
                        value = entries.get(skipTo);
                    } catch (NoSuchElementException ne) {
                        // the matching key was the last one, wrap around to the first key
                        skipTo = skipKey;
                        value = entries.get(skipKey);
                    }
                    if ((ret = testJsonValueForUri(value)) != null) {
                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                        prefsEditor.putString(prefKeyPlaceHolder, skipTo);
                        prefsEditor.commit();
                        return ret;
                    }
                    if (skipTo != null) {
                        remove(skipTo);
                    }
                    if (entries.isEmpty()) {
                        return null;
                    } else {
                        // A fresh iterator starts again from the first remaining key, and the scan
                        // goes on after the key that matched. The loop ends only when a readable
                        // file is found or the map is empty.
                        skipTo = key;
                        myKeys = entries.keySet();
                        iter = myKeys.iterator();
                        first = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        return null;
    }

    /**
     * Returns a file URI only for an existing, readable regular file at the path of the stored
     * file URI. A missing field, bad JSON or any exception gives null, which the rotation treats
     * as a stale entry.
     */
    public static Uri testJsonValueForUri(String jsonText) {

        try {
            JSONObject jsonObj = new JSONObject(jsonText);
            File theFile = null;
            if (jsonObj.has(PhotoList.FILEURI)) {
                theFile = new File((Uri.parse(jsonObj.getString(PhotoList.FILEURI)).getPath()));
            }
            if (theFile != null && theFile.exists() && theFile.canRead() && theFile.isFile()) {
                return Uri.parse(theFile.toURI().toString());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


}
