package com.prirotra.gloo.launch;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.prirotra.gloo.BundleWrapper;
import com.prirotra.gloo.CommsUtil;
import com.prirotra.gloo.HttpEntityProgressWrapper;
import com.prirotra.gloo.MainActivity;
import com.prirotra.gloo.ReceiveLocalIntent;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.ShareableDevice;
import com.prirotra.gloo.SimpleMimeReader;
import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.bluetooth.BTRequest;
import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAppList implements Parcelable {


    /**
     * JSON keys read by the string constructor: name, IPAddr, port and remote come from the
     * top-level object, while scheme, launchUri and queryUri come from the nested mDNS TXT object.
     */
    public static final String JSON_LAUNCHURI = "launchUri";
    public static final String JSON_SCHEME = "scheme";
    public static final String JSON_QUERYURI = "queryUri";
    public static final String JSON_NAME = "name";
    public static final String JSON_IP_ADDR = "IPAddr";
    public static final String JSON_PORT = "port";
    public static final String JSON_REMOTE = "remote";

    /**
     * Key whose value is itself a JSON string, so the constructor parses it a second time to reach
     * the version, GUID, OS and URL keys.
     */
    public static final String JSON_GLOO_MDNSTXT = "gloomDNSTxt";
    public static final String JSON_GLOOVERSION = "GlooVersion";
    public static final String JSON_OSVERSION = "OSVersion";
    public static final String JSON_GLOOGUID = "GlooGUID";
    public static final String JSON_DEVICEOS = "deviceOS";

    /**
     * The type selects the path in launchApp: JSON_GLOO_DEVICE launches over HTTP, SHARABLE_DEVICE
     * looks the device up by name and uses Bluetooth.
     */
    public enum OBJECT_TYPE {JSON_GLOO_DEVICE, SHARABLE_DEVICE};
    OBJECT_TYPE type = OBJECT_TYPE.JSON_GLOO_DEVICE;

    /**
     * Kept when the JSON has no port key; writeToParcel stores the port, so a value read from JSON
     * survives a parcel round trip.
     */
    int port = DEFAULT_PORT;
    public static final int DEFAULT_PORT = 6100;

    String name;
    String ipAddr;
    /**
     * Defaults for the pieces of the launch and query URLs; each can be replaced by a value in the
     * mDNS TXT data.
     */
    String launchUri = "/launch";
    String queryUri = "/query";
    String scheme = "http";
    String remote = null;
    /**
     * appListJSON is the raw source and appList is rebuilt from it by setAppListJSON; appList
     * stays null until a non-null array is set.
     */
    JSONArray appListJSON;
    ArrayList<AppInfo> appList;
    boolean remoteDeviceIsActive = false;
    boolean remoteDeviceLaunchEnabled = false;
    /**
     * Set by setAppListJSON and cleared when read through hasBeenUpdated(), so each new list is
     * reported once.
     */
    boolean hasBeenUpdated = false;


    /**
     * Receives the HTTP launch result in onPostExecute; it has to be set through
     * setLaunchResultCallBack before an HTTP launch finishes.
     */
    GlooDeviceItemDetailFragment frag;

    /**
     * Only the name is copied; launchApp later finds the live device again by this name in
     * SharableDeviceActiveList, and ipAddr stays null.
     */
    public RemoteAppList(ShareableDevice device)
    {
        this.name = device.getDeviceName();
        this.type = OBJECT_TYPE.SHARABLE_DEVICE;
    }


    public RemoteAppList(String body) throws JSONException {
        JSONObject object = new JSONObject(body);
        this.type = OBJECT_TYPE.JSON_GLOO_DEVICE;

        if( object.has(JSON_NAME))
            this.name = object.getString(JSON_NAME);
        if( object.has(JSON_IP_ADDR))
            this.ipAddr = object.getString(JSON_IP_ADDR);
        if( object.has(JSON_PORT))
            this.port = object.getInt(JSON_PORT);
        if( object.has(JSON_REMOTE))
            this.remote = object.getString(JSON_REMOTE);

        if( object.has(JSON_GLOO_MDNSTXT))
        {
            String txtDataStr = object.getString(JSON_GLOO_MDNSTXT);

            JSONObject txtDataJSON = new JSONObject(txtDataStr);
            if( txtDataJSON.has(JSON_GLOOVERSION))
            {
                int glooVersion = txtDataJSON.getInt(JSON_GLOOVERSION);
            }
            if( txtDataJSON.has(JSON_OSVERSION))
            {
                String osVersion = txtDataJSON.getString(JSON_OSVERSION);
            }
            if( txtDataJSON.has(JSON_GLOOGUID))
            {
                String glooGUID = txtDataJSON.getString(JSON_GLOOGUID);
            }
            if( txtDataJSON.has(JSON_DEVICEOS))
            {
                String deviceOS = txtDataJSON.getString(JSON_DEVICEOS);
            }

            if( txtDataJSON.has(JSON_SCHEME))
            {
                this.scheme = txtDataJSON.getString(JSON_SCHEME);
            }
            if( txtDataJSON.has(JSON_LAUNCHURI))
            {
                this.launchUri = txtDataJSON.getString(JSON_LAUNCHURI);
            }
            if( txtDataJSON.has(JSON_QUERYURI))
            {
                this.queryUri = txtDataJSON.getString(JSON_QUERYURI);
            }

        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either method
     * has to be matched in the other; the flag byte says whether an app-list string follows.
     */
    protected RemoteAppList(Parcel in) throws JSONException {
        name = in.readString();
        type =OBJECT_TYPE.valueOf(in.readString());
        ipAddr = in.readString();
        port = in.readInt();
        launchUri = in.readString();
        scheme = in.readString();
        remote = in.readString();
        if(in.readByte() != 0)
            this.appListJSON = new JSONArray(in.readString());
        else
            this.appListJSON = null;
        // Going through setAppListJSON rebuilds appList and sets hasBeenUpdated whenever a list
        // was stored.
        setAppListJSON(appListJSON);
    }



    public String toString(){ return name;};

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRemote() {
        return remote;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    public void setLaunchUri(String launchUri) {
        this.launchUri = launchUri;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getQueryUri() {
        return queryUri;
    }

    public OBJECT_TYPE getType() {
        return type;
    }

    public void setType(OBJECT_TYPE type) {
        this.type = type;
    }

    public void setQueryUri(String queryUri) {
        this.queryUri = queryUri;
    }

    public ArrayList<AppInfo> getAppList() {
        return appList;
    }

    public JSONArray getAppListJSON() {
        return appListJSON;
    }

    /**
     * A null array is stored and returns early, leaving the previous appList and the update flag
     * as they were. An entry that fails getString or AppInfo parsing is logged and skipped, so
     * appList can be shorter than the array.
     */
    public void setAppListJSON(JSONArray appListJSON) {

        this.appListJSON = appListJSON;
        if( appListJSON == null)
            return;

        hasBeenUpdated = true;

        appList = new ArrayList<AppInfo>();
        for( int i = 0; i < appListJSON.length(); i++)
        {
            try {
                AppInfo info = new AppInfo(this, appListJSON.getString(i));
                appList.add(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public boolean isRemoteDeviceActive() {
        return remoteDeviceIsActive;
    }

    public void setRemoteDeviceIsActive(boolean remoteDeviceIsActive) {
        this.remoteDeviceIsActive = remoteDeviceIsActive;
    }

    public boolean isRemoteDeviceLaunchEnabled() {
        return remoteDeviceLaunchEnabled;
    }

    public void setRemoteDeviceLaunchEnabled(boolean remoteDeviceLaunchEnabled) {
        this.remoteDeviceLaunchEnabled = remoteDeviceLaunchEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor; a null app list is written as a single 0
        // byte with no string after it.
        dest.writeString(name);
        dest.writeString(type.name());
        dest.writeString(ipAddr);
        dest.writeInt(port);
        dest.writeString(launchUri);
        dest.writeString(scheme);
        dest.writeString(remote);

        if( appListJSON == null)
            dest.writeByte((byte)0x00);
        else
        {
            dest.writeByte((byte)0x01);
            dest.writeString(appListJSON.toString());
        }

    }

    /**
     * createFromParcel returns null when the stored app-list string no longer parses as a JSON
     * array.
     */
    public static final Creator<RemoteAppList> CREATOR = new Creator<RemoteAppList>() {
        @Override
        public RemoteAppList createFromParcel(Parcel in) {
            try {
                return new RemoteAppList(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public RemoteAppList[] newArray(int size) {
            return new RemoteAppList[size];
        }
    };

    /**
     * Returns false only when there is no app or package name; otherwise it returns true at once,
     * even when no request goes out, and the HTTP outcome arrives later through frag.
     */
    public boolean launchApp(GlooDeviceItemDetailFragment fragment, AppInfo appToLaunch, boolean longpressLaunch,
                             ProgressDialog progress) {

        if( appToLaunch == null || appToLaunch.getPkgName() == null)
            return false;

        if( this.getType() == OBJECT_TYPE.JSON_GLOO_DEVICE) {
            LaunchRemoteApp runner = new LaunchRemoteApp(fragment.getActivity(), this, appToLaunch, longpressLaunch, progress);
            runner.execute();
        }
        else if( this.getType() == OBJECT_TYPE.SHARABLE_DEVICE) {
            ShareableDevice dev = SharableDeviceActiveList.getDeviceByName(this.getName());

            // A sharable device that is not found or is not Bluetooth leaves this branch doing
            // nothing.
            if( dev != null && dev.isBluetooth()) {

                ShareHandler shareHandler = new ShareHandler(fragment);
                BTRequest request = new BTRequest(BTRequest.BT_REQUEST_TYPE.GET_LAUNCH_APP, shareHandler);
                // The progress dialog and activity context are attached to the request only for a
                // long-press launch.
                if (longpressLaunch) {
                    request.setLongPress(progress);
                    request.setLaunchContext(fragment.getActivity());
                }
                request.setAppName(appToLaunch.getPkgName());
                BTDeviceManager manager = BTDeviceManager.getInstance();
                if( manager != null)
                    manager.performRequest((BluetoothDevice) dev.getBackingObject(), request);
            }
        }

        return true;
    }
    /**
     * Static, so one message is shared by every instance: doInBackground writes it on the worker
     * thread and onPostExecute reads it on the UI thread.
     */
    static String msg = "Launch Completed OK";
    /**
     * Performs one HTTP launch off the UI thread and returns the HTTP status code, -1 when the
     * connection was refused, or -2 on a protocol error.
     */
    private class LaunchRemoteApp extends AsyncTask<Void, Void, Integer> {

        private String TAG;

        RemoteAppList device;
        AppInfo app;
        boolean longPress = false;
        ProgressDialog progress = null;
        int result;

        FragmentActivity parent;

        public LaunchRemoteApp(FragmentActivity c, RemoteAppList device, AppInfo app, boolean longpressLaunch,
                               ProgressDialog progress) {
            this.device = device;
            this.app = app;
            this.parent = c;
            this.longPress = longpressLaunch;
            this.progress = progress;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String encodedPkg = Uri.encode(app.getPkgName());
            String launchUrl = device.getScheme()+"://" + device.getIpAddr() + ":" + device.getPort() + device.getLaunchUri() + "/?app=" + encodedPkg;

            if( longPress)
                launchUrl += "&longPress=true";

            BasicHttpParams httpParams = new BasicHttpParams();
            // Connect and read each time out after 5000 ms, so an unreachable device fails in
            // about five seconds per phase.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet();
            request.setURI(URI.create(launchUrl));

            try
            {
                HttpResponse httpResponse = httpClient.execute(request);
                Log.d("LAUNCH",launchUrl + ", response is " + httpResponse.getStatusLine().getStatusCode());
                result = httpResponse.getStatusLine().getStatusCode();
                // Statuses 200 through 202 count as success.
                if( result >= HttpStatus.SC_OK && result <= HttpStatus.SC_ACCEPTED)
                {
                    // A plain launch only sets the message and starts the remote-control app named
                    // by remote; the response body is not read.
                    if( !longPress)
                    {
                        setLaunchMsg("Launch Completed OK");
                        ReceiveLocalIntent.launchRemoteControlApp(parent.getApplicationContext(), device.getRemote());
                    }
                    else
                    {
                        InputStream istream;
                        HttpEntity entity = httpResponse.getEntity();

                        Header ct = entity.getContentType();
                        long totalLength = entity.getContentLength();
                        istream = entity.getContent();
                        SimpleMimeReader smr;

                        // Progress is reported only when the server states a positive length and a
                        // dialog was passed in.
                        if(totalLength >= 1  && progress != null) {

                            HttpEntityProgressWrapper.ProgressListener listener = new HttpEntityProgressWrapper.ProgressListener() {
                                int lastValue = 0;
                                @Override
                                public void transferred(final float num) {
                                    // Throttles UI updates to steps of at least 2.5: with
                                    // lastValue 10, calls with 11 or 12 return early, 12.5 is
                                    // posted and stored as 12, so the next post needs 14.5. The
                                    // update is handed to runOnUiThread because this listener runs
                                    // on the download thread.
                                    if( num < lastValue + 2.5f)
                                        return;

                                    lastValue = (int)num;
                                    parent.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if( progress != null)
                                                progress.setProgress(lastValue );
                                        }
                                    });

                                }
                            };

                            smr = new SimpleMimeReader(istream, ct, listener, totalLength);
                        }
                        else {
                            smr = new SimpleMimeReader(istream, ct);
                        }

                        String type = SimpleMimeReader.getHeaderValue(smr.getMessageHeader(), "content-type");
                        Log.d(TAG, "CONTENT-TYPE: " + type);

                        // Only the first MIME part is examined, and its name header must equal
                        // "file", ignoring case, for anything to be saved.
                        smr.nextPart();
                        Log.d(TAG, "TYPE: " + smr.getPartType());
                        String partName = SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), "name");
                        if (partName != null && "file".equalsIgnoreCase(partName)) {
                            File rootDir = null;
                            // partName now holds the part's filename, which becomes the file name
                            // under Downloads.
                            partName = SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), "filename");

                            boolean pathValidated = true;
                            rootDir = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS).getPath());

                            String dir = Environment.DIRECTORY_DOWNLOADS;
                            if( dir != null)
                            {
                                // The directory is created if it is missing; if that fails,
                                // pathValidated is cleared with a message, but the file path is
                                // still built below.
                                if(!rootDir.exists())
                                {
                                    rootDir.mkdirs();
                                    if( !rootDir.exists() || !rootDir.canWrite())
                                    {
                                        pathValidated = false;
                                        msg = "Trouble writing to Downloads directory " + rootDir.getCanonicalPath();
                                    }
                                }
                            }
                            else
                            {
                                pathValidated = false;
                                msg = "Trouble writing to Downloads directory. System environment variable was empty.";
                            }

                            boolean okToInstall = true;
                            File apkFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS).getPath()  + "/" + partName);

                            String fileCanonicalPath = apkFile.getAbsolutePath();

                            // The null test comes first, so isWithinDirectory never sees a missing
                            // name; names that resolve outside Downloads, such as "../x.apk", are
                            // refused and nothing is written.
                            if( partName == null || !isWithinDirectory(rootDir, apkFile))
                            {
                                pathValidated = false;
                                msg = "Invalid file name received: " + partName;
                            }
                            else
                            {
                                // getPartData streams the part body into the new file.
                                FileOutputStream fos = new FileOutputStream(apkFile);
                                smr.getPartData(fos);
                            }
                            istream.close();

                            // Before Android O the global unknown-sources setting must equal 1;
                            // from O on, the app's own install permission is checked. Either
                            // refusal opens the matching settings screen and skips the install.
                            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            {
                                try {
                                    int unknownSourceSetting = Settings.Secure.getInt(parent.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);

                                    if( unknownSourceSetting != 1)
                                    {
                                        okToInstall = false;
                                        parent.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                        msg = "Install Apps from Unknown Sources must be enabled before installing an APK file";
                                    }
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                if(! parent.getPackageManager().canRequestPackageInstalls() )
                                {
                                    okToInstall = false;
                                    parent.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:com.prirotra.gloo")));
                                    msg = "Install Apps from Unknown Sources must be enabled before installing an APK file";
                                }
                            }

                            // The install view opens only when the file was saved and installs are
                            // allowed; the message then becomes "APK download complete."
                            if( pathValidated && okToInstall)
                            {
                                //create intent to launch new activity,
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                Uri apkURI;

                                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                    apkURI = Uri.parse("file://" + fileCanonicalPath);
                                else {


                                    File requestFile = new File(fileCanonicalPath);

                                    // get a URI visible to the launching activity
                                    apkURI = FileProvider.getUriForFile(parent, "com.prirotra.gloo.generic_file_provider", requestFile);
                                }

                                intent.setDataAndType(apkURI, "application/vnd." +
                                        "android.package-archive");
                                LaunchRemoteApp.this.parent.startActivity(intent);
                                msg = "APK download complete.";
                            }
                        }
                    }
                }
                else if( result == HttpStatus.SC_NOT_IMPLEMENTED)
                {
                    setLaunchMsg("Device not accepting launch requests. Check settings on Remote Device.");
                }
                else {
                    setLaunchMsg("Launch failed. HttpStatus=" + result);
                }

            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                result = -2;
                setLaunchMsg("Launch failed. Exception=" + e.toString());
            }
            catch (IOException e) {
                // A refused connection returns -1 with a hint that the server may not be running;
                // any other I/O failure is logged and result keeps its earlier value.
                if (e instanceof HttpHostConnectException && e.toString().contains("refused"))
                {
                    result = -1;
                    setLaunchMsg("Launch failed. Remote Air-Share server may not be running. ");
                }
                else {
                    e.printStackTrace();
                    setLaunchMsg("Launch failed. Exception=" + e.toString());
                }
            }
            finally {
                // Runs on every path, including exceptions, so the client's connections are
                // released after each attempt.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }


        @Override
        protected void onPostExecute(Integer integer) {

            // Runs on the UI thread: hands the code and the shared message to the fragment, then
            // fires a launch_from event labelled with device name, package and message.
            frag.launchResultCallBack(integer, getLaunchMsg());
            MainActivity.fireEvent( parent, "launch_from", new BundleWrapper().
                    putString("action", CommsUtil.getDeviceName(parent)).
                    putString("label", device.getName() + ":" + app.getPkgName() + ":" + msg).
                    putLong("code", integer));

        }
    }

    public static void setLaunchMsg(String str)
    {
        msg = str;
    }

    /**
     * Compares canonical paths so ".." and symbolic links are resolved first; appending the
     * separator stops a sibling from matching, e.g. /sdcard/Download2/a fails the prefix
     * /sdcard/Download/.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    public static String getLaunchMsg()
    {
        return msg;
    }

    /**
     * Read-and-clear: returns true once after each non-null setAppListJSON, then false until the
     * next one.
     */
    public boolean hasBeenUpdated() {

        boolean hab = hasBeenUpdated;
        hasBeenUpdated = false;
        return hab;
    }

    public void setLaunchResultCallBack(GlooDeviceItemDetailFragment frag) {
        this.frag = frag;
    }
}
