/*
 * Runs the share-to-cast flow end to end under Robolectric. A zero-filled video is written to
 * Downloads and shared to ReceiveLocalIntent. The CastDeviceProvider route is then picked from
 * that window's device list, and the ChromeCastActivity start it records is built by hand. The
 * provider is registered with MediaRouter and keeps what its route was told and what it fetched,
 * so the tests assert on its playback state, URL, command, volume and byte count. The field cast
 * is set only by castFromShareList, so that helper must run before any cast assertion.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import com.prirotra.gloo.chromecast.ChromeCastActivity;
import com.prirotra.gloo.standin.CastDeviceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** J21: a shared item cast to the Chromecast stand-in, which fetches it from the app's server. */
@RunWith(RobolectricTestRunner.class)
public class MediaCastTest {

	/**
	 * Route provider added to MediaRouter by castFromShareList; it is null until that helper runs
	 * and is replaced on each call.
	 */
	private CastDeviceProvider cast;

	/** a video of the given size in Downloads */
	private static File clip(int size) throws Exception {
		// mkdirs creates the public Downloads folder if it is missing; without it the
		// FileOutputStream below would fail.
		File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dl.mkdirs();
		// The name is fixed, so a later call overwrites the earlier clip; only its length matters,
		// since the content is all zero bytes.
		File clip = new File(dl, "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[size]);
		}
		return clip;
	}

	/**
	 * With the stand-in on the network, the video is shared from another app and the stand-in's row tapped in the share
	 * list; the cast window the app starts is opened as Android would.
	 */
	private ActivityController<ChromeCastActivity> castFromShareList(File clip) {
		GlooHost.install();
		// commit writes synchronously, so every activity built below already reads "noob" as
		// false.
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putBoolean("noob", false).commit();
		cast = new CastDeviceProvider(GlooHost.app());
		// The route must be registered before the share window is built, because that window's
		// device list is read after it.
		MediaRouter.getInstance(GlooHost.app()).addProvider(cast);
		// A file URI in EXTRA_STREAM with type video/mp4, the shape of a share from another app.
		Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip));
		ActivityController<ReceiveLocalIntent> rli = Robolectric.buildActivity(ReceiveLocalIntent.class, share).setup();
		// Lets the share window's device list fill before it is read.
		GlooHost.run(1000);

		ListView list = rli.get().findViewById(R.id.paired_devices_listView);
		int row = castRow(list);
		// The row index serves as both position and id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		// Robolectric only records the start request, so the intent is read back here and the cast
		// window is built from it below.
		Intent started = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertEquals(ChromeCastActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(rli.get().isFinishing());
		// Completes the share window's lifecycle before the cast window takes over.
		rli.pause().stop().destroy();
		// setup() runs create, start and resume, so the caller gets a resumed cast window.
		return Robolectric.buildActivity(ChromeCastActivity.class, started).setup();
	}

	/** the stand-in's row in a share list */
	private static int castRow(ListView list) {
		int row = 0;
		// Each item is cast to ShareableDevice and compared with ROUTE_NAME; the scan stops at the
		// first match.
		while (row < list.getCount() && !CastDeviceProvider.ROUTE_NAME.equals(((ShareableDevice) list.getItemAtPosition(row)).getDeviceName())) {
			row++;
		}
		// If the scan ran past the end, the device was not offered and the calling test fails with
		// this message.
		assertTrue("the stand-in is a share target", row < list.getCount());
		return row;
	}

	private static String status(ChromeCastActivity act) {
		return ((TextView) act.findViewById(R.id.media_status)).getText().toString();
	}

	@Test
	public void castsSharedVideoFetchedOnceFromServer() throws Exception {
		File clip = clip(300000);
		ChromeCastActivity act = castFromShareList(clip).get();
		// Polls up to 100 times, 50 each time, and stops early once FINISHED; the assertion below
		// reports it if the state never gets there.
		for (int i = 0; i < 100 && cast.getPlaybackState() != MediaItemStatus.PLAYBACK_STATE_FINISHED; i++) {
			GlooHost.run(50);
		}

		assertEquals(MediaItemStatus.PLAYBACK_STATE_FINISHED, cast.getPlaybackState());
		// The URL is also the failure message. It must name this device's best address on port
		// 6100, with a path of A followed by word characters or dashes.
		assertTrue(cast.getLastUrl(), cast.getLastUrl().matches("http://" + CommsUtil.bestAddr.getStringIpAddr() + ":6100/A[\\w-]+"));
		assertEquals("video/mp4", cast.getLastMimeType());
		// Equality with the 300000-byte length shows the whole file was fetched.
		assertEquals(clip.length(), cast.getBytesFetched());
		assertTrue(act.isFinishing());
		// served once: the stub is gone with the cast
		java.net.HttpURLConnection again = (java.net.HttpURLConnection) new java.net.URL(cast.getLastUrl()).openConnection();
		// Any status but 200 counts as no longer served.
		assertTrue(again.getResponseCode() != 200);
	}

	@Test
	public void castDeviceIsOfferedAgainInTheNextShareList() throws Exception {
		// A whole cast is run and its window destroyed, so the route must be offered again
		// afterwards.
		castFromShareList(clip(1000)).pause().stop().destroy();
		GlooHost.run(1000);
		// This time a link view rather than a file share.
		Intent link = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://192.168.77.10:8061/movie.mp4"), "video/mp4");
		ActivityController<ReceiveLocalIntent> rli = Robolectric.buildActivity(ReceiveLocalIntent.class, link).setup();
		GlooHost.run(1000);
		// castRow's own assertion is the check; the row it returns is unused.
		castRow(rli.get().findViewById(R.id.paired_devices_listView));
	}

	@Test
	public void pauseVolumeAndStopReachRouteAndLeavingShowsNotification() throws Exception {
		// 30000000 bytes, so the fetch can still be short of the full length when the pause check
		// below runs.
		File clip = clip(30000000);
		ActivityController<ChromeCastActivity> window = castFromShareList(clip);
		ChromeCastActivity act = window.get();
		// Steps the main looper 10 ms at a time, up to 300 times, until the provider's state
		// leaves -1.
		for (int i = 0; i < 300 && cast.getPlaybackState() == -1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));	// the route is selected and told to play
		}
		assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, cast.getPlaybackState());
		assertEquals("Playing", status(act));

		// The same cast_pause button sends ACTION_PAUSE here and ACTION_RESUME once paused.
		act.findViewById(R.id.cast_pause).performClick();
		// Runs the posted work so the command reaches the provider before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaControlIntent.ACTION_PAUSE, cast.getLastCommand());
		assertEquals("Paused", status(act));
		GlooHost.run(500);
		assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, cast.getPlaybackState());
		assertTrue("the fetch waits", cast.getBytesFetched() < clip.length());

		act.findViewById(R.id.volup).performClick();
		// The expected value is one step above VOLUME_MAX / 2 in integer division; a maximum of 15
		// would give 8.
		assertEquals(CastDeviceProvider.VOLUME_MAX / 2 + 1, cast.getVolume());

		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Leaving the window with pause and stop must post notification 8888, and coming back with
		// restart and resume must remove it.
		window.pause().stop();
		assertNotNull("casting notification", shadowOf(nm).getNotification(8888));
		window.restart().resume();
		assertNull(shadowOf(nm).getNotification(8888));

		act.findViewById(R.id.cast_pause).performClick();
		assertEquals(MediaControlIntent.ACTION_RESUME, cast.getLastCommand());
		act.findViewById(R.id.cast_stop).performClick();
		assertEquals(MediaControlIntent.ACTION_STOP, cast.getLastCommand());
		// Stop both moves the route to CANCELED and finishes the cast window.
		assertEquals(MediaItemStatus.PLAYBACK_STATE_CANCELED, cast.getPlaybackState());
		assertTrue(act.isFinishing());
	}

	/**
	 * The server keeps running behind the app (receive mode auto). A second cast window, of a video on a server that is
	 * slow to answer, opens over the first, which the share sheet only paused; then it is left.
	 */
	@Test
	public void secondCastWindowOverFirstShowsNotificationWhenLeft() throws Exception {
		// Written before castFromShareList, so every activity it builds reads recvMode 2.
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putInt("recvMode", 2).commit();
		ActivityController<ChromeCastActivity> first = castFromShareList(clip(1000));
		first.pause();
		// Binds an ephemeral loopback port with backlog 1 and never accepts, so a connection to it
		// gets no reply until the socket closes.
		try (java.net.ServerSocket slow = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Intent link = new Intent(Intent.ACTION_VIEW).setDataAndType(
					Uri.parse("http://127.0.0.1:" + slow.getLocalPort() + "/movie.mp4"), "video/mp4");
			ActivityController<ReceiveLocalIntent> rli = Robolectric.buildActivity(ReceiveLocalIntent.class, link).setup();
			GlooHost.run(1000);
			ListView list = rli.get().findViewById(R.id.paired_devices_listView);
			int row = castRow(list);
			list.performItemClick(list.getChildAt(row), row, row);
			Intent started = shadowOf(GlooHost.app()).getNextStartedActivity();
			rli.pause().stop().destroy();
			// The second window is resumed over the first, which is only paused.
			ActivityController<ChromeCastActivity> second = Robolectric.buildActivity(ChromeCastActivity.class, started).setup();
			shadowOf(Looper.getMainLooper()).idle();
			// One idle is enough for the route to report PLAYING, with the slow host still silent.
			assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, cast.getPlaybackState());
			// After this stop and pause no cast window is resumed, so the notification is
			// expected.
			first.stop();
			second.pause();
		}
		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("casting notification", shadowOf(nm).getNotification(8888));
	}

	@Test
	public void stoppedCastReleasesItsRoutePlayer() throws Exception {
		ChromeCastActivity act = castFromShareList(clip(30000000)).get();
		for (int i = 0; i < 300 && cast.getPlaybackState() == -1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// While the cast plays, exactly one receiver listens for item-status changes; after stop
		// and an idle, none may be left.
		assertEquals(1, routeStatusReceivers());
		act.findViewById(R.id.cast_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, routeStatusReceivers());
	}

	/** the route player's receivers of the route's status broadcasts, registered until it is released */
	private static int routeStatusReceivers() {
		int n = 0;
		// Counts every registered receiver whose filter has the item-status action, whichever
		// component registered it.
		for (ShadowApplication.Wrapper w : shadowOf(GlooHost.app()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction("androidx.mediarouter.media.actions.ACTION_ITEM_STATUS_CHANGED")) {
				n++;
			}
		}
		return n;
	}
}
