/*
 * Tests for the browser side of the app: pairing URLs made in the web-pairs section, and the pages
 * and endpoints a browser reaches through them. decodeQr reads the shown QR code back with ZXing.
 * formUpload copies the home page's hidden intent-info value into a multipart body the way a
 * browser form would. The tests create, show, share and delete a URL; load the home page, upload a
 * file and hold a long poll open until a share answers it; check that a URL is pinned to the first
 * address that uses it and that a one-shot URL works once; and browse FileList.html. The last test
 * shows that an address copied between pairs grants access under the target path.
 */
package com.prirotra.gloo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J12: browser pairs made in the "PC/Mac" section; J13: a browser on such a URL (home page, upload, long poll,
 * FileList.html, APKList.html, /html assets). The browser is a plain HTTP client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivingBrowserTest {

	static String decodeQr(ImageView image) throws Exception {
		// The ImageView must hold a BitmapDrawable; any other drawable fails here with a
		// ClassCastException.
		return decodeQr(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	/** the text of a QR code image as the app makes it (the code alone, on a narrow margin) */
	static String decodeQr(Bitmap bm) throws Exception {
		// getPixels fills one ARGB int per pixel, row by row, which is the layout
		// RGBLuminanceSource reads; a 200 by 200 image needs 40,000 entries.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		// PURE_BARCODE tells the reader the image holds only the code on a small margin, which
		// matches how the app draws it. decode throws if no code is found.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	@Test
	public void newUrlIsSavedShownAsQrSharedAndDeleted() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		ListView drawer = (ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Drawer position 2 opens the web-pairs section, as the instanceof check confirms.
		drawer.performItemClick(null, 2, 2);
		GlooHost.run(300);
		assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageWebPairsFragment);

		act.findViewById(R.id.button_new_webpair).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String url = ((TextView) dialog.findViewById(R.id.text_url)).getText().toString();
		// A new URL is the own address on port 6100, then "A" and four characters from letters,
		// digits, "_" and "-". Pattern.quote keeps the dots of the address literal.
		assertTrue(url, url.matches("http://" + Pattern.quote(HttpPeer.own()) + ":6100/A[A-Za-z0-9_-]{4}"));
		((EditText) dialog.findViewById(R.id.et_name)).setText("Office PC");
		dialog.findViewById(R.id.button_save).performClick();
		GlooHost.run(1000);

		assertFalse(dialog.isShowing());
		assertEquals("Office PC", ((Spinner) act.findViewById(R.id.managewebpairs_spin)).getSelectedItem());
		assertEquals(url, ((TextView) act.findViewById(R.id.tv_url)).getText().toString());
		assertEquals(url, decodeQr((ImageView) act.findViewById(R.id.qr_code)));
		// Only the path, such as /Aab12, is requested; it answers 200 while the pair exists and
		// 403 after it is deleted.
		String path = Uri.parse(url).getPath();
		assertEquals(200, HttpPeer.get(HttpPeer.own(), path).code);

		act.findViewById(R.id.button_share_url).performClick();
		// The share button starts a chooser, and the real ACTION_SEND intent sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

		act.findViewById(R.id.button_delete_webpair).performClick();
		GlooHost.run(300);
		// The new pair was the only one, so deleting it leaves the spinner empty.
		assertEquals(0, ((Spinner) act.findViewById(R.id.managewebpairs_spin)).getCount());
		assertEquals(403, HttpPeer.get(HttpPeer.own(), path).code);
	}

	/** what a browser sends for the home page's form: its hidden intent-info field, then the chosen file */
	static MultipartEntityBuilder formUpload(String page, String fileName, String content) {
		// Takes the single-quoted value of the intent-info field. The page is passed as the
		// failure message so a changed form is visible, and the text part is added before the
		// file, as in the form.
		Matcher m = Pattern.compile("name=\"intent-info\" value='([^']*)'").matcher(page);
		assertTrue(page, m.find());
		return MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.addTextBody("intent-info", m.group(1))
				.addBinaryBody("file", content.getBytes(StandardCharsets.UTF_8), ContentType.create("text/plain"), fileName);
	}

	@Test
	public void browserGetsHomeUploadsAndReceivesByLongPoll() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		// The pairs list must be loaded before generateURL adds to it.
		WebPairsList.init(act);
		// The path without its leading slash: a URL ending in /Aab12 gives the stub Aab12.
		String stub = Uri.parse(ManageWebPairsFragment.generateURL("Laptop")).getPath().substring(1);

		HttpPeer home = HttpPeer.get(HttpPeer.own(), "/" + stub);
		assertEquals(200, home.code);
		// The form posts back to the stub itself, written without a slash.
		assertTrue(home.text().contains("action=\"" + stub + "\""));
		assertTrue(home.text().contains(CommsUtil.bestAddr.getCompositeHostName()));
		HttpPeer upload = HttpPeer.send(HttpPeer.own(), "POST", "/" + stub,
				formUpload(home.text(), "holiday plan.txt", "fly on Monday").build());
		assertEquals(200, upload.code);
		assertEquals("fly on Monday", new String(Files.readAllBytes(
				ReceivingShareTest.downloaded("holiday plan.txt").toPath()), StandardCharsets.UTF_8));
		assertNotNull(ReceivingShareTest.startedView());

		// Assets under /html are served even to a stranger, and byte for byte equal to the app's
		// Help/air_share.png.
		HttpPeer image = HttpPeer.get(HttpPeer.STRANGER, "/html/Help/air_share.png");
		assertEquals("image/png", image.headers.get("content-type"));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Help/air_share.png").toPath()), image.body);

		HttpPeer receivePage = HttpPeer.get(HttpPeer.own(), "/" + stub + "?longpoll=true");
		// The receive page polls the same stub with a "B" in front of it.
		assertTrue(receivePage.text().contains("var pollUrl = \"B" + stub));
		ExecutorService browser = Executors.newSingleThreadExecutor();
		// The poll runs on its own thread because the request blocks until the server answers it.
		Future<HttpPeer> poll = browser.submit(() -> HttpPeer.get(HttpPeer.own(), "/B" + stub + "?t=1"));
		GlooHost.run(1000);
		assertFalse("the long poll is held until the phone shares", poll.isDone());
		// what BrowserShareThread.buildResponse hands to the waiting poll
		LongPollList.getResponseHandler("B" + stub).setResponseForSharedIntent(
				new StringEntity("{\"glooName\":\"phone\",\"embed\":0,\"data\":\"http://example.org/\"}"), "text/plain");
		// Runs the host until the held request completes; if the handler's answer never reached
		// it, this loop would not end.
		while (!poll.isDone()) {
			GlooHost.run(50);
		}
		assertEquals(200, poll.get().code);
		assertEquals("{\"glooName\":\"phone\",\"embed\":0,\"data\":\"http://example.org/\"}", poll.get().text());
		browser.shutdown();
	}

	@Test
	public void urlIsPinnedToItsFirstBrowserAndOneTimeUrlServesOnce() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		WebPairsList.init(act);
		// A one-shot pair at /Akios with no address yet.
		WebPairsList.addReplace("Kiosk", "{path=\"/Akios\", longetivity=" + WebPairsList.ONE_SHOT_URL + " }");
		String permanent = Uri.parse(ManageWebPairsFragment.generateURL("Laptop")).getPath();

		// The first request pins the URL to the stranger's address, after which the own address
		// gets 403 on both the page and its B long-poll path, while the stranger still gets 200.
		assertEquals(200, HttpPeer.get(HttpPeer.STRANGER, permanent).code);
		assertEquals(403, HttpPeer.get(HttpPeer.own(), permanent).code);
		assertEquals(403, HttpPeer.get(HttpPeer.own(), "/B" + permanent.substring(1)).code);
		assertEquals(200, HttpPeer.get(HttpPeer.STRANGER, permanent).code);

		// A one-shot URL serves one request, then answers 403, and its pair is removed by name.
		assertEquals(200, HttpPeer.get(HttpPeer.own(), "/Akios").code);
		assertEquals(403, HttpPeer.get(HttpPeer.own(), "/Akios").code);
		assertNull(WebPairsList.getURLByName("Kiosk"));
	}

	@Test
	public void fileListBrowsesAndServesSharedStorageOnly() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		WebPairsList.init(act);
		// Unlike the upload test, this stub keeps its leading slash, so page paths are appended
		// directly.
		String stub = Uri.parse(ManageWebPairsFragment.generateURL("Laptop")).getPath();
		File docs = new File(Environment.getExternalStorageDirectory(), "My Docs");
		docs.mkdirs();
		Files.write(new File(docs, "Ünïcode notes.txt").toPath(), "déjà vu".getBytes(StandardCharsets.UTF_8));

		HttpPeer root = HttpPeer.get(HttpPeer.own(), stub + "/FileList.html");
		// Entries are listed as action('<path>', <isFolder>) calls: true for a folder, false for a
		// file.
		assertTrue(root.text().contains("action('/My Docs', true)"));
		HttpPeer folder = HttpPeer.get(HttpPeer.own(), stub + "/FileList.html?/My%20Docs");
		assertTrue(folder.text(), folder.text().contains("action('/My Docs/Ünïcode notes.txt', false)"));
		// The query holds the percent-encoded UTF-8 path, which the server decodes to return the
		// file's bytes.
		HttpPeer file = HttpPeer.get(HttpPeer.own(), stub + "/FileList.html?/My%20Docs/%C3%9Cn%C3%AFcode%20notes.txt");
		assertEquals(200, file.code);
		assertEquals("déjà vu", file.text());

		// A path that climbs out of the storage root with ../ steps returns an empty body.
		HttpPeer outside = HttpPeer.get(HttpPeer.own(), stub + "/FileList.html?/../../../../etc/hostname");
		assertEquals(0, outside.body.length);
	}

	@Test
	public void fileListShowsNamesWithQuotesAndMarkupAsText() throws Exception {
		GlooHost.install();
		MainActivity act = ReceivingServerTest.startMain();
		WebPairsList.init(act);
		String stub = Uri.parse(ManageWebPairsFragment.generateURL("Laptop")).getPath();
		// The name holds an apostrophe, double quotes and angle brackets, all of which must be
		// escaped in the page.
		Files.write(new File(Environment.getExternalStorageDirectory(), "Tom's \"best\" <b>.txt").toPath(), new byte[] {1});

		String page = HttpPeer.get(HttpPeer.own(), stub + "/FileList.html").text();
		// Inside the JavaScript argument the apostrophe is escaped as a backslash before &#39;,
		// while quotes and brackets become entities; the visible list item uses the same entities
		// without the backslash.
		assertTrue(page, page.contains("action('/Tom\\&#39;s &quot;best&quot; &lt;b&gt;.txt', false)\"><li>"
				+ "Tom&#39;s &quot;best&quot; &lt;b&gt;.txt</li>"));
	}

	@Test
	public void addressCopiedToAnotherPairStaysInThatPair() throws Exception {
		GlooHost.install();
		WebPairsList.init(GlooHost.app());
		// Laptop has a pinned address; Kiosk has none yet.
		WebPairsList.addReplace("Laptop", "{path=\"/Alapt\", longetivity=" + WebPairsList.PERMANENT_URL + ", ipAddr=\"192.168.77.20\" }");
		WebPairsList.addReplace("Kiosk", "{path=\"/Akios\", longetivity=" + WebPairsList.ONE_SHOT_URL + " }");

		// cloneIPAddr returns true and gives Kiosk Laptop's address. Both pairs keep their names
		// and order, and that address is then paired under /Akios.
		assertTrue(WebPairsList.cloneIPAddr("/Alapt", "/Akios"));
		assertArrayEquals(new String[] {"Laptop", "Kiosk"}, WebPairsList.getListOfPairs());
		assertTrue(WebPairsList.isPaired(InetAddress.getByName("192.168.77.20"), "/Akios"));
	}
}
