package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * J29 on an Android TV: a received web video that no app opens shows in the app's web viewer (PinchPlayer, never paused
 * here: it ends its own process then); a queued share is replayed from its TV recommendation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MediaViewerTest {

	/** a link shared from a phone's browser in view mode, as the receiver gets it: VIEW of the link as text */
	private static String sharedLink(String url, boolean queue) {
		return "{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\",\"type\":\"text/plain\",\"data\":\"" + url
				+ "\",\"subject\":\"a video\"" + (queue ? ",\"suggested_action\":\"QUEUE\"" : "") + "}";
	}

	private static ShadowWebView viewer(Intent started) {
		assertEquals(PinchPlayer.class.getName(), started.getComponent().getClassName());
		PinchPlayer player = Robolectric.buildActivity(PinchPlayer.class, started).setup().get();
		return shadowOf((WebView) player.findViewById(R.id.webView2));
	}

	@Test
	public void receivedVideoLinksShowInWebViewer() throws Exception {
		MediaPlaylistTest.startApp();

		assertEquals(200, MediaPlaylistTest.peerShares(sharedLink("https://vimeo.com/76979871", false)));
		Intent shown = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertNull("opened once: its pause ends the process", shadowOf(GlooHost.app()).getNextStartedActivity());
		ShadowWebView vimeo = viewer(shown);
		assertTrue(vimeo.getLastLoadData().data.contains("src=\"https://player.vimeo.com/video/76979871?autoplay=1"));

		String page = "http://192.168.77.70:8080/shows/tonight.html";
		assertEquals(200, MediaPlaylistTest.peerShares(sharedLink(page, false)));
		assertEquals(page, viewer(MediaPlaylistTest.lastStarted()).getLastLoadedUrl());
	}

	@Test
	public void queuedSharesReplayFromTvRecommendations() throws Exception {
		MediaPlaylistTest.startApp();
		ComponentName player = MediaPlaylistTest.installVideoPlayer();	// a video player app on this TV
		String clip = "http://192.168.77.70:8080/clips/one.mp4";
		String link = "https://vimeo.com/76979871";

		assertEquals(202, MediaPlaylistTest.peerShares("{\"action\":\"android.intent.action.VIEW\",\"userintent\":\"VIEW\","
				+ "\"type\":\"video/mp4\",\"data\":\"" + clip + "\",\"suggested_action\":\"QUEUE\"}"));
		assertEquals(202, MediaPlaylistTest.peerShares(sharedLink(link, true)));
		assertNull("queued, not launched", MediaPlaylistTest.lastStarted());

		List<Notification> recommendations = recommendations();
		assertEquals(2, recommendations.size());

		// the user picks each recommendation on the TV's home screen
		for (Notification n : recommendations) {
			Intent replay = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(TVRecommendationActivity.class.getName(), replay.getComponent().getClassName());
			Robolectric.buildActivity(TVRecommendationActivity.class, replay).setup();
		}
		assertEquals("picked recommendations are gone", 0, recommendations().size());
		Intent played = shadowOf(GlooHost.app()).getNextStartedActivity();
		Intent viewed = shadowOf(GlooHost.app()).getNextStartedActivity();
		if (played.getComponent() != null) {	// replayed in the order the TV lists them
			Intent first = played;
			played = viewed;
			viewed = first;
		}
		assertEquals(Uri.parse(clip), played.getData());
		assertEquals(player.getPackageName(), GlooHost.app().getPackageManager().resolveActivity(played, 0).activityInfo.packageName);
		assertEquals(PinchPlayer.class.getName(), viewed.getComponent().getClassName());
		assertEquals(Uri.parse(link), viewed.getData());
	}

	/** the TV recommendations posted (what the TV's home screen shows) */
	private static List<Notification> recommendations() {
		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> found = new ArrayList<Notification>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (Notification.CATEGORY_RECOMMENDATION.equals(n.category)) {
				found.add(n);
			}
		}
		return found;
	}
}
