package com.prirotra.gloo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirotra.gloo.debug.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static network and device facts: the best local address (bestAddr) taken from the device's
 * interfaces, connectivity as the system reports it, the kind of device, and QR code images.
 */
public class CommsUtil {

	private static final String TAG = "CommsUtil";

	/** Best local address (Wi-Fi or Ethernet first), null when none is known. */
	public static MyIpAddr bestAddr = null;
	/** bestAddr is on a Wi-Fi Direct (p2p) interface. */
	public static boolean addrIsWifiDirect = false;
	/** A VPN interface (tun, ppp) was up at the last lookup. */
	public static boolean VPNDetected = false;

	private static final int QR_IMAGE_SIZE = 512;

	// interface name prefixes, best first; anything else that is up ranks after them
	private static final String[] LAN_PREFIXES = {"wlan", "eth", "ap", "swlan", "softap", "rndis", "usb", "bt-pan", "p2p"};
	// never picked: mobile data, VPN and tunnel interfaces
	private static final String[] EXCLUDED_PREFIXES = {"rmnet", "ccmni", "pdp", "v4-", "clat", "dummy", "tun", "ppp", "ipsec", "sit", "ip6tnl"};

	//----------------------------------------------------------------------------------------------
	// local addresses

	/**
	 * Picks the device's best IPv4 address and stores it in bestAddr (kept as the same object when
	 * the address has not changed). Never loopback; Wi-Fi and Ethernet come first, the interface
	 * of the system's active network before the others. Also sets addrIsWifiDirect and VPNDetected.
	 * Returns null, and clears bestAddr, when no interface has a usable address. May block briefly,
	 * so callers run it off the UI thread.
	 *
	 * @throws SocketException "problem getting net interfaces" when the interfaces cannot be read,
	 *                         "networkInterface == null" when the device has none at all
	 */
	public static synchronized MyIpAddr getBestNetworkInterface(Context context) throws SocketException {
		List<NetworkInterface> interfaces;
		try {
			java.util.Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			if (en == null) {
				throw new SocketException("problem getting net interfaces");
			}
			interfaces = Collections.list(en);
		} catch (SocketException e) {
			Log.d(TAG, "getNetworkInterfaces failed: " + e);
			throw new SocketException("problem getting net interfaces");
		}
		if (interfaces.isEmpty()) {
			throw new SocketException("networkInterface == null");
		}

		String activeIfName = getActiveInterfaceName(context);

		NetworkInterface bestIf = null;
		InterfaceAddress bestIfAddr = null;
		int bestRank = Integer.MAX_VALUE;
		boolean vpn = false;

		for (NetworkInterface ni : interfaces) {
			String name;
			boolean up;
			try {
				name = ni.getName();
				up = ni.isUp();
				if (!up || ni.isLoopback() || name == null) {
					continue;
				}
			} catch (SocketException e) {
				continue;
			}
			String lname = name.toLowerCase(Locale.US);
			if (lname.startsWith("tun") || lname.startsWith("ppp")) {
				vpn = true;
			}
			if (startsWithAny(lname, EXCLUDED_PREFIXES)) {
				continue;
			}
			InterfaceAddress v4 = firstUsableIPv4(ni);
			if (v4 == null) {
				continue;
			}
			int rank = rankOf(lname);
			if (activeIfName != null && activeIfName.equals(name) && !lname.startsWith("p2p")) {
				rank = -1;
			}
			if (rank < bestRank) {
				bestRank = rank;
				bestIf = ni;
				bestIfAddr = v4;
			}
		}

		VPNDetected = vpn;
		if (bestIf == null) {
			Log.d(TAG, "no usable network interface");
			bestAddr = null;
			addrIsWifiDirect = false;
			return null;
		}

		String ip = bestIfAddr.getAddress().getHostAddress();
		addrIsWifiDirect = bestIf.getName().toLowerCase(Locale.US).startsWith("p2p");
		MyIpAddr current = bestAddr;
		if (current == null || !ip.equals(current.getStringIpAddr())) {
			current = new MyIpAddr(ip);
			Log.d(TAG, "best interface " + bestIf.getName() + " " + ip + (VPNDetected ? " (VPN up)" : ""));
		}
		current.prefixLength = bestIfAddr.getNetworkPrefixLength();
		bestAddr = current;
		return current;
	}

	/**
	 * Looks up the best address on a background thread, then calls back the controller with it
	 * (null when none was found) on that same thread.
	 */
	public static void findNetworkInterfaceAsync(final Context context, final WebServerController controller) {
		Thread lookup = new Thread(new Runnable() {
			@Override
			public void run() {
				MyIpAddr addr = null;
				try {
					addr = getBestNetworkInterface(context);
				} catch (Exception e) {
					Log.d(TAG, "interface lookup failed: " + e);
				}
				if (controller == null) {
					return;
				}
				try {
					controller.callBackWithIpAddr(addr);
				} catch (UnknownHostException e) {
					Log.printStackTrace(TAG, e);
				} catch (Exception e) {
					Log.printStackTrace(TAG, e);
				}
			}
		}, "GlooNetLookup");
		lookup.setDaemon(true);
		lookup.start();
	}

	/**
	 * Every address of every interface of this device, loopback included; null when the interfaces
	 * cannot be read.
	 */
	public static Set<InetAddress> getLocalAddresses() {
		try {
			java.util.Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			if (en == null) {
				return null;
			}
			Set<InetAddress> result = new HashSet<InetAddress>();
			for (NetworkInterface ni : Collections.list(en)) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					result.add(a);
				}
			}
			return result;
		} catch (Exception e) {
			Log.d(TAG, "getLocalAddresses failed: " + e);
			return null;
		}
	}

	private static InterfaceAddress firstUsableIPv4(NetworkInterface ni) {
		for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
			InetAddress a = ia.getAddress();
			if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()
					&& !a.isAnyLocalAddress()) {
				return ia;
			}
		}
		return null;
	}

	private static int rankOf(String lname) {
		for (int i = 0; i < LAN_PREFIXES.length; i++) {
			if (lname.startsWith(LAN_PREFIXES[i])) {
				// p2p comes after any other interface
				return lname.startsWith("p2p") ? 1000 : i;
			}
		}
		return LAN_PREFIXES.length;
	}

	private static boolean startsWithAny(String s, String[] prefixes) {
		for (String p : prefixes) {
			if (s.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	// interface name of the system's default network, when the system reports one
	private static String getActiveInterfaceName(Context context) {
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE, context);
			if (cm == null) {
				return null;
			}
			Network active = cm.getActiveNetwork();
			if (active == null) {
				return null;
			}
			LinkProperties lp = cm.getLinkProperties(active);
			return (lp == null) ? null : lp.getInterfaceName();
		} catch (Exception e) {
			return null;
		}
	}

	public static Object getSystemService(String name, Context context) {
		Context app = context.getApplicationContext();
		return (app != null ? app : context).getSystemService(name);
	}

	//----------------------------------------------------------------------------------------------
	// connectivity, as the system reports it

	public static boolean isWifiConnected(Context context) {
		return isTransportConnected(context, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isEthernetConnected(Context context) {
		return isTransportConnected(context, NetworkCapabilities.TRANSPORT_ETHERNET, ConnectivityManager.TYPE_ETHERNET);
	}

	public static boolean isVPNConnected(Context context) {
		return isTransportConnected(context, NetworkCapabilities.TRANSPORT_VPN, ConnectivityManager.TYPE_VPN);
	}

	/**
	 * True when the network in use is mobile data (not only present in the background).
	 */
	public static boolean isDataConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE, context);
			if (cm == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network active = cm.getActiveNetwork();
				NetworkCapabilities caps = (active == null) ? null : cm.getNetworkCapabilities(active);
				if (caps != null) {
					NetworkInfo ni = cm.getNetworkInfo(active);
					return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
							&& !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
							&& (ni == null || ni.isConnected());
				}
			}
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
		} catch (Exception e) {
			Log.d(TAG, "isDataConnected: " + e);
			return false;
		}
	}

	/**
	 * True while this device is in a Wi-Fi Direct group: a p2p interface is up with an IPv4 address.
	 */
	public static boolean isWifiDirectConnected() {
		try {
			java.util.Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			if (en == null) {
				return false;
			}
			for (NetworkInterface ni : Collections.list(en)) {
				if (ni.getName() != null && ni.getName().toLowerCase(Locale.US).startsWith("p2p")
						&& ni.isUp() && firstUsableIPv4(ni) != null) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "isWifiDirectConnected: " + e);
		}
		return false;
	}

	/**
	 * True while this device runs a Wi-Fi hotspot.
	 */
	public static boolean isHostingHotspot(Context context) {
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE, context);
			if (wm == null) {
				return false;
			}
			Method m = wm.getClass().getMethod("isWifiApEnabled");
			Object res = m.invoke(wm);
			return (res instanceof Boolean) && (Boolean) res;
		} catch (Throwable e) {
			Log.d(TAG, "isHostingHotspot: " + e);
			return false;
		}
	}

	// a network with this transport is connected (legacy type as a fallback)
	private static boolean isTransportConnected(Context context, int transport, int legacyType) {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE, context);
			if (cm == null) {
				return false;
			}
			Network[] networks = cm.getAllNetworks();
			if (networks != null) {
				for (Network n : networks) {
					NetworkCapabilities caps = cm.getNetworkCapabilities(n);
					if (caps != null && caps.hasTransport(transport)) {
						NetworkInfo ni = cm.getNetworkInfo(n);
						if (ni == null || ni.isConnected()) {
							return true;
						}
					}
				}
			}
			NetworkInfo ni = cm.getNetworkInfo(legacyType);
			if (ni != null && ni.isConnected()) {
				return true;
			}
			ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected() && ni.getType() == legacyType;
		} catch (Exception e) {
			Log.d(TAG, "isTransportConnected(" + transport + "): " + e);
			return false;
		}
	}

	//----------------------------------------------------------------------------------------------
	// the kind of device

	public static boolean isAndroidTVDevice(Context context) {
		if (context == null) {
			return false;
		}
		try {
			UiModeManager ui = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE, context);
			if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
			int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
			if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
			PackageManager pm = context.getPackageManager();
			return pm != null && (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
					|| pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION));
		} catch (Exception e) {
			Log.d(TAG, "isAndroidTVDevice: " + e);
			return false;
		}
	}

	public static boolean isAmazonDevice(Context context) {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * An Amazon Fire TV (feature amazon.hardware.fire_tv, or a model name starting with AFT).
	 */
	public static boolean isAmazonTVDevice(Context context) {
		if (!isAmazonDevice(context)) {
			return false;
		}
		if (Build.MODEL != null && Build.MODEL.startsWith("AFT")) {
			return true;
		}
		try {
			return context != null && context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A mains-powered device that stays on: a TV, or a device without a battery.
	 */
	public static boolean isHardWiredDevice(Context context) {
		if (isAndroidTVDevice(context) || isAmazonTVDevice(context)) {
			return true;
		}
		try {
			Intent battery = context.getApplicationContext().registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null && battery.hasExtra(BatteryManager.EXTRA_PRESENT)) {
				return !battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
			}
		} catch (Exception e) {
			Log.d(TAG, "isHardWiredDevice: " + e);
		}
		return false;
	}

	public static boolean hasCamera(Context context) {
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * The device's name as set in the system, else its maker and model, e.g. "Google Pixel 7".
	 */
	public static String getDeviceName(Context context) {
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			try {
				String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
				if (name != null && !name.trim().isEmpty()) {
					return name.trim();
				}
			} catch (Exception e) {
				Log.d(TAG, "getDeviceName: " + e);
			}
		}
		String maker = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.trim();
		String model = (Build.MODEL == null) ? "" : Build.MODEL.trim();
		String name;
		if (maker.isEmpty() || model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) {
			name = model;
		} else {
			name = maker + " " + model;
		}
		if (name.isEmpty()) {
			return "Android";
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public static String getUserLanguage(Context context) {
		return userLocale(context).getLanguage();
	}

	public static String getUserCountry(Context context) {
		return userLocale(context).getCountry();
	}

	private static Locale userLocale(Context context) {
		try {
			Configuration conf = context.getResources().getConfiguration();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (!conf.getLocales().isEmpty()) {
					return conf.getLocales().get(0);
				}
			} else if (conf.locale != null) {
				return conf.locale;
			}
		} catch (Exception e) {
			Log.d(TAG, "userLocale: " + e);
		}
		return Locale.getDefault();
	}

	//----------------------------------------------------------------------------------------------
	// files

	/**
	 * Mime type from the file extension of a path or URL; "application/octet-stream" when unknown,
	 * never null.
	 */
	public static String guessTypeByExt(String path) {
		String fallback = "application/octet-stream";
		if (path == null) {
			return fallback;
		}
		String name = path;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return fallback;
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		String type = null;
		try {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		} catch (Exception e) {
			Log.d(TAG, "guessTypeByExt: " + e);
		}
		if (type == null) {
			type = URLConnection.guessContentTypeFromName("x." + ext);
		}
		return (type == null) ? fallback : type;
	}

	/**
	 * Writes a QR code of text as a PNG file at pngPath. Nothing is written for a null or empty
	 * text, or when encoding or writing fails.
	 */
	public static void generateQrImage(String text, String pngPath) {
		if (text == null || text.isEmpty() || pngPath == null) {
			Log.d(TAG, "generateQrImage: nothing to encode");
			return;
		}
		FileOutputStream out = null;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 2);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_IMAGE_SIZE, QR_IMAGE_SIZE, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				int row = y * w;
				for (int x = 0; x < w; x++) {
					pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			out = new FileOutputStream(pngPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			bitmap.recycle();
		} catch (Exception e) {
			Log.printStackTrace(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.d(TAG, "generateQrImage close: " + e);
				}
			}
		}
	}
}
