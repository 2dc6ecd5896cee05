/*
 * Hosts the app's main screen. onCreate and onResume read the shared preferences and start or
 * reuse the web server through WebServerController, plus the multicast listener on hard-wired
 * devices, before building the drawer layout and switching sections. Sections are fragments
 * swapped into R.id.container by the navTo methods, which record the shown section in the static
 * currentFragment. Horizontal swipes caught in dispatchTouchEvent go to navLeftRight, which uses
 * that value to step to the neighbouring section. A launch carrying minimizeApp does the server
 * and shortcut work and finishes before any layout. onStop shuts the server down for modes below
 * RECV_AUTO, and onDestroy empties the cache directory.
 */
package com.prirotra.gloo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer callback, the permission result callback and OnCancelListener; the last
 * lets dialogs built in onCreate route a cancel (back press or outside tap) to promptPermissions.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnCancelListener {
	public static boolean DEBUG;
	/**
	 * Section numbers serve as fragment arguments, as currentFragment values and as navToSection
	 * extras; they are not drawer positions, which differ from 5 on (drawer 5 opens history, 6
	 * auto-sharing, 7 donate).
	 */
	public static final int SECT_WIFI_SETTINGS = 0;
	public static final int SECT_PAIRING = 1;
	public static final int SECT_PCMAC = 2;
	public static final int SECT_HELP = 3;
	public static final int SECT_REMOTES = 4;
	public static final int SECT_AUTOSHARING = 5;
	public static final int SECT_DONATE = 6;
	/**
	 * Only put into the arguments of the exit and live-channel fragments; those nav methods leave
	 * currentFragment unchanged, so navLeftRight never sees this value from them.
	 */
	public static final int SECT_LAST = 7;
	public static int LAUNCH_HELP = 1;
	public static int MAIN_HELP = 0;
	/**
	 * Mirrors the systemAlertPriv preference as read in onCreate; pressing Proceed on the overlay
	 * dialog writes the preference but not this field.
	 */
	public static volatile boolean systemAlertPriv =  false;

 	/**
 	 * Static, so it outlives an instance; onCreate resets it so each new instance lays out once,
 	 * and performMainLayout sets it after setContentView.
 	 */
 	static boolean layoutComplete = false;
	/**
	 * Set from a true minimizeApp extra in onCreate or onNewIntent; while true, onCreate finishes
	 * before layout, and onResume and onCreateOptionsMenu skip the UI work.
	 */
	static boolean runInBackground = false;
	/**
	 * True on a first launch: the preference defaults to true and onCreate writes false at once,
	 * so the tip dialog appears only on that launch.
	 */
	public static volatile boolean noob = false;
	static boolean mBound = false;
	private static final int REQUEST_STORAGE = 0;
	private static final int REQUEST_LOCATION = 1;
	/**
	 * Static preference handle, opened in onCreate and reopened in onStop and onResume; the
	 * overlay dialog and the TV recommendation code write through it.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Copy of allowRemoteLaunch (default true), handed to the web server before it starts.
	 */
	static boolean appLaunch = true;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Fetched again in onCreate and onResume, released and nulled in onStop, so it is null between
	 * a stop and the next resume.
	 */
	WebServerController webCtrl = null;
	private CharSequence mTitle;
	static ObjectToBeEnabledLater nfc;
	/**
	 * Latest live instance, set in onCreate, onStart, onPause, onNewIntent and onResume;
	 * closeActivity finishes it and onCreate passes it as the dialogs' cancel listener.
	 */
	static volatile MainActivity self = null;
	static int recvMode = WifiSettingsFragment.RECV_AUTO;
	/**
	 * Section last shown by a navTo method; navLeftRight reads it to pick the neighbour.
	 */
	static int currentFragment = 0;
	private String TAG = "main";
	static GestureDetectorCompat gdt;
	/**
	 * Minimum horizontal travel in pixels for a swipe; performMainLayout replaces 600 with 40% of
	 * the visible window width, e.g. 432 on a 1080-pixel-wide frame.
	 */
	private static int SWIPE_MIN_DISTANCE = 600;
	/**
	 * Minimum horizontal speed in pixels per second, matching the 1000 ms units used in
	 * computeCurrentVelocity.
	 */
	private static int SWIPE_THRESHOLD_VELOCITY = 800;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Pointer position at ACTION_DOWN, the origin for measuring swipe distance.
	 */
	private float mDownX, mDownY;
	/**
	 * Marks that the current gesture has passed the swipe test; swipeLeft records its direction,
	 * true when the finger moved toward larger x, that is left to right.
	 */
	private boolean mSwiping;
	private boolean swipeLeft;

	/**
	 * Logs an analytics event with the bundle unwrapped from the BundleWrapper; the first-launch
	 * tip buttons use it with the event name modelLocale.
	 */
	public static void fireEvent(Context ctx, String eventName, BundleWrapper bun) {
		FirebaseAnalytics.getInstance(ctx).logEvent(eventName, bun.unwrap());
	}

	public static int getRecvMode() {
		return recvMode;
	}

	/**
	 * Only changes the in-memory mode; the recvMode preference, which onStop and onResume reread,
	 * is not written.
	 */
	public static void setRecvMode(int recvMode) {
		MainActivity.recvMode = recvMode;
	}

	@Override
	public void onStart() {
		super.onStart();
		self = this;
	}

 	/**
 	 * Does nothing when no instance has registered itself yet.
 	 */
 	public static void closeActivity() {
		 if (self!=null) self.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window and action bar are built with it.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		runInBackground = false;
		self = this;

		// Cleared so the static flag left by an earlier instance does not stop this one from
		// laying out.
		layoutComplete = false;
		Intent intent = getIntent();
		if (intent.hasExtra("minimizeApp")) {
			// Only an explicit true moves to the background path; a false or missing extra keeps
			// the normal launch.
			if (intent.getBooleanExtra("minimizeApp", false)) {
				runInBackground = true;
				Log.d(TAG, "prepping to start server in background");
			}
		}

		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);

		try {
			// Everything below runs inside one try block, so an exception in any step skips the
			// remaining setup and is only printed.
			webCtrl = WebServerController.retrieveRunningInstance(getApplicationContext(), false);
			// if the webserver is running set in case changed
			recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_AUTO);
			appLaunch = mPrefs.getBoolean("allowRemoteLaunch", true);
			// A mode above RECV_OFF means receiving; an already running server only has receiving
			// switched back on, while a stopped one is configured and started below.
			if (recvMode>WifiSettingsFragment.RECV_OFF && webCtrl.isWebServerRunning())
				webCtrl.setReceivingEnabled(true);

			if (recvMode>WifiSettingsFragment.RECV_OFF && !webCtrl.isWebServerRunning()) {
				Log.d(TAG, "fire up webserver");
				webCtrl.setAppLaunchEnabled(appLaunch);
				webCtrl.setReceivingEnabled(true);
				// Hard-wired devices run the multicast listener in permanent visible mode and
				// enable pairing before the server starts; onPause leaves their listener running.
				if (CommsUtil.isHardWiredDevice(this)) {
					MCastServerController mcsCtrl = MCastServerController.retrieveInstance(this);
					mcsCtrl.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
					mcsCtrl.startListening();
					webCtrl.setPairingEnabled(true);
				}

				webCtrl.startWebServer();
			}

			// The history notification is cancelled by its id and then posted again through
			// HistoryActivity.
			if (mPrefs.getBoolean("historyNotification", false)) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(HistoryActivity.HISTORY_INTENT_ID);
				HistoryActivity.repostNotification(getApplicationContext());
			}

			// Shortcuts are rebuilt on every creation, background launches included, so share
			// targets follow the current device list.
			addSharingShortCuts(this);

			// Calling finish inside onCreate sends the activity straight to onDestroy without
			// onStart, onResume or onStop, so a minimized launch ends here; runInBackground is
			// cleared first so the next launch shows the UI.
			if (runInBackground) {
				runInBackground = false;
				Log.d(TAG, "exiting main activity. our work  is done");
				finish();
				return;
			}

			performMainLayout(this);

			// Only pairing, remotes, auto-sharing and help are acted on; 0, the default, and any
			// other value leave the section that the layout shows.
			int navToSection = intent.getIntExtra("navToSection", 0);
			if (navToSection == SECT_PAIRING)
				navToPairings();
			if (navToSection == SECT_REMOTES)
				navToRemotes();
			if (navToSection == SECT_AUTOSHARING)
				navToAutoShares();
			if (navToSection == SECT_HELP) {
				if (intent.hasExtra("helpUrl"))
					navToHelp(intent.getStringExtra("helpUrl"));
				else
					navToHelp(null);
			}

			// The NFC pairing object is built only from JELLY_BEAN on, and the toast appears only
			// when it reports itself enabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				nfc = new NFCObject(this); // Initalize the NFCHandler normally
				if (nfc.isEnabled()) {
					Toast.makeText(this, "NFC pairing enabled", Toast.LENGTH_LONG).show();
				}
				systemAlertPriv = mPrefs.getBoolean("systemAlertPriv", false);
				// Shown on API 28 and up until the stored flag is true. Proceed stores the flag
				// before opening the overlay settings, so the prompt does not return whether or
				// not the permission is granted; Deny stores nothing, so it returns on the next
				// creation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !systemAlertPriv) {
					AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
					oBuilder.setTitle("Android 10 Devices");
					oBuilder.setMessage("Recent Google changes to restrict launching Activities from background services affect this app. To allow incoming shares to display on this device automatically you must grant 'Draw over other Apps' privilege. If you do not allow this then the Air-Share app must be open in the foreground to work as intended.");
					oBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// requesting permission to display on top of other apps
							SharedPreferences.Editor edit = mPrefs.edit();
							edit.putBoolean("systemAlertPriv", true);
							edit.commit();
							try {
								Intent altIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
								startActivity(altIntent);
							} catch (Exception e) { e.printStackTrace();}
						}
					});
					oBuilder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog oDialog = oBuilder.create();
					oDialog.show();
					// A cancel, unlike Deny, reaches onCancel and so leads to the runtime
					// permission check.
					oDialog.setOnCancelListener(self);
				}
			}

			noob = mPrefs.getBoolean("noob", true);
			if (noob) {
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("noob", false);
				edit.commit();
				// Sample history entries are added only on this first launch.
				addAirShareYouTubeVideoToRecommendations();
				LayoutInflater factory = getLayoutInflater();
				final View msgLayout = factory.inflate(R.layout.dialog_noob, null);

				// create dialog to tell user how to use app
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setView(msgLayout);
				alertBuilder.setTitle("New User Tip");
				final AlertDialog oDialog = alertBuilder.create();
				// Each button below dismisses the dialog, logs a modelLocale event whose
				// noobAnswer is OK, demo or browser, and then asks for the missing permissions.
				oDialog.setOnCancelListener(self);
				Button btnOkay = msgLayout.findViewById(R.id.bt_gotit);
				btnOkay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						oDialog.dismiss();

						BundleWrapper bun = new BundleWrapper()
							.putString("DeviceName", CommsUtil.getDeviceName(MainActivity.this))
							.putString("UserLang", CommsUtil.getUserLanguage(MainActivity.this))
							.putString("UserCountry", CommsUtil.getUserCountry(MainActivity.this))
							.putString("noobAnswer", "OK");
						fireEvent(MainActivity.self, "modelLocale", bun);
						promptPermissions();
					}
				});
				Button btnBeShown = msgLayout.findViewById(R.id.bt_showme);
				btnBeShown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						oDialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=RNw4M6bY4qo"));
						startActivity(intent);
						BundleWrapper bun = new BundleWrapper();
						bun.putString("DeviceName", CommsUtil.getDeviceName(MainActivity.this));
						bun.putString("UserLang", CommsUtil.getUserLanguage(MainActivity.this));
						bun.putString("UserCountry", CommsUtil.getUserCountry(MainActivity.this));
						bun.putString("noobAnswer", "demo");
						fireEvent(MainActivity.this, "modelLocale", bun);

						promptPermissions();
					}
				});
				Button btnBrowse = msgLayout.findViewById(R.id.bt_pcmac);
				btnBrowse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						oDialog.dismiss();
						// true is passed as createUrl, which reaches the web-pairs fragment as
						// ARG_CREATE_URL.
						navToWebPairs(true);

						BundleWrapper bun = new BundleWrapper();
						bun.putString("DeviceName", CommsUtil.getDeviceName(MainActivity.this));
						bun.putString("UserLang", CommsUtil.getUserLanguage(MainActivity.this));
						bun.putString("UserCountry", CommsUtil.getUserCountry(MainActivity.this));
						bun.putString("noobAnswer", "browser");
						fireEvent(MainActivity.this, "modelLocale", bun);

						promptPermissions();
					}
				});
				oDialog.show();

				// With mobile data connected, a second alert about Wifi, Bluetooth or Ethernet is
				// shown over the tip.
				if (CommsUtil.isDataConnected(this)) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("This App for Wifi or Bluetooth");
					alertDialog.setMessage("This app is Cloud-Free. It does NOT work over Mobile Data. It uses Wifi, Bluetooth or Ethernet.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
				}
			}
			else {
				// Returning users run the check here and again after the version notes; each call
				// requests only if a permission is still missing.
				promptPermissions();
			}

			try {
				// The installed versionName is handed to VerReadMe before show; a failed lookup
				// just skips the notes.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				VerReadMe.setNewVersion(pInfo.versionName);
				VerReadMe.show(this);
			}
			catch (PackageManager.NameNotFoundException e) {
				/* just do not display whats new */
			}

			promptPermissions();

			// if not android TV device disable tv receiver
			if (!CommsUtil.isAndroidTVDevice(getApplicationContext()) || CommsUtil.isAmazonTVDevice(getApplicationContext())) {
				// The live-channel receiver component is disabled unless the device is an Android
				// TV that isAmazonTVDevice rejects; DONT_KILL_APP keeps the running process alive
				// during the change.
				ComponentName component = new ComponentName("com.prirotra.gloo", "com.prirotra.gloo.tvchannels.LiveChannelReceiverActivity");
				getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sees every touch before the views do and turns a fast, long, mostly horizontal single-finger
	 * move into a section change when the finger lifts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			switch (event.getAction()) {
				// A new gesture resets the swipe flag and either obtains a velocity tracker or
				// clears the existing one.
				case MotionEvent.ACTION_DOWN: {
					mDownX = event.getX();
					mDownY = event.getY();
					mSwiping = false;

					if (mVelocityTracker == null) {
						// Retrieve a new VelocityTracker object to watch the
						// velocity of a motion.
						mVelocityTracker = VelocityTracker.obtain();
					}
					else {
						// Reset the velocity tracker back to its initial state.
						mVelocityTracker.clear();
					}
					// Add a user's movement to the tracker.
					mVelocityTracker.addMovement(event);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Multi-finger moves are not counted toward a swipe.
					if (event.getPointerCount() > 1) {
						break;
					}

					if (mVelocityTracker != null) {
						mVelocityTracker.addMovement(event);
						// Units of 1000 give pixels per second, compared against
						// SWIPE_THRESHOLD_VELOCITY.
						mVelocityTracker.computeCurrentVelocity(1000);
					}

					float xVelocity = Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker, 0));
					float yVelocity = Math.abs(VelocityTrackerCompat.getYVelocity(mVelocityTracker, 0));
					// Speed test: horizontal speed at least 800 px/s and vertical speed at most a
					// third of it. Distance test, with SWIPE_MIN_DISTANCE at 432: a move from
					// x=100 to x=600 (500 px) passes if the vertical drift stays under about 167
					// px.
					if (yVelocity <= xVelocity / 3 && xVelocity >= SWIPE_THRESHOLD_VELOCITY) {
						float x = event.getX();
						float y = event.getY();
						float xdist = Math.abs(x - mDownX);
						float ydist = Math.abs(y - mDownY);
						if (xdist > SWIPE_MIN_DISTANCE && xdist / 3 > ydist) {
							mSwiping = true;
							if (x > mDownX) {
								// left to right
								swipeLeft = true;
							} else {
								// right to left
								swipeLeft = false;
							}
							// Returning true without calling super keeps this move from the child
							// views; the section change waits for ACTION_UP.
							return true;
						}
					}
					break;
				}
				// There is no break here: after recycling the tracker, control falls into the
				// ACTION_UP case, so a cancelled gesture that already counted as a swipe still
				// navigates.
				case MotionEvent.ACTION_CANCEL: {
					if (mVelocityTracker != null) {
						// Return a VelocityTracker object back to be re-used by others.
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
				}
				// mSwiping is not cleared here; only the next ACTION_DOWN clears it.
				case MotionEvent.ACTION_UP: {
					if (mSwiping) {
						navLeftRight(swipeLeft);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Downs, ups and non-swipe moves all still go through the normal dispatch.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The flag guard keeps onResume from laying out twice, and the isFinishing check stops
	 * inflation into an activity that is going away.
	 */
	private void performMainLayout(MainActivity act) {
		if (layoutComplete) return;
		if (isFinishing()) return; // activity going out of scope

		setContentView(R.layout.activity_main);
		ActionBar actionbar = getSupportActionBar();

		// sets the actionbar drawer icon - for hamburger drawer
		actionbar.setHomeAsUpIndicator(R.drawable.ic_drawer);

		// The drawer fragment is declared in the layout, so it can only be looked up after
		// setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		mNavigationDrawerFragment.setUp( R.id.navigation_drawer,
			(DrawerLayout) findViewById(R.id.drawer_layout),
			actionbar);

		findViewById(R.id.navigation_drawer).setPadding(0,0,0,0);
		layoutComplete = true;
		mTitle = getTitle();

		Rect rectangle= new Rect();
		Window window= act.getWindow();
		// The visible display frame leaves out the system bars, so the swipe distance scales with
		// the usable width.
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		SWIPE_MIN_DISTANCE = (int)(0.4f*rectangle.width());
		Log.d(TAG, "device display sz h="+rectangle.height()+",w="+rectangle.width()+"; swipe dist="+SWIPE_MIN_DISTANCE);
	}

	/**
	 * Steps through the seven sections as a ring. Right to left goes settings, pairing, web pairs,
	 * help, remotes, auto-sharing, donate and back to settings; left to right goes the other way.
	 * A currentFragment with no case changes nothing, but the title is still refreshed.
	 */
	public void navLeftRight(boolean swipeLeft) {
		if (!swipeLeft) {
			// right-to-left; go to the next section
			switch (currentFragment) {
				case SECT_DONATE:
					navToSettings();
					break;
				case SECT_AUTOSHARING:
					navToDonate();
					break;
				case SECT_WIFI_SETTINGS:
					navToPairings();
					break;
				case SECT_HELP:
					navToRemotes();
					break;
				case SECT_PCMAC:
					navToHelp(null);
					break;
				case SECT_REMOTES:
					navToAutoShares();
					break;
				case SECT_PAIRING:
					navToWebPairs(false);
					break;
			}
		}
		else {
			// left-to-right; go to the previous section
			switch (currentFragment) {
				case SECT_DONATE:
					navToAutoShares();
					break;
				case SECT_AUTOSHARING:
					navToRemotes();
					break;
				case SECT_WIFI_SETTINGS:
					navToDonate();
					break;
				case SECT_HELP:
					navToWebPairs(false);
					break;
				case SECT_PCMAC:
					navToPairings();
					break;
				case SECT_REMOTES:
					navToHelp(null);
					break;
				case SECT_PAIRING:
					navToSettings();
					break;
			}
		}
		// Applies the mTitle that the nav method above has just set.
		restoreActionBar();
	}

	/**
	 * Reuses the fragment under its tag unless it is missing, being removed or detached, stops
	 * early if it is already visible, merges the section number into its arguments, then replaces
	 * the container with a fade and a back-stack entry.
	 */
	public void navToSettings() {
		mTitle = getString(R.string.title_section1);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_WIFI_SETTINGS);
		Fragment frag = fragmentManager.findFragmentByTag("SettingsFragment");
		// if not existant or getting removed right now or fragment is detached
		if (frag==null ||  frag.isRemoving() || frag.isDetached()) {
			frag = new WifiSettingsFragment();
		}
		// The early return comes after mTitle is set but before currentFragment is updated.
		if (frag.isVisible()) return;
		// Arguments are merged into an existing bundle rather than replaced, so keys the fragment
		// already holds survive.
		if (frag.getArguments()!=null)
			frag.getArguments().putAll(args);
		else frag.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.addToBackStack(null);
		// commitAllowingStateLoss lets the swap run even after state has been saved, as from a
		// swipe or onResume; such a transaction can be lost if the activity is recreated.
		transaction.replace(R.id.container, frag, "SettingsFragment").commitAllowingStateLoss();

		currentFragment = SECT_WIFI_SETTINGS;
	}

	/**
	 * Same steps as navToSettings for the pairing list under the PairingsFragment tag.
	 */
	public void navToPairings() {
		mTitle = getString(R.string.title_section2);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_PAIRING);
		Fragment frag = fragmentManager.findFragmentByTag("PairingsFragment");
		// if not existant or getting removed right now or fragment is detached
		if (frag==null ||  frag.isRemoving() || frag.isDetached()) {
			frag = new ManagePairingsFragment();
		}
		if (frag.isVisible()) return;
		if (frag.getArguments()!=null) {
			frag.getArguments().putAll(args);
		}
		else
			frag.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.addToBackStack(null);
		transaction.replace(R.id.container, frag, "PairingsFragment").commitAllowingStateLoss();

		currentFragment = SECT_PAIRING;
	}

	/**
	 * createUrl is stored as ARG_CREATE_URL; on reuse the merge overwrites an earlier value, and
	 * drawer, menu and swipe calls pass false.
	 */
	public void navToWebPairs(boolean createUrl) {
		mTitle = getString(R.string.title_section3);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_PCMAC);
		args.putBoolean(PlaceholderFragment.ARG_CREATE_URL, createUrl);
		Fragment frag = fragmentManager.findFragmentByTag("WebPairingsFragment");
		// if not existant or getting removed right now or fragment is detached
		if (frag==null ||  frag.isRemoving() || frag.isDetached()) {
			frag = new ManageWebPairsFragment();
		}
		if (frag.isVisible()) return;
		if (frag.getArguments()!=null)
			frag.getArguments().putAll(args);
		else
			frag.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.addToBackStack(null);
		transaction.replace(R.id.container, frag, "WebPairingsFragment").commitAllowingStateLoss();

		currentFragment = SECT_PCMAC;
	}

	/**
	 * The URL goes into the arguments only when given, so merging into a reused fragment's
	 * arguments keeps an earlier helpUrl when null is passed.
	 */
	public void navToHelp(String helpUrl) {
		mTitle = getString(R.string.title_section4);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_HELP);
		if (helpUrl!=null)
			args.putString(PlaceholderFragment.ARG_HELP_URL, helpUrl);
		Fragment frag = fragmentManager.findFragmentByTag("HelpFragment");
		// if not existant or getting removed right now or fragment is detached
		if (frag==null ||  frag.isRemoving() || frag.isDetached()) {
			frag = new HelpFragment();
		}
		if (frag.isVisible()) return;
		if (frag.getArguments()!=null)
			frag.getArguments().putAll(args);
		else
			frag.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.addToBackStack(null);
		transaction.replace(R.id.container, frag, "HelpFragment").commitAllowingStateLoss();

		currentFragment = SECT_HELP;
	}

	/**
	 * Same steps as navToSettings for remotes under the RemotesFragment tag.
	 */
	public void navToRemotes() {
		mTitle = getString(R.string.title_section5);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_REMOTES);
		Fragment frag = fragmentManager.findFragmentByTag("RemotesFragment");
		// if not existant or getting removed right now or fragment is detached
		if (frag==null ||  frag.isRemoving() || frag.isDetached()) {
			frag = new ManageRemotesFragment();
		}
		if (frag.isVisible()) return;
		if (frag.getArguments()!=null)
			frag.getArguments().putAll(args);
		else
			frag.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.addToBackStack(null);
		transaction.replace(R.id.container, frag, "RemotesFragment").commitAllowingStateLoss();

		currentFragment = SECT_REMOTES;
	}

	/**
	 * History is a separate activity, so currentFragment and the title stay as they were.
	 */
	public void navToHistory() {
		Intent i = new Intent(this, HistoryActivity.class);
		startActivity(i);
	}

	/**
	 * Always a new, untagged fragment with no back-stack entry; currentFragment keeps the previous
	 * section, so a later swipe moves relative to it.
	 */
	public void navToExit() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_LAST);
		Fragment frag = new ExitAppFragment();
		frag.setArguments(args);
		fragmentManager.beginTransaction()
			.replace(R.id.container,  frag).commitAllowingStateLoss();
		mTitle = "Exit";
	}

	/**
	 * Unlike the tagged methods above, an existing fragment that is not being removed is attached
	 * with commitNow outside the back stack; otherwise a new one replaces the container.
	 * currentFragment is not changed.
	 */
	public void navToLiveChannels() {
		mTitle = "Live Channels";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_LAST);
		Fragment frag = getSupportFragmentManager().findFragmentByTag("LiveChannelsFragment");
		if (frag!=null && !frag.isRemoving()) {
			fragmentManager.beginTransaction().attach(frag).commitNow();
		}
		else {
			frag = new ManageLiveChannelsFragment();
			frag.setArguments(args);
			fragmentManager.beginTransaction().replace(R.id.container, frag, "LiveChannelsFragment").commitAllowingStateLoss();
		}
	}

	/**
	 * Uses the attach-or-replace steps of navToLiveChannels, with no back-stack entry, and records
	 * SECT_AUTOSHARING.
	 */
	public void navToAutoShares() {
		mTitle = "Auto Sharing";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_AUTOSHARING);
		Fragment frag = getSupportFragmentManager().findFragmentByTag("AutoSharesFragment");
		if (frag!=null && !frag.isRemoving()) {
			fragmentManager.beginTransaction().attach(frag).commitNow();
		}
		else {
			frag = new ManageAutoSharesFragment();
			frag.setArguments(args);
			fragmentManager.beginTransaction().replace(R.id.container, frag, "AutoSharesFragment").commitAllowingStateLoss();
		}
		currentFragment = SECT_AUTOSHARING;
	}

	/**
	 * Same attach-or-replace steps as navToAutoShares, recording SECT_DONATE.
	 */
	public void navToDonate() {
		mTitle = "About - Donate";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, SECT_DONATE);
		Fragment frag = getSupportFragmentManager().findFragmentByTag("DonateFragment");
		if (frag!=null && !frag.isRemoving()) {
			fragmentManager.beginTransaction().attach(frag).commitNow();
		}
		else {
			frag = new DonateFragment();
			frag.setArguments(args);
			fragmentManager.beginTransaction().replace(R.id.container, frag, "DonateFragment").commitAllowingStateLoss();
		}
		currentFragment = SECT_DONATE;
	}

	/**
	 * Positions 0 to 4 match the SECT numbers, 5 opens history, 6 auto-sharing and 7 donate; any
	 * position above 8 gets a PlaceholderFragment showing its number.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();

		// when navigate drawer is being updated, then change fragment
		if (position==0)
			navToSettings();
		else
		if (position==1)
			navToPairings();
		else
		if (position==2)
			navToWebPairs(false);
		else
		if (position==3)
			navToHelp(null);
		else
		if (position==4)
			navToRemotes();
		else
			if (position==5)
				navToHistory();
		else
			if (position==6)
				navToAutoShares();
		else
			if (position==7)
				navToDonate();
 		else
			if (position==8) {
				// Exit is chosen for devices passing isAmazonTVDevice and for devices that are not
				// Android TV; only the remaining Android TV devices reach live channels.
				if (CommsUtil.isAmazonTVDevice(self)) {
					navToExit();
				} else if (!CommsUtil.isAndroidTVDevice(self)) {
					navToExit();
				} else {
					navToLiveChannels();
				}
			}
		else // unused fragment ?!?
			fragmentManager.beginTransaction()
				.replace(R.id.container, PlaceholderFragment.newInstance(position))
				.commitAllowingStateLoss();
	}

	/**
	 * Called from PlaceholderFragment.onAttach with the section number from its arguments. SECT_LAST
	 * (exit, live channels) and numbers outside 0 to 6 keep the title their nav method set.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
			case SECT_WIFI_SETTINGS:
				mTitle = getString(R.string.title_section1);
				break;
			case SECT_PAIRING:
				mTitle = getString(R.string.title_section2);
				break;
			case SECT_PCMAC:
				mTitle = getString(R.string.title_section3);
				break;
			case SECT_HELP:
				mTitle = getString(R.string.title_section4);
				break;
			case SECT_REMOTES:
				mTitle = getString(R.string.title_section5);
				break;
			case SECT_AUTOSHARING:
				mTitle = "Auto Sharing";
				break;
			case SECT_DONATE:
				mTitle = getString(R.string.title_section7);
				break;
		}
	}

	/**
	 * Called after navigation and menu creation so the bar shows mTitle in standard mode.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On a background launch performMainLayout never ran and mNavigationDrawerFragment is
		// null, so this return avoids touching it.
		if (runInBackground) return super.onCreateOptionsMenu(menu);
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Section items refresh the action bar title at once; history, auto-sharing and donate
		// return without calling restoreActionBar.
		if (item.getItemId() == R.id.action_settings) {
			navToSettings();
			restoreActionBar();
			return true;
		}
		else
		if (item.getItemId() == R.id.action_pairings) {
			navToPairings();
			restoreActionBar();
			return true;
		}
		if (item.getItemId() == R.id.action_webpairs) {
			navToWebPairs(false);
			restoreActionBar();
			return true;
		}
		if (item.getItemId() == R.id.action_help) {
			navToHelp(null);
			restoreActionBar();
			return true;
		}
		if (item.getItemId() == R.id.action_remotes) {
			navToRemotes();
			restoreActionBar();
			return true;
		}
		if (item.getItemId() == R.id.action_history) {
			navToHistory();
			return true;
		}
		if (item.getItemId() == R.id.action_autoshares) {
			navToAutoShares();
			return true;
		}
		if (item.getItemId() == R.id.action_donate) {
			navToDonate();
			return true;
		}
		if (item.getItemId() == R.id.action_rateapp) {
			// promote on google play and amazon store
			final String appPackageName = "com.prirotra.gloo";
			Intent marketing = new Intent(android.content.Intent.ACTION_VIEW);
			// The installer package decides the store: the one named below gets that store's app
			// URI, and anything else, a null installer included, gets the Google Play web page.
			String installer = getPackageManager().getInstallerPackageName(appPackageName);
			if ("com.amazon.venezia".equalsIgnoreCase(installer)) {
				marketing.setData(Uri.parse("amzn://apps/android?p=" + appPackageName));
			} else {
				marketing.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
			}
			startActivity(marketing);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from several points in onCreate and from onCancel; it sends a request only when one
	 * of the three permissions is missing.
	 */
	private void promptPermissions() {
		// each check is 0 when granted and negative when denied, so the sum is 0 only if all are granted
	int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) + ActivityCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, " permissions have already been granted. ");
		} else {
			requestPermission();
		}
	}

	/**
	 * Any dialog given this activity as its cancel listener lands here, so leaving it with back or
	 * an outside tap still leads to the permission check.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		promptPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results follow the array order in requestPermission: index 0 is storage and 1 is
		// location, while 2, package installs, is not inspected. The results are only logged and
		// nothing is retried.
		if (requestCode == REQUEST_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Storage permission has now been granted.");
			} else {
				// Permission request was denied.
				Log.i(TAG, "Storage permission was NOT granted.");
			}
			if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "Location permission has now been granted.");
			} else {
				// Permission request was denied.
				Log.i(TAG, "Location permission was NOT granted.");
			}
		}
	}

	/**
	 * Requests the storage, location and package install permissions.
	 * If a rationale should be shown, a snackbar with the rationale is
	 * displayed first. The result is returned in onRequestPermissionsResult
	 */
	private void requestPermission() {
		Log.i(TAG, "Storage permission has NOT been granted. Requesting permission.");

		try {
			// The rationale decision rests on the storage permission alone; the snackbar stays
			// until OK, which then sends the same request as the else branch.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user if the permission was not granted and the user would benefit from additional context for the use of the permission. For example if the user has previously denied the permission.
				Log.i(TAG, "Displaying  permission rationale to provide additional context.");
				Snackbar.make(findViewById(android.R.id.content), "Permission to access loacation required for Bluetooth Sharing", Snackbar.LENGTH_INDEFINITE)
					.setAction("OK", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_INSTALL_PACKAGES}, REQUEST_STORAGE);
						}
					}).show();
			} else {
				// Permissions have not been granted yet. Request them directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_INSTALL_PACKAGES}, REQUEST_STORAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(TAG, "main activity on stop");
		// The preference is reread so that the stored mode, not the in-memory one, decides what
		// happens below.
		mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_AUTO);
		// Modes below RECV_AUTO stop the server, and the multicast listener if it is listening,
		// when the screen leaves view; RECV_AUTO and above keep them running.
		if (recvMode<WifiSettingsFragment.RECV_AUTO) {
			if (webCtrl!=null && webCtrl.isWebServerRunning()) {
				webCtrl.stopWebServer();
				MCastServerController mcsCtrl = MCastServerController.retrieveInstance(this);
				if (mcsCtrl.isListening()) {
					mcsCtrl.stopListening();
				}
			}
		}

 		// The controller's onDestroy runs on every stop and the field is nulled; onResume fetches
 		// the controller again.
 		if (webCtrl!=null) webCtrl.onDestroy();
		webCtrl = null;
 	}

	@Override
	protected void onDestroy() {
		// The cache is trimmed before super.onDestroy on every destroy, including the minimized
		// launch.
		trimCache(this);
		super.onDestroy();
		Log.d(TAG, "main activity on destroy");
	}

	/**
	 * Deletes the app cache directory and everything in it; errors are printed and ignored.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth first: children are deleted before their directory, and the first failure returns
	 * false at once, leaving the rest in place; a plain file skips the loop and is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// a directory is now empty so it can be deleted, a file is deleted directly
		return dir.delete();
	}

	@Override
	protected void onPause() {
		super.onPause();
		self = this;
		Log.d(TAG, "main activity on pause");
		// Hard-wired devices keep the listener started in onCreate or onResume; other devices
		// switch it to make-visible mode and stop it while the screen is away.
		if (CommsUtil.isHardWiredDevice(this)) return;

		MCastServerController mcsCtrl = MCastServerController.retrieveInstance(this);
		if (mcsCtrl!=null) {
			mcsCtrl.setRunMode(MCastListenerThread.RUN_MAKE_VISIBLE_LISTENER);
			mcsCtrl.stopListening(); // if we are running pause the listener
		}
	}

	@Override	
	protected void onNewIntent(Intent o) {
		super.onNewIntent(o);
		Log.d(TAG, "main activity on newIntent");
		self = this;
		// The new intent replaces the launching one, so onResume applies its navToSection. The
		// minimizeApp flag makes the next onResume skip layout.
		setIntent(o);
		if (o.hasExtra("minimizeApp")) {
			if (o.getBooleanExtra("minimizeApp", false)) {
				runInBackground = true;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		self = this;
		Log.d(TAG, "main activity on resume");
		// A runInBackground set by onNewIntent is still true here, so layout is skipped while the
		// server checks below still run.
		if (!runInBackground) {
			runInBackground = false;
			// it is the open activity that we care about
			performMainLayout(this);
		}

		try {
			// rebindActivity and checkResetWifiAddress run on every resume, whether or not the
			// server is running.
			webCtrl = WebServerController.retrieveRunningInstance(getApplicationContext(), false);
			webCtrl.rebindActivity(this);
			webCtrl.checkResetWifiAddress();
			// if the webserver is running set in case changed
			mPrefs = getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
			recvMode = mPrefs.getInt("recvMode", WifiSettingsFragment.RECV_AUTO);
			appLaunch = mPrefs.getBoolean("allowRemoteLaunch", true);
			// Unlike onCreate, pairing is always enabled before a restart here, and hard-wired
			// multicast starts only after a successful start.
			if (recvMode>WifiSettingsFragment.RECV_OFF && !webCtrl.isWebServerRunning()) {
				Log.d(TAG, "fireup webserver from onresume");
				webCtrl.setAppLaunchEnabled(appLaunch);
				webCtrl.setReceivingEnabled(true);
				webCtrl.setPairingEnabled(true);
				// A failed start drops recvMode to RECV_OFF in memory only; the preference is
				// unchanged, so the next onStop or onResume reads the stored mode again.
				if (!webCtrl.startWebServer()) {
					setRecvMode(WifiSettingsFragment.RECV_OFF);
					Log.d(TAG, "failed to start web server");
					Toast.makeText(getApplication(), "Failed to restart server.", Toast.LENGTH_LONG).show();
				}
				else {
					if (CommsUtil.isHardWiredDevice(this)) {
						MCastServerController mcsCtrl = MCastServerController.retrieveInstance(this);
						mcsCtrl.setRunMode(MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER);
						mcsCtrl.startListening();
						webCtrl.setPairingEnabled(true);
					}
				}
			}

			// getIntent() is the latest intent (onNewIntent sets it); its navToSection is applied
			// again on every resume.
			Intent intent = getIntent();
			if (intent!=null && intent.hasExtra("navToSection")) {
				int navToSection = intent.getIntExtra("navToSection", 0);
				if (navToSection == SECT_PAIRING)
					navToPairings();
				if (navToSection == SECT_REMOTES)
					navToRemotes();
				if (navToSection == SECT_AUTOSHARING)
					navToAutoShares();
				if (navToSection == SECT_HELP) {
					if (intent.hasExtra("helpUrl"))
						navToHelp(intent.getStringExtra("helpUrl"));
					else
						navToHelp(null);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seeds history with three sample view entries, each a JSON intent description plus vendor,
	 * title and URL. On Android TV it also posts a recommendation and turns the history
	 * notification on; HistoryList.save at the end persists the entries.
	 */
	private void addAirShareYouTubeVideoToRecommendations() {
		HistoryList.init(this);
		HistoryList.add("{\"data\":\"http://www.youtube.com/watch?v=RNw4M6bY4qo\",\"action\":\"android.intent.action.VIEW\",\"flags\":0,\"userintent\":\"VIEW\", \"type\":\"text/plain\"}", "Sample Vendor", "Learn about Air-Share", null, "http://www.youtube.com/watch?v=RNw4M6bY4qo", "text/plain");
		HistoryList.add("{\"data\":\"http://www.youtube.com/watch?v=vV6KzehnrHs\",\"action\":\"android.intent.action.VIEW\",\"flags\":0,\"userintent\":\"VIEW\", \"type\":\"text/plain\"}", "Sample Vendor", "Learn about Browser Sharing/Casting with Air-Share", null, "http://www.youtube.com/watch?v=vV6KzehnrHs", "text/plain");
		HistoryList.add("{\"data\":\"http://www.youtube.com/watch?v=YVkHdtUr6Ew\",\"action\":\"android.intent.action.VIEW\",\"flags\":0,\"userintent\":\"VIEW\", \"type\":\"text/plain\"}", "Sample Vendor", "Cast to Browser - An Alternative to Chromecast", null, "http://www.youtube.com/watch?v=YVkHdtUr6Ew", "text/plain");
		if (CommsUtil.isAndroidTVDevice(getApplicationContext())) {
			Intent tvIntent = new Intent(this, TVRecommendationActivity.class);
			String jsonString = "{\"data\":\"http://www.youtube.com/watch?v=RNw4M6bY4qo\",\"action\":\"android.intent.action.VIEW\",\"flags\":0,\"userintent\":\"VIEW\", \"type\":\"text/plain\"}";
			tvIntent.putExtra("jsonString", jsonString);
			tvIntent.putExtra("shortFilename", (String)null);
			tvIntent.putExtra("fileUri", (String)null);
			tvIntent.putExtra("notificationID", 7777);
			// FLAG_ONE_SHOT lets the pending intent fire once; the same number is used as request
			// code, notificationID extra and recommendation argument.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 7777, tvIntent, PendingIntent.FLAG_ONE_SHOT);
			Bundle extras = tvIntent.getExtras();
			DecodeIntentStream.buildAndroidTVRecommendation(getApplicationContext(), "Air-Share Help", "How to use Air-Share", pendingIntent, 7777, extras, null, R.drawable.air_share);

			// only post if AndroidTV launcher
			if (CommsUtil.isAndroidTVDevice(this)) {
				// and the history feature set to allow this to be displayed
				SharedPreferences.Editor edit = mPrefs.edit();
				// With historyNotification true, onCreate cancels and reposts the history
				// notification on later creations.
				edit.putBoolean("historyNotification", true);
				edit.commit();
				HistoryActivity.repostNotification(this);
			}
		}
		HistoryList.save();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void addSharingShortCuts(Context ctx) {
		ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);
		List<ShortcutInfoCompat> shortcutList = new ArrayList<>();
		IconCompat iconBlank = IconCompat.createWithResource(ctx, R.drawable.air_share);
		IconCompat iconBrowser = IconCompat.createWithResource(ctx, R.drawable.browser);
		IconCompat iconTv = IconCompat.createWithResource(ctx, R.drawable.ic_tv);

		PairedList.init(GlooApplication.getInstance());
		SharableDeviceActiveList.init(ctx, true);
		List<ShareableDevice> sharableList = SharableDeviceActiveList.getDeviceList();
		int idx=0;
		int maxDevices = ShortcutManagerCompat.getMaxShortcutCountPerActivity(ctx);
		try {
			for (ShareableDevice dev : sharableList) {
				// Cast, Bluetooth and nearby devices get no shortcut; devices with a null or empty
				// name are skipped too.
				if (dev.getType()==ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST) continue;
				if (dev.getType()==ShareableDevice.SHARABLE_DEVICE_TYPES.BLUETOOTH) continue;
				if (dev.getType()==ShareableDevice.SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE) continue;
				String name = dev.getDeviceName();
				if (name!=null && !name.isEmpty()) {
					int rank = 3;
					IconCompat icon = iconBlank;
					// Names containing any of these substrings rank 1 with the TV icon, browsers
					// rank 0 and the rest 3; only names in the last group are checked for
					// Loop-Back and dropped.
					if (name.contains("Player") || name.contains("TV") || name.contains("PHILIPS Q") || name.contains("BRAVIA") || name.contains("Amazon AFT") || name.contains("HDMI") || name.contains("Video") || name.contains("Box") || name.contains("BOX") || name.contains("Skyworth globe") || name.contains("Room")) {
						rank = 1;
						icon = iconTv;
					} else if (dev.isBrowser())
						rank = 0;
					else
						// ignore loopback. not hard-wired network
						if (name.contains("Loop-Back")) continue;

					Bundle extras = new Bundle();
					// idx counts shortcuts added so far, not list positions: with a cast device,
					// then a TV, then a browser, the TV gets index 0 and the browser 1.
					extras.putInt("deviceIndex", idx);
					extras.putString("deviceName", name);
					// The type extra is always the paired-device id, whatever the device's actual
					// type.
					extras.putInt("deviceType", ShareableDevice.SHARABLE_DEVICE_TYPES.PAIRED_GLOO_DEVICE.getId());

					// The isBrowser and isTv flags override the icon picked from the name, with
					// isTv applied last.
					if (dev.isBrowser())
						icon = iconBrowser;
					if (dev.isTv())
						icon = iconTv;

					Intent shortCutIntent = new Intent(ctx, ReceiveLocalIntent.class);
					shortCutIntent.setAction(Intent.ACTION_SEND);
					shortCutIntent.putExtras(extras);

					// The device name is the shortcut id, so two devices with the same name give
					// shortcuts with the same id.
					ShortcutInfoCompat sc = new ShortcutInfoCompat.Builder(ctx, name)
						.setShortLabel(name)
						.setLongLabel(name + " - " + Integer.toString(idx))
						.setRank(rank)
						.setIcon(icon)
						.setLongLived(true)
						.setIntent(shortCutIntent)
						.setCategories(CollectionUtils.setOf(
							"TEXT_SHORTCUTS", "IMAGE_SHORTCUTS",
							"VIDEO_SHORTCUTS", "AUDIO_SHORTCUTS",
							"APP_SHORTCUTS"
						))
						.build();

					shortcutList.add(sc);

					Log.d("MainActivity", " add shortcut - " + name);

					// Counting stops at the launcher's limit per activity.
					if (++idx >= maxDevices) {
						break;
					}
				}
			}

			// An exception in the loop skips this call, and because all shortcuts were removed
			// first, none remain.
			ShortcutManagerCompat.addDynamicShortcuts(ctx, shortcutList);
		}
		catch (Exception e) {
			Log.d("MAINACTIVITY", " trouble adding sharing shortcuts");
			e.printStackTrace();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Argument keys read by the help and web-pairs fragments that the nav methods build.
		 */
		public static final String ARG_HELP_URL = "helpUrl";
		public static final String ARG_CREATE_URL = "createUrl";

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The framework needs this empty public constructor to recreate the fragment; its
		 * arguments are restored from saved state.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			TextView textView = (TextView) rootView.findViewById(R.id.section_label);
			// Shows the raw section number, so the arguments must be set first, as newInstance
			// does.
			textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// Requires a MainActivity host; onSectionAttached turns the section number into the
			// title.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(
				getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}

}
