package com.prirotra.gloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
		// the last test's server ends before this test's app is made, and what it posted on its way out is dropped
		Thread server = (Thread) getStatic(WebServer.class, "runningInstance");
		WebServer.stopThread();
		try {
			if (server != null) server.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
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
		setStatic(DataModel.class, "instance", null);
		for (String pending : new String[] {"pendingStart", "pendingStop", "pendingRestart", "pendingStatusReport", "isRunning"}) {
			setStatic(WebServerController.class, pending, false);
		}
		setStatic(MediaRouter.class, "sGlobal", null);
		setStatic(PackageCastableMedia.class, "activeCast", null);
		setStatic(SymbiontActivity.class, "waitingOnChild", false);
		setStatic(SymbiontActivity.class, "playList", null);
		CommsUtil.bestAddr = null;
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
