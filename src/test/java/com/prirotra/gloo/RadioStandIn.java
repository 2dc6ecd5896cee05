package com.prirotra.gloo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Bluetooth radio of the start's device (the host's part, not the app's; see README): Robolectric's
 * Bluetooth shadows, joined to the radios of the other starts on the bridge, as phones within reach of each other.
 * A radio's address carries its wlan0 IPv4 address. Discovery is a round of 12 s that asks the bridge (a UDP
 * broadcast) for radios, which answer with their address and name while discoverable; an RFCOMM connection is a TCP
 * connection to the radio of the device's address, which hands it to the service listening on that UUID there, or
 * refuses it; bonding succeeds at once, as pairing with no passkey does. Start uses it with its shadows.
 */
public final class RadioStandIn {

	static final int PORT = 6199;
	static final long ROUND_MS = 12000;

	private static final Map<UUID, BluetoothServerSocket> services = new ConcurrentHashMap<UUID, BluetoothServerSocket>();
	private static final AtomicBoolean inquiring = new AtomicBoolean();
	private static InterfaceAddress wlan;
	private static InetAddress bridge;
	private static String address;
	private static String name;

	private RadioStandIn() {
	}

	/** switches the radio on, with the device's name, to be found (while discoverable) and connected to */
	public static void on(String deviceName) throws IOException {
		// an app that targets API 30 and holds BLUETOOTH and BLUETOOTH_ADMIN has what these stand for
		shadowOf(GlooHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		for (InterfaceAddress a : NetworkInterface.getByName("wlan0").getInterfaceAddresses()) {
			wlan = a.getAddress() instanceof Inet4Address ? a : wlan;
		}
		byte[] ip = wlan.getAddress().getAddress();
		byte[] all = ip.clone();	// the bridge's broadcast address: the host part all ones
		for (int bit = wlan.getNetworkPrefixLength(); bit < 32; bit++) {
			all[bit / 8] |= 0x80 >> bit % 8;
		}
		bridge = InetAddress.getByAddress(all);
		address = String.format("02:00:%02X:%02X:%02X:%02X", ip[0], ip[1], ip[2], ip[3]);
		name = deviceName;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(address);
		adapter.setName(name);
		shadowOf(adapter).setEnabled(true);
		daemon(RadioStandIn::answerInquiries, "radio inquiries");
		daemon(RadioStandIn::acceptConnections, "radio connections");
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {

		@Implementation
		@Override
		protected boolean startDiscovery() {
			super.startDiscovery();
			if (inquiring.compareAndSet(false, true)) {
				daemon(RadioStandIn::inquire, "radio discovery");
			}
			return true;
		}

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String service, UUID uuid) throws IOException {
			BluetoothServerSocket s = super.listenUsingRfcommWithServiceRecord(service, uuid);
			services.put(uuid, s);
			return s;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {

		@RealObject
		private BluetoothDevice device;

		@Implementation
		@Override
		protected boolean createBond() {
			setBondState(BluetoothDevice.BOND_BONDING);
			post(bondState(BluetoothDevice.BOND_BONDING), 0);
			post(() -> {
				setBondState(BluetoothDevice.BOND_BONDED);
				bondState(BluetoothDevice.BOND_BONDED).run();
			}, 1000);
			return true;
		}

		private Runnable bondState(int state) {
			return () -> GlooHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		}

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket s = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
					ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
			((RfcommSocket) Shadow.extract(s)).service = uuid;
			return s;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class RfcommSocket extends ShadowBluetoothSocket {

		@RealObject
		private BluetoothSocket socket;
		private UUID service;

		/** reaches the radio of the device's address and asks it for the service; refused when none listens there */
		@Implementation
		@Override
		protected void connect() throws IOException {
			super.connect();
			if (service == null) {	// one that a service accepted, joined already
				return;
			}
			String[] hex = socket.getRemoteDevice().getAddress().split(":");
			byte[] ip = new byte[4];
			for (int i = 0; i < 4; i++) {
				ip[i] = (byte) Integer.parseInt(hex[i + 2], 16);
			}
			Socket air = new Socket();
			air.connect(new InetSocketAddress(InetAddress.getByAddress(ip), PORT), 5000);
			air.getOutputStream().write((service + "\n" + address + "\n" + name + "\n").getBytes(StandardCharsets.UTF_8));
			if (air.getInputStream().read() != '1') {
				air.close();
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
			join(air);
		}

		/** what the app wrote still goes out, then the connection ends */
		@Implementation
		@Override
		protected void close() throws IOException {
			super.close();
			getOutputStream().close();
		}

		private void join(Socket air) throws IOException {
			AtomicInteger open = new AtomicInteger(2);
			pump(getOutputStreamSink(), air.getOutputStream(), air::shutdownOutput, open, air);
			pump(air.getInputStream(), getInputStreamFeeder(), getInputStreamFeeder(), open, air);
		}
	}

	private static void pump(InputStream from, OutputStream to, Closeable end, AtomicInteger open, Socket air) {
		daemon(() -> {
			byte[] b = new byte[4096];
			try {
				for (int n; (n = from.read(b)) > 0; ) {
					to.write(b, 0, n);
					to.flush();
				}
			} catch (IOException ended) {
				// the other end is gone
			}
			try {
				end.close();
				if (open.decrementAndGet() == 0) {
					air.close();
				}
			} catch (IOException e) {
				// closed already
			}
		}, "radio air");
	}

	/** a discovery round: the radios that answer are found, then the round ends */
	private static void inquire() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		post(() -> GlooHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)), 0);
		try (DatagramSocket s = new DatagramSocket(0, wlan.getAddress())) {
			s.setBroadcast(true);
			s.setSoTimeout(500);
			byte[] ask = "inquiry".getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(ask, ask.length, bridge, PORT));
			for (long end = System.currentTimeMillis() + ROUND_MS; adapter.isDiscovering() && System.currentTimeMillis() < end; ) {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				try {
					s.receive(p);
				} catch (SocketTimeoutException none) {
					continue;
				}
				String[] answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", 2);
				BluetoothDevice found = adapter.getRemoteDevice(answer[0]);
				shadowOf(found).setName(answer[1]);
				post(() -> GlooHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_NAME, answer[1])), 0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		adapter.cancelDiscovery();
		inquiring.set(false);
		post(() -> GlooHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)), 0);
	}

	/** answers other radios' inquiries while this one is on and discoverable */
	private static void answerInquiries() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try (DatagramSocket s = new DatagramSocket(PORT)) {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				s.receive(p);
				if (!p.getAddress().equals(wlan.getAddress()) && adapter.isEnabled()
						&& adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					byte[] answer = (address + "\n" + name).getBytes(StandardCharsets.UTF_8);
					s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** hands each connection to the service listening on its UUID: the app's server socket accepts it */
	private static void acceptConnections() {
		try (ServerSocket server = new ServerSocket(PORT)) {
			while (true) {
				Socket air = server.accept();
				try {
					InputStream in = air.getInputStream();
					BluetoothServerSocket service = services.get(UUID.fromString(line(in)));
					BluetoothDevice from = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(line(in));
					shadowOf(from).setName(line(in));
					if (service == null || ReflectionHelpers.<Boolean>getField(Shadow.extract(service), "closed")) {
						throw new IOException("no service");
					}
					air.getOutputStream().write('1');
					BluetoothSocket s = ((ShadowBluetoothServerSocket) Shadow.extract(service)).deviceConnected(from);
					((RfcommSocket) Shadow.extract(s)).join(air);
				} catch (IOException | RuntimeException refused) {
					air.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n' && c != -1; ) {
			b.write(c);
		}
		return b.toString("UTF-8");
	}

	private static void post(Runnable r, long delay) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delay);
	}

	private static void daemon(Runnable r, String thread) {
		Thread t = new Thread(r, thread);
		t.setDaemon(true);
		t.start();
	}
}
