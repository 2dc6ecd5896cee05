package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J30: received "ADD" shares play in turn through SymbiontActivity; a queued text share lands on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaylistTest {

	/** the app as after its start: the main window up and its server receiving */
	static MainActivity startApp() throws Exception {
		GlooHost.install();
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putBoolean("noob", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		for (int i = 0; i < 100 && !serving(); i++) {
			GlooHost.run(100);
		}
		assertTrue("the server runs", serving());
		lastStarted();	// what the main window itself opened is not part of the job
		return main;
	}

	/** the server takes shares: GET /Upload.up has its handler (a 501 says it has none yet) */
	private static boolean serving() {
		if (CommsUtil.bestAddr == null) {
			return false;
		}
		try {
			return ((HttpURLConnection) new URL("http://" + CommsUtil.bestAddr.getStringIpAddr() + ":6100/Upload.up")
					.openConnection()).getResponseCode() != 501;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A paired device (the pairing that is always there: this device's own address) shares an intent as PeerShareThread
	 * sends it: POST /Upload.up with the intent-info part only. The host turns the main looper meanwhile.
	 */
	static int peerShares(final String json) throws Exception {
		FutureTask<Integer> post = new FutureTask<Integer>(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + CommsUtil.bestAddr.getStringIpAddr() + ":6100/Upload.up").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=gloo-test-boundary");
			String body = "--gloo-test-boundary\r\nContent-Disposition: form-data; name=\"intent-info\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + json + "\r\n--gloo-test-boundary--\r\n";
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			return c.getResponseCode();
		});
		new Thread(post).start();
		while (!post.isDone()) {
			GlooHost.run(20);
		}
		return post.get();
	}

	/** the last activity the app has started since this was last asked, or null */
	static final String FIRST = "http://192.168.77.70:8080/clips/one.mp4", SECOND = "http://192.168.77.70:8080/clips/two.mp4";

	/** a paired device adds a video to the playlist */
	static int addToPlaylist(String video) throws Exception {
		return peerShares("{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\",\"type\":\"video/mp4\","
				+ "\"data\":\"" + video + "\",\"playlistCmd\":\"ADD\"}");
	}

	static Intent lastStarted() {
		Intent last = null;
		for (Intent i; (i = shadowOf(GlooHost.app()).getNextStartedActivity()) != null; ) {
			last = i;
		}
		return last;
	}

	/** a video player app on this device */
	static ComponentName installVideoPlayer() throws Exception {
		ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
		IntentFilter plays = new IntentFilter(Intent.ACTION_VIEW);
		plays.addCategory(Intent.CATEGORY_DEFAULT);
		plays.addDataScheme("http");
		plays.addDataType("video/*");
		shadowOf(GlooHost.app().getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(GlooHost.app().getPackageManager()).addIntentFilterForActivity(player, plays);
		return player;
	}

	@Test
	public void addSharesPlayInTurnThroughSymbiont() throws Exception {
		startApp();
		installVideoPlayer();

		assertEquals(202, addToPlaylist(FIRST));
		Intent symbiontStart = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertEquals(SymbiontActivity.class.getName(), symbiontStart.getComponent().getClassName());
		ActivityController<SymbiontActivity> symbiont = Robolectric.buildActivity(SymbiontActivity.class, symbiontStart).setup();
		Intent playing = shadowOf(symbiont.get()).getNextStartedActivityForResult().intent;
		assertEquals(Uri.parse(FIRST), playing.getData());
		assertEquals(playing, shadowOf(GlooHost.app()).getNextStartedActivity());
		symbiont.pause().stop();	// the player covers it

		assertEquals(202, addToPlaylist(SECOND));
		assertNull("the second item waits its turn", shadowOf(GlooHost.app()).getNextStartedActivity());

		symbiont.restart();
		shadowOf(symbiont.get()).receiveResult(playing, Activity.RESULT_OK, null);	// the first item ends
		symbiont.resume();
		assertEquals(Uri.parse(SECOND), shadowOf(symbiont.get()).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void queuedTextShareGoesToClipboard() throws Exception {
		startApp();
		assertEquals(202, peerShares("{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\",\"type\":\"text/plain\","
				+ "\"data\":\"Buy milk and bread\",\"subject\":\"Shopping\",\"suggested_action\":\"QUEUE\"}"));
		Intent toClipboard = lastStarted();
		assertEquals(ShareToClipboardActivity.class.getName(), toClipboard.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(ShareToClipboardActivity.class, toClipboard).setup().get().isFinishing());

		ClipboardManager clipboard = (ClipboardManager) GlooHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Buy milk and bread", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Shopping", clipboard.getPrimaryClip().getDescription().getLabel().toString());
	}

	@Test
	public void addAfterThePlaylistEndedPlaysThroughTheSymbiontOnTop() throws Exception {
		startApp();
		installVideoPlayer();
		assertEquals(202, addToPlaylist(FIRST));
		ActivityController<SymbiontActivity> symbiont = Robolectric.buildActivity(SymbiontActivity.class, lastStarted()).setup();
		Intent playing = shadowOf(symbiont.get()).getNextStartedActivityForResult().intent;
		symbiont.pause().stop().restart();
		shadowOf(symbiont.get()).receiveResult(playing, Activity.RESULT_OK, null);	// the only item ends
		symbiont.resume();

		assertEquals(202, addToPlaylist(SECOND));
		symbiont.newIntent(lastStarted());	// single-top: the Symbiont on top takes the new start
		assertEquals(Uri.parse(SECOND), shadowOf(symbiont.get()).getNextStartedActivityForResult().intent.getData());
	}
}
