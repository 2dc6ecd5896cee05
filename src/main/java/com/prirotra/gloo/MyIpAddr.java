package com.prirotra.gloo;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirotra.gloo.debug.Log;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * An IP address of a device (this one, as CommsUtil.bestAddr, or a peer's), with the name this
 * device advertises. No DNS lookup is made unless resolveHostName is called.
 */
public class MyIpAddr {

	private static final String TAG = "MyIpAddr";
	private static final String APP_SHARED_PREFS = "com.prirotra.gloo_preferences";
	private static final Pattern IPV4_LITERAL = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
	private static final int SIMILAR_SUBNET_PREFIX = 24;

	private final String ipAddr;
	private InetAddress inetAddr;
	private String compositeHostName;
	private String resolvedHostName;
	// network prefix length of the interface this address was found on; 0 when unknown
	int prefixLength = 0;

	/**
	 * Takes an address literal; anything else (null, a host name) leaves getInetAddress null.
	 */
	public MyIpAddr(String ip) {
		ipAddr = (ip == null) ? null : ip.trim();
		try {
			// a literal is parsed, never looked up
			if (ipAddr != null && IPV4_LITERAL.matcher(ipAddr).matches()) {
				String[] parts = ipAddr.split("\\.");
				byte[] bytes = new byte[4];
				for (int i = 0; i < 4; i++) {
					int v = Integer.parseInt(parts[i]);
					if (v > 255) {
						throw new NumberFormatException(ipAddr);
					}
					bytes[i] = (byte) v;
				}
				inetAddr = InetAddress.getByAddress(bytes);
			} else if (ipAddr != null && ipAddr.contains(":")) {
				inetAddr = InetAddress.getByName(ipAddr);
			}
		} catch (Exception e) {
			Log.d(TAG, "not an address: " + ipAddr);
			inetAddr = null;
		}
	}

	public String getStringIpAddr() {
		if (inetAddr != null) {
			return inetAddr.getHostAddress();
		}
		return ipAddr;
	}

	public InetAddress getInetAddress() {
		return inetAddr;
	}

	/**
	 * The name this device advertises: the user's device-name setting, or the model name when none
	 * is set.
	 */
	public synchronized String getCompositeHostName() {
		if (compositeHostName == null) {
			String name = null;
			Context ctx = GlooApplication.getInstance();
			if (ctx != null) {
				SharedPreferences prefs = ctx.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
				name = prefs.getString("deviceName", null);
			}
			if (name == null || name.trim().isEmpty()) {
				name = CommsUtil.getDeviceName(ctx);
			}
			compositeHostName = name.trim();
		}
		return compositeHostName;
	}

	/**
	 * Replaces the advertised name with the device-name setting; an empty one goes back to the
	 * default.
	 */
	public synchronized void revampCompositeHostName(String deviceName) {
		if (deviceName == null || deviceName.trim().isEmpty()) {
			compositeHostName = null;
		} else {
			compositeHostName = deviceName.trim();
		}
	}

	/**
	 * Reverse lookup of this address. When no name is found this is the address literal; null when
	 * there is no address. The answer is kept, so only the first call can block.
	 */
	public String resolveHostName() {
		if (inetAddr == null) {
			return null;
		}
		synchronized (this) {
			if (resolvedHostName != null) {
				return resolvedHostName;
			}
		}
		String name;
		try {
			name = InetAddress.getByAddress(inetAddr.getAddress()).getHostName();
		} catch (Exception e) {
			Log.d(TAG, "no host name for " + getStringIpAddr() + ": " + e);
			name = getStringIpAddr();
		}
		synchronized (this) {
			resolvedHostName = name;
		}
		return name;
	}

	/**
	 * True when both addresses share a network: the local interface's prefix when it is known and
	 * wider than /24, else /24.
	 */
	public boolean isInSimilarSubnet(MyIpAddr other) {
		if (other == null || inetAddr == null || other.inetAddr == null) {
			return false;
		}
		byte[] a = inetAddr.getAddress();
		byte[] b = other.inetAddr.getAddress();
		if (a.length != b.length) {
			return false;
		}
		int known = (other.prefixLength > 0) ? other.prefixLength : prefixLength;
		int prefix = (known > 0 && known < SIMILAR_SUBNET_PREFIX) ? known : SIMILAR_SUBNET_PREFIX;
		if (a.length > 4) {
			prefix = 64;
		}
		for (int bit = 0; bit < prefix; bit++) {
			int mask = 0x80 >> (bit % 8);
			if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The bare address, e.g. 192.168.1.20, as InetSocketAddress takes it.
	 */
	@Override
	public String toString() {
		return getStringIpAddr();
	}
}
