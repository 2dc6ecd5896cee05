/*
 * Robolectric tests of the main window's navigation and sections: the drawer, the menu, swipes,
 * settings, help, about-donate, exit, a TV layout, the help page's bridge, and a server that dies.
 * The helpers are shared by the other main-window tests. launch installs the host and builds
 * MainActivity from a launcher intent. ui idles the main looper, and drawerRow, slide and swipe
 * stand in for a user's taps and drags. get and serving check the server from outside over real
 * HTTP on port 6100, polling because the server answers on its own threads.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.mdns.MCastServerController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J1-J5: the main window's navigation, and its settings, help, about-donate and exit sections. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	/** the main window as the launcher (plus extras) opens it, served until its section is up */
	static ActivityController<MainActivity> launch(Intent extras) {
		// The host must be installed before the activity is built; the boot and history tests rely
		// on launch doing it.
		GlooHost.install();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (extras != null) {
			i.putExtras(extras);
		}
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		GlooHost.run(1500);
		return c;
	}

	static void ui() {
		// One second of looper time runs every posted task due within it, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The address is kept across calls, so get still targets the last server after bestAddr
	 * becomes null, as it may when the network goes.
	 */
	private static String addr;

	/** the HTTP status of a GET to this device's server (at its last known address), -1 when nothing answers */
	static int get(String path) {
		if (CommsUtil.bestAddr != null) {
			addr = CommsUtil.bestAddr.getStringIpAddr();
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + addr + ":6100" + path).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(5000);
			// getResponseCode returns error statuses such as 501 without throwing. Only a refused
			// connection or a timeout throws, which becomes -1.
			return c.getResponseCode();
		} catch (java.io.IOException e) {
			return -1;
		}
	}

	/** serves the app until its server answers "/" with this status (-1: not at all), or 10 s have passed */
	static void serving(int status) {
		// The deadline is wall-clock time, since the server starts and stops on threads the looper
		// does not drive.
		long end = System.currentTimeMillis() + 10000;
		while (get("/") != status && System.currentTimeMillis() < end) {
			GlooHost.run(100);
		}
		// get is called once more so that a timeout fails with the status actually seen.
		assertEquals(status, get("/"));
	}

	static Fragment section(MainActivity act) {
		return act.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static String title(MainActivity act) {
		return act.getSupportActionBar().getTitle().toString();
	}

	/** the drawer slides as Android draws it: each frame scrolls it on (Robolectric does not draw) */
	private static void slide(DrawerLayout drawer) {
		// Forty frames of 16 ms give the drawer 640 ms of looper time, enough for a full open or
		// close.
		for (int frame = 0; frame < 40; frame++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** opens the drawer and taps a row */
	static void drawerRow(MainActivity act, int row) {
		DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The navigation drawer fragment's view is the row list itself.
		ListView rows = (ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Each open and each tap is followed by a slide, so the state checked after it is the
		// drawer's settled one.
		shadowOf(rows).performItemClick(row);
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	private static void swipe(MainActivity act, float fromX, float toX, long millis) {
		long t = SystemClock.uptimeMillis();
		// The gesture runs at y = 200 with four evenly spaced moves. For 20 to 300 in 80 ms the
		// moves are x = 90, 160, 230 and 300, at 20, 40, 60 and 80 ms.
		act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int step = 1; step <= 4; step++) {
			act.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * step / 4, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 4, 200, 0));
		}
		act.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 200, 0));
		ui();
	}

	@Test
	public void drawerMenuAndSwipeReachTheSectionsWithTheirTitles() {
		MainActivity act = launch(null).get();
		// Rows 5 (History) and 8 (Exit) are left out here: 5 starts an activity and 8 closes the
		// window. Settings comes last so the swipes below start from it.
		Object[][] rows = {{1, ManagePairingsFragment.class, "Pairing"}, {2, ManageWebPairsFragment.class, "PC/Mac"},
				{3, HelpFragment.class, "Help"}, {4, ManageRemotesFragment.class, "Remotes"},
				{6, ManageAutoSharesFragment.class, "Auto Sharing"}, {7, DonateFragment.class, "About - Donate"},
				{0, WifiSettingsFragment.class, "Settings"}};
		for (Object[] row : rows) {
			drawerRow(act, (Integer) row[0]);
			assertEquals(row[1], section(act).getClass());
			assertEquals(row[2], title(act));
		}
		drawerRow(act, 5);
		assertEquals(HistoryActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		// Each menu item must open the same section as its drawer row.
		Object[][] items = {{R.id.action_pairings, ManagePairingsFragment.class}, {R.id.action_webpairs, ManageWebPairsFragment.class},
				{R.id.action_help, HelpFragment.class}, {R.id.action_remotes, ManageRemotesFragment.class},
				{R.id.action_autoshares, ManageAutoSharesFragment.class}, {R.id.action_donate, DonateFragment.class},
				{R.id.action_settings, WifiSettingsFragment.class}};
		for (Object[] item : items) {
			assertTrue(shadowOf(act).clickMenuItem((Integer) item[0]));
			ui();
			assertEquals(item[1], section(act).getClass());
		}
		assertTrue(shadowOf(act).clickMenuItem(R.id.action_history));
		assertEquals(HistoryActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		// the ring: left-to-right from Settings wraps to About - Donate, right-to-left from there back to Settings
		swipe(act, 20, 300, 80);
		assertEquals(DonateFragment.class, section(act).getClass());
		assertEquals("About - Donate", title(act));
		swipe(act, 300, 20, 80);
		assertEquals(WifiSettingsFragment.class, section(act).getClass());
		// a drag too slow to be a swipe stays
		swipe(act, 300, 20, 2000);
		assertEquals(WifiSettingsFragment.class, section(act).getClass());
	}

	@Test
	public void navToSectionOpensItsSectionAtLaunchAndOnANewIntent() {
		// helpUrl picks the page the help section loads instead of its main page.
		Intent extras = new Intent().putExtra("navToSection", MainActivity.SECT_HELP).putExtra("helpUrl", "help-pairing.html");
		ActivityController<MainActivity> c = launch(extras);
		assertEquals(HelpFragment.class, section(c.get()).getClass());
		WebView page = section(c.get()).getView().findViewById(R.id.webview);
		assertEquals("file:///android_asset/Help/help-pairing.html", shadowOf(page).getLastLoadedUrl());

		// the server's "open auto sharing" (HTTPService) reaches the window already on top
		c.pause().newIntent(new Intent(GlooHost.app(), MainActivity.class).putExtra("navToSection", MainActivity.SECT_AUTOSHARING)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)).resume();
		ui();
		assertEquals(ManageAutoSharesFragment.class, section(c.get()).getClass());
	}

	@Test
	public void settingsSwitchTheServerShareTargetsNameAndOptions() throws Exception {
		Context app = GlooHost.app();
		// Bluetooth is enabled before the launch, so the listener checked at the end is already
		// running.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity act = launch(null).get();
		SharedPreferences prefs = app.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		android.view.View v = section(act).getView();
		assertTrue(((TextView) v.findViewById(R.id.text_wifi_status)).getText().toString().contains("Wifi Connected"));
		assertTrue(((TextView) v.findViewById(R.id.text_server_addr)).getText().toString().contains(CommsUtil.bestAddr.getStringIpAddr()));

		// The disable and manual radios save recvMode 0 and 1, and each check waits for the server
		// to stop or answer.
		v.findViewById(R.id.radio_disable).performClick();
		serving(-1);
		assertEquals(0, prefs.getInt("recvMode", -1));
		v.findViewById(R.id.radio_manual).performClick();
		serving(501);
		assertEquals(1, prefs.getInt("recvMode", -1));

		// Turning sending off disables both share entry points in the package manager.
		v.findViewById(R.id.toggle_send).performClick();
		PackageManager pm = app.getPackageManager();
		for (Class<?> target : new Class<?>[] {ReceiveLocalIntent.class, ShareViaQR.class}) {
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, target)));
		}

		EditText name = v.findViewById(R.id.edit_device_name);
		// The name is saved when the field loses focus, so it is focused, set and then unfocused.
		name.requestFocus();
		name.setText("Den TV");
		name.clearFocus();
		assertEquals("Den TV", prefs.getString("deviceName", null));
		assertEquals("Den TV", CommsUtil.bestAddr.getCompositeHostName());

		v.findViewById(R.id.cb_start_onboot).performClick();
		v.findViewById(R.id.cb_pending).performClick();
		assertTrue(prefs.getBoolean("startOnBoot", false));
		assertTrue(prefs.getBoolean("pendingSetting", false));
		// The status of /query is taken before remote launch is turned off. After that it must be
		// 501, and before it must not have been.
		int launchOn = get("/query");
		v.findViewById(R.id.cb_remote_launch).performClick();
		assertFalse(prefs.getBoolean("allowRemoteLaunch", true));
		assertTrue(launchOn != 501);
		assertEquals(501, get("/query"));
		BTDeviceManager bt = BTDeviceManager.getInstance(app);
		assertTrue(bt.isListening());
		v.findViewById(R.id.cb_disable_bt).performClick();
		assertTrue(prefs.getBoolean("disableBluetooth", false));
		assertFalse(bt.isListening());
	}

	@Test
	public void helpShowsItsPagesAndOpensWebLinksInABrowser() throws Exception {
		MainActivity act = launch(null).get();
		shadowOf(act).clickMenuItem(R.id.action_help);
		ui();
		while (shadowOf(act).getNextStartedActivity() != null) {
			// the first run's prompts
		}
		WebView page = section(act).getView().findViewById(R.id.webview);
		assertEquals("file:///android_asset/Help/help-main.html", shadowOf(page).getLastLoadedUrl());
		StringBuilder html = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(act.getAssets().open("Help/help-main.html")));
		for (String line; (line = in.readLine()) != null; ) {
			html.append(line);
		}
		// Quotes, '#' and ':' are excluded, so only relative page links match. Each must open as
		// an asset and stay inside the WebView.
		Matcher link = Pattern.compile("href=\"([^\"#:]+)\"").matcher(html);
		int pages = 0;
		while (link.find()) {
			act.getAssets().open("Help/" + link.group(1)).close();
			assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/Help/" + link.group(1)));
			pages++;
		}
		assertTrue(pages >= 3);
		// Loading the help pages must start no activity.
		assertNull(shadowOf(act).getNextStartedActivity());
		Matcher web = Pattern.compile("href=\"(https?://[^\"]+)\"").matcher(html);	// the demo video
		assertTrue(web.find());
		// An http or https link is overridden and sent to a browser through ACTION_VIEW.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, web.group(1)));
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(web.group(1)), browser.getData());
	}

	@Test
	public void aboutDonateShowsVersionAndBillingAnswersUnpaid() {
		MainActivity act = launch(null).get();
		shadowOf(act).clickMenuItem(R.id.action_donate);
		ui();
		android.view.View v = section(act).getView();
		// The version shown is the package's versionName, 1.0 under Robolectric unless a test sets
		// it.
		assertEquals("Version 1.0", ((TextView) v.findViewById(R.id.tv_version)).getText().toString());
		v.findViewById(R.id.button_donate).performClick();
		// With no purchase made, billing must report a donation that was not made.
		assertTrue(((TextView) v.findViewById(R.id.tv_donate_result)).getText().toString().contains("not made"));
	}

	@Test
	public void exitStopsServerAndListenersAndClosesTheWindow() {
		MainActivity act = launch(null).get();
		serving(501);
		// On a phone row 8 is Exit. On a TV the same row opens Live Channels, as the test below
		// checks.
		drawerRow(act, 8);
		assertEquals("Exit", title(act));
		serving(-1);
		assertTrue(act.isFinishing());
		assertFalse(MCastServerController.retrieveInstance(act).isListening());
		// Exit clears the Bluetooth manager, so the call without a context returns null.
		assertNull(BTDeviceManager.getInstance());
	}

	@Test
	@Config(qualifiers = "television")
	public void onATvTheMdnsListenerStaysUntilReceivingIsOffAndTheLastRowIsLiveChannels() {
		MainActivity act = launch(null).get();
		MCastServerController mdns = MCastServerController.retrieveInstance(act);
		assertTrue(mdns.isListening());
		section(act).getView().findViewById(R.id.radio_disable).performClick();
		serving(-1);
		assertFalse(mdns.isListening());
		drawerRow(act, 8);
		assertEquals(ManageLiveChannelsFragment.class, section(act).getClass());
		assertEquals("Live Channels", title(act));
		assertFalse(act.isFinishing());
	}

	@Test
	public void helpPagesScriptsReachEveryMethodOfTheirBridge() {
		MainActivity act = launch(new Intent().putExtra("navToSection", MainActivity.SECT_HELP)).get();
		WebView page = section(act).getView().findViewById(R.id.webview);
		Object bridge = shadowOf(page).getJavascriptInterface("Android");
		for (String name : new String[] {"showToast", "sleep", "swapHelpFile", "launchBrowserIntent"}) {
			boolean open = false;		// a page's script sees only the methods marked for it
			// getMethods lists only public methods, inherited ones included, so a method is found
			// whether the bridge declares it or inherits it.
			for (Method m : bridge.getClass().getMethods()) {
				open |= m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class);
			}
			assertTrue(name, open);
		}
	}

	@Test
	public void aServerThatDiesLeavesTheChosenReceiveModeSaved() {
		MainActivity act = launch(null).get();
		serving(501);
		SharedPreferences prefs = GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
		int chosen = prefs.getInt("recvMode", -1);
		assertTrue(chosen > 0);
		// The server's death is reported as its thread would report it, with no real failure.
		WebServerController.callBackServerHasDied("Server Failed");		// as the server's thread reports it
		ui();
		// The window shows receiving as disabled, while the saved mode keeps the user's choice for
		// the next start.
		assertTrue(((RadioButton) section(act).getView().findViewById(R.id.radio_disable)).isChecked());
		assertEquals(chosen, prefs.getInt("recvMode", -1));
	}
}
