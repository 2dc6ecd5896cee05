package com.prirotra.gloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.chromecast.MediaRouterManager;
import com.prirotra.gloo.launch.DataModel;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;
import com.prirotra.gloo.tvchannels.ChannelList;
import com.prirotra.gloo.tvchannels.MusicList;
import com.prirotra.gloo.tvchannels.PhotoList;
import com.prirotra.gloo.tvchannels.VideoList;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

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
		// the last test's server ends before this test's starts, whichever sandbox (graphics mode) it ran in
		Object last = System.getProperties().get("gloo.endServer");
		if (last instanceof Runnable)
			((Runnable) last).run();
		System.getProperties().put("gloo.endServer", (Runnable) GlooHost::endServer);
		for (Class<?> c : new Class<?>[] {PairedList.class, WebPairsList.class, HistoryList.class,
				SharableDeviceActiveList.class, ChannelList.class, PhotoList.class, MusicList.class, VideoList.class}) {
			setStatic(c, "initOK", false);
		}
		for (Class<?> c : new Class<?>[] {WebServerController.class, MCastServerController.class}) {
			setStatic(c, "runningInstance", null);
		}
		setStatic(MCastListenerThread.class, "threadInstance", null);
		setStatic(BTDeviceManager.class, "instance", null);
		setStatic(MediaRouterManager.class, "instance", null);
		setStatic(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
		setStatic(DataModel.class, "instance", null);
		ReceiveLocalIntent.simpleAdapter = null;		// the share sheet's, when the last test left it open
		ReceiveLocalIntent.st = null;
		setStatic(ReceiveLocalIntent.class, "advancedSharing", false);
		CommsUtil.bestAddr = null;
		// public Downloads lies under external storage, as on a device, and FileProvider's roots are this test's
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
		setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
		http = null;
		httpBinder = null;
		startsSeen = 0;
		launchWindows = false;
		windows.clear();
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

	/** stops this sandbox's server, which reports its end to no one, and waits for its thread to end */
	private static void endServer() {
		setStatic(WebServerController.class, "runningInstance", null);
		setStatic(WifiSettingsFragment.class, "parent", null);
		Thread server = (Thread) getStatic(WebServer.class, "runningInstance");
		WebServer.stopThread();
		try {
			if (server != null)
				server.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Object getStatic(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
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
			http = Robolectric.buildService(HTTPService.class).create();
		}
		return http;
	}

	/**
	 * The start lets the host open, as Android does, the app's activities that the app starts (a test reads them
	 * from Robolectric instead); what it starts outside the app is only printed.
	 */
	public static void openWindows(Activity first) {
		launchWindows = true;
		windows.add(first);
	}

	private static void open(Intent i) {
		ResolveInfo ri = app().getPackageManager().resolveActivity(i, 0);
		String cls = i.getComponent() != null ? i.getComponent().getClassName()
				: ri != null && app().getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
		try {
			if (cls != null && cls.startsWith(app().getPackageName())) {
				Class<? extends Activity> c = Class.forName(cls).asSubclass(Activity.class);
				windows.add(Robolectric.buildActivity(c, i).setup().get());
				return;
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			// an activity-alias: its target is the manifest's
		}
		System.out.println("[host] the app starts, outside itself: " + i);
	}

	/** an activity opened through one of its activity-aliases: Android titles it with the alias's label */
	public static <T extends Activity> ActivityController<T> buildThroughAlias(Class<T> target, Intent intent) throws Exception {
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
			List<Intent> started = shadowOf(app()).getAllStartedServices();
			for (; startsSeen < started.size(); startsSeen++) {
				Intent i = started.get(startsSeen);
				if (i.getComponent() != null && HTTPService.class.getName().equals(i.getComponent().getClassName())) {
					http().withIntent(i).startCommand(0, startsSeen + 1);
				}
			}
			Intent next;
			while (launchWindows && (next = shadowOf(app()).getNextStartedActivity()) != null) {
				open(next);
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
