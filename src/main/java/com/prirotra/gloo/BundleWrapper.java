/*
 * Wraps an android Bundle so values can be added in a chain. Any string longer than 100 characters
 * is split across numbered keys rather than stored under its own key.
 */
package com.prirotra.gloo;

import android.os.Bundle;

import com.prirotra.gloo.debug.Log;

public class BundleWrapper {
    
    // long strings are split into 100-char pieces stored under key0, key1, ...
    
    Bundle bundle = new Bundle();   // no good way to extend Bundle, since it is final
    String TAG = "Bwrap";
    
    /**
     * For example, a 250-character value under "label" is stored as label0 (0–99), label1
     * (100–199) and label2 (200–249), with no plain "label" key, so getString("label") returns
     * null for it. A null value is stored as the text "null".
     */
    public BundleWrapper putString(String key, String entireText){
        int increment = 100;
        if (entireText == null) 
            entireText = "null";
        Log.d(TAG, "unwrap entire text = :" + entireText + ":");
        if (entireText.length() > increment) {
            for(int ii=0; ii*increment < entireText.length(); ii++) {
                int offset =  ii*increment;
                int end =     (ii+1)*increment; 
                // The last piece is clamped to the string's length so substring stays in range.
                if (end > entireText.length()-1){
                    end = entireText.length();
                }
                bundle.putString(key+ii, entireText.substring(offset, end));
                Log.d(TAG, "unwrap event text #" + ii+ " :" +entireText.substring(offset, end) + ":");
            }
        } else {
            bundle.putString(key, entireText);
        }
        return this;
    }
    
    public String getString(String key) {
        return bundle.getString(key);
    }
    
    public Bundle unwrap(){
        return bundle;
    }
    
    public BundleWrapper putLong(String string, long val) {
        bundle.putLong(string, val);
        return this;
    }


    public long getLong(String string) {
        // A missing key reads as 0.
        return bundle.getLong(string, 0L);
    }



}
