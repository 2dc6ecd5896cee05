/*
 * Robolectric tests that send the system's boot, connectivity and power broadcasts and check which
 * activity the app starts in reply, with what extras. The server's state is then checked over real
 * HTTP with MainWindowTest.serving. On boot the test checks that the start depends on the
 * startOnBoot preference. On network changes it checks that the server is stopped and then
 * restarted by WakeUpServerActivity.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J8: start on boot, and network changes relayed by BootReceiver to WakeUpServerActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowBootTest {

	/** the system's broadcast, and the activity the app starts on it (null if none) */
	private static Intent broadcast(String action) {
		// Idling the main looper after the send lets the receiver run before the started-activity
		// queue is read. That queue is consumed one intent per call, so each broadcast here is
		// checked for at most one activity.
		GlooHost.app().sendBroadcast(new Intent(action));
		MainWindowTest.ui();
		return shadowOf(GlooHost.app()).getNextStartedActivity();
	}

	@Test
	public void bootStartsTheServerWithoutAWindowAndNetworkChangesStopAndRestartIt() {
		GlooHost.install();
		Context app = GlooHost.app();
		SharedPreferences prefs = app.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		// recvMode 1 is the value the settings' manual radio saves (see MainWindowTest), so the
		// server is wanted but startOnBoot is still unset.
		prefs.edit().putInt("recvMode", 1).commit();
		// Without startOnBoot the boot broadcast starts nothing.
		assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
		prefs.edit().putBoolean("startOnBoot", true).commit();
		Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("minimizeApp", false));
		// it finishes in onCreate, after which Android only destroys it
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).create();
		// isFinishing with no drawer_layout found means onCreate ended before any window layout
		// was set.
		assertTrue(main.get().isFinishing());
		assertNull(main.get().findViewById(R.id.drawer_layout));
		main.destroy();
		// 501 is the status a running server gives to "/" in these tests.
		MainWindowTest.serving(501);

		// the network goes: the server stops
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi info is kept so the same network can be restored after it has been taken away.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent wake = broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(WakeUpServerActivity.class.getName(), wake.getComponent().getClassName());
		// The default is true, so a missing extra fails the check instead of passing it.
		assertFalse(wake.getBooleanExtra("wifiConnected", true));
		Robolectric.buildActivity(WakeUpServerActivity.class, wake).setup();
		MainWindowTest.serving(-1);

		// Wi-Fi is back and receiving is automatic: the server runs again
		prefs.edit().putInt("recvMode", 2).commit();
		shadowOf(cm).setActiveNetworkInfo(wifi);
		wake = broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// The default is false here for the same reason: only an extra that is present and true
		// passes.
		assertTrue(wake.getBooleanExtra("wifiConnected", false));
		Robolectric.buildActivity(WakeUpServerActivity.class, wake).setup();
		MainWindowTest.serving(501);
	}

	@Test
	public void powerCableWakesTheServerWhileItsServiceRuns() {
		GlooHost.install();
		// The service must already run, because the test expects the power broadcast to start
		// WakeUpServerActivity only while it does.
		GlooHost.app().startService(new Intent(GlooHost.app(), HTTPService.class));
		GlooHost.run(100);
		Intent wake = broadcast(Intent.ACTION_POWER_CONNECTED);
		assertEquals(WakeUpServerActivity.class.getName(), wake.getComponent().getClassName());
		assertTrue(wake.getBooleanExtra("isACConnected", false));
	}
}
