/*
 * Opened with extras describing a saved launch, this activity cancels the given notification,
 * launches the rebuilt intent and finishes at once. Both static launchers build an Intent from
 * JSON through JSONIntent, then try it in a fixed order. First comes the YouTubeHandler rebuild if
 * it resolves, then the original if any activity matches. On Android TV a URL falls back to the
 * app's own PinchPlayer; otherwise the intent is started anyway. The ForResult variant follows the
 * same order through startActivityForResult and only logs the results.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;

import java.util.regex.Matcher;

public class TVRecommendationActivity extends Activity {
	private static String TAG= "recohiistlaunch";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent incoming= getIntent();
		String jsonString= incoming.getStringExtra("jsonString");
		String shortFilename= incoming.getStringExtra("shortFilename");
		String fileUri= incoming.getStringExtra("fileUri");
		// -1 means no notification was given; only ids of 0 and above are cancelled.
		int notificationID= incoming.getIntExtra("notificationID", -1);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if( notificationID >= 0 )
			notificationManager.cancel(notificationID);
		
		// The application context is used because this activity finishes straight after, and the
		// boolean result is ignored.
		TVRecommendationActivity.generalizedIntentLauncher(getApplicationContext(), jsonString, shortFilename, fileUri);
		finish();
	}
	
	/**
	 * Returns false when no intent can be built, or when a start call throws (a toast is shown).
	 * Returns true once any start call returns normally.
	 */
	public static boolean generalizedIntentLauncher(Context context, String jsonString, String shortFilename, String fileUri) {
	    JSONIntent intentData = new JSONIntent(context);
		intentData.setIncomingShortFileName( shortFilename);
		intentData.setIncomingLocalFileURI(fileUri);
	    Intent intent= intentData.buildIntentFromJSON( jsonString, fileUri, false);

	    if( intent == null)
	    	return false;
		PackageManager manager = context.getPackageManager();

       	intent.getDataString();
       	
       	// try a YouTube-specific rebuild of the intent first
       	try {
       		Intent conv= new YouTubeHandler(context, intent, null).reBuildIntent(false);
       		// MATCH_DEFAULT_ONLY counts only activities in the DEFAULT category, which implicit
       		// startActivity needs. The second check passes 0, so it also counts matches without
       		// that category.
       		if (manager.queryIntentActivities(conv,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
	            context.startActivity(conv);
	            Log.d(TAG, " Launching saved intent; first resolve OK");
	            return true;
       		}
        	else if (manager.queryIntentActivities(intent,0).size() > 0) {
	            context.startActivity(intent);
	            Log.d(TAG, " Launching saved intent; second resolve OK");
	            return true;
        	}
        	else if( intent.getDataString() != null){
        		Matcher urlMatcher= JSONIntent.urlPattern.matcher(intent.getDataString());
        		// find() searches for urlPattern anywhere in the data string, not as a full match.
        		if( CommsUtil.isAndroidTVDevice(context) && urlMatcher.find()) {
        			// on Android TV, fall back to the app's own PinchPlayer for URLs nothing else resolves
        			Log.d(TAG, " Launching saved intent; third attempt on TV");
        			intent.setClassName("com.prirotra.gloo", "com.prirotra.gloo.PinchPlayer");            	
        			context.startActivity(intent);
                    return true;
        		}
        		else {
		            // Even though nothing resolved, the start is still attempted, so an
		            // ActivityNotFoundException reaches the catch below and the method returns
		            // false.
		            context.startActivity(intent);
        		}
        	}
            else {
	            context.startActivity(intent);
            }
            
            return true;
   	
   		} 
        catch (ActivityNotFoundException e) {
         	Toast.makeText(context, "It seems there is no app for that. ", Toast.LENGTH_LONG).show();
     		return false;
        }
        catch (Exception e) {
       		Toast.makeText(context, "It seems there is no app for that. ", Toast.LENGTH_LONG).show();
       		e.printStackTrace();
     		return false;
        }
	}
	
	/**
	 * Uses the same launch order as generalizedIntentLauncher, but each resolved start uses a
	 * distinct request code so the caller's onActivityResult can tell them apart. Code 1 is the
	 * rebuild, 2 the original and 3 PinchPlayer. The unresolved fallback uses plain startActivity
	 * and gets no result.
	 */
	public static boolean generalizedIntentLaunchForResult(Activity activity, String jsonString, String shortFilename, String fileUri) {
	    JSONIntent intentData = new JSONIntent(activity);
		intentData.setIncomingShortFileName( shortFilename);
		intentData.setIncomingLocalFileURI(fileUri);
	    Intent intent= intentData.buildIntentFromJSON( jsonString, fileUri, false);

	    if( intent == null)
	    	return false;
		PackageManager manager = activity.getPackageManager();

        // From Android O on, NEW_TASK is removed so the result comes back to the caller. Before O,
        // setFlags replaces every flag with only the read-URI grant.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
        	intent.removeFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               	
       	intent.getDataString();
       	
       	// try a YouTube-specific rebuild of the intent first
       	try {
       		Intent conv= new YouTubeHandler(activity, intent, null).reBuildIntent(false);
       		if (manager.queryIntentActivities(conv,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
	           activity.startActivityForResult( conv, 1);
	           Log.d(TAG, " Launching saved intent; first resolve OK");
	           return true;
       		}
        	else if (manager.queryIntentActivities(intent,0).size() > 0) {
        		activity.startActivityForResult( intent, 2);
	            Log.d(TAG, " Launching saved intent; second resolve OK");
	            return true;
        	}
        	else if( intent.getDataString() != null){
        		Matcher urlMatcher= JSONIntent.urlPattern.matcher(intent.getDataString());
        		if( CommsUtil.isAndroidTVDevice(activity) && urlMatcher.find()) {
        			// on Android TV, fall back to the app's own PinchPlayer for URLs nothing else resolves
        			Log.d(TAG, " Launching saved intent; third attempt on TV");
        			intent.setClassName("com.prirotra.gloo", "com.prirotra.gloo.PinchPlayer");            	
        			activity.startActivityForResult( intent, 3);
        			return true;
        		}
        		else {
        			activity.startActivity(intent);
        		}
        	}
            else {
	            activity.startActivity(intent);
            }
            
            return true;
   	
   		} 
        catch (ActivityNotFoundException e) {
         	Toast.makeText(activity, "It seems there is no app for that. ", Toast.LENGTH_LONG).show();
     		return false;
        }
        catch (Exception e) {
       		Toast.makeText(activity, "It seems there is no app for that. ", Toast.LENGTH_LONG).show();
       		e.printStackTrace();
     		return false;
        }
	}
	
	
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
    	// Results are only logged; reqCode shows which launch step produced them.
    	Log.d(TAG, ">>>>>>>>>>>>>>>>>>>> RESULT FROM Playback req=" + reqCode + ", res=" + resultCode);
    }
}
