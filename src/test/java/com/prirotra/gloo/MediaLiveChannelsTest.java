/*
 * Tests the app's live-channel feature on a Robolectric device with the television qualifier.
 * Files and stream links are shared to LiveChannelReceiverActivity, which adds them to channels in
 * the TV content provider. A session of AirSharePhotoTvInputService is then tuned to those
 * channels. Tests that store channels register the provider under TvContract.AUTHORITY first,
 * because sharing and tuning both go through that authority. ShadowMediaPlayer's info provider
 * fixes each item's duration, and its create listener collects every player created, so the newest
 * entries show what a tune started. The helpers find channels by display name and open sessions
 * whose callback records what it is told.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.tv.TvInputService;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.prirotra.gloo.tvchannels.AirSharePhotoTvInputService;
import com.prirotra.gloo.tvchannels.Channel;
import com.prirotra.gloo.tvchannels.ChannelList;
import com.prirotra.gloo.tvchannels.LiveChannelReceiverActivity;
import com.prirotra.gloo.tvchannels.PhotoPlayer;
import com.prirotra.gloo.tvchannels.XOPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J28: live channels on an Android TV, with the TV provider stand-in as the system's channel store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MediaLiveChannelsTest {

	/**
	 * Writes size zero bytes to the named file under the public Downloads folder, creating the
	 * folder if missing; an existing file of that name is overwritten.
	 */
	private static File download(String name, int size) throws Exception {
		File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dl.mkdirs();
		File f = new File(dl, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	/**
	 * The controller is dropped, so any toast or provider write from the share must happen during
	 * setup.
	 */
	private static void share(String type, File f) {
		Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		Robolectric.buildActivity(LiveChannelReceiverActivity.class, send).setup();
	}

	/** display names of the TV provider's channel rows, as the TV's channel list reads them */
	private static List<String> providerChannels() {
		List<String> names = new ArrayList<String>();
		// No selection or sort order is given, so names come back in the provider's row order, and
		// the list comparisons in the tests depend on it.
		try (Cursor c = GlooHost.app().getContentResolver().query(TvContract.Channels.CONTENT_URI,
				new String[] {TvContract.Channels.COLUMN_DISPLAY_NAME}, null, null, null)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/** the TV framework's part: bind the input, open a session with a callback that records what it is told */
	static TvInputService.Session openSession(final List<String> told) throws Exception {
		// Built through Robolectric so the service's onCreate has run before a session is made for
		// the app's input id.
		AirSharePhotoTvInputService input = Robolectric.buildService(AirSharePhotoTvInputService.class).create().get();
		TvInputService.Session session = input.onCreateSession(ChannelList.buildInputId());
		// The callback interface is hidden, so it is loaded by name and implemented by a proxy
		// that records each called method's name and returns null.
		Class<?> cb = Class.forName("android.media.tv.ITvInputSessionCallback");
		Object callback = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[] {cb}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				told.add(m.getName());
				return null;
			}
		});
		// initialize is not public, so reflection opens it; without the callback attached, the
		// session would have nowhere to send the names that are recorded.
		Method initialize = TvInputService.Session.class.getDeclaredMethod("initialize", cb);
		initialize.setAccessible(true);
		initialize.invoke(session, callback);
		return session;
	}

	/** the TV provider's URI of the channel with that display name */
	static Uri channelUri(String name) {
		try (Cursor c = GlooHost.app().getContentResolver().query(TvContract.Channels.CONTENT_URI,
				new String[] {TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NAME}, null, null, null)) {
			while (c.moveToNext()) {
				// The first row whose display name matches wins, and its _ID builds the channel
				// URI; if no row matches the method returns null, which onTune then receives.
				if (name.equals(c.getString(1))) {
					return TvContract.buildChannelUri(c.getLong(0));
				}
			}
		}
		return null;
	}

	@Test
	public void sharedPhotoTracksAndVideoPlayOnTheirTunedChannels() throws Exception {
		GlooHost.install();
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
		// the media decoders: every item plays for one second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created from here on, including the app's own subclasses, is added to
		// the list; the tests read the newest with size() - 1.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		File photo = download("beach.jpg", 100);
		File song1 = download("song1.mp3", 100);
		File song2 = download("song2.mp3", 100);
		File video = download("film.mp4", 100);

		share("image/jpeg", photo);
		// The photo goes to channel 1, the two songs to channel 2 and the video to channel 3, as
		// the toasts show.
		assertTrue(ShadowToast.showedToast("Photo added to Live Channel 1"));
		share("audio/mpeg", song1);
		share("audio/mpeg", song2);
		assertTrue(ShadowToast.showedToast("Audio track added to Live Channel 2"));
		share("video/mp4", video);
		assertTrue(ShadowToast.showedToast("Video track added to Live Channel 3"));

		List<String> told = new ArrayList<String>();
		TvInputService.Session session = openSession(told);
		assertTrue(session.onTune(channelUri("Air-Shared Photos")));
		// After tuning the photo channel, the newest player is the one showing the photo.
		MediaPlayer shown = players.get(players.size() - 1);
		assertTrue(shown instanceof PhotoPlayer && shown.isPlaying());
		assertTrue(told.contains("onVideoAvailable"));

		assertTrue(session.onTune(channelUri("Air-Shared Music")));
		GlooHost.run(100);
		// Tuning music creates an XOPlayer and then the player for the track, so the one before
		// last is checked for type and the newest for state.
		assertTrue(players.get(players.size() - 2) instanceof XOPlayer);
		ShadowMediaPlayer first = shadowOf(players.get(players.size() - 1));
		assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
		// The info provider gives each track 1000, so running 1200 passes the first track's end,
		// and the newest player must be the next track, started.
		GlooHost.run(1200);	// the track's end
		ShadowMediaPlayer next = shadowOf(players.get(players.size() - 1));
		assertEquals(ShadowMediaPlayer.State.STARTED, next.getState());
		// The order is not checked; the two paths must be song1 and song2 either way round.
		List<String> played = Arrays.asList(first.getSourceUri().getPath(), next.getSourceUri().getPath());
		assertTrue(played.contains(song1.getPath()) && played.contains(song2.getPath()));

		assertTrue(session.onTune(channelUri("Air-Shared Videos")));
		GlooHost.run(100);
		assertEquals(video.getPath(), shadowOf(players.get(players.size() - 1)).getSourceUri().getPath());
		session.onRelease();
	}

	@Test
	public void sharedStreamBecomesProviderChannelAfterNameDialogAndTunes() throws Exception {
		GlooHost.install();
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
		// 60000 per item, well past the 100 run after the tune, so the stream does not end during
		// the checks.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Uri stream = Uri.parse("http://192.168.77.70:8080/live/news.m3u8");
		// An ACTION_VIEW of an application/x-mpegurl link; the receiver asks for a name in a
		// dialog before adding the channel.
		Robolectric.buildActivity(LiveChannelReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(stream, "application/x-mpegurl")).setup();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edit_chan_name)).setText("Night News");
		dialog.findViewById(R.id.button_ok).performClick();
		// The three list channels come first, and the named stream is added as the fourth row.
		assertEquals(Arrays.asList("Air-Shared Photos", "Air-Shared Music", "Air-Shared Videos", "Night News"), providerChannels());

		TvInputService.Session session = openSession(new ArrayList<String>());
		assertTrue(session.onTune(channelUri("Night News")));
		GlooHost.run(100);
		assertTrue(players.get(players.size() - 2) instanceof XOPlayer);
		// The newest player's source is the stream URI itself.
		assertEquals(stream, shadowOf(players.get(players.size() - 1)).getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
	}

	@Test
	public void manageScreenListsAndDeletesChannelsAndSetsPhotoTime() throws Exception {
		GlooHost.install();
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
		SharedPreferences prefs = GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0);
		prefs.edit().putBoolean("noob", false).commit();
		Robolectric.buildActivity(LiveChannelReceiverActivity.class, new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("http://192.168.77.70:8080/live/news.m3u8"), "application/x-mpegurl")).setup();
		// OK is pressed without typing, so the channel keeps whatever name the dialog already
		// held.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();

		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		GlooHost.run(300);
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Clicks drawer row 8; the spinner looked up next shows this opened the channel screen.
		drawer.performItemClick(drawer.getChildAt(8), 8, 8);
		GlooHost.run(300);

		Spinner spinner = main.findViewById(R.id.spin_livechannels);
		// Four entries: the three list channels and the stream added above. Index 3 selects the
		// stream, and delete removes it from both the spinner and the provider.
		assertEquals(4, spinner.getCount());
		spinner.setSelection(3);
		main.findViewById(R.id.button_delete_channel).performClick();
		assertEquals(3, spinner.getCount());
		assertEquals(Arrays.asList("Air-Shared Photos", "Air-Shared Music", "Air-Shared Videos"), providerChannels());

		EditText photoTime = main.findViewById(R.id.et_photo_time);
		// The field shows seconds but the preference stores milliseconds: typing 5 must store
		// displayTime 5000.
		assertEquals("10", photoTime.getText().toString());
		photoTime.setText("5");
		assertEquals(5000, prefs.getLong("displayTime", -1));
	}

	/** the type, file ending and channel of each list channel */
	static final String[][] LISTS = {{"image/jpeg", "jpg", "Air-Shared Photos"}, {"audio/mpeg", "mp3", "Air-Shared Music"},
			{"video/mp4", "mp4", "Air-Shared Videos"}};

	/** a TV whose media lasts a minute, and a session of the app's TV input */
	static TvInputService.Session tvWithLists() throws Exception {
		// Setup shared by the list-channel tests: the provider is registered, each item lasts
		// 60000, and the session's recorded names are discarded.
		GlooHost.install();
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return openSession(new ArrayList<String>());
	}

	/** each list channel: three files shared, then two of them deleted from Downloads */
	@Test
	public void listChannelsPlayTheFileLeftWhenOthersWereDeleted() throws Exception {
		TvInputService.Session session = tvWithLists();
		for (String[] list : LISTS) {
			// b and c are made first but shared after a, then deleted, so a is the only file left
			// on disk when the channel is tuned.
			File b = download("b." + list[1], 100), c = download("c." + list[1], 100);
			share(list[0], download("a." + list[1], 100));
			share(list[0], b);
			share(list[0], c);
			b.delete();
			c.delete();
			// The tune must still succeed with the one file left; the channel name is the failure
			// message.
			assertTrue(list[2], session.onTune(channelUri(list[2])));
		}
	}

	/** each list channel: the file last played is deleted (its tune finds nothing), then another one is shared */
	@Test
	public void listChannelsPlayFileSharedAfterTheLastPlayedOneWasDeleted() throws Exception {
		TvInputService.Session session = tvWithLists();
		for (String[] list : LISTS) {
			File first = download("first." + list[1], 100);
			share(list[0], first);
			assertTrue(list[2], session.onTune(channelUri(list[2])));
			first.delete();
			// With its only file gone, the tune returns false; after a new share the same tune
			// succeeds again.
			assertFalse(list[2], session.onTune(channelUri(list[2])));
			share(list[0], download("next." + list[1], 100));
			assertTrue(list[2], session.onTune(channelUri(list[2])));
		}
	}

	@Test
	public void streamChannelNamedWithQuotesTunes() throws Exception {
		GlooHost.install();
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Robolectric.buildActivity(LiveChannelReceiverActivity.class, new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("http://192.168.77.70:8080/live/news.m3u8"), "application/x-mpegurl")).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_chan_name)).setText("The \"Late\" News");
		dialog.findViewById(R.id.button_ok).performClick();
		assertTrue(openSession(new ArrayList<String>()).onTune(channelUri("The \"Late\" News")));
	}

	/**
	 * The method's qualifiers replace the class's television ones, so the device here is not a TV.
	 */
	@Test
	@Config(qualifiers = "en")	// a phone
	public void phoneRefusesSharedPhotoWithoutAddingIt() throws Exception {
		GlooHost.install();
		share("image/jpeg", download("beach.jpg", 100));
		assertTrue(ShadowToast.showedToast("This is not an Android TV. Cannot add to channels."));
		// No provider is registered; only the toasts are checked: the not-a-TV toast appears and
		// the channel-1 toast does not.
		assertFalse(ShadowToast.showedToast("Photo added to Live Channel 1"));
	}

	@Test
	public void streamPlayerPreparedFromItsChannelTellsItsStateListener() throws Exception {
		GlooHost.install();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<Integer> states = new ArrayList<Integer>();
		// The XOPlayer is built directly from an M3U8 Channel, with no provider and no session.
		XOPlayer player = new XOPlayer(GlooHost.app(), new Channel().setType(Channel.MEDIATYPE_M3U8)
				.setContentUri("http://192.168.77.70:8080/live/news.m3u8"));
		player.setStateListener(new DemoPlayer.Listener() {
			@Override
			public void onStateChanged(boolean playWhenReady, int playbackState) {
				states.add(playbackState);
			}

			@Override
			public void onError(Exception e) {
			}

			@Override
			public void onVideoSizeChanged(int width, int height, float ratio) {
			}
		});
		// The listener is set before prepare so it sees the state changes; running 100 then gives
		// READY time to be reported.
		player.prepare();
		GlooHost.run(100);
		assertTrue(states.contains(ExoPlayer.STATE_READY));
		player.release();
	}
}
