/*
 * Hosts the embedded WebServer as a foreground service and hands a GlooMsgService binder to
 * clients that bind with the matching action. Runs two watchers: a FileObserver that turns new
 * files in a chosen folder into auto-share intents, and a clipboard listener that posts a share
 * notification removed after thirty seconds. The server, cast manager, Bluetooth manager and
 * NotificationManager sit in static volatile fields, so startServer, stopServer, onCreate and
 * onDestroy all act on state shared across service objects in the process. onCreate must run
 * first, because it loads the SharedPreferences that startAutoSharing and the clip runnables read.
 */
package com.prirotra.gloo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.prirotra.gloo.IGlooService.GlooMsgService;
import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.chromecast.ChromeCastActivity;
import com.prirotra.gloo.chromecast.MediaRouterManager;
import com.prirotra.gloo.chromecast.PackageCastableMedia;
import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastServerController;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPService extends Service {

	/**
	 * Static so they outlive a single service object; onCreate and onDestroy reset the server and
	 * Bluetooth references.
	 */
	private volatile static MediaRouterManager castManager  ;
	private volatile static HTTPService instance  ;
	private volatile static NotificationManager nm   ;
	private volatile static WebServer webServer   ;
	private volatile static BTDeviceManager btDeviceManager   ;

	private ClipboardManager mClipboardManager ;


	/**
	 * Delay in milliseconds (30 × 1000 = 30000) before a clipboard share notification is
	 * cancelled.
	 */
	private  long THIRTY_SECONDS = 30 * 1000;

	/**
	 * Each id is also the request code of its notification's PendingIntent, so the casting and the
	 * running notifications keep separate intents under FLAG_UPDATE_CURRENT.
	 */
	private static final int NOTIFICATION_CASTING_ID  = 8888;
	private static final int NOTIFICATION_STARTED_ID  = 9999; 
	private String TAG = "HTTPSVC";
	/**
	 * One worker thread, so clipboard shares are posted one at a time, in the order the clips
	 * changed.
	 */
	private  ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
	private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener ;
	/**
	 * Pre-incremented for each clip share and used both as PendingIntent request code and
	 * notification id, giving every share its own pair.
	 */
	private int clipCtr = 1000 ;
	 MyFileObserver fileOb  = null;
	private SharedPreferences mPrefs = null;
	boolean autoSharing =false;
	String chosenFolder= "." ;
	/**
	 * -1 means no destination; MyFileObserver ignores all events while it holds this value.
	 */
	int chosenAutoShareDestDeviceIndex = -1 ; 
	int deviceType = 0 ; 	
	String text = "Air-Share Service";


	String defaultNotifyMsg = "Air-Share server is running";
	String autoSharingNotify = "Server running. Auto-sharing " ;
    public static String CHANNEL_ID = "gloo_channel_01" ;


    public static boolean isInstanceCreated() {
		return instance != null ;
	}

	/**
	 * Unlike isInstanceCreated, this asks ActivityManager and matches running services by this
	 * class's full name.
	 */
	public static boolean isSvcStarted (Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (HTTPService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
        return false;
    }

	/**
	 * Leaves the foreground first, then stops the server thread, cast manager, file watcher and
	 * Bluetooth manager, and cancels the notifications. The parts that may be absent are
	 * null-checked, and the result is always true.
	 */
	public boolean stopServer() {
        Log.d(TAG, "HTTPService stopServer begin");
	    stopForeground(true);
		if (webServer != null) {
			WebServer.stopThread();
		} 
		if (castManager != null) {
			castManager.destroy(this);
		}
		castManager=null;
		if (fileOb != null) {
			fileOb.stopWatching();
			fileOb = null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (btDeviceManager != null) {
				btDeviceManager.destroy();
			} else {
				btDeviceManager = BTDeviceManager.getInstance( this );
				if (btDeviceManager != null) {
					btDeviceManager.destroy();
				}
			}
			btDeviceManager = null;
		}

		Log.d(TAG, " HTTPService stopServer nm=" + nm);
		// nm is only set by startServer and is cleared in onDestroy, so it is fetched again here.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_STARTED_ID);
		// The casting notification is only cancelled if showPlaybackNotification recorded media
		// for it.
		if (castableInfo != null ) {
			nm.cancel(NOTIFICATION_CASTING_ID);
		}
		castableInfo=null;
		webServer=null;

		return true;
	}

	public String getServerAddress() {
		if (webServer != null) {
			// Address and running flag come from WebServer's static members; the webServer field
			// only tells whether a server was obtained.
			return WebServer.getServerAddress().toString() ;
		}
		return null;
	}

	public boolean isRunning() {
		if (webServer == null ) {
			return false;
		}
		return  WebServer.isRunning ;
	}

	/**
	 * Takes one of three paths: a fresh start when no server is held, a restart when one is held
	 * but WebServer.isRunning is false, or just reapplying auto-sharing when it runs. Cast and
	 * Bluetooth setup follow in every case. Any exception is printed, and the method returns false
	 * unless its path had already set started. For example, an exception inside startAutoSharing
	 * leaves it false even though the server thread is up.
	 */
	public boolean startServer() {
		boolean started = false ;
		try {
			if ( webServer == null) {
				Log.d(TAG, "HTTPService startServer:  fresh start");
				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The channel must exist before startForeground on Android O and later;
					// creating it again with the same id does not add a second channel.
					nm.createNotificationChannel( getNotificationChannel(true)) ;
				}
				webServer = WebServer.retrieveRunningInstance(this, nm, false);
				webServer.startThread();
				// showNotification has already posted the notification under this id;
				// startForeground reuses it to mark the service as foreground.
				startForeground(NOTIFICATION_STARTED_ID, showNotification(this.defaultNotifyMsg,false));
				startAutoSharing() ;
				started = true ;
			}  else if (webServer != null && ! WebServer.isRunning) {
				Log.d(TAG, "HTTPService startServer:  re-start");
				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel( getNotificationChannel(true)) ;
                }

                nm.cancel( NOTIFICATION_STARTED_ID);
				webServer = WebServer.retrieveRunningInstance(this, nm, false);
				webServer.startThread();
				startForeground(NOTIFICATION_STARTED_ID, showNotification(this.defaultNotifyMsg,false));
				startAutoSharing() ;
				started = true ;
			}
			else if (webServer != null &&   WebServer.isRunning) {
				Log.d(TAG, "HTTPService startServer:  already running OK");
				startAutoSharing() ;
				started = true ;
			}		
			// Fetched after all three paths, so a restart or a repeated start also gets a cast
			// manager.
			castManager=MediaRouterManager.getInstance(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if (btDeviceManager == null ) {
					btDeviceManager = BTDeviceManager.getInstance (  this);
				} 
				if (btDeviceManager != null && btDeviceManager.initOK) {
					Log.d(TAG, "HTTPService startServer:  firing up bluetooth listener");
					btDeviceManager.startListening(  );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return started;

	} 

	public String lastMsg() {
		if (webServer==null) {
			return "cannot find instance of WebServer" ;
		}  
		return webServer.lastMsg  ;
	}

	/**
	 * Reads the autoSharing preference each time. When it is off, an existing observer is left
	 * running and nothing changes. When it is on, any previous observer is stopped and replaced,
	 * so only one folder is watched. Returns true in both cases.
	 */
	public boolean startAutoSharing() {
		   autoSharing = mPrefs.getBoolean("autoSharing", false);
		if (autoSharing) {
			 Log.d(TAG, "start autoSharing ");
			 chosenAutoShareDestDeviceIndex = mPrefs.getInt ("chosenAutoShareDestDeviceIndex", -1) ;
			 chosenFolder = mPrefs.getString ("chosenFolder", ".") ;
			if (fileOb != null) {
				fileOb.stopWatching();
			}
			fileOb = new MyFileObserver (this.chosenFolder);
			 Log.d(TAG, "fileObserver created for "+ this.chosenFolder);
			 fileOb.startWatching() ;
			 // Passing true turns the notification red and makes a tap open the auto-sharing
			 // section.
			 updateNotification(this.autoSharingNotify + "\n" +  this.chosenFolder, true); 
		}
		return true ;
	}
	
	
	/**
	 * Always resets the running notification to the default text, even if no observer existed.
	 */
	public boolean stopAutoSharing ( ) {
		   Log.d(TAG, "stop autoSharing ");
		   if (fileOb != null) {
			   fileOb.stopWatching() ; 
		   }
		   Log.d(TAG, "fileObserver : stopped watching");
		   fileOb = null ;
		   updateNotification (defaultNotifyMsg, false) ;
		return true ;
	}

	
	/**
	 * Runs before any binder call can reach this object, so mPrefs is set before startAutoSharing
	 * or a SaveClipRunnable reads it. The static server and Bluetooth references are cleared
	 * because statics survive from an earlier service object in the same process.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "HTTPService oncreate");
		instance = this;
		webServer = null;
		btDeviceManager=null;
		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The clipboard listener is registered once per service object and removed again in
			// onDestroy.
			mOnPrimaryClipChangedListener = new MyClipListener(this);
			mClipboardManager= (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			mClipboardManager.addPrimaryClipChangedListener(this.mOnPrimaryClipChangedListener);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, " onTask Removed :" + rootIntent.toUri(0) );
	}

	/**
	 * Tears down the server thread, Bluetooth manager, running notification, clipboard listener
	 * and file observer, and stops the MCastServerController listener. instance is cleared so that
	 * isInstanceCreated reports false.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "HTTPService ondestroy");
		if (webServer != null) {
			WebServer.stopThread();
		} 
		if (btDeviceManager != null) {
			btDeviceManager.destroy();
		} 
		btDeviceManager=null;

		
		instance=null;
		if (nm != null) {
		nm.cancel(NOTIFICATION_STARTED_ID);
		}
		
		if (mClipboardManager != null) {
			  mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
		}
		if (fileOb != null) {
			fileOb.stopWatching() ; 
			fileOb = null; 
		}
		nm = null;
		webServer =null;

		MCastServerController controller = MCastServerController.retrieveInstance(this);
		if (controller != null) {
			controller.stopListening();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "HTTPService onStartCommand startid=" + startId);
        // START_STICKY asks Android to recreate the service after its process is killed, calling
        // onStartCommand with a null intent; the log line reads only startId.
        return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "HTTPService unbind");
		return super.onUnbind(intent);
	}

	/**
	 * When binding to the service via AIDL, we need to return the AIDL service interface
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "HTTPService onbind. action="+intent.getAction());

		// Only the bindMessageService action, in any letter case, gets a binder. For any other
		// action, or none, null is returned and the client's onServiceConnected is not called.
		if ( INTENT_ACTION_BIND_MESSAGE_SERVICE.equalsIgnoreCase( intent.getAction()   )  ) {
			return new GlooMsgService(this);
		}
		return null;

	}


	/**
	 * GlooServiceConnection builds its bind intent from its own copy of this string.
	 */
	public static final String INTENT_ACTION_BIND_MESSAGE_SERVICE = "com.prirotra.intent.action.bindMessageService";

	PackageCastableMedia castableInfo = null;

	/**
	 * Does nothing until startServer has set nm. castableInfo is stored before the JSONIntent
	 * check, so stopServer later cancels the casting notification even if none was shown.
	 */
	public void showPlaybackNotification(PackageCastableMedia metaData) {
		if (nm == null || metaData == null) {
			return ;
		}
		castableInfo = metaData;
		JSONIntent intent = metaData.getJSONIntent(); 
		if (intent == null) {
			return;
		}

		String media = intent.getMimeType() + "\n" + intent.getOutgoingShortFileName();
		
		Intent msgIntent = new Intent(this, ChromeCastActivity.class) ;
		msgIntent.putExtra("isPlaying", true);
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_CASTING_ID, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentIntent(pendingIntent)  
				.setSmallIcon(R.drawable.cast_ic_notification_small_icon)
				.setColor(Color.RED)
				.setContentTitle("Air-Share casting " + intent.getMimeType())
				.setContentText("Casting " + intent.getOutgoingShortFileName())
				.build();
		// The ongoing and no-clear flags keep the user from swiping the notification away; only
		// cancel removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		nm.notify(NOTIFICATION_CASTING_ID, notification);

	}

	public void cancelPlaybackNotification() {
		if (nm == null) {
			return ;
		}
		nm.cancel(NOTIFICATION_CASTING_ID);
		castableInfo=null;
	}


    
    /**
     * Returns null before startServer has set nm; otherwise cancels the running notification and
     * re-posts it with the new text.
     */
    private Notification updateNotification (String msg, boolean showFlashingLED ) {
        if (nm==null) {
            return null;
        }
        nm.cancel( NOTIFICATION_STARTED_ID);

    	return showNotification(msg, showFlashingLED);
    }

    private Notification showNotification(String msg, boolean showFlashingLED) {

		Intent msgIntent = new Intent(this, MainActivity.class) ;
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int color = Color.WHITE ;
		if (showFlashingLED) {
			color = Color.RED ;
			msgIntent.putExtra("navToSection", MainActivity.SECT_AUTOSHARING);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_STARTED_ID, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
    				  .setContentIntent(pendingIntent)  
		              .setSmallIcon(R.drawable.air_share)
		              .setColor(color)
		              .setContentTitle("Air-Share active")
		              .setContentText(msg)
		              .build();
    	notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		nm.notify(NOTIFICATION_STARTED_ID, notification);
		
		return  notification;
    }

	@TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getNotificationChannel(boolean quiet) {
		NotificationChannel myChannel ;

		myChannel  = new NotificationChannel(CHANNEL_ID, "Air-Share", NotificationManager.IMPORTANCE_DEFAULT);
		if (quiet) {
			myChannel.setSound(null, null);

		}
		return myChannel;

	}
	/**
	 * Cancels one notification by id when its Timer fires; nm is fetched again if onDestroy
	 * cleared it in the meantime.
	 */
	public class RemoveNotificationTimerTask extends TimerTask {
    	 int notifID = 0 ;
    	 public  RemoveNotificationTimerTask ( int notifID) {
    		super ();
    		this.notifID = notifID ;
    	 }
    	 
		public void run() {  
			try {  
	    			 if (nm==null) {
				            nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    			 }
					 nm.cancel(notifID) ;           
			} catch (Exception e) {
     				e.printStackTrace() ;    			}
		}
	}

	private class MyFileObserver extends FileObserver {

		static final int mask = FileObserver.CLOSE_WRITE  | FileObserver.CREATE | FileObserver.MOVED_TO  ;
		// matches paths containing a hidden (dot-prefixed) entry
		Pattern hiddenFilePattern = Pattern.compile("(\\A.*)/\\.(?!/\\\\:).*");
		/**
		 * One matcher is reset for each event; FileObserver delivers events on a single background
		 * thread.
		 */
		Matcher matcher = hiddenFilePattern.matcher("");
		public String absolutePath ;
		// the file, size and time last shared on a CREATE event
		String sharedOnCreate = null;

		public MyFileObserver(String path) {
			super(path, mask);
			this.absolutePath = path ;
		}

		public void onEvent(int event, String fileNameInObservedDir) {
			if (fileNameInObservedDir==null) {
				return ;
			}
			Log.d(TAG, "file event  :" + fileNameInObservedDir + ", event =" + event);

			try {
				matcher.reset(fileNameInObservedDir);
				final int ourMask = ( FileObserver.CLOSE_WRITE  | FileObserver.CREATE | FileObserver.MOVED_TO  ) ;
				// Keeps only the watched bits. For example, an event of CREATE alone leaves
				// observedEvents equal to CREATE, which later selects the "create" label.
				int observedEvents = event & ourMask ;
				// Skipped: events outside the mask, any event while no destination is chosen, and
				// names that the hidden-file pattern matches or that start with a dot.
				if ( observedEvents == 0 || chosenAutoShareDestDeviceIndex == -1 || matcher.matches() || fileNameInObservedDir.startsWith(".")) {
					return ;
				}
				String fullFilePath = "file://" +  absolutePath + "/" + fileNameInObservedDir;
				String detectionDriver ;
				// MOVED_TO is tested first, so it names the event even when other watched bits are
				// set with it.
				if ( (event & MOVED_TO  ) != 0) {  // event Move file back into this directory: 128
					detectionDriver = "moveTo" ;
				} else if ( observedEvents == CREATE ) {
					detectionDriver = "create" ;
				} else {
					detectionDriver = "closeWrite" ;
				}
				Log.d(TAG, "OBSERVED file  :" + fullFilePath + ", event =" + detectionDriver);
				String absoluteFilePath = absolutePath + "/"  + fileNameInObservedDir ;
				File f = new File (absoluteFilePath);
				if (fileNameInObservedDir.endsWith(".mp4")) {
					Thread.sleep(250);
				}

				boolean okToRead = (f.exists () && f.isFile() && f.canRead() ) ;
				if ( (! okToRead)) {
					Log.d(TAG, "file failed sanity test; not a valid java file object or cannot read file");
					return ;
				}
				// An empty file gets one second to be written; if it is still empty or gone after
				// that, it is not shared.
				if (f.length() == 0) {
					Thread.sleep(1000);
					if (f.length() == 0 || ! f.exists()) {
						Log.d(TAG, "file has zero bytes");
						return;
					}
				}
				// A new file brings CREATE and then CLOSE_WRITE: the CLOSE_WRITE of a file that its
				// CREATE already shared, unchanged, is not shared again.
				String sharedFile = absoluteFilePath + " " + f.length() + " " + f.lastModified();
				if (observedEvents == CLOSE_WRITE && sharedFile.equals(sharedOnCreate)) {
					return;
				}
				// For example, a CREATE of a 10-byte file stores "<path> 10 <mtime>". A later
				// CLOSE_WRITE with the same size and time is skipped, while one after more bytes
				// were written differs and is shared. Any other shared event clears the record.
				sharedOnCreate = (observedEvents == CREATE) ? sharedFile : null;
				// A null token only omits the shareToken extra; the intent is still sent.
				String token = ShareTokens.issueNewToken (chosenAutoShareDestDeviceIndex, HTTPService.this) ;
                Intent firedIntent = new Intent(Intent.ACTION_VIEW) ; 
                firedIntent.setComponent(new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.ReceiveLocalIntent"));
				if (token != null) {
							firedIntent.putExtra("shareToken", token);
				}
				firedIntent.putExtra("autoShare", true);
				String mimeType = JSONIntent.guessMimeType(HTTPService.this.getApplicationContext(), fullFilePath);
				firedIntent.setDataAndType(Uri.parse(fullFilePath), mimeType);
				// A Service context has no task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				firedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				HTTPService.this.startActivity(firedIntent);
				
			} catch (Exception e) {
				e.printStackTrace() ;	
			}
		}
	}
	
	private class MyClipListener implements ClipboardManager.OnPrimaryClipChangedListener {
		Context parent;

		public MyClipListener(Context parent) {
			this.parent=parent;
		}

		/**
		 * Only the first clip item is used, with text taking precedence over a URI. The work runs
		 * on mThreadPool, off the listener's thread.
		 */
		public void onPrimaryClipChanged() {
			Log.d(TAG, "onPrimaryClipChanged");
			ClipData clip = mClipboardManager.getPrimaryClip();
			if (clip   == null  || clip.getItemAt(0) ==null) {
				return ;
			}
			if (clip.getItemAt(0).getText() != null ) {
				mThreadPool.execute(new SaveClipRunnable (clip.getItemAt(0).getText().toString(), parent));
			} else if (clip.getItemAt(0).getUri() != null ) {
				mThreadPool.execute(new SaveClipRunnable (clip.getItemAt(0).getUri().toString(), parent));
			}


		}
	}
	private class SaveClipRunnable implements Runnable {

		boolean disableClipboardMonitor = false ;
		private final String mTextToWrite;
		private Context parent ; 

		public SaveClipRunnable(String textToWrite, Context parent) {
			mTextToWrite = textToWrite;
			this.parent = parent ;
			// Read again in run, and that later value is the one that decides.
			disableClipboardMonitor = mPrefs.getBoolean("clipboardMonitor", false);
	}

		/**
		 * Posts a share notification for the clipboard text, removed again after thirty seconds.
		 */
		@Override
		public void run() {
			try {
				if (TextUtils.isEmpty(mTextToWrite) || mTextToWrite.startsWith("gloo://")) {
					return ;
				}	
				disableClipboardMonitor = mPrefs.getBoolean("clipboardMonitor", false);
				if (disableClipboardMonitor  ) {
					return ;
				}
				Log.i(TAG, ":");
				Log.i(TAG, "clip length=" + mTextToWrite.length());
				Intent it = new Intent () ;
				it.setAction(Intent.ACTION_SEND);
				it.setComponent(new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.ReceiveLocalIntent" ));
				it.putExtra(Intent.EXTRA_TEXT, mTextToWrite.toString());
				it.putExtra(Intent.EXTRA_SUBJECT, mTextToWrite.toString());
				it.putExtra(Intent.EXTRA_TITLE, "Air-Share Clipboard");
				it.putExtra("isClipboard", "true");
				it.setType("text/plain");

				// ++clipCtr gives this share a request code no earlier clip share used, so its
				// PendingIntent is not merged with a previous one.
				PendingIntent pi = PendingIntent.getActivity (parent, ++clipCtr, it, PendingIntent.FLAG_ONE_SHOT ); // pending intent can only be used once
				Bundle payload = it.getExtras() ;
				DecodeIntentStream.buildBasicNotification(parent, "Air-Share Clipboard", "share:", mTextToWrite.toString(), pi, clipCtr, payload, null, false);
				
		// clipCtr still holds this share's id here, because the single-thread executor runs no
		// other SaveClipRunnable in between. After THIRTY_SECONDS the Timer's task cancels that
		// notification.
		RemoveNotificationTimerTask removeTask = new RemoveNotificationTimerTask(clipCtr);
		Timer timer = new Timer();
		timer.schedule(removeTask,THIRTY_SECONDS);
			} catch (java.lang.Exception ee) {
				ee.printStackTrace() ;
			}
		}
}
}
