package com.prirotra.gloo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.prirotra.gloo.launch.GlooDeviceItemListActivity;
import com.prirotra.gloo.standin.CastDeviceProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The program's start under Robolectric, its host here (not part of the test run; see README and src/build/start.sh):
 * the launcher window (-Dgloo.window=main or launch; pairing: the main window at its Pairing section) is created
 * through GlooApplication as Android would, the host serves it for -Dgloo.seconds, and what the window shows is printed
 * every few seconds, each toast as it shows, the notifications as they change and what the clipboard takes. A user's
 * acts come one a line on standard input, as the README's Start section lists them: open, tap, press, type, fling,
 * link, back, show, scan, touch and tune. A mistyped act is printed with what went wrong.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RadioStandIn.Adapter.class, RadioStandIn.Device.class, RadioStandIn.RfcommSocket.class})
public class Start {

	@Test
	public void start() throws Exception {
		GlooHost.install();
		if (Boolean.getBoolean("gloo.tv")) {
			RuntimeEnvironment.setQualifiers("+television");	// the device is an Android TV
		} else {	// a phone, with a camera that its user lets the app use
			shadowOf(GlooHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
			shadowOf(GlooHost.app()).grantPermissions(Manifest.permission.CAMERA);
			// and a web browser, which opens the links the app hands on (a TV has none)
			ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
			IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
			links.addCategory(Intent.CATEGORY_DEFAULT);
			links.addCategory(Intent.CATEGORY_BROWSABLE);
			links.addDataScheme("http");
			links.addDataScheme("https");
			ActivityInfo named = shadowOf(GlooHost.app().getPackageManager()).addActivityIfNotPresent(browser);
			named.nonLocalizedLabel = "Browser";
			shadowOf(GlooHost.app().getPackageManager()).addOrUpdateActivity(named);
			shadowOf(GlooHost.app().getPackageManager()).addIntentFilterForActivity(browser, links);
			IntentFilter pages = new IntentFilter(links);	// and the links typed as web pages or text
			pages.addDataType("text/html");
			pages.addDataType("text/plain");
			shadowOf(GlooHost.app().getPackageManager()).addIntentFilterForActivity(browser, pages);
			shadowOf(GlooHost.app().getPackageManager()).setApplicationIcon(browser.getPackageName(), new ColorDrawable(Color.BLUE));
		}
		// the app's icon, as the device shows it beside the installed apps'
		shadowOf(GlooHost.app().getPackageManager()).setApplicationIcon(GlooHost.app().getPackageName(), GlooHost.app().getDrawable(R.drawable.air_share));
		MediaRouter.getInstance(GlooHost.app()).addProvider(new CastDeviceProvider(GlooHost.app()));	// a Chromecast on the network
		Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);	// the TV's channel store
		ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(10000, 0));	// its player: 10 s a clip
		// each device on the network has a name of its own
		String name = System.getenv().getOrDefault("GLOO_NAME", "Device " + System.getenv().getOrDefault("GLOO_DEVICE", "0"));
		Settings.Global.putString(GlooHost.app().getContentResolver(), Settings.Global.DEVICE_NAME, name);
		RadioStandIn.on(name);	// and Bluetooth, on, within reach of the other starts
		String w = System.getProperty("gloo.window");
		Class<? extends Activity> window = "launch".equals(w) ? GlooDeviceItemListActivity.class : MainActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(GlooHost.app(), window);
		if ("pairing".equals(w)) {
			// the main window at its Pairing section, as the app's own links into it open it
			intent.putExtra("navToSection", MainActivity.SECT_PAIRING);
		}
		GlooHost.openWindows(Robolectric.buildActivity(window, intent).setup());
		final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					input.add(line.trim());
				}
			} catch (Exception e) {
				// no more input
			}
		});
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + Long.getLong("gloo.seconds", 60) * 1000;
		ClipboardManager clipboard = (ClipboardManager) GlooHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(
				() -> System.out.println("[clipboard] " + clipboard.getPrimaryClip().getItemAt(0).getText()));
		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		String notified = "";
		for (long next = 0, toasts = 0; System.currentTimeMillis() < end; ) {
			GlooHost.run(200);
			if (toasts < ShadowToast.shownToastCount()) {	// what the app tells its user in passing
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			StringBuilder shade = new StringBuilder();	// and in the notification shade
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				shade.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
						.append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			if (!notified.equals(notified = shade.toString())) {
				System.out.println("[notifications]" + notified);
			}
			boolean acted = false;
			for (String line; (line = input.poll()) != null; acted = true) {
				try {
					act(line);
				} catch (GlooHost.ProcessEnd ended) {
					// a window ended its own process (the host says so)
				} catch (Exception e) {	// a mistyped act
					System.out.println("[input] " + line + " : " + e);
				}
				GlooHost.run(500);
			}
			if (acted || System.currentTimeMillis() >= next) {
				next = System.currentTimeMillis() + 5000;
				for (Activity act : GlooHost.windows) {
					if (!act.isFinishing() && !act.isDestroyed()) {
						print(act);
					}
				}
			}
		}
	}

	private static TvInputService.Session tuned;	// the TV app's session with the app's input

	private static void act(String line) throws Exception {
		System.out.println("[input] " + line);
		if (line.startsWith("open ")) {
			Intent open = Intent.parseUri(line.substring(5), Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String stream = open.getStringExtra(Intent.EXTRA_STREAM);
			if (stream != null) {	// the sharing app hands its file as a Uri, a list of them for SEND_MULTIPLE
				ArrayList<Uri> files = new ArrayList<Uri>();
				for (String each : stream.split(" ")) {
					files.add(Uri.parse(each));
				}
				if (Intent.ACTION_SEND_MULTIPLE.equals(open.getAction())) {
					open.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				} else {
					open.putExtra(Intent.EXTRA_STREAM, files.get(0));
				}
			}
			GlooHost.app().startActivity(open);
			return;
		} else if (line.startsWith("touch ")) {	// NFC: a phone held to this one beams the app's record of that text
			NdefRecord beam = NdefRecord.createMime("application/vnd.com.prirotra.gloo.android.beam", line.substring(6).getBytes());
			GlooHost.app().startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(beam.toMimeType())
					.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(beam)})
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		} else if (line.startsWith("tune ")) {	// the TV's channel app: the app's input plays the channel of that name
			List<String> told = new ArrayList<String>();	// what the input tells the TV app
			if (tuned != null) {
				tuned.onRelease();
			}
			tuned = MediaLiveChannelsTest.openSession(told);
			boolean ok = tuned.onTune(MediaLiveChannelsTest.channelUri(line.substring(5)));
			GlooHost.run(1000);
			System.out.println("[tv] tuned " + ok + ", told " + told);
			return;
		}
		Activity top = GlooHost.top();
		Dialog d = null;	// the top window's open dialog
		for (Dialog each : ShadowDialog.getShownDialogs()) {
			Context c = each.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			d = each.isShowing() && c == top ? each : d;
		}
		View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : top.getWindow().getDecorView();
		if (line.equals("back")) {
			if (GlooHost.uncover()) {
				return;
			} else if (d != null && d.isShowing()) {
				d.onBackPressed();
			} else {
				top.onBackPressed();
			}
		} else if (line.equals("show")) {
			System.out.println("[shows] " + texts(root));
		} else if (line.startsWith("type ")) {	// into the field that has the focus, or else the first one
			View field = root.findFocus();
			for (View f : root.getFocusables(View.FOCUS_FORWARD)) {
				field = field instanceof EditText ? field : f;
			}
			field.requestFocus();	// as a user's tap on it does
			((EditText) field).setText(line.substring(5));
		} else if (line.startsWith("press ")) {	// a long press of the list row showing that text
			View row = row(root, line.substring(6));
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int at = list.getPositionForView(row);
			list.getOnItemLongClickListener().onItemLongClick(list, row, at, list.getItemIdAtPosition(at));
		} else if (line.startsWith("link ")) {	// a tap on the link to that address in the top window's web page
			WebView page = web(root);
			if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, line.substring(5))) {
				page.loadUrl(line.substring(5));
			}
		} else if (line.startsWith("fling ")) {	// right to left across the list row showing that text
			View row = row(root, line.substring(6));
			SendingTest.fling((View) row.getParent(), row);
		} else if (line.startsWith("scan ")) {
			// the camera: the top window's scanner view reads the QR code that shows this text
			((ZXingScannerView.ResultHandler) top).handleResult(new Result(line.substring(5), null, null, BarcodeFormat.QR_CODE));
		} else if (line.startsWith("tap ")) {
			View v = find(root, line.substring(4));
			for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
				if (c.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					int at = list.getPositionForView(c);
					list.performItemClick(c, at, list.getItemIdAtPosition(at));
					return;
				} else if (c.isClickable()) {
					c.performClick();
					return;
				}
			}
			if (v == null && choose(root, line.substring(4))) {
				return;
			}
			Menu menu = new RoboMenu(top);	// or the top window's options-menu item of that title
			if (v == null && top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
					&& top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getItem(i).isVisible() && line.substring(4).equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
						top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
						return;
					}
				}
			}
			NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {	// or a notification with that title
				if (v == null && line.substring(4).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
					n.contentIntent.send();
					return;
				}
			}
			System.out.println("[input] nothing to tap shows " + line.substring(4));
		}
	}

	/** the drop-down list with an item showing that text: a user opens it and taps the item */
	private static boolean choose(View v, String text) {
		for (int i = 0; v instanceof Spinner && i < ((Spinner) v).getCount(); i++) {
			if (find(((Spinner) v).getAdapter().getView(i, null, (Spinner) v), text) != null) {
				((Spinner) v).setSelection(i);
				return true;
			}
		}
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (choose(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** the web view shown in that view */
	private static WebView web(View v) {
		for (int i = 0; !(v instanceof WebView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = web(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof WebView && v.getVisibility() == View.VISIBLE ? (WebView) v : null;
	}

	/** the list row showing that text */
	private static View row(View root, String text) {
		View row = find(root, text);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)
				|| text.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) {	// or an icon's description
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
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
					Object device = lv.getItemAtPosition(i);
					sb.append(" [").append(device instanceof ShareableDevice ? ((ShareableDevice) device).getDeviceName() : device).append(']');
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
		sb.append(" | server: ").append(HTTPService.isInstanceCreated() && WebServer.isRunning ? "running" : "stopped");
		sb.append(" at ").append(CommsUtil.bestAddr == null ? "-" : CommsUtil.bestAddr.getStringIpAddr())
				.append(':').append(WebServerController.getServerPort());
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			sb.append(" | dialog open");
		}
		System.out.println(sb);
	}

	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		} else if (v instanceof TextView) {	// and the icon beside it, by its image's name
			Drawable icon = ((TextView) v).getCompoundDrawables()[0];
			int image = icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
			return (image > 0 ? "[" + v.getResources().getResourceEntryName(image) + "] " : "")	// and a switch's state
					+ (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? "[on] " : "[off] " : "") + ((TextView) v).getText();
		} else if (v instanceof WebView) {	// a web view: the page it loads
			ShadowWebView web = shadowOf((WebView) v);
			return "[web " + (web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl()) + "]";
		} else if (v instanceof Spinner) {	// a drop-down list: each of its items, the chosen one marked *
			Spinner list = (Spinner) v;
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < list.getCount(); i++) {
				sb.append(i > 0 ? " | " : "").append(i == list.getSelectedItemPosition() ? "*" : "")
						.append(texts(list.getAdapter().getView(i, null, list)));
			}
			return sb.append(']').toString();
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			try {
				return "[QR " + ReceivingBrowserTest.decodeQr((ImageView) v) + "]";
			} catch (Exception notQr) {
				return "";
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			sb.append(sb.length() > 0 && !t.isEmpty() ? " " : "").append(t);
		}
		return sb.toString();
	}
}
