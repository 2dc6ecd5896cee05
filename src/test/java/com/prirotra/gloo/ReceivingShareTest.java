/*
 * Drives a received share from end to end. The app's own PeerShareThread posts a file over the
 * loop-back pairing to the app's own server. The tests then check the HTTP result, the copy in
 * public Downloads, the history entry, and whether a VIEW start or a notification follows.
 * installViewer must run before a share that should launch, so that a text/plain VIEW target
 * exists. Other tests post multipart bodies straight through HttpPeer to check: refusal of an
 * unpaired sender, the 501 answers while receive mode is off, a long poll held once receiving is
 * on, and a single browsable start for a link.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioButton;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11: a paired device's share (POST /Upload.up, sent by the app's own PeerShareThread through the loop-back
 * pairing, as the app shares to itself) is saved in Downloads, recorded in the history and launched or queued.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingShareTest {

	/**
	 * The component of the fake text viewer. Package and class only need to be unique within the
	 * shadow package manager.
	 */
	static final ComponentName VIEWER = new ComponentName("org.example.notes", "org.example.notes.ViewNote");

	/** an installed app that views text files, for the received share to open */
	static void installViewer(Context ctx) {
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(VIEWER);
		// The filter declares CATEGORY_DEFAULT because implicit activity starts only match filters
		// that carry it. The text/plain type ties the filter to the files these tests share.
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType throws a checked exception for a malformed type. text/plain is well
			// formed, so the catch only rethrows it unchecked.
			f.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(VIEWER, f);
	}

	static File sourceFile(Context ctx, String name, String content) throws Exception {
		// The source is written in the cache dir, so the only copy in Downloads is the one the
		// server saves. The name given here is also the name looked for there.
		File f = new File(ctx.getCacheDir(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static File downloaded(String name) {
		// The place a received file is expected: public Downloads, under the sender's file name
		// unchanged.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/** shares the file to the loop-back pairing the way ReceiveLocalIntent.kickOffShareThread does */
	static PeerShareThread shareToSelf(MainActivity act, File file, boolean longPress) throws Exception {
		// PairedList.init must run before the loop-back pairing can be looked up by name. Its
		// details are JSON, turned into a GlooDevice to get its sharing URL.
		PairedList.init(act);
		GlooDevice self = new GlooDevice(new JSONObject(PairedList.getDetailsByName(PairedList.LOOPBACK_NAME)));
		JSONIntent ji = new JSONIntent(act, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		// The SEND becomes a VIEW, and VIEW is the suggested action.
		// setSuggestedActionAsQUEUE(longPress) then marks a long press as queued; the test that
		// sends one expects a 202 and a notification rather than a launch.
		ji.setUsersIntent(ReceiveLocalIntent.ALLOWED_INTENTS.SEND_BECOMES_VIEW);
		ji.setSuggestedAction(JSONIntent.SUGGESTED_ACTION.VIEW);
		ji.setSuggestedActionAsQUEUE(longPress);
		// The ShareHandler gets a null ReceiveLocalIntent because no share sheet is open. The cast
		// only picks which constructor is called.
		PeerShareThread st = new PeerShareThread(act, new ShareHandler((ReceiveLocalIntent) null),
				self.getSharingUrl(false), ji);
		st.start();
		// The thread's request is answered by the app's own server. Polling with GlooHost.run in
		// 50 ms steps, instead of join, keeps the host running while the thread waits.
		while (st.isAlive()) {
			GlooHost.run(50);
		}
		return st;
	}

	static Intent startedView() {
		Intent i;
		// Drains the started-activity queue and returns the first VIEW intent, skipping other
		// starts. Because it consumes the queue, a second call sees only later starts. Returns
		// null when no VIEW was started.
		while ((i = shadowOf(GlooHost.app()).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
		}
		return null;
	}

	@Test
	public void pairedShareIsSavedRecordedAndLaunched() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		installViewer(act);
		File src = sourceFile(act, "note to self.txt", "hello from a paired device");

		PeerShareThread st = shareToSelf(act, src, false);

		// The code and reason phrase are what the receiving server sent back, read from the
		// finished thread.
		assertEquals(200, st.getResultCode());
		assertEquals("Air-Share Complete.", st.getReasonPhrase());
		File saved = downloaded(src.getName());
		assertEquals("hello from a paired device", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		Intent view = startedView();
		// The viewer is handed a FileProvider uri for the saved file under the
		// generic_file_provider authority, not a file path.
		assertEquals(FileProvider.getUriForFile(act, "com.prirotra.gloo.generic_file_provider", saved), view.getData());
		assertEquals("text/plain", view.getType());
		// Entry 0 is taken as the newest. Its FROM column names the sending pairing and its DATA
		// column the file name.
		HashMap<String, String> newest = HistoryList.populateListView().get(0);
		assertEquals(PairedList.LOOPBACK_NAME, newest.get(HistoryActivity.FROM_COLUMN));
		assertEquals(src.getName(), newest.get(HistoryActivity.DATA_COLUMN));
	}

	@Test
	public void queuedShareBecomesNotificationNotLaunch() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		installViewer(act);
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The count is taken before the share, so the check below needs exactly one more
		// notification.
		int before = shadowOf(nm).size();

		PeerShareThread st = shareToSelf(act, sourceFile(act, "later.txt", "read me later"), true);

		// 202 marks the queued share: the file is saved but not launched.
		assertEquals(202, st.getResultCode());
		assertTrue(downloaded("later.txt").isFile());
		assertNull(startedView());
		assertEquals(before + 1, shadowOf(nm).size());
		// The last notification in the shadow's list is taken as the one just posted. Its content
		// intent must carry the saved file's provider uri.
		Notification n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
		assertEquals(FileProvider.getUriForFile(act, "com.prirotra.gloo.generic_file_provider", downloaded("later.txt")),
				shadowOf(n.contentIntent).getSavedIntent().getData());
	}

	@Test
	public void senderThatIsNotPairedGets403AndNothingIsSaved() throws Exception {
		GlooHost.install();
		ReceivingServerTest.startMain();
		// The same two parts a paired sender posts to /Upload.up: an intent-info JSON part and a
		// file part.
		MultipartEntityBuilder body = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		body.addPart("intent-info", new StringBody("{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\","
				+ "\"data\":\"file:///sdcard/intruder.txt\",\"type\":\"text/plain\"}", StandardCharsets.UTF_8));
		body.addBinaryBody("file", "not welcome".getBytes(StandardCharsets.UTF_8), ContentType.create("text/plain"),
				"intruder.txt");

		// HttpPeer.STRANGER sends from a peer that no pairing names. The server must answer 403
		// with the permission message, and the file part must not be written to Downloads.
		HttpPeer answer = HttpPeer.send(HttpPeer.STRANGER, "POST", "/Upload.up", body.build());

		assertEquals(403, answer.code);
		assertTrue(answer.text().startsWith("Permission denied."));
		assertFalse(downloaded("intruder.txt").exists());
	}

	@Test
	public void receivingOffAnswers501UntilSwitchedOnWhileTheServerRuns() throws Exception {
		GlooHost.install();
		// receive mode off: the main window leaves the server stopped, and pairing starts it (Make Visible)
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putInt("recvMode", 0).commit();
		MainActivity act = ReceivingServerTest.startMain();
		WebServerController ctl = WebServerController.retrieveRunningInstance(act.getApplicationContext(), false);
		// With pairing enabled, the server is started by hand, so it runs while receiving is off.
		// run(1000) lets it come up.
		ctl.setPairingEnabled(true);
		ctl.startWebServer();
		GlooHost.run(1000);
		WebPairsList.init(act);
		// generateURL makes a web pair for Laptop. Its path without the leading slash is the stub:
		// the browser page is /stub and the long poll is /B followed by the stub.
		String stub = Uri.parse(ManageWebPairsFragment.generateURL("Laptop")).getPath().substring(1);

		// While receiving is off, each of the three routes answers 501: upload, pair page and long
		// poll.
		assertEquals(501, HttpPeer.send(HttpPeer.own(), "POST", "/Upload.up", new StringEntity("{}")).code);
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/" + stub).code);
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/B" + stub).code);

		((RadioButton) act.findViewById(R.id.radio_manual)).setChecked(true);
		GlooHost.run(300);

		assertTrue(ctl.isWebServerRunning());
		// Once manual mode is on, the same pair page answers 200.
		assertEquals(200, HttpPeer.get(HttpPeer.own(), "/" + stub + "?longpoll=true").code);
		ExecutorService browser = Executors.newSingleThreadExecutor();
		// The long poll runs on its own thread because it blocks until something is pushed.
		// Meanwhile the test thread keeps calling GlooHost.run so the request can be handled.
		Future<HttpPeer> poll = browser.submit(() -> HttpPeer.get(HttpPeer.own(), "/B" + stub));
		GlooHost.run(1000);
		assertFalse("the long poll is held, not refused", poll.isDone());
		// Pushing a response through the handler registered under B plus the stub releases the
		// held poll, which then completes with 200.
		LongPollList.getResponseHandler("B" + stub).setResponseForSharedIntent(new StringEntity("{}"), "text/plain");
		assertEquals(200, poll.get().code);
		browser.shutdown();
	}

	@Test
	public void aLinkNoAppOpensIsStartedOnceAsBrowsable() throws Exception {
		GlooHost.install();
		ReceivingServerTest.startMain();
		MultipartEntityBuilder body = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// A VIEW of a web link with the LAUNCHER category and no file part.
		body.addPart("intent-info", new StringBody("{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\","
				+ "\"data\":\"https://example.org/page\",\"categories\":[\"android.intent.category.LAUNCHER\"]}", StandardCharsets.UTF_8));

		HttpPeer.send(HttpPeer.own(), "POST", "/Upload.up", body.build());

		// Counts started activities that carry the link and CATEGORY_BROWSABLE. Exactly one must
		// match, so neither a missing start nor a repeated one passes.
		int starts = 0;
		for (Intent i; (i = shadowOf(GlooHost.app()).getNextStartedActivity()) != null; )
			starts += "https://example.org/page".equals(i.getDataString()) && i.hasCategory(Intent.CATEGORY_BROWSABLE) ? 1 : 0;
		assertEquals(1, starts);
	}
}
