package com.prirotra.gloo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirotra.gloo.mdns.DNSAnswer;
import com.prirotra.gloo.mdns.DNSComponent;
import com.prirotra.gloo.mdns.DNSMessage;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J23 the Pairing section; J24 mDNS visibility and search, /pair, accept and /confirm; J25's gloo:// link and NFC
 * message. The other device is played here:
 * an address of this namespace that the app does not know as its own (added on lo after the app listed its own
 * addresses), which sends and receives mDNS on wlan0's group and serves /pair and /confirm over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	static final String GLOO = "_gloo._tcp.local";
	private static final String PEER_NAME = "Den TV";
	/**
	 * TXT JSON the peer advertises and sends with /pair; it carries the peer's name and the same
	 * port 6100.
	 */
	private static final String PEER_TXT = "{ GlooVersion:1,OSVersion:14,deviceOS:Android,pairingUri:\"/pair\","
			+ "pairingConfirmationUri:\"/confirm\",recvUri:\"/Upload.up\",scheme:http,port:6100,auth:no,name:\""
			+ PEER_NAME + "\",VPN:false,isTV:true }";

	/**
	 * The peer's dotted IPv4 address; it stays null until peerJoins, and tearDown relies on that
	 * to skip removing it.
	 */
	private String peer;
	private MulticastSocket group;
	private HttpServer peerServer;
	/**
	 * Written from the HTTP server's thread and polled by tests with timeouts, hence a blocking
	 * queue.
	 */
	private final BlockingQueue<String> peerRequests = new LinkedBlockingQueue<String>();

	@After
	public void tearDown() throws Exception {
		if (group != null) {
			group.close();
		}
		if (peerServer != null) {
			// stop(0) returns at once, without waiting for exchanges in progress.
			peerServer.stop(0);
		}
		if (peer != null) {
			ip("del", peer);
		}
	}

	@Test
	public void sectionListsPairsWithLoopBackDeletesOneAndShowsDeviceVisible() throws Exception {
		GlooHost.install();
		File pairs = new File(GlooHost.app().getFilesDir(), "paired_devices.properties");
		// A pairs file with one entry, written before the app starts; the spinner then lists it
		// followed by the loop-back pair, which the app adds and also writes to the file.
		Files.write(pairs.toPath(), "Tab={ name:\"Tab\",IPAddr:192.168.77.99,port:6100}\n".getBytes(StandardCharsets.UTF_8));
		MainActivity act = openPairingSection().get();
		Spinner list = act.findViewById(R.id.managepr_spin);
		assertArrayEquals(new Object[] {"Tab", PairedList.LOOPBACK_NAME}, items(list));

		// on a phone on Wi-Fi the section makes the device visible itself, so Make Visible is not offered
		assertTrue(MCastServerController.retrieveInstance(act).isListening());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.buttonMakeVisible).getVisibility());
		assertTrue(((TextView) act.findViewById(R.id.textView96)).getText().toString().contains("This device is visble"));

		// Index 1 is the loop-back pair, whose deletion is refused with a toast; index 0 is Tab,
		// which is removed from both the list and the file.
		list.setSelection(1);
		act.findViewById(R.id.button_delete).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Loop-Back Pairing not deleted"));
		list.setSelection(0);
		act.findViewById(R.id.button_delete).performClick();
		assertArrayEquals(new Object[] {PairedList.LOOPBACK_NAME}, items(list));
		String file = new String(Files.readAllBytes(pairs.toPath()), StandardCharsets.UTF_8);
		assertFalse(file, file.contains("Tab"));
		assertTrue(file, file.contains("Loop-Back"));
	}

	@Test
	public void visibleDeviceAnswersSearchAndPairsOnAcceptNotOnIgnore() throws Exception {
		GlooHost.install();
		openPairingSection();
		peerJoins();
		String self = CommsUtil.bestAddr.getStringIpAddr();

		// A query for the service type sent from the peer's address. Messages from the app are
		// then read, up to 10 tries of 1 s each, until one carries a TXT for the service, since
		// other group traffic from the app can arrive first.
		send(new DNSMessage(GLOO));
		DNSMessage answer = null;
		for (int i = 0; i < 10 && (answer == null || answer.getFirstMatchingTXTAnswer(GLOO) == null); i++) {
			answer = receiveFrom(self, 1000);
		}
		String name = CommsUtil.bestAddr.getCompositeHostName();
		// The PTR names the app's composite host name under the service type, the TXT's Gloo
		// property is JSON with that same name, and the SRV gives port 6100.
		assertEquals(name + "." + GLOO, answer.getFirstMatchingPTRAnswer(GLOO).ptrDataName);
		String txt = answer.getFirstMatchingTXTAnswer(GLOO).txtprops.getProperty("Gloo");
		assertEquals(name, new JSONObject(txt).getString("name"));
		assertEquals(6100, answer.getNextSRV().port);

		// The request a peer would send: its name, its TXT and the method, each URL-encoded.
		String pair = "/pair?name=" + URLEncoder.encode(PEER_NAME, "UTF-8") + "&gloomDNSTxt="
				+ URLEncoder.encode(PEER_TXT, "UTF-8") + "&pairMethod=ZeroConf";
		assertEquals(200, getFromPeer(self, pair));
		PairingReceiptActivity receipt = build(PairingReceiptActivity.class);
		assertEquals("Name : " + PEER_NAME, ((TextView) receipt.findViewById(R.id.textName)).getText().toString());
		assertEquals("IP Address : " + peer, ((TextView) receipt.findViewById(R.id.textIPAddr)).getText().toString());
		// Ignore must finish the receipt without contacting the peer, so the 500 ms poll stays
		// empty and only the loop-back pair remains.
		button(receipt, "Ignore").performClick();
		assertTrue(receipt.isFinishing());
		assertNull(peerRequests.poll(500, TimeUnit.MILLISECONDS));
		assertArrayEquals(new String[] {PairedList.LOOPBACK_NAME}, PairedList.getListOfPairs());

		// The same request again; this time Accept must make the app GET /confirm on the peer
		// within 10 s and record the peer's address.
		assertEquals(200, getFromPeer(self, pair));
		button(build(PairingReceiptActivity.class), "Accept").performClick();
		assertEquals("/confirm", peerRequests.poll(10, TimeUnit.SECONDS));
		assertEquals(peer, PairedList.getGlooDeviceByName(PEER_NAME).getIpAddr());
		assertTrue(pairsFile().contains(PEER_NAME));
	}

	@Test
	public void searchListsAnsweringDeviceAndPairsWhenItConfirms() throws Exception {
		GlooHost.install();
		ActivityController<MainActivity> main = openPairingSection();
		main.get().findViewById(R.id.buttonSearchDevices).performClick();
		Intent search = shadowOf(GlooHost.app()).getNextStartedActivity();
		assertEquals(PairingSearchActivity.class.getName(), search.getComponent().getClassName());
		// The main activity is paused before the search activity is built and stopped after it, in
		// the order Android switches activities.
		main.pause();
		PairingSearchActivity act = Robolectric.buildActivity(PairingSearchActivity.class, search).setup().get();
		main.stop();
		GlooHost.run(1000);
		peerJoins();
		String self = CommsUtil.bestAddr.getStringIpAddr();

		// A full answer as the peer would give it: a PTR from the service type to the instance, a
		// TXT with Gloo=PEER_TXT, and an SRV with port 6100 on den.local, marked as a response.
		DNSMessage answer = new DNSMessage();
		answer.setResponseFlag();
		DNSAnswer ptr = new DNSAnswer(GLOO, DNSComponent.Type.PTR);
		ptr.setPtrDataName(PEER_NAME + "." + GLOO);
		DNSAnswer txt = new DNSAnswer(PEER_NAME + "." + GLOO, DNSComponent.Type.TXT);
		txt.appendTXTItem("Gloo=" + PEER_TXT);
		DNSAnswer srv = new DNSAnswer(PEER_NAME + "." + GLOO, DNSComponent.Type.SRV);
		srv.setSrvData(6100, "den.local");
		answer.appendAnswer(ptr);
		answer.appendAnswer(txt);
		answer.appendAnswer(srv);
		ListView list = act.getListView();
		int row = -1;
		// For up to 15 s, each query for the service from the app gets the answer, and after every
		// read the list is scanned for the peer's name.
		for (long end = System.currentTimeMillis() + 15000; row < 0 && System.currentTimeMillis() < end; ) {
			DNSMessage query = receiveFrom(self, 1000);
			if (query != null && query.getNextMatchingQuestion(GLOO) != null) {
				send(answer);
				GlooHost.run(300);
			}
			for (int i = 0; i < list.getCount(); i++) {
				if (PEER_NAME.equals(((Option) list.getItemAtPosition(i)).getName())) {
					row = i;
				}
			}
		}
		assertTrue("not listed", row >= 0);
		// The option's data is the address the answer was sent from, not den.local from the SRV.
		assertEquals(peer, ((Option) list.getItemAtPosition(row)).getData());

		// a confirmation that nobody asked for pairs nothing
		assertEquals(200, getFromPeer(self, "/confirm"));
		assertNull(PairedList.getGlooDeviceByName(PEER_NAME));

		// Clicking the row must send /pair to the peer carrying the app's own name and TXT, with
		// ZeroConf as the method. The peer's /confirm then completes the pairing and brings up the
		// approval dialog.
		shadowOf(list).performItemClick(row);
		String pair = peerRequests.poll(10, TimeUnit.SECONDS);
		assertNotNull(pair);
		assertTrue(pair, pair.startsWith("/pair?name=" + URLEncoder.encode(CommsUtil.bestAddr.getCompositeHostName(), "UTF-8")));
		assertTrue(pair, pair.contains("&gloomDNSTxt=") && pair.endsWith("&pairMethod=ZeroConf"));
		assertEquals(200, getFromPeer(self, "/confirm"));
		GlooHost.run(300);
		assertEquals(peer, PairedList.getGlooDeviceByName(PEER_NAME).getIpAddr());
		assertTrue(pairsFile().contains(PEER_NAME));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pairing request approved by " + PEER_NAME + ".", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void linkAndNfcSendPairToDeviceOnThisNetworkOnly() throws Exception {
		GlooHost.install();
		peerJoins();
		String txt = URLEncoder.encode("{name:\"" + PEER_NAME + "\",VPN:false,isTV:true}", "UTF-8");
		// The link carries the peer's address and port and a URL-encoded JSON TXT, as a shown QR
		// code does.
		Uri link = Uri.parse("gloo://" + peer + ":6100/pair?gloomDNSTxt=" + txt);

		// the link opens the app from cold, as a camera app or browser would
		Robolectric.buildActivity(QRCodePairingActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		String pair = peerRequests.poll(10, TimeUnit.SECONDS);
		assertNotNull(pair);
		assertTrue(pair, pair.startsWith("/pair?name=") && pair.endsWith("&pairMethod=QRCode"));
		int status = 0;
		// When the app is opened by a link its server may not be listening yet, so /confirm is
		// retried up to 50 times with 100 ms of running in between.
		for (int i = 0; i < 50 && status != 200; i++) {
			GlooHost.run(100);
			try {
				status = getFromPeer(CommsUtil.bestAddr.getStringIpAddr(), "/confirm");
			} catch (ConnectException e) {
				// the server is still starting
			}
		}
		GlooHost.run(300);
		assertEquals(peer, PairedList.getGlooDeviceByName(PEER_NAME).getIpAddr());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pairing request approved by " + PEER_NAME + ".", shadowOf(dialog).getMessage().toString());

		// The NFC message is one MIME record holding the same link's bytes; the pairing it starts
		// must report NFC as the method.
		NdefMessage beam = new NdefMessage(NdefRecord.createMime("application/vnd.com.prirotra.gloo.android.beam",
				link.toString().getBytes(StandardCharsets.UTF_8)));
		Robolectric.buildActivity(QRCodePairingActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beam})).setup();
		pair = peerRequests.poll(10, TimeUnit.SECONDS);
		assertNotNull(pair);
		assertTrue(pair, pair.endsWith("&pairMethod=NFC"));

		// An address outside this network is refused: the activity finishes without sending /pair
		// and shows the same-network toast.
		QRCodePairingActivity away = Robolectric.buildActivity(QRCodePairingActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("gloo://10.9.8.7:6100/pair?gloomDNSTxt=" + txt))).setup().get();
		assertTrue(away.isFinishing());
		// the NFC pairing's own toasts may come after this one
		assertTrue(ShadowToast.showedToast("Both devices must be on the same Wifi network. Check network settings. Disable any VPNs"));
	}

	/**
	 * Opens MainActivity straight into the pairing section through the navToSection extra, gives
	 * it 1.5 s and fails unless the container holds ManagePairingsFragment. The controller is
	 * returned so callers can pause and stop it.
	 */
	static ActivityController<MainActivity> openPairingSection() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("navToSection", MainActivity.SECT_PAIRING)).setup();
		GlooHost.run(1500);
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManagePairingsFragment);
		return main;
	}

	/**
	 * The other device joins the network: its address goes on lo now, after the app's mDNS threads listed this
	 * namespace's addresses as their own, and it listens to the group and serves HTTP on 6100.
	 */
	private void peerJoins() throws Exception {
		NetworkInterface wlan = NetworkInterface.getByName("wlan0");
		InetAddress own = null;
		// The last IPv4 address of wlan0 is the base for the peer's address.
		for (InetAddress a : Collections.list(wlan.getInetAddresses())) {
			if (a instanceof Inet4Address) {
				own = a;
			}
		}
		byte[] b = own.getAddress();
		b[3] += 100;
		peer = InetAddress.getByAddress(b).getHostAddress();
		// Deleting first lets add succeed even when an interrupted run left the address behind;
		// the output of both is discarded.
		ip("del", peer);
		ip("add", peer);
		// Bound to the mDNS group and port so it receives the app's group traffic; the short
		// timeout lets receiveFrom run the app between tries.
		group = new MulticastSocket(new InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353));
		group.setNetworkInterface(wlan);
		group.joinGroup(InetAddress.getByName("224.0.0.251"));
		group.setSoTimeout(50);
		// Listens on the peer's own address at port 6100, the same port as the app's server, with
		// no clash because the addresses differ.
		peerServer = HttpServer.create(new InetSocketAddress(peer, 6100), 0);
		peerServer.createContext("/", ex -> {
			// An empty 200 reply goes out before the path is queued.
			ex.sendResponseHeaders(200, -1);
			ex.close();
			peerRequests.add(ex.getRequestURI().toString());
		});
		peerServer.start();
	}

	/**
	 * Adds or removes the address as a /32 on lo; waitFor makes sure the change is done before the
	 * address is used, and the exit status is not checked.
	 */
	private static void ip(String op, String addr) throws Exception {
		new ProcessBuilder("ip", "addr", op, addr + "/32", "dev", "lo").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	private void send(DNSMessage m) throws Exception {
		byte[] b = m.serialize();
		try (MulticastSocket s = new MulticastSocket(new InetSocketAddress(peer, 0))) {
			s.setNetworkInterface(NetworkInterface.getByName("wlan0"));
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("224.0.0.251"), 5353));
		}
	}

	/** the next mDNS message the app sends to the group, or null */
	private DNSMessage receiveFrom(String self, long ms) throws Exception {
		// One 9000-byte buffer is reused for every read; each 50 ms timeout runs the app for 10
		// ms.
		byte[] buf = new byte[9000];
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				group.receive(p);
			} catch (SocketTimeoutException e) {
				GlooHost.run(10);
				continue;
			}
			// Packets from any other source, including this test's own sends looped back to the
			// group, are skipped.
			if (self.equals(p.getAddress().getHostAddress())) {
				return new DNSMessage(p.getData(), p.getOffset(), p.getLength());
			}
		}
		return null;
	}

	/** a plain HTTP GET from the other device's address to the app's server; the status */
	private int getFromPeer(String host, String path) throws Exception {
		// The local end is bound to the peer's address. A ConnectException here means the app's
		// server is not listening yet, which the link test relies on.
		try (Socket so = new Socket(InetAddress.getByName(host), 6100, InetAddress.getByName(peer), 0)) {
			OutputStream out = so.getOutputStream();
			out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":6100\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String status = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			// The status line "HTTP/1.1 200 OK" splits on spaces into 200 at index 1.
			return Integer.parseInt(status.split(" ")[1]);
		}
	}

	/** the activity of that class that the app starts next, built as Android would */
	static <T extends Activity> T build(Class<T> c) {
		// Up to 200 checks. Started intents for other classes are consumed and dropped, and only
		// an empty queue costs a 50 ms run, so the waiting adds up to at most 10 s.
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(GlooHost.app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && c.getName().equals(next.getComponent().getClassName())) {
				return Robolectric.buildActivity(c, next).setup().get();
			}
			if (next == null) {
				GlooHost.run(50);
			}
		}
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	static Button button(Activity act, String text) {
		return button(act.getWindow().getDecorView(), text);
	}

	/**
	 * A depth-first search of the view tree for a Button whose text matches exactly; returns null
	 * when there is none.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static Object[] items(Spinner s) {
		Object[] o = new Object[s.getCount()];
		for (int i = 0; i < o.length; i++) {
			o[i] = s.getItemAtPosition(i);
		}
		return o;
	}

	static String pairsFile() throws Exception {
		return new String(Files.readAllBytes(new File(GlooHost.app().getFilesDir(), "paired_devices.properties").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void confirmationFromTheHostNameOfAPendingDevicePairsIt() throws Exception {
		GlooHost.install();
		openPairingSection();
		WebServer.setPairingConfirmationEnabled(true);
		// a device asked to pair, known by its host name, which answers from another of its addresses
		GlooDevice tv = new GlooDevice(PEER_NAME, "192.168.77.99", "localhost", 6100, false, PEER_TXT);
		NearbyGlooDevices.addReplace(tv);
		tv.setPairPending(true);

		assertEquals(200, HttpPeer.get(HttpPeer.STRANGER, "/confirm").code);
		assertEquals("192.168.77.99", PairedList.getGlooDeviceByName(PEER_NAME).getIpAddr());
	}

	@Test
	public void notificationOfTheLatestPairingRequestOpensThatRequest() throws Exception {
		GlooHost.install();
		openPairingSection();
		// Two requests in a row; the notification checked below must open the receipt for the
		// later one, Hall TV.
		assertEquals(200, HttpPeer.get(HttpPeer.STRANGER, "/pair?name=Den%20TV").code);
		assertEquals(200, HttpPeer.get(HttpPeer.STRANGER, "/pair?name=Hall%20TV").code);

		NotificationManager nm = (NotificationManager) GlooHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent receipt = shadowOf(shadowOf(nm).getNotification(666).contentIntent).getSavedIntent();
		assertTrue(receipt.getStringExtra("GlooDevice"), receipt.getStringExtra("GlooDevice").contains("Hall TV"));
	}

	@Test
	public void searchRunsUntilItsWindowStopsItAndLeavesNoMdnsThread() throws Exception {
		GlooHost.install();
		ActivityController<MainActivity> main = openPairingSection();
		main.get().findViewById(R.id.buttonSearchDevices).performClick();
		Intent search = shadowOf(GlooHost.app()).getNextStartedActivity();
		main.pause();
		ActivityController<PairingSearchActivity> act = Robolectric.buildActivity(PairingSearchActivity.class, search).setup();
		main.stop();
		GlooHost.run(1000);
		assertTrue(MCastServerController.retrieveInstance(act.get()).isQuerying());

		act.pause();
		// left starts at -1 so the loop runs at least once. It counts live MCastListenerThread
		// instances for up to 40 × 50 ms after the pause and must reach none.
		int left = -1;
		for (int i = 0; i < 40 && left != 0; i++) {
			GlooHost.run(50);
			left = 0;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				left += t.isAlive() && t.getClass() == MCastListenerThread.class ? 1 : 0;
			}
		}
		assertEquals(0, left);
	}

	@Test
	@Config(qualifiers = "television")
	public void searchOnATvAsksAgainUntilItEnds() throws Exception {
		GlooHost.install();
		// Started from the launcher on a TV configuration, where the section is not opened first.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		GlooHost.run(1500);
		peerJoins();
		String self = CommsUtil.bestAddr.getStringIpAddr();
		Robolectric.buildActivity(PairingSearchActivity.class).setup();
		// the queries sent as the search starts, then the next one
		while (receiveQuery(self, 2000) != null) {
		}
		// A new query within 6 s after a 2 s quiet gap shows that the search asks again rather
		// than only at its start.
		assertNotNull(receiveQuery(self, 6000));
	}

	/** the next search query the app sends to the group, or null */
	private DNSMessage receiveQuery(String self, long ms) throws Exception {
		// Passes receiveFrom whatever time remains and skips messages without a question for the
		// service type, such as answers.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			DNSMessage m = receiveFrom(self, end - System.currentTimeMillis());
			if (m != null && m.getNextMatchingQuestion(GLOO) != null) {
				return m;
			}
		}
		return null;
	}
}
