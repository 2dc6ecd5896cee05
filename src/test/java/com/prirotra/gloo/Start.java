package com.prirotra.gloo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.media.tv.TvContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;

import com.prirotra.gloo.launch.GlooDeviceItemListActivity;
import com.prirotra.gloo.standin.CastDeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric, its host here (not part of the test run; see README and src/build/start.sh):
 * the launcher window (-Dgloo.window=main or launch; pairing: the main window at its Pairing section; search: the
 * pairing search window) is created through GlooApplication as Android would, the host serves it for -Dgloo.seconds,
 * and what the window shows is printed every few seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		GlooHost.install();
		if (Boolean.getBoolean("gloo.tv")) {
			RuntimeEnvironment.setQualifiers("+television");	// the device is an Android TV
		}
		MediaRouter.getInstance(GlooHost.app()).addProvider(new CastDeviceProvider(GlooHost.app()));	// a Chromecast on the network
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);	// the TV's channel store
		String w = System.getProperty("gloo.window");
		Class<? extends Activity> window = "launch".equals(w) ? GlooDeviceItemListActivity.class
				: "search".equals(w) ? PairingSearchActivity.class : MainActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(GlooHost.app(), window);
		if ("pairing".equals(w)) {
			// the main window at its Pairing section, as the app's own links into it open it
			intent.putExtra("navToSection", MainActivity.SECT_PAIRING);
		} else if ("search".equals(w)) {
			// the search window as the share sheet's "Search Nearby.." target opens it
			intent.putExtra("startServer", "true");
		}
		GlooHost.openWindows(Robolectric.buildActivity(window, intent).setup().get());
		long seconds = Long.getLong("gloo.seconds", 60);
		for (long t = 0; t < seconds; t += 5) {
			GlooHost.run(Math.min(5, seconds - t) * 1000);
			for (Activity act : GlooHost.windows) {
				if (!act.isFinishing() && !act.isDestroyed()) {
					print(act);
				}
			}
		}
	}

	private static void print(Activity act) throws Exception {
		CharSequence title = act instanceof AppCompatActivity && ((AppCompatActivity) act).getSupportActionBar() != null
				? ((AppCompatActivity) act).getSupportActionBar().getTitle() : act.getTitle();
		StringBuilder sb = new StringBuilder("[window] ").append(title);
		View container = act.findViewById(R.id.container);
		if (container != null && act instanceof FragmentActivity) {
			Fragment f = ((FragmentActivity) act).getSupportFragmentManager().findFragmentById(R.id.container);
			sb.append(" | section: ").append(f == null ? "-" : f.getClass().getSimpleName());
		}
		View list = act.findViewById(R.id.gloodeviceitem_list);
		if (list != null) {
			ListView lv = list.findViewById(android.R.id.list);
			if (lv != null) {
				sb.append(" | devices:");
				for (int i = 0; i < lv.getCount(); i++) {
					sb.append(" [").append(lv.getItemAtPosition(i)).append(']');
				}
			}
		}
		if (act instanceof ListActivity && list == null) {
			ListView lv = ((ListActivity) act).getListView();
			sb.append(" | rows:");
			for (int i = 0; i < lv.getCount(); i++) {
				sb.append(" [").append(texts(lv.getAdapter().getView(i, null, lv))).append(']');
			}
		}
		WebServerController ctl = WebServerController.isInstanceConstructed()
				? WebServerController.retrieveRunningInstance(act.getApplicationContext(), false) : null;
		sb.append(" | server: ").append(ctl != null && ctl.isWebServerRunning() ? "running" : "stopped");
		sb.append(" at ").append(CommsUtil.bestAddr == null ? "-" : CommsUtil.bestAddr.getStringIpAddr())
				.append(':').append(WebServerController.getServerPort());
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			sb.append(" | dialog open");
		}
		System.out.println(sb);
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			sb.append(sb.length() > 0 && !t.isEmpty() ? " " : "").append(t);
		}
		return sb.toString();
	}
}
