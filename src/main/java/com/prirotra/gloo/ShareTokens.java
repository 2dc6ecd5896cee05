package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Dole out and validate token I pass to sharers
 *  Tokens will arrive back, to the web
 *  
 *  Duration of these tokens should be minutes at most.
 *  A user in an exchange, may access & drill down & traverse the file system w/ these tokens

 */
public class ShareTokens {
	
	/**
	 * Token = -ve int.
	 */
	public static final int DIRECT_SHARE_TOKEN = -1;
	
	/**
	 * Index used for QR shares
	 */
	public static final int QR_SHARE_TOKEN_INDEX = 9999;
	
	/**
	 * Invalid Token
	 */
	public static final int INVALID_TOKEN = -2;

	private static SharedPreferences mPrefs; 

	/**
	 * Calling activity will issue a token
	 * later, when we receive a send with the token, we check and enact accordingly.
	 * @param shareLocation
	 * @return the new token
	 */
	static String issueNewToken(int shareLocation, Context activity){
		// Six random bytes Base64-encode to exactly 8 characters with no padding. URL_SAFE uses
		// '-' and '_' instead of '+' and '/', so the token can sit in a URL unescaped. trim()
		// drops the trailing newline the encoder adds without NO_WRAP.
		SecureRandom token = new SecureRandom();
		byte[] b = new byte[6];
		token.nextBytes(b);
		String tokenStr = Base64.encodeToString(b, Base64.URL_SAFE).trim();
		
		mPrefs = activity.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // The token itself is the key in the app's main preferences file, so it shares that
        // namespace with the ordinary settings keys.
        editor.putInt( tokenStr, shareLocation);
        // commit() writes synchronously, so the token is stored before it is returned.
        editor.commit();
		return tokenStr;
	}
	
	/**
	 * I received back a token
	 * @param token the token to look up
	 * @param activity
	 * @return the share location stored for the token,
	 *           INVALID_TOKEN for absent or useless token
	 */
	static int queryToken(String token, Activity activity){
		if(token == null || token.isEmpty()){
			return INVALID_TOKEN;
		}
		mPrefs = activity.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		int shareLocationType = mPrefs.getInt(token, INVALID_TOKEN);
		// A missing key yields INVALID_TOKEN through the default. Any stored value below -1 is
		// also reported as INVALID_TOKEN, while DIRECT_SHARE_TOKEN (-1) passes through.
		if(shareLocationType < DIRECT_SHARE_TOKEN){
			return INVALID_TOKEN;
		} else {
			return shareLocationType;
		}
	}
	
	/**
	 * Removes a token that maps to a share location (>= 0),
	 * so later attempts to use the same token do not work
	 * 
	 * @param token
	 * @param activity
	 * @return true if the token was removed
	 */
	static boolean invalidateToken(String token, Activity activity){
		mPrefs = activity.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		// The -1 default makes an unknown token return false. Only share locations of 0 or more
		// are removed, so -1 entries survive.
		int val = mPrefs.getInt(token, DIRECT_SHARE_TOKEN);
		if( val >= 0){
            editor.remove(token);
            editor.commit();
        	return true;
		}
		return false;
	}
}
