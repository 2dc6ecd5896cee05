package com.prirotra.gloo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.SharingThread;
import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide Bluetooth transport around the BluetoothAdapter: discovers nearby devices for the share list,
 * serves incoming RFCOMM requests (query, launch, upload) through BTRequest, and runs outgoing BTRequests one at a
 * time, reporting each result code to the request's ShareHandler.
 */
public class BTDeviceManager {

	static String TAG = "BTDeviceManager";

	/** Service UUID of the RFCOMM channel; its string form is also the multipart boundary on the wire. */
	public static final UUID BT_UUID = UUID.fromString("3cf77eae-27a6-47ae-b5ec-92058cee2d36");

	/** Name of the SDP service record the listener registers. */
	static final String SERVICE_NAME = "Gloo";

	static final String PREFS = "com.prirotra.gloo_preferences";

	/** Seconds of visibility asked for by ensureDiscoverable. */
	static final int DISCOVERABLE_SECONDS = 120;

	/** The request being run by performRequest; BTRequest writes its failure into it. */
	static volatile BTRequest currentRequest = null;

	static BTDeviceManager instance = null;
	private static volatile boolean disabled = false;

	/** true when the adapter exists, is on, and Bluetooth is not disabled in the settings. */
	public boolean initOK = false;

	private final Context context;
	private final BluetoothAdapter adapter;

	/* discovery */
	private volatile boolean callback = false;
	private volatile boolean discActive = false;
	private boolean roundWatched = false;
	private BroadcastReceiver discoveryReceiver = null;
	private final Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<String, BluetoothDevice>();
	private final Set<String> seenThisRound = new HashSet<String>();

	/* server */
	private Listener listener = null;
	volatile BluetoothServerSocket serverSocket = null;

	/* client */
	private final Object requestLock = new Object();
	private volatile BluetoothSocket activeSocket = null;
	private volatile Thread requestThread = null;

	private BTDeviceManager(Context context, BluetoothAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	/**
	 * Returns the manager, building it on first use, and refreshes initOK. Returns null when the device has no
	 * Bluetooth adapter.
	 */
	public static synchronized BTDeviceManager getInstance(Context context) {
		if (instance == null) {
			if (context == null)
				return null;
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			BluetoothAdapter a = findAdapter(appContext);
			if (a == null) {
				Log.d(TAG, "no bluetooth adapter on this device");
				return null;
			}
			// the "disable Bluetooth" setting holds from the start, before any screen passes it to setDisabled
			disabled = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("disableBluetooth", false);
			instance = new BTDeviceManager(appContext, a);
		}
		instance.init();
		return instance;
	}

	/** The manager if one was built, else null. */
	public static BTDeviceManager getInstance() {
		return instance;
	}

	private static BluetoothAdapter findAdapter(Context context) {
		try {
			BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bm != null)
				return bm.getAdapter();
			return BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean init() {
		initOK = isBluetoothCapable();
		Log.d(TAG, "init initOK=" + initOK);
		return initOK;
	}

	/** Adapter present, switched on, and not disabled by the "disable Bluetooth" setting. */
	public boolean isBluetoothCapable() {
		try {
			return !disabled && adapter != null && adapter.isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The "disable Bluetooth" setting. Disabling stops discovery and the listener of a running manager;
	 * enabling lets the next getInstance(Context) or startListening() bring it back.
	 */
	public static synchronized void setDisabled(boolean disable) {
		disabled = disable;
		Log.d(TAG, "setDisabled " + disable);
		if (instance != null) {
			if (disable) {
				instance.stopDiscovery();
				instance.unregisterDiscoveryReceiver();
				instance.stopListening();
			}
			instance.init();
		}
	}

	/** Stops discovery and the listener and drops the singleton. */
	public void destroy() {
		Log.d(TAG, "destroy");
		stopDiscovery();
		unregisterDiscoveryReceiver();
		stopListening();
		initOK = false;
		synchronized (BTDeviceManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	// ---------------------------------------------------------------- discovery

	/** While set, found and lost devices are reported to SharableDeviceActiveList. */
	public void registerRouteDiscoveryCallback(boolean enabled) {
		callback = enabled;
	}

	/**
	 * Starts discovery rounds that go on until stopDiscovery or onPause. Devices found in earlier rounds are
	 * reported again first, since the share list may have been rebuilt.
	 * @param keepListening true when this device receives in the background (receive mode auto): the listener is
	 * (re)started as well
	 */
	public void beginDiscovery(boolean keepListening) {
		if (!init())
			return;
		if (keepListening)
			startListening();
		registerDiscoveryReceiver();
		synchronized (this) {
			roundWatched = false;
			seenThisRound.clear();
			if (callback) {
				for (BluetoothDevice d : foundDevices.values())
					SharableDeviceActiveList.addBlueToothRoute(d);
			}
		}
		discActive = true;
		try {
			if (!adapter.isDiscovering()) {
				boolean started = adapter.startDiscovery();
				Log.d(TAG, "begin discovery started=" + started);
			}
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
			discActive = false;
		}
	}

	/** Ends the discovery rounds; the receiver stays until onPause or destroy. */
	public void stopDiscovery() {
		discActive = false;
		try {
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
		}
	}

	/**
	 * Leaves the screen that asked for discovery: stops discovery and its receiver.
	 * @param keepListening true (receive mode auto) keeps the listener running, restarting it if it was stopped
	 * for a share; false stops it
	 */
	public void onPause(boolean keepListening) {
		stopDiscovery();
		unregisterDiscoveryReceiver();
		if (keepListening)
			startListening();
		else
			stopListening();
	}

	public boolean isDiscovering() {
		return discActive;
	}

	/** Asks the user to make this device visible to others' discovery, unless it already is. */
	public void ensureDiscoverable(Activity activity) {
		try {
			if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent visible = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				visible.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_SECONDS);
				activity.startActivity(visible);
			}
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
		}
	}

	private synchronized void registerDiscoveryReceiver() {
		if (discoveryReceiver != null)
			return;
		discoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				onDiscoveryEvent(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(discoveryReceiver, filter);
	}

	private synchronized void unregisterDiscoveryReceiver() {
		if (discoveryReceiver == null)
			return;
		try {
			context.unregisterReceiver(discoveryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		discoveryReceiver = null;
	}

	/** Runs on the main thread, as broadcasts do. */
	private synchronized void onDiscoveryEvent(Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
			BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (d == null)
				return;
			if (BluetoothDevice.ACTION_FOUND.equals(action))
				seenThisRound.add(d.getAddress());
			else if (!foundDevices.containsKey(d.getAddress()) && !seenThisRound.contains(d.getAddress()))
				return;		// a name resolved for a device no round of ours has found
			// the share list is keyed by name, so a device is listed once its name is known
			if (d.getName() == null)
				return;
			Log.d(TAG, "found device " + d.getName() + " " + d.getAddress());
			// each round finds a device again; the lists hear of it once, until it is lost
			if (foundDevices.put(d.getAddress(), d) == null && callback)
				SharableDeviceActiveList.addBlueToothRoute(d);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			roundWatched = true;
			seenThisRound.clear();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// a round cut short by stopDiscovery, or joined half way, says nothing about lost devices
			if (!discActive)
				return;
			if (roundWatched) {
				Iterator<Map.Entry<String, BluetoothDevice>> it = foundDevices.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, BluetoothDevice> e = it.next();
					if (!seenThisRound.contains(e.getKey())) {
						Log.d(TAG, "lost device " + e.getValue().getName());
						it.remove();
						if (callback)
							SharableDeviceActiveList.removeBlueToothRoute(e.getValue());
					}
				}
			}
			roundWatched = false;
			try {
				adapter.startDiscovery();		// next round
			} catch (Exception e) {
				Log.printStackTrace(TAG, e);
				discActive = false;
			}
		}
	}

	// ---------------------------------------------------------------- server

	/**
	 * Opens the RFCOMM service on BT_UUID on its own thread; each accepted connection is served by a
	 * BTRequest on a thread of its own. Does nothing when already listening or Bluetooth is not usable.
	 */
	public synchronized void startListening() {
		if (!init())
			return;
		if (listener != null && listener.running)
			return;
		listener = new Listener();
		listener.start();
	}

	/** Closes the server socket; connections already accepted run to their end. */
	public synchronized void stopListening() {
		if (listener != null) {
			listener.shutdown();
			listener = null;
		}
	}

	public synchronized boolean isListening() {
		return listener != null && listener.running;
	}

	private class Listener extends Thread {
		volatile boolean running = true;
		private volatile BluetoothServerSocket server = null;

		Listener() {
			super("BTListener");
		}

		@Override
		public void run() {
			try {
				server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, BT_UUID);
				serverSocket = server;
				if (!running)			// stopped while opening
					return;
				Log.d(TAG, "listening on " + BT_UUID);
				while (running) {
					final BluetoothSocket sock = server.accept();
					if (sock == null)
						continue;
					new Thread(new Runnable() {
						@Override
						public void run() {
							serve(sock);
						}
					}, "BTConnection").start();
				}
			} catch (Exception e) {
				if (running)
					Log.printStackTrace(TAG, e);
			} finally {
				running = false;
				closeServer();
				Log.d(TAG, "listener ended");
			}
		}

		void shutdown() {
			running = false;
			closeServer();
			interrupt();
		}

		private void closeServer() {
			BluetoothServerSocket s = server;
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (serverSocket == s)
					serverSocket = null;
			}
		}
	}

	/** Runs one incoming request to its end and closes the connection. */
	private void serve(BluetoothSocket sock) {
		String from = null;
		try {
			BluetoothDevice remote = sock.getRemoteDevice();
			if (remote != null) {
				from = remote.getName();
				if (from == null)
					from = remote.getAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "connection from " + from);
		BTRequest request = new BTRequest(context, from);
		try {
			OutputStream os = sock.getOutputStream();
			InputStream is = sock.getInputStream();
			boolean served = request.receiveRequest(sock, os, is);
			os.flush();
			// An upload's parts past the ones decoded (a thumbnail) may still be on their way. They are read off
			// until the sender, having read the reply, hangs up, so that closing here cuts short neither the
			// sender's writes nor the reply.
			if (served && request.type == BTRequest.BT_REQUEST_TYPE.POST_MULTIPART_SHARE) {
				byte[] rest = new byte[4096];
				while (is.read(rest) != -1)
					;
			}
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------- client

	/**
	 * Runs the request against the device's RFCOMM service on a thread of its own (requests run one at a time),
	 * then sends the request's handler an empty message whose what is the result code. On failure the handler
	 * also gets the code and text through its setters.
	 */
	public void performRequest(final BluetoothDevice device, final BTRequest request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runRequest(device, request);
			}
		}, "BTRequest").start();
	}

	private void runRequest(BluetoothDevice device, BTRequest request) {
		synchronized (requestLock) {
			currentRequest = request;
			requestThread = Thread.currentThread();
			ShareHandler handler = request.handler;
			if (handler != null) {		// a reused handler must not report an earlier request's result
				handler.setResultCode(request.resultCode);
				handler.setResultText(request.resultText);
				handler.setReasonPhrase(request.reasonPhrase);
			}
			boolean ok = false;
			BluetoothSocket sock = null;
			try {
				if (device == null) {
					request.resultCode = SharingThread.CODE_NO_ROUTE;
					request.resultText = request.reasonPhrase = "No Bluetooth device to connect to";
				} else {
					stopDiscovery();		// discovery slows connections down
					Log.d(TAG, "connecting to " + device.getAddress());
					sock = device.createRfcommSocketToServiceRecord(BT_UUID);
					activeSocket = sock;
					sock.connect();
					ok = request.executeRequest(sock.getOutputStream(), sock.getInputStream());
				}
			} catch (IOException e) {
				Log.printStackTrace(TAG, e);
				request.resultCode = SharingThread.CODE_REFUSED;
				request.resultText = request.reasonPhrase = e.toString();
			} catch (Exception e) {
				Log.printStackTrace(TAG, e);
				request.resultCode = SharingThread.CODE_UNKNOWN;
				request.resultText = request.reasonPhrase = e.toString();
			} finally {
				activeSocket = null;
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				requestThread = null;
				Thread.interrupted();		// clear a cancel's interrupt
			}
			Log.d(TAG, "request done ok=" + ok + " code=" + request.resultCode + " " + request.reasonPhrase);
			if (handler != null) {
				if (!ok) {
					handler.setResultCode(request.resultCode);
					handler.setResultText(request.resultText);
					handler.setReasonPhrase(request.reasonPhrase);
				}
				handler.sendEmptyMessage(request.resultCode);
			}
		}
	}

	/** Closes the socket of the request being run, so that it fails (408) and reports. */
	public void cancelActiveRequest() {
		BluetoothSocket s = activeSocket;
		Thread t = requestThread;
		Log.d(TAG, "cancel active request " + (s != null));
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (t != null)
			t.interrupt();
	}
}
