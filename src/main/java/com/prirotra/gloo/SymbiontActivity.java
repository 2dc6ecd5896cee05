/*
 * Runs queued launch intents one after another as child activities of this single-top host. Two
 * static flags track progress: launchInProgress (a child start was issued) and waitingOnChild (a
 * child is treated as running). Some of their updates are made under a lock on the class.
 * performPlayListCmd either starts this activity with a parked intent or, while a child runs,
 * appends the intent to playList. onActivityResult and a timer set in onResume pop the next
 * intent, and onStop also rewrites both flags. notifySourceDevice sends an HTTP GET to the source
 * device's playback-notification URL.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.Nullable;

import com.prirotra.gloo.debug.Log;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SymbiontActivity extends Activity {
	private static final String TAG = "SymbiontActivity"; 	
	
	/**
	 * True from the moment startActivityForResult is issued until onActivityResult confirms the
	 * child or onStop clears it.
	 */
	static transient Boolean launchInProgress = Boolean.valueOf(false);
	/**
	 * Also set true when this activity stops without finishing. While it is true, ADD commands
	 * queue into playList instead of launching.
	 */
	static transient Boolean waitingOnChild = Boolean.valueOf(false); // set false in onActivityResult(..)
	static transient PlayList playList = null;	
	/**
	 * Handed from performPlayListCmd to the new instance's onCreate or onNewIntent, then
	 * overwritten by each intent popped from playList.
	 */
	static Intent launchIntent;
	PlayNextItem timerTask= null;			// must keep reference or it is garbage collected halfway through
	static String srcDeviceName= null;
	
	/**
	 * Only ADD is acted on; PAUSE and any other command do nothing. With no child running, the
	 * intent is parked in launchIntent and this activity is started so that it launches the intent
	 * itself. Otherwise the intent is appended to playList, which is created on first use.
	 */
	public static void performPlayListCmd(Context context, JSONIntent item, String sourceDeviceName, WebServer.SHARE_TYPE type, Intent launchIntent) {
		String cmd= item.getPlayListCmd();
		Log.d(TAG, "perform PL cmd " + cmd + ", child active ? " + waitingOnChild);
		if( PlayList.ADD_CMD.equals(cmd)) {
			synchronized (SymbiontActivity.class) {
				if( !waitingOnChild)
				{
					SymbiontActivity.launchIntent= launchIntent;
					// ahh, it is fine to run a fresh activity
					context.startActivity(SymbiontActivity.startMeUp());	
				}
				else
				{	if( playList== null)
					playList= new PlayList();
			
					playList.add(launchIntent);
				}
			}
		}
		else if( PlayList.PAUSE_CMD.equals(cmd)) {
		}
	}
	
	// not necessary to locate or instantiate an object, can just launch the Activity
	public static Intent startMeUp() {
		Intent intent= new Intent();
		// NEW_TASK lets a non-activity context start it. SINGLE_TOP routes a repeat start to
		// onNewIntent of the instance already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClassName("com.prirotra.gloo", "com.prirotra.gloo.SymbiontActivity");
		Log.d(TAG, "startmeup");
		return intent;
	}
		
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "oncreate , child active ? " + waitingOnChild);
		
		// Nothing is launched when no intent was parked or when a child is already active. The
		// first launch uses request code 99.
		if( launchIntent == null) {
			Log.d(TAG, "Cannot launch a NULL INTENT ");			
		}
		else {
			if( !waitingOnChild) {
				startActivityForResult( launchIntent, 99);
				launchInProgress= true;
			}
		}
	}
	
	/**
	 * an ADD while this is on top and waits on no child comes here, as it is single-top
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if( launchIntent != null && !waitingOnChild) {
			startActivityForResult( launchIntent, 99);
			launchInProgress= true;
		}
	}

	/**
	 * starts the next play list item, or ends the wait once the play list is empty
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onactivityresult code= " + resultCode + ", reqCode=" + requestCode + ", intent=" + data);
		// The request codes only change the log line: 99 marks the first launch and 98 a launch
		// popped from playList.
		if( requestCode == 99)
			Log.d(TAG, "successfully created child activity ");			
		else if( requestCode == 98)
			Log.d(TAG, "successfully finished child activity");		
		
		synchronized (SymbiontActivity.class) {
			// Trace: onCreate launches and sets launchInProgress=true with waitingOnChild=false.
			// The first result lands in the else branch and flips the flags to
			// waitingOnChild=true, launchInProgress=false. A later result then pops the next item,
			// or with an empty list clears waitingOnChild.
			if( waitingOnChild) {
	            if( !launchInProgress) {
					if( playList != null && !playList.isEmpty()) {
			            launchIntent= playList.pop();
			            Log.d(TAG, "starting next item in playlist " + launchIntent.toString());
			            startActivityForResult( SymbiontActivity.launchIntent, 98);
			            launchInProgress= true;
					}
					else {
						if( !launchInProgress && (playList == null || playList.isEmpty())) {
							Log.d(TAG, "Activity complete & Playlist is empty : GOODBYE    waitingonchild=" + waitingOnChild);	
							waitingOnChild= false;
						}
					}
	            }
			}
			else {
				if( launchInProgress) {
					waitingOnChild= true;
					launchInProgress= false;
				}
				// else  Activity not started, nothing to confirm
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "on Resume, child active ? " + waitingOnChild);
		// A fresh task is made on each resume and runs after 3000 ms on the Timer's own thread.
		// onPause cancels it if it has not run yet.
		timerTask = new PlayNextItem(this);
		Timer timer = new Timer();
		timer.schedule(timerTask, 3000);
	}
		
	public class PlayNextItem extends TimerTask {
		SymbiontActivity ctx= null;
		
		public PlayNextItem(SymbiontActivity ctx) {
			this.ctx= ctx;
		}
		public void run() {
			ctx.launchNextItem(ctx);
		}
	}
	
	public void launchNextItem(Context ctx) {
		// This is the same pop-and-launch step as in onActivityResult, with request code 98. It
		// reads and changes the static flags without the class lock, and does nothing while a
		// launch is in progress or when the list is absent or empty.
		if( !launchInProgress && playList != null && !playList.isEmpty()) {
            launchIntent= playList.pop();
            Log.d(TAG, " starting next item in playlist " + launchIntent.toString());
            startActivityForResult( SymbiontActivity.launchIntent, 98);
            launchInProgress= true;
		}	
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "on Start child active=" + waitingOnChild);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "on Pause, child active ? " + waitingOnChild);
		// cancel() returns false once the task has already run or been cancelled, and then the
		// reference is kept.
		if( timerTask != null) {
			if( timerTask.cancel())
				timerTask= null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();	
		// A stop that is not a finish is counted as a child coming on top, so later ADD commands
		// queue. A finishing stop clears waitingOnChild so that the next ADD starts a fresh
		// activity.
		synchronized (SymbiontActivity.class) {
			launchInProgress= false;
			if( !isFinishing())
				waitingOnChild= true;
			else
				waitingOnChild= false;
		}
		Log.d(TAG, "on Stop, child active ? " + waitingOnChild + ", finishing ? =" + isFinishing());
	}
		
	@Override
	protected void onUserLeaveHint () {
		super.onUserLeaveHint();
	}
	
	 
    /**
     * notify confirmation to the source device that their request directly worked
     */
    void notifySourceDevice() {
	    // permitAll lifts StrictMode checks so the blocking HTTP request can run on whatever
	    // thread calls this, including the main thread.
	    StrictMode.ThreadPolicy gfgPolicy =
	            new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(gfgPolicy);
	        try {
	            GlooDevice srcDev = PairedList.getGlooDeviceByName(srcDeviceName);
	            String Url = srcDev.getPlaybackNotificationUrl();

	            // send the message 
	            BasicHttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, "UTF-8");

                SchemeRegistry supportedSchemes = new SchemeRegistry();
                // Only plain http is registered; GlooDevice.DEFAULT_PORT is used when the URL
                // gives no port.
                supportedSchemes.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), GlooDevice.DEFAULT_PORT));

	            ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
	                    params, supportedSchemes);
	            HttpClient httpclient = new DefaultHttpClient(connManager, params);
	            HttpResponse response = null;
	            HttpGet httpget = new HttpGet();
	           
	            httpget.setURI(new URI(Url));
	            response = httpclient.execute(httpget);
	            
	            Log.d(TAG,"\nCONFIRM playback to " + srcDeviceName + ", resp="+response.getStatusLine().getReasonPhrase());            
	        }
	        catch (Exception e) {
	            // Any exception, such as a malformed URL, is printed and swallowed, so the caller
	            // gets no signal of failure.
	            e.printStackTrace();
	        }
	}	
}
