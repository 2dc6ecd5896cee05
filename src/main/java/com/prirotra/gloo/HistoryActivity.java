/*
 * Shows the saved share history as a list and lets the user relaunch an entry with a tap or
 * re-share it with a long press, both handed to HistoryList by row position. A checkbox toggles
 * the static originIsNotification flag, which onCreate reads from shared preferences and onPause
 * writes back; the same flag decides whether a history notification is reposted when the screen is
 * left. onPause also finishes the Activity, so each visit runs onCreate, onResume and onPause in
 * turn, and the list is rebuilt in onResume.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Presents a UI of the user's history and the options for that list. 
 * The History Notification can be enabled/disabled here.  
 */
public class HistoryActivity extends Activity implements
	AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemLongClickListener{
	private String TAG = "HistActiv";
	
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Mutable base for notification IDs: repostNotification pre-increments it before each post, so
	 * starting from 10000 the first post uses 10001, and onPause cancels whichever ID was posted
	 * last in this process.
	 */
	public static int HISTORY_INTENT_ID = 10000; 
	/**
	 * These keys name both the JSON fields stored for each history entry and the map keys of each
	 * list row built by HistoryList.
	 */
	public static final String SUBJECT_COLUMN="Subject";
	public static final String FILE_URI="fileURI";
	public static final String DATE_COLUMN="Date";
	public static final String DATA_COLUMN="shortFName";
	public static final String FROM_COLUMN="From";
	public static final String JSON_INTENT="json";
	
	/**
	 * Despite its name, after onCreate this mirrors the checkbox and the historyNotification
	 * preference; it also makes item clicks finish the Activity.
	 */
	static boolean originIsNotification = false;
	
	private static SharedPreferences mPrefs;
	
	static CheckBox notifyCheckBox;
	static ListView lview;
	
	@Override
	public void onStart(){
		super.onStart();
		Log.d(TAG, "onstart");
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Log.d(TAG, "oncreate");
    	try{
    	
    		Intent i = getIntent();
        	int myID = HISTORY_INTENT_ID; 
        	// A launch from the notification carries its ID, so that notification is cancelled
        	// here; the flag set inside this block is then overwritten by the stored preference
        	// below.
        	if(i.hasExtra("notificationID")){
        		originIsNotification = true;
        		myID = i.getIntExtra("notificationID", -1);
     		    NotificationManager mNM =
     		   		 (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
     		    
	     	    mNM.cancel(myID);
        	}
        	mPrefs = getSharedPreferences(
        			"com.prirotra.gloo_preferences", MODE_PRIVATE);
        	originIsNotification = mPrefs.getBoolean(
        			"historyNotification", false );
	
	    	// Loads the history file once per process; once loading has succeeded, later calls
	    	// such as the one in onResume return at once.
	    	HistoryList.init(this.getApplicationContext());
	       	lview = (ListView) findViewById(R.id.history_listView);
	       	lview.setOnItemClickListener(this);
	       	lview.setOnItemLongClickListener(this);
	       	notifyCheckBox = (CheckBox) this.findViewById(R.id.historyNotifyCheckBox);
	       	notifyCheckBox.setOnCheckedChangeListener(this);
	       	
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "onpause");
		
		NotificationManager mNM =
     		   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The current notification is cancelled before any repost, so the repost below replaces it
		// rather than adding a second one.
		mNM.cancel(HISTORY_INTENT_ID);
		if(originIsNotification){
			repostNotification(this);
		}
		
		// commit writes synchronously, so the choice is stored before finish() below.
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("historyNotification", originIsNotification);
        edit.commit();
        
        // Finish the Activity on pause; it is recreated on re-launch. 
        this.finish();		
	}
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onresume");
	    	
		try{
			// The checkbox is assigned inside onCreate's try block; the null check keeps onResume
			// from throwing if that block failed early.
			if(notifyCheckBox != null){
				notifyCheckBox.setChecked(originIsNotification);
			}
	        HistoryList.init(this);
	       	getTheList();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflate the list from the {@link HistoryList#properties} file. 
	 */
	public void getTheList(){
		try{
        	list = HistoryList.populateListView();
        	HistoryViewAdapter adapter = new HistoryViewAdapter(this, list);
        	lview.setAdapter(adapter);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try {
			// The row position becomes history key newestKey - position in HistoryList, so row 0
			// is the newest entry.
			HistoryList.launchIntent(this, position, false);
		} catch (JSONException e) {
			Log.printStackTrace(TAG, e);
    		Toast.makeText(this, "Could not launch item. "+e.toString(), Toast.LENGTH_LONG).show();				
		}
		if(originIsNotification ) this.finish();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		try {
			if(! HistoryList.launchReshare(this, position))
				Toast.makeText(this, "Could not re-share. Does the file still exist in Downloads dir?", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
    		Toast.makeText(this, "Could not re-share. "+e.toString(), Toast.LENGTH_LONG).show();				
		}
		if(originIsNotification ) this.finish();
		// Returning true consumes the long press so no item click follows it.
		return true;// Handled
	}
	/**
	 * Posts the History Notification
	 * @param ctx Context of the calling activity
	 */
    public static void repostNotification(Context ctx){
    	Intent intent = new Intent(ctx, HistoryActivity.class);
	    
    	// Pre-increment gives each post a fresh ID, used as the extra, the PendingIntent request
    	// code and the notification ID, so one-shot intents from earlier posts are not matched
    	// again.
    	intent.putExtra("notificationID", ++HISTORY_INTENT_ID);
     	PendingIntent contentIntent = PendingIntent.getActivity(ctx,
     							HISTORY_INTENT_ID, intent, PendingIntent.FLAG_ONE_SHOT);
    	
     	// These extras, holding notificationID, travel with the notification so onCreate can
     	// cancel it on launch.
     	Bundle intentData = intent.getExtras();
     	
    	// Android TV gets a recommendation instead of a notification
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
    			CommsUtil.isAndroidTVDevice(ctx)){
        	Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.history);
    		DecodeIntentStream.buildAndroidTVRecommendation(ctx, 
    				"History", "History", contentIntent, 
    				HISTORY_INTENT_ID, intentData, icon, R.drawable.history);
    	}else{
    		DecodeIntentStream.buildIncomingShareNotification("History", "History", contentIntent, 
    				HISTORY_INTENT_ID, ctx, intentData, null, false);
    	}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only updates the flag; it takes effect in onPause, which persists it and reposts the
		// notification when set.
		if(isChecked){
			originIsNotification = true;
		}else{
			originIsNotification = false;
		}
	}
	
	
}
