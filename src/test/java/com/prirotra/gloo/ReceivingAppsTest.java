/*
 * Robolectric tests that call the running receive server over HTTP as a paired device would, and
 * check its app list, app icon, launch and APK answers. installGame registers a fake package with
 * the shadow package manager: a launcher activity, an adaptive icon and a small file standing in
 * as its APK. This gives the server something to list, draw and send. The first two tests install
 * the host, start the main window, install the game and then drain the activities already started,
 * so that started() afterwards reports only what a request caused. The checks cover a paired peer
 * being served, a stranger getting 403, an unknown package getting 400, and both endpoints
 * answering 501 once the remote-launch box is unticked.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/** J14: a paired device's GET /query (app list, icons) and /launch (launch, or the APK with longPress). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivingAppsTest {

	static final String GAME = "org.example.game";
	/**
	 * The launch test expects this component to be started, so its class name, the package plus
	 * ".Main", must match the activity given the launcher filter below.
	 */
	static final ComponentName GAME_MAIN = new ComponentName(GAME, GAME + ".Main");

	/** an installed launcher app whose icon is adaptive, as most are since Android 8 */
	static void installGame(Context ctx) throws Exception {
		// The APK is a short text file in the cache folder; the long-press test looks for exactly
		// these bytes in the response, so the two strings must stay in step.
		File apk = new File(ctx.getCacheDir(), "base.apk");
		Files.write(apk.toPath(), "PK game archive".getBytes(StandardCharsets.UTF_8));
		PackageInfo pi = new PackageInfo();
		pi.packageName = GAME;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = GAME;
		pi.applicationInfo.nonLocalizedLabel = "Space Game";
		// Both source fields point at the same fake file, so the APK path resolves to it through
		// either field.
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		pm.installPackage(pi);
		// The MAIN action with the LAUNCHER category is what makes GAME_MAIN a launcher activity,
		// and the launch request is expected to start this very component.
		pm.addActivityIfNotPresent(GAME_MAIN);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(GAME_MAIN, launcher);
		// An adaptive icon made of two colour drawables has no bitmap of its own, so the icon
		// endpoint has to render it; the class runs native graphics so the PNG it sends decodes to
		// a real size.
		pm.setApplicationIcon(GAME, new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
	}

	static Intent started() {
		// Each call takes one intent off the shadow application's queue of started activities and
		// returns null once the queue is empty.
		return shadowOf(GlooHost.app()).getNextStartedActivity();
	}

	@Test
	public void pairedDeviceGetsAppListIconLaunchAndApk() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		installGame(act);
		// Without this drain, the main window's own start-ups would be taken as the launch
		// request's result.
		while (started() != null) {
			// what the main window started itself
		}

		HttpPeer list = HttpPeer.get(HttpPeer.own(), "/query");
		assertEquals(200, list.code);
		JSONObject game = null;
		JSONArray apps = new JSONArray(list.text());
		for (int i = 0; i < apps.length(); i++) {
			// If no entry has the package as appName, game stays null and the next assertion fails
			// with a NullPointerException.
			if (GAME.equals(apps.getJSONObject(i).getString("appName"))) game = apps.getJSONObject(i);
		}
		assertEquals("Space Game", game.getString("appDispName"));
		// iconURL is used as given, as a path on the same server.
		HttpPeer icon = HttpPeer.get(HttpPeer.own(), game.getString("iconURL"));
		assertEquals(200, icon.code);
		assertEquals("image/png", icon.headers.get("content-type"));
		Bitmap png = BitmapFactory.decodeByteArray(icon.body, 0, icon.body.length);
		assertTrue(png.getWidth() > 0);

		HttpPeer launch = HttpPeer.get(HttpPeer.own(), "/launch/?app=" + GAME);
		assertEquals(200, launch.code);
		assertEquals("Air-Launch Completed OK.", launch.reason);
		assertEquals(GAME_MAIN, started().getComponent());

		// With longPress=true the server sends the APK instead of launching: the body carries a
		// filename built from the label plus ".apk", and the file's bytes. Because no activity
		// starts, started() is null.
		HttpPeer apk = HttpPeer.get(HttpPeer.own(), "/launch/?app=" + GAME + "&longPress=true");
		assertEquals(200, apk.code);
		assertTrue(apk.text(), apk.text().contains("filename=\"Space Game.apk\""));
		assertTrue(apk.text().contains("PK game archive"));
		assertNull(started());
	}

	@Test
	public void strangersUnknownAppsAndRemoteLaunchOffAreRefused() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		installGame(act);
		while (started() != null) {
			// what the main window started itself
		}

		// A stranger is refused both the list and a launch with 403, and nothing is started.
		assertEquals(403, HttpPeer.get(HttpPeer.STRANGER, "/query").code);
		assertEquals(403, HttpPeer.get(HttpPeer.STRANGER, "/launch/?app=" + GAME).code);
		assertNull(started());
		// A paired peer asking for a package that is not installed gets 400.
		assertEquals(400, HttpPeer.get(HttpPeer.own(), "/launch/?app=org.example.missing").code);

		((CheckBox) act.findViewById(R.id.cb_remote_launch)).setChecked(false);
		// Once the remote-launch box is unticked, both endpoints answer 501 even to the paired
		// peer, and again nothing starts.
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/query").code);
		assertEquals(501, HttpPeer.get(HttpPeer.own(), "/launch/?app=" + GAME).code);
		assertNull(started());
	}

	@Test
	public void iconOfAnAppNotInstalledIsNotFound() throws Exception {
		GlooHost.install();
		ReceivingServerTest.startMain();

		// Icons are fetched as /query/<package>.png; this test installs no game, so the package is
		// unknown and the answer is 404.
		assertEquals(404, HttpPeer.get(HttpPeer.own(), "/query/org.example.missing.png").code);
	}
}
