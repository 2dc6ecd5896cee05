/*
 * Drives Bluetooth sharing end to end in Robolectric, with the shadow adapter, devices and sockets
 * acting as the radio. setUp starts MainActivity through GlooHost with Bluetooth granted and
 * enabled and the noob preference cleared. It then drains every activity start so far and names
 * one remote device. The sending test shares a content URI through ReceiveLocalIntent, picks the
 * discovered device and reports its bond states. It then joins the client socket to a
 * BTDeviceManager server socket with pump threads, so the app's own listener stores the file. The
 * request helper opens a server-side connection, writes one CRLF-ended line and reads the reply;
 * waitFor polls a condition while running GlooHost.
 */
package com.prirotra.gloo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.prirotra.gloo.GlooHost;
import com.prirotra.gloo.MainActivity;
import com.prirotra.gloo.R;
import com.prirotra.gloo.ReceiveLocalIntent;
import com.prirotra.gloo.SendingTest;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.launch.GlooDeviceItemListActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending over Bluetooth: a device found by discovery is listed, bonded when needed, and gets the item through
 * BTShareThread; the app's own Bluetooth service (BTDeviceManager's listener and BTRequest) answers upload, query
 * and launch requests. Robolectric's Bluetooth shadows are the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingBluetoothTest {

	private Application app;
	private BluetoothDevice tablet;

	@Before
	public void setUp() {
		GlooHost.install();
		app = GlooHost.app();
		// Both permissions are granted before anything touches the adapter, so Bluetooth calls
		// made by the app are allowed.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("noob", false).commit();
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		GlooHost.run(1500);
		// Empties the queue of started activities, so that later getNextStartedActivity calls see
		// only intents that a test itself causes.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		// The same address is looked up again in request, so every connection there comes from
		// this device.
		tablet = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tablet).setName("Tablet");
	}

	@Test
	public void foundDeviceIsBondedAndGetsTheItemFromTheAppsOwnBluetoothService() throws Exception {
		Uri notes = Uri.parse("content://com.example.notes/notes.txt");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(notes,
				() -> new ByteArrayInputStream("bring a towel".getBytes(StandardCharsets.UTF_8)));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, notes);
		ActivityController<ReceiveLocalIntent> c = Robolectric.buildActivity(ReceiveLocalIntent.class, send).setup();
		// A discovery result arrives as the ACTION_FOUND broadcast that Android sends, carrying
		// the device in EXTRA_DEVICE.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tablet));
		GlooHost.run(300);
		ListView list = c.get().findViewById(R.id.paired_devices_listView);
		// Stays -1 when no row shows the device; the loop keeps the last index whose name is
		// "Tablet [BT]".
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Tablet [BT]".equals(((ShareableDevice) list.getAdapter().getItem(i)).getDeviceName()))
				row = i;
		assertTrue("the tablet is listed", row >= 0);

		// Picks the row with no view and the position as its id.
		list.performItemClick(null, row, row);
		GlooHost.run(600);
		BluetoothSocket client = tablet.createRfcommSocketToServiceRecord(BTDeviceManager.BT_UUID);
		// The test reads the bytes written to the client socket from this sink.
		InputStream sent = shadowOf(client).getOutputStreamSink();
		bond(BluetoothDevice.BOND_BONDING);
		GlooHost.run(1200);
		// The device is still bonding at this point, so the sink must hold no bytes yet.
		assertEquals("nothing is sent while bonding", 0, sent.available());
		bond(BluetoothDevice.BOND_BONDED);

		BTDeviceManager btm = BTDeviceManager.getInstance();		// the tablet's app, receiving
		btm.startListening();
		// Server-side connections can only be made once startListening has opened serverSocket.
		waitFor(() -> btm.serverSocket != null, 5000);
		BluetoothSocket served = shadowOf(btm.serverSocket).deviceConnected(tablet);
		// Two pump threads copy each end's output into the other end's input in both directions,
		// so the client and the served socket act as one link.
		pump(sent, shadowOf(served).getInputStreamFeeder());
		pump(shadowOf(served).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
		// ReceiveLocalIntent finishing marks the end of the transfer; the whole exchange gets up
		// to 15 s.
		waitFor(() -> c.get().isFinishing(), 15000);

		assertEquals("Air-Shared OK.", ShadowToast.getTextOfLatestToast());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The received copy is expected in the public Downloads directory under notes.txt, the
		// last segment of the shared URI.
		File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("bring a towel", SendingTest.read(new FileInputStream(received)));
		// Closing the feeder ends the input the served socket reads, which also stops its pump
		// thread.
		shadowOf(served).getInputStreamFeeder().close();
	}

	@Test
	public void deviceFoundAgainInEachDiscoveryRoundIsListedOnceInTheLaunchWindow() {
		GlooDeviceItemListActivity launch = Robolectric.buildActivity(GlooDeviceItemListActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Each of the two rounds sends started, found and finished, so the second round reports
		// the same device again; exactly one "Tablet [BT]" row must remain.
		for (int round = 0; round < 2; round++) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tablet));
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			GlooHost.run(300);
		}
		ListView devices = ((ListFragment) launch.getSupportFragmentManager().findFragmentByTag("List")).getListView();
		int rows = 0;
		for (int i = 0; i < devices.getCount(); i++)
			rows += "Tablet [BT]".equals(((ShareableDevice) devices.getItemAtPosition(i)).getDeviceName()) ? 1 : 0;
		assertEquals(1, rows);
	}

	@Test
	public void bluetoothServiceAnswersQueryAndLaunchRequests() throws Exception {
		ComponentName remote = new ComponentName("com.example.remote", "com.example.remote.Remote");
		// Registers an activity with a MAIN/LAUNCHER filter, so the query reply can list
		// com.example.remote and a launch can resolve it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(remote);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(remote, launcher);
		BTDeviceManager btm = BTDeviceManager.getInstance(app);
		btm.startListening();
		waitFor(() -> btm.serverSocket != null, 5000);

		String reply = request(btm, "GET /query");
		assertTrue(reply, reply.startsWith("200 OK\r\n"));
		// substring(8) skips the 8 characters of "200 OK\r\n", leaving the JSON array of apps.
		JSONArray apps = new JSONArray(reply.substring(8).trim());
		assertTrue(apps.toString(), apps.toString().contains("com.example.remote"));

		assertEquals("200 OK", request(btm, "GET /launch?longpress=false&app=com.example.remote").trim());
		assertEquals(remote, shadowOf(app).getNextStartedActivity().getComponent());
		// A package the package manager does not know is answered with a 404 line.
		assertTrue(request(btm, "GET /launch?longpress=false&app=com.example.absent").startsWith("404 "));
	}

	// ------------------------------------------------------------------------------------------------ helpers

	/** the radio reports the tablet's bond state, as Android does */
	private void bond(int state) {
		// The shadow's state is set before the broadcast, so code reading getBondState on receipt
		// sees the same value the broadcast carries.
		shadowOf(tablet).setBondState(state);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, tablet).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		GlooHost.run(100);
	}

	/** the tablet connects to the app's Bluetooth service and sends one request line; the reply to its end */
	private static String request(BTDeviceManager btm, String line) throws Exception {
		// Each request is a fresh connection to the listening server socket.
		BluetoothSocket s = shadowOf(btm.serverSocket).deviceConnected(BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice("00:11:22:33:44:55"));
		OutputStream out = shadowOf(s).getInputStreamFeeder();
		out.write((line + "\r\n").getBytes());
		out.flush();
		return readReply(shadowOf(s).getOutputStreamSink());
	}

	/** a reply of the Bluetooth service, which ends with an empty line; what came within 10 s if none does */
	private static String readReply(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The loop reads one byte at a time and ends on the blank line; for example, "200
		// OK\r\n\r\n" stops right after its last byte. Otherwise it gives up at the 10 s deadline
		// with whatever arrived.
		long end = System.currentTimeMillis() + 10000;
		while (!out.toString("UTF-8").endsWith("\r\n\r\n") && System.currentTimeMillis() < end) {
			if (in.available() > 0)
				out.write(in.read());
			else
				Thread.sleep(20);
		}
		return out.toString("UTF-8");
	}


	/** the air between two sockets: what one end sends, the other receives */
	private static void pump(InputStream from, OutputStream to) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				int n;
				// read returns -1 at end of stream, which ends the copy; an IOException ends it
				// quietly as well.
				while ((n = from.read(b)) > 0) {
					to.write(b, 0, n);
					to.flush();
				}
			} catch (IOException ended) {
			}
			try {
				// Closing the far end passes the end of stream on, so its reader also sees -1.
				to.close();
			} catch (IOException e) {
			}
		}, "air");
		// As a daemon thread it cannot keep the JVM running after the tests end.
		t.setDaemon(true);
		t.start();
	}

	private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Between checks, GlooHost runs for 50 ms so the app's pending work can move on.
		while (!done.call() && System.currentTimeMillis() < end)
			GlooHost.run(50);
		// Checks once more after the loop, so a condition that became true at the deadline still
		// passes.
		assertTrue("in time", done.call());
	}

	@Test
	public void bluetoothServiceAnswersARequestForAnUnknownPath() throws Exception {
		BTDeviceManager btm = BTDeviceManager.getInstance(app);
		btm.startListening();
		waitFor(() -> btm.serverSocket != null, 5000);
		// A path the service does not handle gets a 404 reply.
		assertTrue(request(btm, "GET /history").startsWith("404 "));
	}
}
