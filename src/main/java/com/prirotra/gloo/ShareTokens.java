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

	/**
	 * Prefixes of the keys a token's share location and issue time are stored under, so that no
	 * token meets an ordinary settings key.
	 */
	private static final String TOKEN_KEY = "shareToken.";
	private static final String ISSUED_KEY = "shareTokenIssued.";

	/**
	 * A token older than this is refused.
	 */
	private static final long TOKEN_LIFETIME_MS = 5 * 60 * 1000;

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
        // The token is stored in the app's main preferences file under a prefix of its own, with
        // the time it was issued.
        editor.putInt( TOKEN_KEY + tokenStr, shareLocation);
        editor.putLong( ISSUED_KEY + tokenStr, System.currentTimeMillis());
        // commit() writes synchronously, so the token is stored before it is returned.
        editor.commit();
		return tokenStr;
	}
	
	/**
	 * I received back a token
	 * @param token the token to look up
	 * @param activity
	 * @return the share location stored for the token,
	 *           INVALID_TOKEN for absent, expired or useless token
	 */
	static int queryToken(String token, Activity activity){
		if(token == null || token.isEmpty()){
			return INVALID_TOKEN;
		}
		mPrefs = activity.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		if (System.currentTimeMillis() - mPrefs.getLong(ISSUED_KEY + token, 0) > TOKEN_LIFETIME_MS) {
			return INVALID_TOKEN;
		}
		int shareLocationType = mPrefs.getInt(TOKEN_KEY + token, INVALID_TOKEN);
		// A missing or expired key yields INVALID_TOKEN. Any stored value below -1 is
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
		int val = mPrefs.getInt(TOKEN_KEY + token, DIRECT_SHARE_TOKEN);
		if( val >= 0){
            editor.remove(TOKEN_KEY + token);
            editor.remove(ISSUED_KEY + token);
            editor.commit();
        	return true;
		}
		return false;
	}
}
