package com.prirotra.gloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.chromecast.MediaRouterManager;
import com.prirotra.gloo.chromecast.PackageCastableMedia;
import com.prirotra.gloo.launch.DataModel;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;
import com.prirotra.gloo.tvchannels.ChannelList;
import com.prirotra.gloo.tvchannels.MusicList;
import com.prirotra.gloo.tvchannels.PhotoList;
import com.prirotra.gloo.tvchannels.VideoList;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * The host's part, which Android itself does and Robolectric does not: the device is on Wi-Fi (its wlan0 is the
 * network namespace's), HTTPService is created when the app starts or binds it, the app gets the service's binder
 * when it binds, and the main looper keeps turning so that what the server's threads and timers post is run.
 * Used by the start and by the tests.
 */
public final class GlooHost {

	private static ServiceController<HTTPService> http;
	private static IBinder httpBinder;
	private static int startsSeen;
	private static boolean launchWindows;
	/** the app's windows that the host opened (the start's launcher window first) */
	public static final List<Activity> windows = new ArrayList<Activity>();
	private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private static final Set<Activity> paused = new HashSet<Activity>();
	private static ActivityController<? extends Activity> covered;

	private GlooHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Before the app's first activity. The app's static state outlives a test in this JVM (Android would start a new
	 * process): the server thread is stopped, and the singletons and lists that hold the last test's context or files
	 * are dropped, so that they are made again for this one.
	 */
	public static void install() {
		final Application app = app();
		endEarlierThreads();
		NearbyGlooDevices.reset();
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		for (Class<?> c : new Class<?>[] {PairedList.class, WebPairsList.class, HistoryList.class,
				SharableDeviceActiveList.class, ChannelList.class, PhotoList.class, MusicList.class, VideoList.class}) {
			setStatic(c, "initOK", false);
		}
		for (Class<?> c : new Class<?>[] {WebServerController.class, MCastServerController.class}) {
			setStatic(c, "runningInstance", null);
		}
		setStatic(MCastListenerThread.class, "threadInstance", null);
		setStatic(ManagePairingsFragment.class, "mcastCtrl", null);
		setStatic(ManagePairingsFragment.class, "webCtrl", null);
		setStatic(BTDeviceManager.class, "instance", null);
		setStatic(MediaRouterManager.class, "instance", null);
		setStatic(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
		setStatic(DataModel.class, "instance", null);
		setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
		setStatic(HistoryList.class, "newestKey", 0);
		setStatic(HistoryList.class, "oldestKey", 0);
		for (String flag : new String[] {"isRunning", "pendingStart", "pendingStop", "waitingForServerAddress",
				"receivingEnabled", "appLaunchEnabled", "pairingConfirmationEnabled"}) {
			setStatic(WebServerController.class, flag, false);
		}
		setStatic(WebServerController.class, "pairingEnabled", true);
		setStatic(WebServerController.class, "serverIPAddr", null);
		setStatic(WebServerController.class, "glooServiceConnection", null);
		ReceiveLocalIntent.simpleAdapter = null;		// the share sheet's, when the last test left it open
		ReceiveLocalIntent.st = null;
		setStatic(ReceiveLocalIntent.class, "advancedSharing", false);
		setStatic(WebServerController.class, "pendingRestart", false);
		setStatic(WebServerController.class, "pendingStatusReport", false);
		setStatic(PackageCastableMedia.class, "activeCast", null);
		setStatic(SymbiontActivity.class, "waitingOnChild", false);
		setStatic(SymbiontActivity.class, "playList", null);
		CommsUtil.bestAddr = null;
		http = null;
		httpBinder = null;
		startsSeen = 0;
		launchWindows = false;
		windows.clear();
		controllers.clear();
		paused.clear();
		// shared storage as on a device: the public folders (Download, DCIM...) lie inside the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		JSONIntent.SDCARD = Environment.getExternalStorageDirectory().getPath();
		CloudFile.DOWNLOADSDIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		ManageAutoSharesFragment.PICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		// the binder is the service's own, fetched when the app first asks for its interface
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HTTPService.class), new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return httpBinder().queryLocalInterface(descriptor);
			}
		});
	}

	/**
	 * The threads of the earlier tests' apps end, as they would with their process (also those of another sandbox,
	 * which hold the same ports): the web server, telling no window of that app that it died, and the mDNS threads,
	 * each told to stop and woken by a packet that stays on this host (TTL 0), which they drop as their own.
	 */
	private static void endEarlierThreads() {
		setStatic(WifiSettingsFragment.class, "parent", null);
		List<Thread> mcast = new ArrayList<Thread>();
		try {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				Class<?> c = t.getClass();
				if (t.isAlive() && c.getName().equals(WebServer.class.getName())) {
					setStatic(c.getClassLoader().loadClass(WifiSettingsFragment.class.getName()), "parent", null);
					c.getMethod("stopThread").invoke(null);
					t.join(2000);
				} else if (t.isAlive() && c.getName().equals(MCastListenerThread.class.getName())) {
					c.getMethod("requestStopThread").invoke(t);
					mcast.add(t);
				}
			}
			WebServer.stopThread();
			if (!mcast.isEmpty()) {
				try (MulticastSocket s = new MulticastSocket()) {
					s.setTimeToLive(0);
					s.send(new DatagramPacket(new byte[12], 12, InetAddress.getByName("224.0.0.251"), 5353));
				}
				for (Thread t : mcast) {
					t.join(1000);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static IBinder httpBinder() {
		if (httpBinder == null) {
			Intent bind = new Intent(HTTPService.INTENT_ACTION_BIND_MESSAGE_SERVICE).setClass(app(), HTTPService.class);
			httpBinder = http().get().onBind(bind);
		}
		return httpBinder;
	}

	/** the running HTTPService, created on first use */
	public static ServiceController<HTTPService> http() {
		if (http == null) {
			// kept before create(), which turns the main looper: a bind queued there asks for this same service
			http = Robolectric.buildService(HTTPService.class);
			http.create();
		}
		return http;
	}

	/**
	 * The start lets the host open, as Android does, the app's activities that the app starts (a test reads them
	 * from Robolectric instead): a singleTop window on top takes the new intent, several apps' windows are offered in
	 * an "Open with" window, an intent that only a receiver takes is broadcast, and the system's permission prompt is
	 * a dialog; what it starts outside the app is printed. A window in a process of its own ends alone at System.exit.
	 */
	public static void openWindows(ActivityController<? extends Activity> first) {
		launchWindows = true;
		controllers.add(first);
		windows.add(first.get());
		System.setSecurityManager(new SecurityManager() {	// watches System.exit alone
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement f : new Throwable().getStackTrace()) {
					for (int k = windows.size() - 1; k >= 0; k--) {
						Activity a = windows.get(k);
						if (f.getClassName().startsWith(a.getClass().getName()) && !app().getPackageName().equals(process(a))) {
							windows.remove(k);	// a window in a process of its own ends that process alone
							controllers.remove(k);
							paused.remove(a);
							System.out.println("[host] " + a.getLocalClassName() + "'s process ends");
							throw new ProcessEnd();
						}
					}
				}
			}
		});
	}

	/** System.exit in a window that runs in a process of its own: that process ends, the app's other windows go on */
	public static final class ProcessEnd extends SecurityException {
	}

	private static String process(Activity a) {
		try {
			return app().getPackageManager().getActivityInfo(a.getComponentName(), 0).processName;
		} catch (PackageManager.NameNotFoundException e) {
			return app().getPackageName();
		}
	}

	/**
	 * As Android does with a task's windows: the one the app opens pauses the top one, a finished one is destroyed,
	 * and the one it uncovers is resumed.
	 */
	private static void lifecycles(Intent opening) {
		for (int k = controllers.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = controllers.get(k);
			Activity a = c.get();
			try {
				if (a.isFinishing() && !a.isDestroyed()) {
					if (shadowOf(a).getResultIntent() != null) {	// to the app that asked for it
						System.out.println("[host] " + a.getLocalClassName() + " returns " + shadowOf(a).getResultIntent().getExtras());
					}
					(paused.remove(a) ? c : c.pause()).stop().destroy();
				} else if (!a.isDestroyed() && opening != null) {
					if (paused.add(a)) {
						c.pause();
					}
					return;
				} else if (!a.isDestroyed()) {
					if (covered == null && paused.remove(a)) {	// not while another app covers it
						c.resume();
					}
					return;
				}
			} catch (ProcessEnd end) {
				// on to the window below
			}
		}
	}

	private static void open(Intent i) {
		PackageManager pm = app().getPackageManager();
		List<ResolveInfo> takers = pm.queryIntentActivities(i, 0);
		if (i.getComponent() == null && takers.isEmpty() && !pm.queryBroadcastReceivers(i, 0).isEmpty()) {
			app().sendBroadcast(i);	// only a receiver takes it (the device's boot, a network change): a broadcast
			return;
		} else if (i.getComponent() == null && takers.size() > 1) {	// several apps' windows and no default: "Open with"
			ActivityController<ListActivity> chooser = Robolectric.buildActivity(ListActivity.class);
			List<String> labels = new ArrayList<String>();
			for (ResolveInfo r : takers) {
				labels.add(r.loadLabel(pm).toString());
			}
			lifecycles(i);
			ListActivity list = chooser.setup().get();
			list.setTitle("Open with");
			list.setListAdapter(new ArrayAdapter<String>(list, android.R.layout.simple_list_item_1, labels));
			list.getListView().setOnItemClickListener((rows, row, at, id) -> {
				list.finish();
				list.startActivity(new Intent(i).setClassName(takers.get(at).activityInfo.packageName, takers.get(at).activityInfo.name));
			});
			controllers.add(chooser);
			windows.add(list);
			return;
		}
		ResolveInfo ri = pm.resolveActivity(i, 0);
		String cls = i.getComponent() != null ? i.getComponent().getClassName()
				: ri != null && app().getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
		try {
			if (cls != null && cls.startsWith(app().getPackageName())) {
				// an activity-alias opens its target activity, titled with the alias's label
				ActivityInfo info = pm.getActivityInfo(new ComponentName(app(), cls), 0);
				String target = info.targetActivity;
				Class<? extends Activity> c = Class.forName(target != null ? target : cls).asSubclass(Activity.class);
				Activity top = top();
				if (top != null && top.getClass() == c && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
						|| (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
					lifecycles(i);	// the window on top takes it: paused, handed the intent, resumed
					controllers.get(windows.indexOf(top)).newIntent(i);
					lifecycles(null);
					return;
				}
				lifecycles(i);
				ActivityController<? extends Activity> opened = target != null ? buildThroughAlias(c, i) : Robolectric.buildActivity(c, i);
				controllers.add(opened.create());
				windows.add(opened.get());
				if (opened.get().isFinishing()) {	// one that finishes in onCreate is destroyed, never shown
					opened.destroy();
				} else {
					opened.start().postCreate(null).resume().visible();
				}
				return;
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException | ClassCastException e) {
			// not one of the app's enabled windows
		}
		Intent offered = i.getParcelableExtra(Intent.EXTRA_INTENT);	// what a share sheet offers
		StringBuilder offer = new StringBuilder(offered == null ? "" : " offering");
		for (Object part : offered == null ? new Object[0] : new Object[] {offered.getAction(), offered.getType(),
				offered.getDataString(), offered.getCharSequenceExtra(Intent.EXTRA_TEXT), offered.getParcelableExtra(Intent.EXTRA_STREAM)}) {
			offer.append(part == null ? "" : " " + part);
		}
		System.out.println("[host] the app starts, outside itself: " + i + " " + i.getDataString() + offer);
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) && top() != null) {
			Activity asker = top();	// the system's prompt: the user answers, and the app hears the answer
			String[] names = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			DialogInterface.OnClickListener answer = (prompt, button) -> {
				int[] results = new int[names.length];
				Arrays.fill(results, button == DialogInterface.BUTTON_POSITIVE ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (button == DialogInterface.BUTTON_POSITIVE) {
					shadowOf(app()).grantPermissions(names);
				}
				shadowOf(asker).receiveResult(i, Activity.RESULT_OK, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			};
			new AlertDialog.Builder(asker).setMessage("Allow " + app().getApplicationInfo().loadLabel(app().getPackageManager())
					+ " " + Arrays.toString(names) + "?").setPositiveButton("Allow", answer).setNegativeButton("Deny", answer).show();
			return;
		}
		if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(i.getAction())) {	// the system asks; its user allows
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		} else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {	// the user lets the app install apps
			shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
		}
		Activity top = top();
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && top != null) {
			try {	// asked for a result from a task of its own: Android cancels that result at once
				shadowOf(top).receiveResult(i, Activity.RESULT_CANCELED, null);
				lifecycles(i);	// and the other app covers the window until the user comes back
				covered = controllers.get(windows.indexOf(top)).stop();
			} catch (RuntimeException noResultAsked) {
				// started without asking for a result
			}
		}
	}

	/** the app's top window: the newest one not finished */
	public static Activity top() {
		Activity top = null;
		for (Activity a : windows) {
			top = a.isFinishing() || a.isDestroyed() ? top : a;
		}
		return top;
	}

	/** the user comes back from the other app that covers the app's window (back): the window is resumed */
	public static boolean uncover() {
		ActivityController<? extends Activity> was = covered;
		covered = null;
		if (was != null && !was.get().isDestroyed()) {
			was.restart();
			lifecycles(null);
		}
		return was != null;
	}

	/** Android lists a started service among the running ones until it is stopped (HTTPService.isSvcStarted) */
	private static void running(boolean started) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), HTTPService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(started ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	/** an activity opened through one of its activity-aliases: Android titles it with the alias's label */
	public static <T extends Activity> ActivityController<T> buildThroughAlias(Class<T> target, Intent intent)
			throws PackageManager.NameNotFoundException {
		PackageManager pm = app().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app(), target), 0);
		info.nonLocalizedLabel = pm.getActivityInfo(intent.getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS).loadLabel(pm);
		info.labelRes = 0;
		shadowOf(pm).addOrUpdateActivity(info);
		return Robolectric.buildActivity(target, intent);
	}

	/** serves the app for the given time: started services, and the main looper in step with the clock */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent stop = shadowOf(app()).getNextStoppedService();
			if (stop != null && stop.getComponent() != null
					&& HTTPService.class.getName().equals(stop.getComponent().getClassName())) {
				running(false);
			}
			List<Intent> started = shadowOf(app()).getAllStartedServices();
			for (; startsSeen < started.size(); startsSeen++) {
				Intent i = started.get(startsSeen);
				if (i.getComponent() != null && HTTPService.class.getName().equals(i.getComponent().getClassName())) {
					http().withIntent(i).startCommand(0, startsSeen + 1);
					running(true);
				}
			}
			Intent next;
			while (launchWindows && (next = shadowOf(app()).getNextStartedActivity()) != null) {
				open(next);
			}
			if (launchWindows) {
				lifecycles(null);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
