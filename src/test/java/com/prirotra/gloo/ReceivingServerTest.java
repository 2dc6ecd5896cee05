/*
 * Checks the receiving server's lifecycle as the main window drives it. Started from the launcher,
 * the server answers HTTP on the device's own address and holds a foreground notification.
 * Switching receive mode to disabled stops it, removes the notification and closes the port.
 * startMain is the step each test takes after GlooHost.install, and ReceivingShareTest reuses it.
 * Other tests check the wildcard-bind flag after a stop, that a failed SSL start does not block
 * the next start, and that the service is started from a context whose startService throws.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: the receiving server runs as a bound, foreground service and stops with receive mode off. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingServerTest {

	/**
	 * Builds MainActivity the way the launcher starts it and runs it through setup.
	 * GlooHost.run(2000) then comes before any request, so the server the window starts is up
	 * before a test talks to it.
	 */
	static MainActivity startMain() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		GlooHost.run(2000);
		return act;
	}

	@Test
	public void serverRunsAsForegroundServiceUntilReceiveModeOff() throws Exception {
		GlooHost.install();
		MainActivity act = startMain();
		WebServerController ctl = WebServerController.retrieveRunningInstance(act.getApplicationContext(), false);
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

		assertTrue(ctl.isWebServerRunning());
		HTTPService svc = GlooHost.http().get();
		// 9999 is the id the service uses when it goes foreground. The notification manager is
		// then searched for the same id, so these two checks must change together.
		assertEquals(9999, shadowOf(svc).getLastForegroundNotificationId());
		assertNotNull(shadowOf(nm).getNotification(9999));
		// A 501 for the root path is the answer expected while the server runs. What matters here
		// is that a listener answers at all on HttpPeer.own().
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/").code);
		TextView addr = act.findViewById(R.id.text_server_addr);
		assertTrue(addr.getText().toString(), addr.getText().toString().contains(HttpPeer.own()));

		((RadioButton) act.findViewById(R.id.radio_disable)).setChecked(true);
		// After receive mode is switched off, run(1000) gives the stop time to finish before any
		// state is read.
		GlooHost.run(1000);

		assertFalse(ctl.isWebServerRunning());
		assertNull(shadowOf(nm).getNotification(9999));
		assertTrue(shadowOf(svc).isForegroundStopped());
		// The request must fail with an IOException. Any reply, whatever its status, reaches fail
		// instead.
		try {
			HttpPeer.get(HttpPeer.own(), "/");
			fail("the server still answers");
		} catch (IOException refused) {
			// nothing listens on the port any more
		}
	}

	@Test
	public void stoppedServerLeavesNoListenerOnAllAddresses() throws Exception {
		GlooHost.install();
		MainActivity act = startMain();
		((RadioButton) act.findViewById(R.id.radio_disable)).setChecked(true);
		GlooHost.run(1000);
		// isBoundToWildcard is a static flag on WebServer, so it can be read after the stop
		// without a handle to the stopped instance.
		assertFalse(WebServer.isBoundToWildcard);
	}

	@Test
	public void serverThatFailsToStartInSslModeLetsTheNextStartRun() throws Exception {
		GlooHost.install();
		MainActivity act = startMain();
		((RadioButton) act.findViewById(R.id.radio_disable)).setChecked(true);
		GlooHost.run(1000);
		// a server asked to use SSL, for which the app has no key
		WebServer ssl = WebServer.retrieveRunningInstance(act.getApplicationContext(), null, true);
		ssl.startThread();
		ssl.join(5000);
		GlooHost.run(1000);

		((RadioButton) act.findViewById(R.id.radio_manual)).setChecked(true);
		GlooHost.run(2000);
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/").code);
	}

	@Test
	public void appInTheBackgroundStartsTheServiceAsForegroundService() throws Exception {
		GlooHost.install();
		// from Android 8 an app in the background may start a foreground service only
		Context background = new ContextWrapper(GlooHost.app()) {
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
			}
		};
		// Counted first, so services started during setup do not disturb the check. Each of the
		// two calls must add exactly one start, giving started + 2.
		int started = shadowOf(GlooHost.app()).getAllStartedServices().size();
		WebServerController.retrieveRunningInstance(background, false);
		WebServerController.retrieveRunningInstance(background, false);
		assertEquals(started + 2, shadowOf(GlooHost.app()).getAllStartedServices().size());
	}
}
