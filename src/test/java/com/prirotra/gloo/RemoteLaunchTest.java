/*
 * Exercises the remote launch window and the Remotes section against live peers. The peers are the
 * app's own server through the loop-back pairing, JDK HttpServer instances standing in for other
 * devices, and a shadowed RFCOMM socket for a nearby Bluetooth device. Tests install fake apps
 * through the shadow package manager and open GlooDeviceItemListActivity. They pick a device, then
 * build by hand the detail activity the pick asked for and read its app list row by row. Replies
 * arrive off the main thread, so waitFor and nextStarted poll in 50 ms turns of GlooHost.run
 * against a wall-clock deadline.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.launch.GlooDeviceItemDetailActivity;
import com.prirotra.gloo.launch.GlooDeviceItemListActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J26, the remote launch window (launch.GlooDeviceItemListActivity): a paired device's apps, launched there or
 * fetched from it. The peer is the app's own server through the loop-back pairing (its main window runs the server
 * with remote launch allowed), or a plain HTTP server playing a device that no longer knows this one.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLaunchTest {

	/**
	 * Package names of the two fake apps: TV is launched and fetched, and REMOTE is set as the
	 * loop-back pairing's remote.
	 */
	private static final String TV = "com.example.tv";
	private static final String REMOTE = "com.example.remote";

	@Test
	public void listsOwnAppsLaunchesOneWithItsRemoteAndFetchesItsApk() throws Exception {
		GlooHost.install();
		// install returns the bytes written to the fake APK, kept to compare with the copy fetched
		// into Downloads.
		byte[] apk = install(TV, "TV Player");
		install(REMOTE, "TV Remote");
		startMainWindow();
		GlooDevice self = PairedList.getGlooDeviceByName(PairedList.LOOPBACK_NAME);
		// The remote is set on the device object and then written back with addReplace. A tap
		// below must start it along with the app.
		self.setRemote(REMOTE);
		PairedList.addReplace(self);

		GlooDeviceItemListActivity list = openLaunchWindow();
		ListView apps = openDevice(list, PairedList.LOOPBACK_NAME);
		List<String> shown = rows(apps);
		// Rows show the labels given to install.
		assertTrue(shown.toString(), shown.contains("TV Player") && shown.contains("TV Remote"));
		int tv = shown.indexOf("TV Player");

		// a tap: the device launches the app, then this one opens the pairing's remote
		apps.performItemClick(null, tv, 0);
		// The two starts may come in either order, so both package names are collected before
		// checking.
		List<String> started = new ArrayList<String>();
		started.add(nextStarted(5000).getComponent().getPackageName());
		started.add(nextStarted(5000).getComponent().getPackageName());
		assertTrue(started.toString(), started.contains(TV) && started.contains(REMOTE));
		// The toast appears once the launch reply is back, so it is polled for up to 2 s.
		waitFor(() -> "Launch Completed OK".equals(ShadowToast.getTextOfLatestToast()), 2000);

		// a long press fetches the APK into Downloads: first the settings to allow installs, then the installer
		apps.getOnItemLongClickListener().onItemLongClick(apps, null, tv, 0);
		// While installs are not allowed, a long press only opens the unknown-sources setting. The
		// second press, after setCanRequestPackageInstalls(true), reaches the installer.
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted(5000).getAction());
		shadowOf(GlooHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
		apps.getOnItemLongClickListener().onItemLongClick(apps, null, tv, 0);
		Intent installer = nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The APK is handed over as a FileProvider uri with read permission granted, not as a file
		// path.
		assertEquals("com.prirotra.gloo.generic_file_provider", installer.getData().getAuthority());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The fetched APK is named after the app's label plus .apk, and its bytes must match those
		// install wrote.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TV Player.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void refusingUnpairedAndUnreachableDevicesShowTheirMessages() throws Exception {
		GlooHost.install();
		// allowRemoteLaunch false is stored before the main window starts. The loop-back row then
		// shows launching as disabled.
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit()
				.putBoolean("allowRemoteLaunch", false).commit();
		startMainWindow();
		// Port 0 lets the OS choose a free port. This peer answers every request with 403 and no
		// body, playing a device that has dropped the pairing.
		HttpServer unpairedPeer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		unpairedPeer.createContext("/", ex -> {
			ex.sendResponseHeaders(403, -1);
			ex.close();
		});
		unpairedPeer.start();
		int closedPort;
		// A socket is bound and closed at once to get a port with nothing listening on it, for the
		// unreachable device.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		try {
			PairedList.addReplace("Old TV", "{name:\"Old TV\",IPAddr:\"127.0.0.1\",port:" + unpairedPeer.getAddress().getPort() + "}");
			PairedList.addReplace("Gone TV", "{name:\"Gone TV\",IPAddr:\"127.0.0.1\",port:" + closedPort + "}");

			GlooDeviceItemListActivity list = openLaunchWindow();
			// Each device's list holds a single message row, which toString wraps in brackets.
			assertEquals("[App Launching disabled on device]", rows(openDevice(list, PairedList.LOOPBACK_NAME)).toString());
			assertEquals("[Forbidden -No longer paired to remote device]", rows(openDevice(list, "Old TV")).toString());
			// Only the start of the no-response message is fixed, so only that is compared.
			assertTrue(rows(openDevice(list, "Gone TV")).get(0).startsWith("No response."));
		} finally {
			unpairedPeer.stop(0);
		}
	}

	@Test
	public void bluetoothDeviceFoundNearbyListsItsAppsOverRfcomm() throws Exception {
		GlooHost.install();
		// Both Bluetooth permissions are granted and the adapter enabled before the window opens.
		shadowOf(GlooHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GlooDeviceItemListActivity list = openLaunchWindow();
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(phone).setName("Phone");
		// An ACTION_FOUND broadcast for the named phone makes the window list it, shown with the
		// suffix [BT].
		GlooHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
		GlooHost.run(100);

		// the peer: the RFCOMM socket the app opens to the phone gets the phone's answer to GET /query
		BluetoothSocket sock = phone.createRfcommSocketToServiceRecord(BTDeviceManager.BT_UUID);
		ListView apps = pickDevice(list, "Phone [BT]");
		BufferedReader request = new BufferedReader(new InputStreamReader(shadowOf(sock).getOutputStreamSink(), "UTF-8"));
		// readLine blocks until the app has written its request line.
		assertEquals("GET /query", request.readLine());
		GlooHost.run(200);
		// The reply is a status line, a JSON array of apps, and a blank line. The row built from
		// the array is then awaited for up to 5 s.
		shadowOf(sock).getInputStreamFeeder().write(
				"200 OK\r\n[{\"appDispName\":\"Phone Game\",\"appName\":\"com.example.game\"}]\r\n\r\n".getBytes("UTF-8"));
		waitFor(() -> rows(apps).contains("Phone Game"), 5000);
	}

	@Test
	public void menuOpensSettingsPairingsAndHelpOfTheMainWindow() throws Exception {
		GlooHost.install();
		GlooDeviceItemListActivity list = openLaunchWindow();
		// Menu item ids and the main-window fragments they must open, paired by index.
		int[] items = {R.id.action_settings, R.id.action_pairings, R.id.action_help};
		Class<?>[] sections = {WifiSettingsFragment.class, ManagePairingsFragment.class, HelpFragment.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(list).clickMenuItem(items[i]);
			Intent main = shadowOf(GlooHost.app()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			// The shadow only records the started intent, so the test builds MainActivity from it.
			// After run(300), the container must hold the matching fragment.
			MainActivity act = Robolectric.buildActivity(MainActivity.class, main).setup().get();
			GlooHost.run(300);
			assertTrue(sections[i].isInstance(act.getSupportFragmentManager().findFragmentById(R.id.container)));
		}
	}

	/** the main window at its Remotes section, the given pairing chosen */
	static ActivityController<MainActivity> remotesSectionFor(String pairing) {
		// navToSection opens the main window straight at its Remotes section. run(300) lets the
		// spinner fill before it is searched.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(GlooHost.app(), MainActivity.class).putExtra("navToSection", MainActivity.SECT_REMOTES)).setup();
		GlooHost.run(300);
		Spinner pairings = main.get().findViewById(R.id.manageremotes_spin);
		// Selects the pairing by its spinner label. With no match, the selection is left as it
		// was.
		for (int i = 0; i < pairings.getCount(); i++) {
			if (pairing.equals(pairings.getItemAtPosition(i))) {
				pairings.setSelection(i);
			}
		}
		return main;
	}

	/** J27: the Remotes section picks an installed app as a pairing's remote, which the paired list keeps */
	@Test
	public void remotesSectionPicksAnInstalledAppAsAPairingsRemoteAndDeletesIt() throws Exception {
		GlooHost.install();
		install(TV, "TV Player");
		install(REMOTE, "TV Remote");
		// PairedList.init reads the saved pairings before one is added.
		PairedList.init(GlooHost.app());
		PairedList.addReplace("Living Room TV", "{name:\"Living Room TV\",IPAddr:\"192.168.77.99\",port:6100}");
		ActivityController<MainActivity> main = remotesSectionFor("Living Room TV");
		View section = main.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
		Spinner pairings = section.findViewById(R.id.manageremotes_spin);
		assertEquals("Living Room TV", pairings.getSelectedItem());

		section.findViewById(R.id.button_pick_app).performClick();
		Intent pick = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertEquals(ApkListActivity.class.getName(), pick.getComponent().getClassName());
		// pause and resume bracket the picker, the way the window is covered while another
		// activity is in front.
		main.pause();
		ApkListActivity apkList = Robolectric.buildActivity(ApkListActivity.class, pick).setup().get();
		ListView apps = apkList.findViewById(R.id.applist);
		int pos = rows(apps).indexOf("TV Remote");
		assertTrue(rows(apps).toString(), pos >= 0);
		apps.performItemClick(null, pos, 0);
		// Picking a row finishes the picker. The choice must reach the section's name and icon,
		// the paired list, and paired_devices.properties in the files dir.
		assertTrue(apkList.isFinishing());
		main.resume();
		GlooHost.run(100);

		TextView name = section.findViewById(R.id.tv_app_name);
		ImageView icon = section.findViewById(R.id.remote_icon);
		assertEquals(REMOTE, name.getText().toString());
		assertNotNull(icon.getDrawable());
		assertEquals(REMOTE, PairedList.getGlooDeviceByName("Living Room TV").getRemote());
		String saved = new String(Files.readAllBytes(new File(GlooHost.app().getFilesDir(), "paired_devices.properties").toPath()), "UTF-8");
		assertTrue(saved, saved.contains(REMOTE));

		// Deleting resets the label to none selected, clears the icon and removes the pairing's
		// remote.
		section.findViewById(R.id.button_delete_app).performClick();
		assertEquals("none selected", name.getText().toString());
		assertNull(icon.getDrawable());
		assertNull(PairedList.getGlooDeviceByName("Living Room TV").getRemote());
	}

	/**
	 * the main window, as the user opened it before: its server runs and the loop-back pairing is listed (made when
	 * the paired list is read with the device's address known, as on any start after the first)
	 */
	private static void startMainWindow() throws Exception {
		// Finding the best network interface first gives the device an address, so reading the
		// paired list at start creates the loop-back pairing.
		CommsUtil.getBestNetworkInterface(GlooHost.app());
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Waits up to 5 s for the loop-back pairing to be listed.
		waitFor(() -> PairedList.getGlooDeviceByName(PairedList.LOOPBACK_NAME) != null, 5000);
		// Empties the started-activity queue, so later nextStarted and pickDevice calls see only
		// the test's own starts.
		while (shadowOf(GlooHost.app()).getNextStartedActivity() != null) {
			// what the main window asked for (permissions) is not this job's
		}
	}

	private static GlooDeviceItemListActivity openLaunchWindow() {
		// Opened the way the launcher starts it. run(100) lets the device list fill.
		GlooDeviceItemListActivity list = Robolectric.buildActivity(GlooDeviceItemListActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		GlooHost.run(100);
		return list;
	}

	/** picks the named device in the launch window and returns the app list of the window it opens, once filled */
	private static ListView openDevice(GlooDeviceItemListActivity list, String name) {
		ListView apps = pickDevice(list, name);
		// A first row starting with retrieving is the placeholder shown while the app list is
		// fetched. Any other first row, including an error message, counts as filled. Waits up to
		// 10 s.
		waitFor(() -> apps.getCount() > 0 && !rows(apps).get(0).startsWith("retrieving"), 10000);
		return apps;
	}

	private static ListView pickDevice(GlooDeviceItemListActivity list, String name) {
		// The device list lives in the fragment tagged List. With duplicate names the last match
		// wins, and a missing name fails the assertion.
		ListView devices = ((ListFragment) list.getSupportFragmentManager().findFragmentByTag("List")).getListView();
		int pos = -1;
		for (int i = 0; i < devices.getCount(); i++) {
			if (name.equals(((ShareableDevice) devices.getItemAtPosition(i)).getDeviceName())) {
				pos = i;
			}
		}
		assertTrue(name + " not listed", pos >= 0);
		devices.performItemClick(null, pos, 0);
		// The click only records the detail activity's intent. The test builds that activity and
		// returns its app list, which may still be filling.
		Intent detail = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertEquals(GlooDeviceItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		GlooDeviceItemDetailActivity act = Robolectric.buildActivity(GlooDeviceItemDetailActivity.class, detail).setup().get();
		return act.findViewById(R.id.applist);
	}

	/** the names the list shows */
	private static List<String> rows(ListView apps) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < apps.getCount(); i++) {
			// Each row is inflated fresh through the adapter with no recycled view, so rows off
			// screen are read too.
			TextView row = apps.getAdapter().getView(i, null, apps).findViewById(R.id.appname);
			names.add(row.getText().toString());
		}
		return names;
	}

	private static Intent nextStarted(long ms) {
		// A one-element array lets the lambda keep the intent it dequeued. On timeout waitFor
		// fails first, so a null is never returned.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(GlooHost.app()).getNextStartedActivity()) != null, ms);
		return next[0];
	}

	private static void waitFor(BooleanSupplier done, long ms) {
		// Fails with timed out once the deadline passes and the condition is still false. A
		// condition that is already true returns without running the host.
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GlooHost.run(50);
		}
	}

	/** an installed app with a launcher activity; returns its APK's bytes */
	private static byte[] install(String pkg, String label) throws Exception {
		// A temp file with known content stands for the APK, so its bytes can be compared after a
		// fetch. deleteOnExit removes it when the JVM ends.
		File apk = File.createTempFile(pkg, ".apk");
		apk.deleteOnExit();
		byte[] bytes = ("APK of " + pkg).getBytes("UTF-8");
		Files.write(apk.toPath(), bytes);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		// Both source dirs point at the temp file, so whichever one is read yields these bytes.
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(GlooHost.app().getPackageManager()).installPackage(pi);
		shadowOf(GlooHost.app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
		// A launcher activity named pkg.Main, with a MAIN/LAUNCHER filter, makes the app count as
		// launchable.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(GlooHost.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(GlooHost.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		return bytes;
	}

	@Test
	public void deletingAPairingsRemoteAlsoForgetsTheRemotesName() throws Exception {
		GlooHost.install();
		PairedList.init(GlooHost.app());
		// The remote and its display name are stored with the pairing, so deleting the remote must
		// clear both.
		PairedList.addReplace("Living Room TV", "{name:\"Living Room TV\",IPAddr:\"192.168.77.99\",port:6100,remote:\""
				+ REMOTE + "\",remoteDisplayName:\"TV Remote\"}");
		View section = remotesSectionFor("Living Room TV").get().getSupportFragmentManager().findFragmentById(R.id.container).getView();

		section.findViewById(R.id.button_delete_app).performClick();

		assertNull(PairedList.getGlooDeviceByName("Living Room TV").getRemoteDisplayName());
	}

	@Test
	public void appsOfADeviceThatAnswersLaterAreShownOnceANewPairingIsMade() throws Exception {
		GlooHost.install();
		PairedList.init(GlooHost.app());
		int port;
		// A free port is found and released, so Den TV first points at a port with nothing
		// listening.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		PairedList.addReplace("Den TV", "{name:\"Den TV\",IPAddr:\"127.0.0.1\",port:" + port + "}");
		ListView apps = openDevice(openLaunchWindow(), "Den TV");
		assertTrue(rows(apps).get(0).startsWith("No response."));

		// A server binds to that same port only after the no-response message was shown.
		HttpServer den = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		den.createContext("/", ex -> {
			byte[] b = "[{\"appDispName\":\"Den Game\",\"appName\":\"com.example.game\"}]".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		den.start();
		try {
			// Adding another pairing, here one with the same address, must make the open list
			// fetch again. The Den TV list then shows Den Game.
			PairedList.addReplace("Hall TV", "{name:\"Hall TV\",IPAddr:\"127.0.0.1\",port:" + port + "}");
			waitFor(() -> rows(apps).contains("Den Game"), 10000);
		} finally {
			den.stop(0);
		}
	}

	@Test
	public void aLaunchThatFailsAfterAnApkWasFetchedShowsWhy() throws Exception {
		GlooHost.install();
		install(TV, "TV Player");
		startMainWindow();
		ListView apps = openDevice(openLaunchWindow(), PairedList.LOOPBACK_NAME);
		int tv = rows(apps).indexOf("TV Player");
		apps.getOnItemLongClickListener().onItemLongClick(apps, null, tv, 0);
		// This long press only opens the unknown-sources setting, since installs are not allowed.
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted(5000).getAction());
		GlooHost.run(500);

		// meanwhile the app was removed from the device
		shadowOf(GlooHost.app().getPackageManager()).removeActivity(new ComponentName(TV, TV + ".Main"));
		// With its launcher activity removed, the app can no longer be launched. The toast must
		// carry the 400 status of the reply.
		apps.performItemClick(null, tv, 0);
		waitFor(() -> "Launch failed. HttpStatus=400".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
