/*
 * Describes a device that can be paired with and shared to: its display name, address, port, and a
 * set of protocol settings carried in a JSON text block (gloomDNSTxt). Instances are built from
 * raw fields, from JSON through populateFromJSON, or, for the local device, through selfie, which
 * reads CommsUtil.bestAddr and shared preferences. The four-argument constructor and
 * populateFromJSON pass the text block to addMDNSTxt, which overwrites the matching fields.
 * toJSON, getGlooTxtJSON and getGlooTxtJSONShortForm write those fields back out. The URL getters
 * join scheme, host name or IP address, port and a path, all choosing between host name and IP
 * address by the same rule.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.prirotra.gloo.debug.Log;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a Gloo pairable device.
 */

public class GlooDevice implements Comparable<GlooDevice> {
    static Pattern IPV4PATTERN = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])");
    /**
     * Uses <=, so this is true on API level 23 itself as well as below. When it is true, the URL
     * getters fall back to the IP address for any host name containing "_".
     */
    static boolean versionBelowMallow = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    // JSON constants
    public static final String JSON_GLOO_MDNSTXT = "gloomDNSTxt";
    public static final String JSON_GLOOGUID = "GlooGUID";
    public static final String JSON_DEVICEOS = "deviceOS";
    public static final String JSON_GLOOVERSION = "GlooVersion";
    public static final String JSON_NAME = "name";
    public static final String JSON_PORT = "port";
    public static final String JSON_HOSTNAME = "hostName";
    public static final String JSON_IP_ADDR = "IPAddr";
    public static final String JSON_LAUNCHURI = "launchUri";
    public static final String JSON_PAIRINGCONFIRMATIONURI = "pairingConfirmationUri";
    public static final String JSON_PAIRINGURI = "pairingUri";
    public static final String JSON_RECVURI = "recvUri";
    public static final String JSON_AUTH = "auth";
    public static final String JSON_WIFISEND = "wifiSend";
    public static final String JSON_WIFIRECV = "wifiRecv";
    public static final String JSON_VPNACTIVE = "VPN";
    public static final String JSON_ISTV = "isTV";
    public static final String JSON_OSVERSION = "OSVersion";
    public static final String JSON_SCHEME = "scheme";
    public static final String JSON_IS_GROUP = "isGroup";
    public static final String JSON_REMOTE = "remote";
    public static final String JSON_REMOTE_DISPNAME = "remoteDisplayName";
    /**
     * Used when no port is given; populateFromJSON resets port to this before reading its own
     * value.
     */
    public static final int DEFAULT_PORT = 6100;
    public static final int GLOO_VERSION = 1;
    // Enumerations
    public enum AUTH {NO, BASIC};
    // Implementation constants
    private static final String TAG = "GlooDevice";
    // Instance attributes
    String name;
    String ipAddr;
    String hostName;
    int port = DEFAULT_PORT;
    String remote;
    String remoteDisplayName;
    boolean isGroup = false;
    /**
     * Raw text block as received. It is kept alongside the fields parsed from it, and its being
     * non-null decides whether toJSON writes the nested block.
     */
    String gloomDNSTxt;
    boolean isBrowser = false;
    /**
     * Set from ipAddr by the four-argument constructor and by populateFromJSON; setIpAddr leaves
     * it as it is.
     */
    MyIpAddr workingIpAddr;
    int glooVersion = 1;
    String recvUri = "/Upload.up";
    String pairingUri = "/pair";
    String pairingConfirmationUri = "/confirm";
    /**
     * Not read from the text block, so it keeps this path unless a subclass or package code
     * changes it; only getPlaybackNotificationUrl uses it.
     */
    String playbackConfirmationUri = "/notify";
    String launchUri = "/launch";
    String osVersion = "0";
    /**
     * Set to true by GlooPairingTask when the target answers the pairing request with HTTP 200.
     */
    private boolean pairPending = false;
    private boolean pairedByQR = false;
    // Instance attributes parsed from gloomDNSTxt
    private String glooGUID;
    private String deviceOS = "Android";
    private String scheme = "http";
    private String auth = "no";
    private boolean wifiSend;
    private boolean wifiRecv;
    private boolean bVPNActive = false;
    private boolean isTV = false;
    // Android-specific settings
    PairingParentActivity psa = null;
    /**
     * Same expression as IPV4PATTERN, compiled per instance; only setHostName uses it.
     */
    Pattern pattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])");
    /**
     * Static and reassigned on every selfie call.
     */
    private static SharedPreferences mPrefs;

    // Constructors
    
    public GlooDevice() {
    }

    /**
     * A string that is not valid JSON fails here with JSONException before any field is set.
     */
    public GlooDevice(String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        populateFromJSON(j);
    }

    /**
     * hn must be non-null, because it is matched before any check. A host name containing an IPv4
     * address is not stored and the name is left as is. Otherwise the host is appended: n "Phone",
     * hn "den-pc" gives "Phone @ den-pc". The " @ " test keeps an already-suffixed name from
     * getting a second suffix.
     */
    public GlooDevice (String n, String i, String hn, int p, boolean g, String gt) {	
	name = n;
	ipAddr = i;
	if (!IPV4PATTERN.matcher(hn).find()) {
	    hostName = hn;
	    // Append a @hostname to the Friendly name.
	    if(!name.contains(" @ ")) {
		name = name + " @ " + hostName;
	    }
	}
	port = p;
	isGroup = g;
	gloomDNSTxt = gt;
	// Runs after name and port are assigned, so a port or name inside the text block replaces the
	// ones passed in.
	addMDNSTxt(gloomDNSTxt);
	workingIpAddr = new MyIpAddr(ipAddr);
    }

    public GlooDevice(JSONObject j) throws JSONException {
        populateFromJSON(j);
    }

    /**
     * Every key is optional; an absent or JSON-null key leaves the field unchanged, except port,
     * which falls back to DEFAULT_PORT. hostName is taken here without the IPv4 check used by
     * setHostName. The text block is applied last, so its port and name override the top-level
     * ones.
     */
    public void populateFromJSON(JSONObject j) throws JSONException {
        if(!j.isNull(JSON_NAME)) {
            name = j.getString(JSON_NAME);
        }
        if(!j.isNull(JSON_HOSTNAME)) {
            hostName = j.getString(JSON_HOSTNAME);
        }
        if(!j.isNull(JSON_IP_ADDR)) {
            ipAddr = j.getString(JSON_IP_ADDR);
            workingIpAddr = new MyIpAddr(ipAddr);
        }
        port = DEFAULT_PORT;
        if(!j.isNull(JSON_PORT)) {
            port = j.getInt(JSON_PORT);
        }
        if(!j.isNull(JSON_REMOTE)) {
            remote = j.getString(JSON_REMOTE);
        }
        if(!j.isNull(JSON_REMOTE_DISPNAME)) {
            remoteDisplayName = j.getString(JSON_REMOTE_DISPNAME);
        }
        if(!j.isNull(JSON_IS_GROUP)) {
            isGroup = j.getBoolean(JSON_IS_GROUP);
        }
        if(!j.isNull(JSON_GLOO_MDNSTXT)) {
            gloomDNSTxt = j.getString(JSON_GLOO_MDNSTXT);
            addMDNSTxt(gloomDNSTxt);
        }
    }
    
    /**
     * A null argument does nothing. Text that does not parse is logged and ignored as a whole. A
     * wrongly typed value, such as a non-numeric port, stops parsing at that key, while keys
     * already read stay applied.
     */
    public void addMDNSTxt (String t) {
	if (t != null) {
		try {
		    JSONObject j = new JSONObject(t);
		    if(!j.isNull(JSON_GLOOVERSION)) {
		        glooVersion = j.getInt(JSON_GLOOVERSION);
		    }
		    if(!j.isNull(JSON_OSVERSION)) {
		        osVersion = j.getString(JSON_OSVERSION);
		    }
		    if(!j.isNull(JSON_GLOOGUID)) {
		        glooGUID = j.getString(JSON_GLOOGUID);
		    }
		    if(!j.isNull(JSON_DEVICEOS)) {
		        deviceOS = j.getString(JSON_DEVICEOS);
		    }
		    if(!j.isNull(JSON_PAIRINGURI)) {
		        pairingUri = j.getString(JSON_PAIRINGURI);
		    }
		    if(!j.isNull(JSON_PAIRINGCONFIRMATIONURI)) {
		        pairingConfirmationUri = j.getString(JSON_PAIRINGCONFIRMATIONURI);
		    }
	            if(!j.isNull(JSON_RECVURI)) {
		        recvUri = j.getString(JSON_RECVURI);
		    }
		    if(!j.isNull(JSON_SCHEME)) {
		        scheme = j.getString(JSON_SCHEME);
		    }
		    if(!j.isNull(JSON_AUTH)) {
		        auth = j.getString(JSON_AUTH);
		    }
		    if(!j.isNull(JSON_PORT)) {
		        port = j.getInt(JSON_PORT);
		    }
		    if(!j.isNull(JSON_NAME)) {
		    	name = j.getString(JSON_NAME);
		    }
		    if(!j.isNull(JSON_WIFISEND)) {
		    	wifiSend = j.getBoolean(JSON_WIFISEND);
		    }
		    if(!j.isNull(JSON_WIFIRECV)) {
		    	wifiRecv = j.getBoolean(JSON_WIFIRECV);
		    }
		    if(!j.isNull(JSON_VPNACTIVE)) {
		    	bVPNActive = j.getBoolean(JSON_VPNACTIVE);
		    }
		    if(!j.isNull(JSON_ISTV)) {
		    	isTV = j.getBoolean(JSON_ISTV);
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
    }

    public String toJSON() {
        StringBuffer s = new StringBuffer("{ ")
            .append("name:\"" + name)
            .append("\"");

        
        s.append(",IPAddr:" + ipAddr);
        s.append(",port:" + port);
        
        if(hostName != null) {
            s.append(",hostName:\"" + hostName + "\"");
        }
        
        if(remote != null) {
            s.append(",remote:\"" + remote + "\"");
        }
        if(remoteDisplayName != null) {
            s.append(",remoteDisplayName:\"" + remoteDisplayName + "\"");
        }
        // The nested block is written only when a text block was received or set. osVersion,
        // glooGUID and deviceOS are skipped when empty.
        if(gloomDNSTxt != null) {
            s.append(", gloomDNSTxt: { ");
            s.append(JSON_GLOOVERSION + ":" + glooVersion);
            if ((osVersion != null) && (osVersion.length() > 0)) {
    		s.append("," + JSON_OSVERSION + ":" + osVersion);            	
            }
            if ((glooGUID != null) && (glooGUID.length() > 0)) {
    		s.append("," + JSON_GLOOGUID + ":" + glooGUID);            	
            }
            if ((deviceOS != null) && (deviceOS.length() > 0)) {
    		s.append("," + JSON_DEVICEOS + ":" + deviceOS);
            }
            s.append("," + JSON_PAIRINGURI + ":\"" + pairingUri);
            s.append("\"," + JSON_PAIRINGCONFIRMATIONURI + ":\"" + pairingConfirmationUri);
            s.append("\"," + JSON_RECVURI + ":\"" + recvUri);
            s.append("\"," + JSON_SCHEME + ":" + scheme);
            s.append("," + JSON_AUTH + ":" + auth);
            s.append("," + JSON_PORT + ":" + port);
            s.append("," + JSON_WIFISEND + ":" + wifiSend);
            s.append("," + JSON_WIFIRECV + ":" + wifiRecv);
            s.append("," + JSON_VPNACTIVE + ":" + bVPNActive);
            s.append("," + JSON_ISTV + ":" + isTV);
            s.append("}\n");
        }		
        return s.append("}").toString();
    }
    /**
     * compares this device w/ a given device using IP address and friendly name
     * or hostname and friendly name
     * 
     * @param gd
     *            - object to compare to THIS gloo device
     */
    public boolean equals(Object gd) {
	// Two devices match when their names agree ignoring case and either their IP addresses or
	// their host names agree. A null IP address or host name on the other device skips that
	// branch.
	if (gd instanceof GlooDevice) {
	    if (gd == this) {
		return true;
	    }
	    GlooDevice newGd = (GlooDevice) gd;
	    if (newGd.getIpAddr() != null && newGd.getIpAddr().equalsIgnoreCase(this.ipAddr)
		    && newGd.getName().equalsIgnoreCase(this.name)) {
		return true;
	    } else if (newGd.getHostName() != null
		    	&& newGd.getHostName().equalsIgnoreCase(this.hostName) 
		    	&& newGd.getName().equalsIgnoreCase(this.name)) {
		return true;
	    }
	    return false;
	} else {
	    return false;
	}
    }
    
    public String getIpAddr() {
	return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
	this.ipAddr = ipAddr;
    }
    
    public String getOrigGlooTxt() {
	return gloomDNSTxt;
    }

    // GlooTxt specific to Android sharing
    public String getGlooTxtJSON() {
        // Unlike toJSON, always writes every field, including nulls, as text. GlooPairingTask
        // sends this string as the gloomDNSTxt query value. Only the URI paths and the name are
        // quoted.
        return new StringBuffer()
            .append("{ ")
            .append(JSON_GLOOVERSION + ":" + glooVersion)
            .append("," + JSON_OSVERSION + ":" + osVersion)
            .append("," + JSON_DEVICEOS + ":" + deviceOS)
            .append("," + JSON_PAIRINGURI + ":\"" + pairingUri)
            .append("\"," + JSON_PAIRINGCONFIRMATIONURI + ":\"" + pairingConfirmationUri)
            .append("\"," + JSON_RECVURI + ":\"" + recvUri)
            .append("\"," + JSON_SCHEME + ":" + scheme)
            .append("," + JSON_PORT + ":" + port)
            .append("," + JSON_AUTH + ":" + auth)
            .append("," + JSON_NAME + ":\"" + name + "\"")
            .append("," + JSON_VPNACTIVE + ":" + bVPNActive)
            .append("," + JSON_ISTV + ":" + isTV)
            .append(" }").toString();
    }

    /**
     * Carries only name, VPN and isTV. It is URL-encoded with the platform default charset, so
     * name "TV" with both flags false becomes %7Bname%3A%22TV%22%2CVPN%3Afalse%2CisTV%3Afalse%7D.
     */
    public String getGlooTxtJSONShortForm() {
        String r =  new StringBuffer("{")
            .append(JSON_NAME + ":\"" + name + "\"")
            .append("," + JSON_VPNACTIVE + ":" + bVPNActive)
            .append("," + JSON_ISTV + ":" + isTV)
            .append("}").toString();

        return URLEncoder.encode(r);

    }
    public void setOrigGlooTxt (String t) {
	gloomDNSTxt = t;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public int getPort() {
	return port;
    }

    public void setPort(int port) {
	this.port = port;
    }

    public String getHostName() {
	return hostName;
    }

    public void setHostName(String hostName) {
	// Null leaves the current host name in place, and so does a value containing an IPv4 address.
	if (hostName == null) {
	    return;
	}
	if (!pattern.matcher(hostName).find()) {
	    this.hostName = hostName;
	}
    }
    
    public MyIpAddr getWorkingIpAddr() {
        return workingIpAddr;
    }
    
    public void setWorkingIpAddr(MyIpAddr workingIpAddr) {
        this.workingIpAddr = workingIpAddr;
    }

    public String getGlooGUID() {
        return glooGUID;
    }

    public void setGlooGUID(String glooGUID) {
        this.glooGUID = glooGUID;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isWifiSend() {
        return wifiSend;
    }

    public void setWifiSend(boolean wifiSend) {
        this.wifiSend = wifiSend;
    }

    public boolean isWifiRecv() {
        return wifiRecv;
    }

    public void setWifiRecv(boolean wifiRecv) {
        this.wifiRecv = wifiRecv;
    }

    public boolean isVPNActive() {
        return bVPNActive;
    }

    public void setVPNActive(boolean b) {
        this.bVPNActive = b;
    }

    public boolean isTV() { return isTV; }

    public void setTV(boolean b) { this.isTV = b; }

    /** 
     * getExternalPairingUri - gets the gloo scheme URI used to generate the QR code
     */
    public String getExternalPairingUri() {
        return "gloo://" + getIpAddr() 
            + ":" + getPort() 
            + getPairingUriPath() 
            + "?gloomDNSTxt=" + getGlooTxtJSONShortForm();
    }
    
    public String getPairingUrl(boolean useIpAddr) {
        if((hostName != null) && (!useIpAddr)
                && ((versionBelowMallow == false) || hostName.contains("_") == false)) {
    	Log.d(TAG, "2 " + this.hostName); 
    	return scheme + "://" + hostName 
                + ":" + port 
                + pairingUri;
        }

	Log.d(TAG, "1 " + this.ipAddr); 
        return scheme + "://" + ipAddr 
                + ":" + port 
                + pairingUri;
    }
    
    /**
     * Same host-or-IP rule as getPairingUrl, ending in the receive path.
     */
    public String getSharingUrl(boolean useIpAddr) {
        if((hostName != null) && (!useIpAddr) 
                && ((versionBelowMallow == false) || hostName.contains("_") == false)) {
            return scheme + "://" + hostName 
                + ":" + port 
                + recvUri;
        }

        return scheme + "://" + ipAddr 
                + ":" + port 
                + recvUri;
    }
    
    /**
     * Same host-or-IP rule, ending in "/" so the request reaches the server root.
     */
    public String getPingUrl(boolean useIpAddr) {
        if((hostName != null) && (!useIpAddr) 
                && ((versionBelowMallow == false) || hostName.contains("_") == false)) {
            return scheme + "://" + hostName 
                    + ":" + port 
                    + "/";
        }

        return scheme + "://" + ipAddr 
                + ":" + port 
                + "/";
    }

    /**
     * Same host-or-IP rule, ending in the pairing confirmation path.
     */
    public String getPairingConfirmationUrl(boolean useIpAddr) {
        if((hostName != null) && (!useIpAddr) 
                && ((versionBelowMallow == false) || hostName.contains("_") == false)) {
            return scheme + "://" + hostName 
                + ":" + port 
                + pairingConfirmationUri;
        }

        return scheme + "://" + ipAddr 
                + ":" + port 
                + pairingConfirmationUri;
    }

    public String getPlaybackNotificationUrl() {
        // Has no useIpAddr flag, so a usable host name is always preferred.
        if((hostName != null) && ((versionBelowMallow == false) || hostName.contains("_") == false)) {
            return scheme + "://" + hostName 
                    + ":" + port 
                    + playbackConfirmationUri;
        }

        return scheme + "://" + ipAddr 
                    + ":" + port 
                    + playbackConfirmationUri;
    }

    public boolean isPairPending() {
        return pairPending;
    }

    public void setPairPending(boolean pairPending) {
        this.pairPending = pairPending;
        Log.d(TAG, "  PairPending is set for " + this.name);
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String v) {
        osVersion = v;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * @return the glooVersion
     */
    public int getGlooVersion() {
        return glooVersion;
    }

    /**
     * @param glooVersion the glooVersion to set
     */
    public void setGlooVersion(int glooVersion) {
        this.glooVersion = glooVersion;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getRemoteDisplayName() {
        // Falls back to the remote value when no display name is set.
        if(remoteDisplayName == null) {
            return remote;
        }
        
        return remoteDisplayName;
    }

    public void setRemoteDisplayName(String name) {
        this.remoteDisplayName = name;
    }
    
    public void setNotifyPairingConfirmationCallBack(PairingParentActivity psa) {
	this.psa = psa;
    }
    public PairingParentActivity getNotifyPairingConfirmationCallBack() {
	return psa;
    }

    /**
     * Orders devices by name, case-sensitively. A null argument sorts this device first by
     * returning -1.
     */
    public int compareTo(GlooDevice other) {
        if (other != null && (other instanceof GlooDevice)) {
            return this.name.compareTo(other.getName());
        } else {
            return -1;
        }
    }
    
    /**
     * Returns null when no best address is known or when any step but the host lookup throws.
     * Lookup failures are printed and do not stop the build. With attemptLookup the lookup runs in
     * the background, so its host name and name suffix arrive after this returns.
     */
    public static GlooDevice selfie(Context c, boolean attemptLookup) {
        // Without a best address from CommsUtil, no device is built.
        if(CommsUtil.bestAddr == null) {
            return null;
        }

        GlooDevice g = new GlooDevice();
        try {
		try {
		    if(!attemptLookup) {
			// In the synchronous path, the best interface is refreshed before its host name is
			// resolved. setHostName then discards a result that contains an IPv4 address. Unlike
			// the background lookup, this path does not add " @ host" to the name.
			CommsUtil.getBestNetworkInterface(c);
			g.setHostName(CommsUtil.bestAddr.resolveHostName());
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
            
            g.setPort(DEFAULT_PORT);
            g.setGlooVersion(GLOO_VERSION);
            g.setName(CommsUtil.bestAddr.getCompositeHostName());
            g.setIpAddr(CommsUtil.bestAddr.getStringIpAddr());
            // the lookup reads the IP address and adds to the name, so it starts once both are set
            if(attemptLookup) {
                lookupHostName(g, c, true);
            }

	    // "Shared prefs" specific to android implementation:
	    mPrefs = c.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
	    // The GUID is set only when one was stored earlier; otherwise it stays null and toJSON
	    // omits it.
	    String test = mPrefs.getString("GlooGUID", null);
	    if(test != null) {
	    	g.setGlooGUID(test);
	    }
	    g.setDeviceOS("Android");

	    g.setOsVersion(Build.VERSION.RELEASE);
	    
	    // By default sending is on and both receive modes are off; receiving counts as on if
	    // either the manual or the automatic setting is on.
	    boolean sendSetting = mPrefs.getBoolean("sendSetting", true);
	    boolean recvManualSetting = mPrefs.getBoolean("recvManualSetting", false);
	    boolean recvAutoSetting = mPrefs.getBoolean("recvAutoSetting", false);
	    g.setWifiSend(sendSetting);
	    g.setWifiRecv(recvManualSetting || recvAutoSetting);
	    // See if this is an Android TV device
	    boolean bIsTV = CommsUtil.isAndroidTVDevice(c);
	    g.setTV(bIsTV);
	    // if we have a VPN established make sure we know about it
	    g.setVPNActive(CommsUtil.VPNDetected);

	    // Gives the text block a non-null value, which makes toJSON write the nested block. The
	    // value is the OS string, not JSON.
	    g.setOrigGlooTxt(g.getDeviceOS());
            return g;
	} catch (Exception e) {
	    // Any failure after the address check discards the partly built device.
	    return null;

	}
    }
    
    /**
     * Does nothing while WiFi Direct is connected. Otherwise the lookup runs as an AsyncTask, so
     * its results land after this returns.
     */
    public static void lookupHostName(GlooDevice g, Context c, boolean selfie) {
        // Don't lookup hostnames while WiFi Direct is active
        if(CommsUtil.isWifiDirectConnected()) {
            return;
        }
        
        // The inner task class needs an enclosing instance, so it is created through g.
        LookUpHostName task = g.new LookUpHostName(c, g, selfie);
        task.execute(g);
    }

    /**
     * Does a reverse lookup of the device's IP address in the background. When the result is not
     * an address, it stores it as the host name and appends " @ name" to the display name.
     */
    private class LookUpHostName extends AsyncTask<GlooDevice, Void, String> {
	Context c;
	String msg = null;

	GlooDevice  g;
	boolean selfie = false;

	public LookUpHostName(Context c, GlooDevice g, boolean selfie) {
	    this.c = c;
	    this.g = g;
	    this.selfie = selfie;
	}

	@Override
	protected String doInBackground(GlooDevice... g) {
		InetAddress addr = null;
		String ip = null;
		try {
			ip = g[0].getIpAddr();
			try {
				// For an IP literal, getByName does no lookup. The following getHostName does the
				// reverse lookup and returns the address text when that fails, which the IPv4
				// check then rejects.
				addr = InetAddress.getByName(ip);
				String n = addr.getHostName();
				if (!IPV4PATTERN.matcher(n).find()) {
                	g[0].setHostName(n);
                	g[0].setName(g[0].getName() + " @ " + n);
            	}
			} catch (UnknownHostException e) {
				// If we don't find it then sadly we will move on
			}
		} catch (Exception e) {
			msg = e.toString();
			Log.printStackTrace(TAG, e);
		}
	    // Null when the lookup ran without an unexpected exception.
	    return msg;
	}

	@Override
	protected void onPostExecute(String result) {
	    // For the local device, the IP address from bestAddr is applied again on the UI thread
	    // once the lookup has finished.
	    if (selfie) {
		g.setIpAddr(CommsUtil.bestAddr.getStringIpAddr());
	    }		
	}
    }
    
    /**
     * Returns the path only, e.g. "/pair"; getExternalPairingUri joins it to address and port.
     */
    public String getPairingUriPath() {
        return pairingUri;
    }

    public void setPairingUriPath(String pairingUri) {
        this.pairingUri = pairingUri;
    }

    public void setPairedByQR(boolean pairedByQR) {
        this.pairedByQR = pairedByQR;
    }

    public boolean isPairedByQR() {
        return pairedByQR;
    }
}
