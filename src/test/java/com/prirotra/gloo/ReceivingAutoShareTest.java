/*
 * Tests for the Auto Sharing section, which watches a chosen storage folder and shares new files
 * to a chosen pairing, and for the clipboard monitor's share offer. openAutoSharing and
 * chooseFolder drive the UI. nextShare pulls started activities until it finds one aimed at
 * ReceiveLocalIntent, and autoSharing strings these steps into a folder that is watched with
 * nothing pending. sharesWithin counts shares over real time. The cases cover a renamed-in file
 * producing one ACTION_VIEW share tagged for the loop-back pairing, refusal while the server is
 * off, the clipboard notification and its opt-out, the device choice being stored, server stop and
 * restart while watching, and a CREATE followed by CLOSE_WRITE giving a single share.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15: auto-share of a watched folder (Auto Sharing section, HTTPService's FileObserver) and the clipboard monitor. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingAutoShareTest {

	static void openAutoSharing(MainActivity act) {
		ListView drawer = (ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Position 6 of the navigation drawer opens the Auto Sharing section; the run lets the
		// main looper show it before its views are looked up.
		drawer.performItemClick(null, 6, 6);
		GlooHost.run(500);
	}

	/** walks the folder chooser, which opens at the storage root, into the given folder and presses OK */
	static void chooseFolder(MainActivity act, String... path) {
		act.findViewById(R.id.tv_folder).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser's title is the folder it currently shows, so this checks that it opens at
		// the storage root.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), shadowOf(chooser).getTitle().toString());
		ListView dirs = (ListView) shadowOf(chooser).getView();
		// Clicking an entry moves the dialog into that folder, so names must be given from the
		// root downward. A name that is not found is skipped, and OK then picks whatever folder
		// was reached.
		for (String name : path) {
			for (int i = 0; i < dirs.getCount(); i++) {
				if (name.equals(dirs.getItemAtPosition(i))) dirs.performItemClick(null, i, i);
			}
		}
		// OK commits the folder the dialog is in, and the run lets the section store it.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GlooHost.run(300);
	}

	static Intent nextShare() {
		Intent i;
		// Other started activities are consumed and dropped. Each call removes what it reads, so a
		// later call sees only newer starts, and null means the queue is empty.
		while ((i = shadowOf(GlooHost.app()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(ReceiveLocalIntent.class.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void newFileInWatchedFolderIsSharedToChosenDevice() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Holiday");
		// The folder must exist before the chooser opens, or it will not be listed.
		assertTrue(folder.mkdirs());
		openAutoSharing(act);
		chooseFolder(act, "Pictures", "Holiday");
		((Switch) act.findViewById(R.id.switch_sharing)).setChecked(true);
		GlooHost.run(500);
		// Drains anything the switch itself started, so the first share found later is due to the
		// file.
		while (nextShare() != null) {
			// nothing is shared before a file arrives
		}

		// The file is written under a hidden dot-name and then renamed, as many apps write. Only
		// the final name should be shared, which the null check after the extra second confirms.
		File part = new File(folder, ".sunset.jpg.part");
		Files.write(part.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3});
		assertTrue(part.renameTo(new File(folder, "sunset.jpg")));
		Intent share = null;
		// Polls up to 100 times at 50 ms of run time each. If nothing arrives, share stays null
		// and the next assertion fails.
		for (int i = 0; i < 100 && share == null; i++) {
			GlooHost.run(50);
			share = nextShare();
		}

		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals(Uri.parse("file://" + folder.getAbsolutePath() + "/sunset.jpg"), share.getData());
		assertEquals("image/jpeg", share.getType());
		assertTrue(share.getBooleanExtra("autoShare", false));
		// The share token resolves through ShareTokens to the index of the loop-back pairing,
		// which is the destination when none is chosen.
		assertEquals(PairedList.getIndexByName(PairedList.LOOPBACK_NAME), ShareTokens.queryToken(share.getStringExtra("shareToken"), act));
		GlooHost.run(1000);
		assertNull("the hidden part file is not shared", nextShare());
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 9999 reports the watch, and its text ends with the watched folder's path.
		assertTrue(shadowOf(nm).getNotification(9999).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.endsWith(folder.getAbsolutePath()));
	}

	@Test
	public void autoSharingIsRefusedWhileTheServerIsStopped() throws Exception {
		GlooHost.install();
		// recvMode 0 is stored before the main window starts, so the server is stopped from the
		// beginning.
		GlooHost.app().getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putInt("recvMode", 0).commit();
		MainActivity act = ReceivingServerTest.startMain();
		openAutoSharing(act);

		((Switch) act.findViewById(R.id.switch_sharing)).setChecked(true);

		// The default passed here is true, so reading false proves the switch stored false rather
		// than leaving the key unset.
		assertFalse(act.getSharedPreferences("com.prirotra.gloo_preferences", 0).getBoolean("autoSharing", true));
		assertEquals("Enable Incoming Shares (Air-Share Server) in Settings ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clipboardTextIsOfferedAsShareUnlessTheMonitorIsOff() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);

		clipboard.setPrimaryClip(ClipData.newPlainText("note", "meet at 6"));
		// Waits up to 40 rounds of 50 ms for the offer to be posted under id 1001.
		for (int i = 0; i < 40 && shadowOf(nm).getNotification(1001) == null; i++) {
			GlooHost.run(50);
		}

		Notification offer = shadowOf(nm).getNotification(1001);
		assertEquals("Air-Share Clipboard", offer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The offer's content intent is a PendingIntent; its saved intent shows that tapping it
		// sends the clip text to ReceiveLocalIntent.
		Intent send = shadowOf(offer.contentIntent).getSavedIntent();
		assertEquals(ReceiveLocalIntent.class.getName(), send.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("meet at 6", send.getStringExtra(Intent.EXTRA_TEXT));

		// the settings' "disable clipboard monitor" box (shown on Android 9 and earlier) stores true
		act.getSharedPreferences("com.prirotra.gloo_preferences", 0).edit().putBoolean("clipboardMonitor", true).commit();
		// With the monitor turned off, a new clip brings no offer under 1002, while the earlier
		// offer 1001 is left in place.
		clipboard.setPrimaryClip(ClipData.newPlainText("note", "not for sharing"));
		GlooHost.run(1000);
		assertNull(shadowOf(nm).getNotification(1002));
		assertNotNull(shadowOf(nm).getNotification(1001));
	}

	@Test
	public void deviceChosenWhileSharingIsOffIsKept() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		// A second pairing gives the spinner two entries, so other is always a position different
		// from the current one.
		PairedList.addReplace("Tab", "{name:\"Tab\",IPAddr:\"192.168.77.99\",port:6100}");
		openAutoSharing(act);
		Spinner devices = act.findViewById(R.id.spin_device);
		int other = devices.getSelectedItemPosition() == 0 ? 1 : 0;

		devices.setSelection(other, false);
		GlooHost.run(300);

		// The stored index equals the spinner position; -1 would mean the key was never written.
		assertEquals(other, act.getSharedPreferences("com.prirotra.gloo_preferences", 0).getInt("chosenAutoShareDestDeviceIndex", -1));
	}

	/** the Auto Sharing section set to share the given folder of the storage to the loop-back pairing */
	static File autoSharing(MainActivity act, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
		// The result of mkdirs is ignored because a caller may have created the folder already, as
		// the Beach test does.
		folder.mkdirs();
		openAutoSharing(act);
		chooseFolder(act, "Pictures", name);
		((Switch) act.findViewById(R.id.switch_sharing)).setChecked(true);
		GlooHost.run(500);
		while (nextShare() != null) {
			// nothing is shared before a file arrives
		}
		return folder;
	}

	static int sharesWithin(long millis) {
		int shares = 0;
		// Runs on real time: each round advances the host by 50 ms and then counts every
		// ReceiveLocalIntent start queued so far.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			GlooHost.run(50);
			while (nextShare() != null) {
				shares++;
			}
		}
		return shares;
	}

	@Test
	public void serverStoppedWhileAutoSharingSharesNoNewFile() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		File folder = autoSharing(act, "Party");
		// Stops the web server through its controller while the folder is watched; the run lets
		// the stop take effect before the file is written.
		WebServerController.retrieveRunningInstance(act.getApplicationContext(), false).stopWebServer();
		GlooHost.run(1000);

		Files.write(new File(folder, "cake.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1});
		assertEquals(0, sharesWithin(2000));
	}

	@Test
	public void serverStartedAgainWhileAutoSharingSharesANewFileOnce() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		File folder = autoSharing(act, "Zoo");
		// the service is asked to start the server again (IGlooService.startWebServer) while it runs
		assertTrue(GlooHost.http().get().startServer());

		Files.write(new File(folder, "lion.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1});
		assertEquals(1, sharesWithin(2000));
	}

	@Test
	public void fileWrittenIntoWatchedFolderIsSharedOnce() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Beach");
		assertTrue(folder.mkdirs());
		// The file exists before watching begins, so the real observer never reports it; the
		// events for it are fed by hand below.
		Files.write(new File(folder, "wave.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1});
		autoSharing(act, "Beach");

		// what a device's file system reports for a file an app writes: its creation, then the close of its writing
		FileObserver observer = GlooHost.http().get().fileOb;
		// CREATE followed by CLOSE_WRITE for the same name must add up to exactly one share.
		observer.onEvent(FileObserver.CREATE, "wave.jpg");
		observer.onEvent(FileObserver.CLOSE_WRITE, "wave.jpg");
		assertEquals(1, sharesWithin(500));
	}
}
