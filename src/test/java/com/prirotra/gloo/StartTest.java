/*
 * Checks in one Robolectric test that the launcher intent starts MainActivity under
 * GlooApplication with its navigation drawer and first section in place. It also checks that the
 * app's HTTP server can be reached on the Wi-Fi address it picked.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S1: the main window starts through GlooApplication with its drawer, the settings section and the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainWindowShowsDrawerSettingsAndServesOnWifiAddress() throws Exception {
		GlooHost.install();
		assertTrue(GlooHost.app() instanceof GlooApplication);
		MainActivity act = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Gives the started activity 3000 ms through GlooHost.run before the drawer, fragments and
		// server are checked.
		GlooHost.run(3000);

		ListView drawer = (ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		assertEquals(9, drawer.getAdapter().getCount());
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WifiSettingsFragment);
		assertEquals(act.getString(R.string.title_section1), act.getSupportActionBar().getTitle());

		assertNotNull(CommsUtil.bestAddr);
		// The test expects the chosen address to be a 192.168.77.x address.
		assertTrue(CommsUtil.bestAddr.getStringIpAddr().startsWith("192.168.77."));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + CommsUtil.bestAddr + ":6100/").openConnection();
		// Any HTTP answer shows the server is up: a bare GET of / on port 6100 must come back with
		// status 501 rather than a connection error.
		assertEquals(501, c.getResponseCode());
	}
}
