/*
 * Robolectric tests for what the main window shows on a launch: the first run's dialogs and
 * permission request, the readme and store link that depend on the installer, a warning on mobile
 * data, and What's New when the version changes. Dialogs are found by title in ShadowDialog's list
 * of shown dialogs. That list grows across launches, so a later launch counts only the entries
 * past a saved size. Started activities are drained from the activity's shadow queue until the one
 * under test appears.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** J6: the first run's tip, What's New, the overlay and permission prompts, and the rate-app menu item. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowFirstRunTest {

	/**
	 * The order matters: the first test compares these with the request's array element by
	 * element.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_INSTALL_PACKAGES};

	/** the dialogs a launch shows, by title (What's New is the platform's AlertDialog) */
	private static List<String> shownSince(int before) {
		// AppCompat dialogs carry their title in an alertTitle view. The platform AlertDialog
		// (What's New) has none, so its title comes from its shadow.
		List<String> titles = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog d : shown.subList(before, shown.size())) {
			TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
			titles.add(t != null ? t.getText().toString() : String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()));
		}
		return titles;
	}

	private static Dialog dialog(String title) {
		// lastIndexOf picks the newest dialog with this title. If none was shown, the index is -1
		// and get throws, failing the test.
		int at = shownSince(0).lastIndexOf(title);
		return ShadowDialog.getShownDialogs().get(at);
	}

	private static String asset(Context ctx, String name) throws Exception {
		InputStream in = ctx.getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes are collected first and decoded as UTF-8 once, so multi-byte characters split
		// across reads stay whole.
		for (int b; (b = in.read()) >= 0; ) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void firstRunShowsTipOverlayAndWhatsNewOnceAndAsksPermissions() throws Exception {
		MainActivity act = MainWindowTest.launch(null).get();
		Context app = GlooHost.app();
		// The list is in the order the dialogs were shown, so this also checks that the tip and
		// What's New come after the Android 10 dialog.
		assertEquals(Arrays.asList("Android 10 Devices", "New User Tip", "What's New"), shownSince(0));
		// All three permissions must go out in one request, in the same order as PERMISSIONS.
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
		while (shadowOf(act).getNextStartedActivity() != null) {
			// the permission screens
		}
		Dialog whatsNew = dialog("What's New");
		// What's New shows README.txt exactly as the asset holds it.
		assertEquals(asset(app, "README.txt"), shadowOf((android.app.AlertDialog) whatsNew).getMessage().toString());
		((android.app.AlertDialog) whatsNew).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The tip's show-me button must dismiss the tip and open the demo link.
		dialog("New User Tip").findViewById(R.id.bt_showme).performClick();
		MainWindowTest.ui();
		assertFalse(dialog("New User Tip").isShowing());
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=RNw4M6bY4qo"), shadowOf(act).getNextStartedActivity().getData());

		((androidx.appcompat.app.AlertDialog) dialog("Android 10 Devices")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainWindowTest.ui();
		Intent overlay;
		// The loop stops at the overlay settings screen, or at null when the queue runs dry. A
		// null then fails the next line.
		while ((overlay = shadowOf(act).getNextStartedActivity()) != null
				&& !Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(overlay.getAction())) {
			// the permission screens the tip's button asked for
		}
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

		// the next launch, with the permissions granted: nothing is shown or asked again
		shadowOf(GlooHost.app()).grantPermissions(PERMISSIONS);
		// Only dialogs shown after this count belong to the second launch.
		int before = ShadowDialog.getShownDialogs().size();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		MainWindowTest.ui();
		// An empty list means no tip, no What's New and no Android 10 dialog on a later launch.
		assertEquals(new ArrayList<String>(), shownSince(before));
		assertNull(shadowOf(again).getLastRequestedPermission());

		assertTrue(shadowOf(again).clickMenuItem(R.id.action_rateapp));
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.prirotra.gloo"),
				shadowOf(again).getNextStartedActivity().getData());
	}

	@Test
	public void amazonInstallGetsItsReadmeAndStoreLink() throws Exception {
		GlooHost.install();
		// With this installer package the app must swap its readme and its store link.
		GlooHost.app().getPackageManager().setInstallerPackageName("com.prirotra.gloo", "com.amazon.venezia");
		MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		MainWindowTest.ui();
		// Here What's New carries AMAZON-README.txt instead of README.txt.
		assertEquals(asset(act, "AMAZON-README.txt"), shadowOf((android.app.AlertDialog) dialog("What's New")).getMessage().toString());
		assertTrue(shadowOf(act).clickMenuItem(R.id.action_rateapp));
		Intent store;
		// Permission screens come first, so intents are skipped until the store's ACTION_VIEW.
		while ((store = shadowOf(act).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
			// the permission screens
		}
		assertEquals(Uri.parse("amzn://apps/android?p=com.prirotra.gloo"), store.getData());
	}

	@Test
	public void onMobileDataTheTipWarnsAndItsPcMacButtonMakesABrowserUrl() {
		GlooHost.install();
		ConnectivityManager cm = (ConnectivityManager) GlooHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A cellular transport on the active network makes the app see mobile data, not Wi-Fi.
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		MainWindowTest.ui();
		assertTrue(shownSince(0).contains("This App for Wifi or Bluetooth"));

		int before = ShadowDialog.getShownDialogs().size();
		dialog("New User Tip").findViewById(R.id.bt_pcmac).performClick();
		MainWindowTest.ui();
		assertEquals(ManageWebPairsFragment.class, MainWindowTest.section(act).getClass());
		// the new browser URL's dialog
		Dialog url = ShadowDialog.getShownDialogs().get(before);
		assertTrue(url.isShowing());
		// The URL must carry the server's port 6100 and the path A.
		assertTrue(((TextView) url.findViewById(R.id.text_url)).getText().toString().contains(":6100/A"));
	}

	@Test
	public void whatsNewShowsAgainWhenTheVersionGrowsFrom1_9To1_10() {
		GlooHost.install();
		GlooHost.app().getSharedPreferences("readme", Context.MODE_PRIVATE).edit().putString("readme.accepted", "1.9").commit();
		// As text, "1.10" sorts before "1.9" ('1' < '9'). The test expects What's New anyway, so
		// the new version must be found newer than the accepted one, not older.
		shadowOf(GlooHost.app().getPackageManager()).getInternalMutablePackageInfo(GlooHost.app().getPackageName()).versionName = "1.10";
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainWindowTest.ui();
		assertTrue(shownSince(0).contains("What's New"));
	}
}
