/*
 * Covers sending from this device. ReceiveLocalIntent is opened on a share intent, a row is tapped
 * or long-pressed, and the result is read from the toast, the activities started and what the peer
 * received. Peers are the app's own server through the loop-back pairing, JDK HttpServer instances
 * added as pairings by peer(), and browser pairs whose long poll browser() opens. All of them use
 * the device's best address, read once in setUp. setUp and started() drain the started-activity
 * queue, so each check sees only its own starts, and tearDown stops every HttpServer kept in
 * peers.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.chooser.ChooserTarget;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending from the share sheet (ReceiveLocalIntent): to a paired device (the app's own server through the loop-back
 * pairing, or a plain HTTP peer), advanced sharing, to a browser's long poll, the reachability ping and fling-delete,
 * PickPairedDevice, and the sharing shortcuts, Direct Share targets and TV aliases.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

	/**
	 * Set in setUp: app is the host application, and ip is the address every peer binds to and
	 * every request goes to.
	 */
	private Application app;
	private String ip;
	/**
	 * Each HttpServer made by peer or by a test is kept here so tearDown stops it.
	 */
	private final List<HttpServer> peers = new ArrayList<HttpServer>();

	@Before
	public void setUp() {
		GlooHost.install();
		app = GlooHost.app();
		// noob false is written to the default preferences file before the main window is built.
		prefs().edit().putBoolean("noob", false).commit();
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// run(1500) gives the main window time to start its server before bestAddr is read.
		GlooHost.run(1500);
		ip = CommsUtil.bestAddr.getStringIpAddr();
		// Drops the main window's own starts, so tests begin with an empty queue.
		started();
	}

	@After
	public void tearDown() {
		for (HttpServer s : peers)
			s.stop(0);
	}

	// ------------------------------------------------------------------------------------------------ J16

	@Test
	public void shareSheetSendsPhotoWithCaptionToPairedDeviceAndStartsItsRemote() throws Exception {
		// A launcher app whose class is Remote, so its component is com.example.remote.Remote, the
		// component checked at the end.
		installApp("com.example.remote", "Remote", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
		GlooDevice self = PairedList.getGlooDeviceByName(PairedList.LOOPBACK_NAME);
		self.setRemote("com.example.remote");
		PairedList.addReplace(self);
		// A content uri whose provider is shadowed to return the given text as its bytes.
		Uri photo = shared("beach.jpg", "jpeg bytes");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
				.putExtra(Intent.EXTRA_TEXT, "sun and sea, Crete").putExtra(Intent.EXTRA_SUBJECT, "Holiday");

		ActivityController<ReceiveLocalIntent> c = shareSheet(send);
		tap(c, PairedList.LOOPBACK_NAME, false);

		assertEquals("Air-Shared OK.", ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		List<Intent> started = started();
		// started() lists newest first. The remote, started after the view, is at 0, and the view
		// of the received photo is at 1.
		Intent view = started.get(1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		File received = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "beach.jpg");
		assertEquals(FileProvider.getUriForFile(app, "com.prirotra.gloo.generic_file_provider", received), view.getData());
		// The received copy holds the provider's bytes unchanged.
		assertEquals("jpeg bytes", read(new FileInputStream(received)));
		assertEquals(new ComponentName("com.example.remote", "com.example.remote.Remote"), started.get(0).getComponent());
	}

	@Test
	public void contentWithoutSchemeArrivesAsTheReceivedFile() throws Exception {
		ContentValues picture = new ContentValues();			// a picture in the media store, named by its path
		picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
		picture.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// The insert returns a content uri. Its bytes are registered under the full uri, but only
		// its path is sent, as a uri with no scheme.
		Uri stored = provide(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture), "jpeg bytes");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(stored.getPath()), "image/jpeg");

		tap(shareSheet(view), PairedList.LOOPBACK_NAME, false);

		assertEquals("Air-Shared OK.", ShadowToast.getTextOfLatestToast());
		Intent received = started().get(0);
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), received.getData().getLastPathSegment());
		assertEquals(FileProvider.getUriForFile(app, "com.prirotra.gloo.generic_file_provider", file), received.getData());
		assertEquals("jpeg bytes", read(new FileInputStream(file)));
	}

	@Test
	public void sendModeLongPressAndPlaylistShapeWhatThePeerGets() throws Exception {
		// Den answers every post with 200 and keeps each body, so got.get(n) is the n-th post.
		List<String> got = peer("Den", 200);

		// In SEND_MODE, a VIEW of a link goes out as a SEND with the link as EXTRA_TEXT and no
		// data.
		prefs().edit().putInt("intentMode", ReceiveLocalIntent.SEND_MODE).commit();
		tap(shareSheet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/clip"))), "Den", false);
		JSONObject sent = intentInfo(got.get(0));
		assertEquals(Intent.ACTION_SEND, sent.getString("action"));
		assertEquals("SEND", sent.getString("userintent"));
		assertFalse(sent.has("data"));
		assertEquals("https://example.org/clip", extra(sent, Intent.EXTRA_TEXT));

		prefs().edit().putInt("intentMode", ReceiveLocalIntent.VIEW_MODE).commit();
		// In VIEW_MODE, a text share goes out as a VIEW of the link found in the text, and a long
		// press adds suggested_action QUEUE.
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look https://example.org/a");
		tap(shareSheet(text), "Den", true);
		sent = intentInfo(got.get(1));
		assertEquals(Intent.ACTION_VIEW, sent.getString("action"));
		assertEquals("https://example.org/a", sent.getString("data"));
		assertEquals("QUEUE", sent.getString("suggested_action"));

		ActivityController<ReceiveLocalIntent> c = shareSheet(text);
		((CheckBox) c.get().findViewById(R.id.cb_add_playlist)).setChecked(true);
		tap(c, "Den", false);
		assertEquals("ADD", intentInfo(got.get(2)).getString("playlistCmd"));
		assertFalse(intentInfo(got.get(2)).has("suggested_action"));
	}

	// ------------------------------------------------------------------------------------------------ J17

	@Test
	public void advancedSharingAsksTheDeviceForItsAppsAndSendsToTheOneChosen() throws Exception {
		// A VIEW target for text/plain, which the device's app list must then offer.
		installApp("com.example.viewer", "Viewer", Intent.ACTION_VIEW, null, "text/plain");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("notes.txt", "notes"));
		ActivityController<ReceiveLocalIntent> c = shareSheet(send);
		((Switch) c.get().findViewById(R.id.cb_advanced_sharing)).setChecked(true);
		ExpandableListView list = c.get().findViewById(R.id.paired_devices_explistview);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(PairedList.LOOPBACK_NAME, list.getExpandableListAdapter().getGroup(0));

		list.expandGroup(0);
		// Expanding group 0 asks the device for its apps. childUpdatePending clears once they are
		// in, and the test waits up to 10 s.
		waitFor(() -> !ReceiveLocalIntent.childUpdatePending, 10000);
		int viewer = -1;
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
			// Each child is a JSON object whose pkg names the app.
			JSONObject app = (JSONObject) list.getExpandableListAdapter().getChild(0, i);
			if ("com.example.viewer".equals(app.optString("pkg")))
				viewer = i;
		}
		assertTrue("the viewer is listed", viewer >= 0);
		// Clears earlier starts, so index 0 below is the start this share causes.
		started();

		// Chooses the viewer as the target app on the device.
		c.get().onChildClick(list, null, 0, viewer, 0);
		waitFor(() -> c.get().isFinishing(), 10000);
		assertEquals("Air-Shared OK.", ShadowToast.getTextOfLatestToast());
		assertEquals(new ComponentName("com.example.viewer", "com.example.viewer.Viewer"), started().get(0).getComponent());
	}

	// ------------------------------------------------------------------------------------------------ J18

	@Test
	public void browserPairGetsTheItemOnItsLongPollAndFetchesRanges() throws Exception {
		// The long poll is opened before sharing, so the item is pushed to it.
		Future<String> poll = browser("Office PC");

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("memo.txt", "0123456789"));
		tap(shareSheet(send), "Office PC", false);

		assertEquals("Air-Shared OK.", ShadowToast.getTextOfLatestToast());
		JSONObject pushed = new JSONObject(poll.get(5, TimeUnit.SECONDS));
		String url = pushed.getString("data");
		// The pushed data is a URL on port 6100 of this device with a path starting /A.
		assertTrue(url, url.startsWith("http://" + ip + ":6100/A"));
		HttpURLConnection part = get(new URL(url).getPath(), "bytes=2-5");			// as a video element reads
		// For an item of 10 bytes, bytes=2-5 gives 206 and the 4 bytes 2345.
		assertEquals(206, part.getResponseCode());
		assertEquals("2345", read(part.getInputStream()));
		part = get(new URL(url).getPath(), "bytes=6-9");
		// Content-Range is first-last/total: bytes 6 to 9 of 10.
		assertEquals("bytes 6-9/10", part.getHeaderField("Content-Range"));
		assertEquals("6789", read(part.getInputStream()));
	}

	// ------------------------------------------------------------------------------------------------ J19

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeCarriesTheItemToTheScanningDeviceAndShareTheAppServesTheApk() throws Exception {
		// The test runs in NATIVE graphics mode, so the QR image written to qrFile has real pixels
		// to decode.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, shared("menu.txt", "soup of the day")).putExtra(Intent.EXTRA_SUBJECT, "Menu");
		ActivityController<ShareViaQR> qr = Robolectric.buildActivity(ShareViaQR.class, send).setup();
		((RadioButton) qr.get().findViewById(R.id.radioButtonView)).setChecked(true);
		String link = decodeQr(ShareViaQR.qrFile);
		assertTrue(link, link.startsWith(ShareViaQR.AIRSHARE_PLAYSTORE_URL + "?url="));

		Intent scanned = new Intent(Intent.ACTION_VIEW, Uri.parse(link));		// the scanning device opens the link
		// The link must resolve to QRShareActivity. That activity must finish within 10 s, leaving
		// the item saved in Downloads and a view of it started.
		assertEquals(QRShareActivity.class.getName(),
				app.getPackageManager().resolveActivity(scanned, 0).activityInfo.name);
		ActivityController<QRShareActivity> receiver = Robolectric.buildActivity(QRShareActivity.class, scanned).setup();
		waitFor(() -> receiver.get().isFinishing(), 10000);
		Intent view = started().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File received = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "menu.txt");
		assertEquals(FileProvider.getUriForFile(app, "com.prirotra.gloo.generic_file_provider", received), view.getData());
		assertEquals("soup of the day", read(new FileInputStream(received)));

		File apk = new File(app.getCacheDir(), "base.apk");			// the installed app's package
		FileOutputStream out = new FileOutputStream(apk);
		out.write("PK apk".getBytes());
		out.close();
		// The installed package's publicSourceDir is pointed at the fake APK, so share the app
		// serves these bytes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.publicSourceDir = apk.getPath();
		qr.get().clickShareTheApp(null);
		String url = decodeQr(ShareViaQR.qrFile);
		// The code now holds the URL of the app's web pair, which must serve the APK with the
		// package-archive type.
		assertEquals(WebPairsList.getURLByName(ShareViaQR.webPairName), url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals("application/vnd.android.package-archive", c.getContentType());
		assertEquals("PK apk", read(c.getInputStream()));
	}

	// ------------------------------------------------------------------------------------------------ J22

	@Test
	public void listPingsDevicesAndAFlingDeletesAPairing() throws Exception {
		// Den answers 501, which still counts as a reply. Attic points at port 1 on this address.
		peer("Den", 501);
		PairedList.addReplace("Attic", "{name:\"Attic\",IPAddr:\"" + ip + "\",port:1}");
		ActivityController<ReceiveLocalIntent> c = shareSheet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
		// The pings run after the sheet opens, and the test waits up to 8 s for Den to be marked
		// pingable.
		waitFor(() -> PairedList.isPingable("Den"), 8000);
		ListView list = c.get().findViewById(R.id.paired_devices_listView);
		// Green for a device that replied, red for one that did not, read from the row's left
		// compound drawable.
		assertEquals(R.drawable.ic_launcher_grn, icon(list, "Den"));
		assertEquals(R.drawable.ic_launcher_red, icon(list, "Attic"));

		// Flinging Attic's row asks for confirmation. The positive button deletes the pairing and
		// its row.
		fling(list, list.getChildAt(row(list, "Attic")));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Attic from list of paired devices?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GlooHost.run(100);

		assertNull(PairedList.getDetailsByName("Attic"));
		assertEquals(-1, row(list, "Attic"));
	}

	/** a finger's right-to-left fling across a row of the list */
	static void fling(View list, View row) {
		// The row's screen coordinates. The gesture runs across the row at half its height.
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		float y = at[1] + row.getHeight() / 2f;
		// The gesture starts at 90% of the row's width and moves left to 50% and then 10%, 20 ms
		// apart. In all it covers 80% of the width in 40 ms.
		float x = at[0] + row.getWidth() * 0.9f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.4f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
	}

	@Test
	public void pickPairedDeviceReturnsTokenAndNameOfTheRowTapped() throws Exception {
		peer("Den", 501);
		browser("Office PC");

		// One device of each kind: an HTTP pairing and a browser pair.
		for (String name : new String[] {"Den", "Office PC"}) {
			ActivityController<PickPairedDevice> c = Robolectric.buildActivity(PickPairedDevice.class).setup();
			ListView list = c.get().findViewById(R.id.paired_devices_listView);
			list.performItemClick(null, row(list, name), 0);
			// The result carries the device name and a share token, and queryToken must map the
			// token back to the pairing's index.
			Intent result = shadowOf(c.get()).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
			assertEquals(name, result.getStringExtra("deviceName"));
			assertEquals(PairedList.getIndexByName(name), ShareTokens.queryToken(result.getStringExtra("shareToken"), c.get()));
			// Each picker is torn down before the next one is built.
			c.pause().stop().destroy();
		}
	}

	// ------------------------------------------------------------------------------------------------ J9

	@Test
	public void shortcutDirectShareTargetAndTvAliasShareToTheirDevice() throws Exception {
		List<String> den = peer("Den", 200);
		List<String> tv = peer("Sony BRAVIA 4K", 200);
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/b");

		// Adds the dynamic sharing shortcuts. Den's shortcut is found by its id and must open
		// ReceiveLocalIntent.
		MainActivity.addSharingShortCuts(app);
		ShortcutInfoCompat shortcut = null;
		for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(app))
			if (s.getId().equals("Den"))
				shortcut = s;
		assertNotNull(shortcut);
		assertEquals(new ComponentName(app, ReceiveLocalIntent.class), shortcut.getIntent().getComponent());
		// The shortcut id extra sends straight to Den, with no row tapped, so Den gets its first
		// post.
		share(new Intent(text).putExtra("android.intent.extra.shortcut.ID", shortcut.getId()));
		assertEquals(1, den.size());

		// Targets are asked of the chooser service with null arguments and searched by title.
		// Den's component and extras are then used as the system would for a share.
		GlooChooserTargetService chooser = Robolectric.setupService(GlooChooserTargetService.class);
		ChooserTarget target = null;
		for (ChooserTarget t : chooser.onGetChooserTargets(null, null))
			if ("Den".equals(t.getTitle().toString()))
				target = t;
		share(new Intent(text).setComponent(target.getComponentName()).putExtras(target.getIntentExtras()));
		assertEquals(2, den.size());

		// Starting the alias component goes through ShortCutActivity, which forwards the share to
		// ReceiveLocalIntent. The forwarded intent reaches the TV pairing only, and Den stays at
		// 2.
		Intent alias = new Intent(text).setComponent(new ComponentName(app, "com.prirotra.gloo.Sony_Bravia"));
		GlooHost.buildThroughAlias(ShortCutActivity.class, alias).setup();
		Intent forwarded = shadowOf(app).getNextStartedActivity();
		assertEquals(ReceiveLocalIntent.class.getName(), forwarded.getComponent().getClassName());
		share(forwarded);
		assertEquals(1, tv.size());
		assertEquals(2, den.size());

		Future<String> poll = browser("Office PC");		// the next share from the sheet goes to the row tapped
		tap(shareSheet(text), "Office PC", false);
		assertTrue(poll.get(5, TimeUnit.SECONDS).contains("example.org"));
		// Den stays at two, so the direct shares before it did not affect where the tap went.
		assertEquals(2, den.size());
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private SharedPreferences prefs() {
		// The default preferences file in private mode, the one these tests write settings to.
		return app.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
	}

	/** the share sheet opened on the intent, as Android opens it, with its list filled */
	private ActivityController<ReceiveLocalIntent> shareSheet(Intent intent) {
		ActivityController<ReceiveLocalIntent> c = Robolectric.buildActivity(ReceiveLocalIntent.class, intent).setup();
		// run(300) gives the list time to fill before rows are looked up.
		GlooHost.run(300);
		return c;
	}

	/** a share that goes straight to its device (shortcut, token): waits for the result */
	private void share(Intent intent) {
		ActivityController<ReceiveLocalIntent> c = Robolectric.buildActivity(ReceiveLocalIntent.class, intent).setup();
		// A direct share finishes the activity when done. The test waits up to 10 s, then tears
		// the activity down.
		waitFor(() -> c.get().isFinishing(), 10000);
		c.pause().stop().destroy();
	}

	/** taps (or long-presses) the named row and waits for the share's result */
	private void tap(ActivityController<ReceiveLocalIntent> c, String name, boolean longPress) {
		ListView list = c.get().findViewById(R.id.paired_devices_listView);
		int pos = row(list, name);
		assertTrue(name + " listed", pos >= 0);
		// A long press calls the listener directly with a null view and the id set to the
		// position.
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		else
			list.performItemClick(null, pos, pos);
		// Every share ends with the activity finishing. After up to 10 s the activity is torn
		// down, so the next sheet starts fresh.
		waitFor(() -> c.get().isFinishing(), 10000);
		c.pause().stop().destroy();
	}

	private static int row(ListView list, String name) {
		// Matches by device name over all adapter items, visible or not, and returns -1 when the
		// name is absent.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((ShareableDevice) list.getAdapter().getItem(i)).getDeviceName()))
				return i;
		return -1;
	}

	private static int icon(ListView list, String name) {
		TextView v = list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.devicename);
		// The icon is the row's left compound drawable, and the resource id it was made from tells
		// green from red.
		return shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static void waitFor(Callable<Boolean> done, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			// Polls every 50 ms until the condition holds or the deadline passes, then checks once
			// more, so a condition met at the deadline still passes. Any exception from the
			// condition becomes an AssertionError.
			while (!done.call() && System.currentTimeMillis() < end)
				GlooHost.run(50);
			assertTrue("in time", done.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the activities started since the last call, newest first */
	private List<Intent> started() {
		List<Intent> all = new ArrayList<Intent>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			all.add(i);
		return all;
	}

	/** an item another app shares, as a content:// uri of its own provider */
	private Uri shared(String name, String content) {
		// Each name gives a distinct content uri of another app's provider. The last segment is
		// the name the receiver saves under, as beach.jpg shows.
		return provide(Uri.parse("content://com.example.gallery/items/" + name), content);
	}

	private Uri provide(Uri uri, String content) {
		// Each open gets a new stream over the content, so the uri can be read more than once.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		return uri;
	}

	private void installApp(String pkg, String cls, String action, String category, String type) throws Exception {
		ComponentName cn = new ComponentName(pkg, pkg + "." + cls);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(action);
		// CATEGORY_DEFAULT is added when no category is given, so the filter matches implicit
		// starts.
		filter.addCategory(category != null ? category : Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/** a paired device played by a plain HTTP server: it answers its posts with the codes in turn (the last from then on), and keeps the bodies */
	private List<String> peer(String name, final int... codes) throws Exception {
		// Synchronized because the server's handler thread adds to it while the test thread reads
		// it.
		final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 binds any free port on the device's address, and the pairing is stored with the
		// port chosen.
		HttpServer s = HttpServer.create(new InetSocketAddress(ip, 0), 0);
		s.createContext("/", x -> {
			if ("POST".equals(x.getRequestMethod()))
				bodies.add(read(x.getRequestBody()));
			byte[] reply = "OK".getBytes();
			// The code is codes[min(posts so far, codes.length) - 1], floored at 0. With 500, 200:
			// the first post (size 1) gets 500, the second and later posts get 200, and a request
			// before any post gets codes[0].
			x.sendResponseHeaders(codes[Math.max(0, Math.min(bodies.size(), codes.length) - 1)], reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		s.start();
		peers.add(s);
		PairedList.addReplace(name, "{name:\"" + name + "\",IPAddr:\"" + ip + "\",port:" + s.getAddress().getPort() + "}");
		return bodies;
	}

	/** a browser pair: the browser opens its URL, then waits on its long poll for what the phone pushes */
	private Future<String> browser(String name) throws Exception {
		WebPairsList.init(app);
		// A fresh stub is stored as a permanent web pair. The browser opens the page (200), then
		// long-polls /B plus the stub without its slash on a thread of its own.
		String path = ManageWebPairsFragment.generateUniqueURIStub();
		WebPairsList.addReplace(name, "{path=\"" + path + "\", longetivity=" + WebPairsList.PERMANENT_URL + " }");
		assertEquals(200, get(path, null).getResponseCode());
		FutureTask<String> poll = new FutureTask<String>(() -> read(get("/B" + path.substring(1), null).getInputStream()));
		new Thread(poll).start();
		// Returns only once the long poll is registered, so a share made next is pushed to it.
		waitFor(() -> LongPollList.getLongPollListSize() > 0, 5000);
		return poll;
	}

	private static JSONObject intentInfo(String multipart) throws Exception {
		// Takes the body of the intent-info part, from after the blank line that ends its headers
		// up to the next boundary line.
		int part = multipart.indexOf("name=\"intent-info\"");
		int start = multipart.indexOf("\r\n\r\n", part) + 4;
		return new JSONObject(multipart.substring(start, multipart.indexOf("\r\n--", start)));
	}

	private static String extra(JSONObject sent, String key) throws Exception {
		// The bundle is a JSON array, held as a string, of key/value objects. Returns the value of
		// the first matching key, or null.
		JSONArray extras = new JSONArray(sent.getString("bundle"));
		for (int i = 0; i < extras.length(); i++)
			if (key.equals(extras.getJSONObject(i).getString("key")))
				return extras.getJSONObject(i).getString("value");
		return null;
	}

	private HttpURLConnection get(String path, String range) throws Exception {
		// Requests go to port 6100 of this device's address. The 40 s read timeout leaves room for
		// a long poll to be held.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":6100" + path).openConnection();
		c.setReadTimeout(40000);
		if (range != null)
			c.setRequestProperty("Range", range);
		return c;
	}

	/** the text of the QR code in the PNG, read as a camera would */
	private static String decodeQr(File png) throws Exception {
		byte[] data = Files.readAllBytes(png.toPath());
		// The PNG is decoded to a bitmap and read with ReceivingBrowserTest's QR decoder.
		return ReceivingBrowserTest.decodeQr(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reads in 4 KB chunks until read returns 0 or less, closes the stream, and decodes the
		// bytes as UTF-8.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void pickPairedDeviceKeepsADeviceOnlineWhenTheNextPairIsDeletedDuringThePing() throws Exception {
		// asked opens when Den's handler is reached. deleted holds Den's answer for up to 1.5 s
		// until Attic is deleted, so the delete happens while Den is being pinged.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch deleted = new CountDownLatch(1);
		HttpServer den = HttpServer.create(new InetSocketAddress(ip, 0), 0);
		den.createContext("/", x -> {
			asked.countDown();
			try {
				deleted.await(1500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// answer at once
			}
			// Den's answer is 501 with no body, which still marks it reachable.
			x.sendResponseHeaders(501, -1);
			x.close();
		});
		den.start();
		peers.add(den);
		PairedList.addReplace("Den", "{name:\"Den\",IPAddr:\"" + ip + "\",port:" + den.getAddress().getPort() + "}");
		PairedList.addReplace("Attic", "{name:\"Attic\",IPAddr:\"" + ip + "\",port:1}");

		ListView list = Robolectric.buildActivity(PickPairedDevice.class).setup().get().findViewById(R.id.paired_devices_listView);
		assertTrue(asked.await(8, TimeUnit.SECONDS));
		PairedList.deletePair("Attic");	// while Den is asked
		deleted.countDown();
		// The wait ends when the list's adapter differs from the picker's static one. Den must
		// then still be marked pingable, even though the pairing after it was deleted.
		waitFor(() -> list.getAdapter() != PickPairedDevice.mAdapter, 8000);	// the pings are done

		assertTrue(PairedList.isPingable("Den"));
	}

	// --------------------------------------------------------------------------------------- J9, J18, J19

	@Test
	public void aSettingsNameIsNoShareToken() throws Exception {
		// These are preference keys that exist in the settings file. Neither may be taken as a
		// share token.
		prefs().edit().putInt("intentMode", ReceiveLocalIntent.VIEW_MODE).putString("GlooGUID", "4f2a").commit();
		Activity act = Robolectric.setupActivity(Activity.class);

		assertEquals(ShareTokens.INVALID_TOKEN, ShareTokens.queryToken("intentMode", act));
		assertEquals(ShareTokens.INVALID_TOKEN, ShareTokens.queryToken("GlooGUID", act));
	}

	@Test
	public void browserPairFetchesARangeThatStartsWhereTheFirstReadEnds() throws Exception {
		Future<String> poll = browser("Office PC");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("memo.txt", "0123456789"));
		tap(shareSheet(send), "Office PC", false);

		String path = new URL(new JSONObject(poll.get(5, TimeUnit.SECONDS)).getString("data")).getPath();
		// A range starting at byte 3 must give exactly the 4 bytes 3456 of the 10-byte item.
		assertEquals("3456", read(get(path, "bytes=3-6").getInputStream()));
	}

	@Test
	public void browserPairGetsAnErrorForAnItemThatCannotBeRead() throws Exception {
		Uri offline = Uri.parse("content://com.example.gallery/items/offline.txt");	// e.g. a cloud file not synced
		// A stream whose read and available both throw, so serving the item fails while it is
		// being read.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(offline, () -> new InputStream() {
			public int read() throws IOException {
				throw new IOException("not available offline");
			}

			public int available() throws IOException {
				throw new IOException("not available offline");
			}
		});
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, offline);

		// Both a long press and a tap must give 500: the first item is fetched whole, the second
		// by range.
		for (boolean longPress : new boolean[] {true, false}) {
			Future<String> poll = browser("Office PC");
			tap(shareSheet(send), "Office PC", longPress);
			String path = new URL(new JSONObject(poll.get(5, TimeUnit.SECONDS)).getString("data")).getPath();
			assertEquals(500, (longPress ? get(path, null) : get(path, "bytes=0-3")).getResponseCode());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeOfAnItemThatCannotBeSentAnswersAnError() throws Exception {
		// A bare path with no scheme, for which this test registers no content.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("/sdcard/notes.txt"), "text/plain");
		ActivityController<ShareViaQR> qr = Robolectric.buildActivity(ShareViaQR.class, view).setup();
		((RadioButton) qr.get().findViewById(R.id.radioButtonView)).setChecked(true);

		// The item's URL is the url parameter of the link in the QR code.
		String url = Uri.parse(decodeQr(ShareViaQR.qrFile)).getQueryParameter("url");
		assertEquals(500, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeShownAgainAfterTheScreenWasHiddenStillCarriesTheItem() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("note.txt", "back at 5"));
		ActivityController<ShareViaQR> qr = Robolectric.buildActivity(ShareViaQR.class, send).setup();

		qr.pause().stop().restart().start().resume();		// the screen turned off and on again
		GlooHost.run(300);

		// After the restart, the QR file must still exist and its link must still serve the item's
		// text.
		assertTrue(ShareViaQR.qrFile.exists());
		assertEquals("back at 5", read(new URL(decodeQr(ShareViaQR.qrFile)).openStream()));
	}

	// ------------------------------------------------------------------------------------------------ J16, J22

	@Test
	public void aStreamTheDeviceRefusesFailsTheMultipleShare() throws Exception {
		// Den refuses the first stream with 500, and would answer 200 to any later post.
		List<String> got = peer("Den", 500, 200);
		ArrayList<Uri> two = new ArrayList<Uri>(Arrays.asList(shared("a.txt", "first"), shared("b.txt", "second")));

		tap(shareSheet(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, two)), "Den", false);

		// Only one post arrives, so the second stream is not sent after the first fails.
		assertEquals(1, got.size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Air-Sharing Failed.  code: 500"));
	}

	@Test
	public void aShortcutShareMeanwhileLeavesTheOpenSheetsRowToItsDevice() throws Exception {
		List<String> den = peer("Den", 200);
		Future<String> poll = browser("Office PC");
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/c");
		ActivityController<ReceiveLocalIntent> sheet = shareSheet(text);

		// The shortcut share to Den runs while the sheet is open. The later tap on Office PC must
		// still go to the browser, leaving Den with one post.
		share(new Intent(text).putExtra("android.intent.extra.shortcut.ID", "Den"));
		tap(sheet, "Office PC", false);

		assertTrue(poll.get(5, TimeUnit.SECONDS).contains("example.org"));
		assertEquals(1, den.size());
	}

	@Test
	public void aFlingOnTheScrolledListNamesTheRowFlung() throws Exception {
		// Twelve pairings, more rows than fit on screen, so the list scrolls.
		for (int i = 1; i <= 12; i++)
			PairedList.addReplace("Room " + i, "{name:\"Room " + i + "\",IPAddr:\"" + ip + "\",port:1}");
		ActivityController<ReceiveLocalIntent> c = shareSheet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
		ListView list = c.get().findViewById(R.id.paired_devices_listView);
		// After scrolling to Room 12, child 0 is the first visible row, not row 0 of the adapter.
		list.setSelection(row(list, "Room 12"));
		GlooHost.run(100);

		fling(list, list.getChildAt(0));

		// The dialog must name the device at the first visible position, the row that was flung.
		String flung = ((ShareableDevice) list.getItemAtPosition(list.getFirstVisiblePosition())).getDeviceName();
		assertEquals("Delete " + flung + " from list of paired devices?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aRecycledRowShowsNoRemoteOfTheDeviceItShowedBefore() throws Exception {
		GlooDevice self = PairedList.getGlooDeviceByName(PairedList.LOOPBACK_NAME);
		self.setRemote("com.example.remote");
		PairedList.addReplace(self);
		peer("Den", 200);
		ListView list = shareSheet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))).get()
				.findViewById(R.id.paired_devices_listView);

		// The loop-back row, which shows a remote, is rendered first. Its view is then passed back
		// as convertView for Den, and the recycled view must show no remote name.
		View row = list.getAdapter().getView(row(list, PairedList.LOOPBACK_NAME), null, list);
		row = list.getAdapter().getView(row(list, "Den"), row, list);

		assertEquals("", ((TextView) row.findViewById(R.id.remotename)).getText().toString());
	}

	@Test
	public void devicesFoundAgainAreListedOnce() {
		// The adapter is built directly on an empty list, with no activity.
		ShareableDeviceAdapter list = new ShareableDeviceAdapter(app, new ArrayList<ShareableDevice>());
		list.addMoreDevices(new String[] {"Den"}, ShareableDevice.SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE);
		// getResetRecentChanges reports whether the list changed and clears the mark. Adding Den a
		// second time leaves one row and reports no change.
		assertTrue(list.getResetRecentChanges());

		list.addMoreDevices(new String[] {"Den"}, ShareableDevice.SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE);

		assertEquals(1, list.getCount());
		assertFalse(list.getResetRecentChanges());
	}
}
