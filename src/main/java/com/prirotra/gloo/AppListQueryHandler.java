/*
 * Answers HTTP requests for the list of installed user applications and for their icons, but only
 * to clients whose address PairedList reports as paired. handle first checks the remote address
 * and sets the shared code, msg and text fields. A GET that passes and does not name a .png gets a
 * JSON array from retrieveAppList, whose iconURL entries point back to this handler. A .png
 * request gets that package's icon rendered into a temporary PNG file. Denied, failed or non-GET
 * requests get the text and status chosen during the check.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListQueryHandler implements HttpRequestHandler {

    // JSON Node names
    public static final String JSON_APP_NAME = "appName";
    public static final String JSON_APPDISP_NAME = "appDispName";
    public static final String JSON_ICON_URL = "iconURL";

    private Context context = null;
    private String TAG = "PairingHandler";

    /**
     * These are initial values only, because handle overwrites msg, text and code at the start of
     * every request.
     */
    String msg = "{{appDispName:\"Empty List\",appName:\"empty.list\", iconURL:\"\"}}";
    String text = msg;
    int code = HttpStatus.SC_OK;

    public AppListQueryHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(final HttpRequest request, final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {
        // deny is 1 when the request must be refused and 0 otherwise; both the pairing check and
        // its catch assign it, so it is always set before use below.
        int deny;
        msg = "Air-Share Query Complete.";
        text = "Air-Share Query Complete.";
        code = HttpStatus.SC_OK;

        try {
            final HttpInetConnection conn = (HttpInetConnection) context
                    .getAttribute(ExecutionContext.HTTP_CONNECTION);
            InetAddress remoteip = conn.getRemoteAddress();
            Log.d(TAG, "\n\nreceived AppListQuery request: "
                    + request.getRequestLine() + ", from IP "
                    + remoteip.getHostAddress());

            // PairedList is initialised with the stored Context before every lookup, and then the
            // client's address from the connection in the HTTP context decides access.
            PairedList.init(this.context);
            deny = PairedList.isPaired(remoteip) ? 0 : 1;

            if (deny == 1) {
                Log.d(TAG, "AppListQuery request forbidden. Not paired. ");
                code = HttpStatus.SC_FORBIDDEN;
                msg = "Permission denied. You are no longer paired with this device. If your IP address "
                        + "has changed you must re-pair.";
                text = msg;
            }
        } catch (Exception e) {
            // Any failure during the check, such as a missing connection attribute, refuses the
            // request with status 500 and the exception text as the message.
            Log.d(TAG, "SHARE request forbidden. Exception in security checks. ");
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            msg = "The web server had an error. " + e.toString();
            text = msg;
            deny = 1;
        }

        if (deny != 1 && "GET".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            String uri = request.getRequestLine().getUri();
            // Keeps the last path segment with its leading slash: for
            // "/query/com.example.notes.png" url is "/com.example.notes.png", which takes the icon
            // branch, while "/query" stays "/query" and gets the app list.
            String url = uri.substring(uri.lastIndexOf("/"));
            if (url == null || !url.endsWith(".png") ) {
                response.setStatusCode(code);
                response.setReasonPhrase(msg);
                response.setHeader("Content-Type", "text/html");
                try {
                    String s = retrieveAppListAsString(this.context);
                    // The JSON array is written as the body; a JSONException while building it
                    // turns the response into a 500 with the exception text.
                    response.setEntity(createStringEntity(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    response.setReasonPhrase(e.toString());
                }
            } else {
                // A null file means the package or its icon could not be found, which is answered
                // with 404 and a short text body.
                File f = retrieveIconAsFile(this.context, url);
                if (f == null) {
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    response.setEntity(createStringEntity("No icon for " + url));
                } else {
                    response.setEntity(new FileEntity(f, "image/png"));
                    response.setStatusCode(HttpStatus.SC_OK);
                }
            }
        } else {
            response.setStatusCode(code);
            response.setReasonPhrase(msg);
            response.setHeader("Content-Type", "text/html");
            response.setEntity(createStringEntity(text));
        }
    }

    /**
     * The text is encoded as UTF-8 only when the entity is written out; flush pushes the writer's
     * buffered bytes into the stream, and the stream is not closed here.
     */
    private HttpEntity createStringEntity(final String txt) {
        return new EntityTemplate(new ContentProducer() {
            public void writeTo(final OutputStream outs) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(
                        outs, "UTF-8");
                writer.write(txt);
                writer.flush();
            }
        });
    }

    private File retrieveIconAsFile(Context context, String url) {
        File returnFile = null;
        try {
            // The package name sits between the last slash and the last ".png", so
            // "/com.example.notes.png" yields "com.example.notes"; an unknown name makes
            // getPackageInfo throw, which ends in null.
            String pkgName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".png"));

            PackageManager packageManager = context.getPackageManager();
            PackageInfo pInfo = packageManager.getPackageInfo(pkgName, 0);
            Drawable icondrawable = packageManager.getApplicationIcon(pInfo.applicationInfo);
            // Any drawable (adaptive icons too) is drawn into a bitmap of its own size.
            Bitmap iconbitmap = Bitmap.createBitmap(Math.max(1, icondrawable.getIntrinsicWidth()),
                    Math.max(1, icondrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            // Math.max keeps both sizes at 1 or more because getIntrinsicWidth and
            // getIntrinsicHeight return -1 for drawables with no natural size, which createBitmap
            // would reject.
            icondrawable.setBounds(0, 0, iconbitmap.getWidth(), iconbitmap.getHeight());
            icondrawable.draw(new Canvas(iconbitmap));
            // A new file is created in the app cache directory for each request, prefixed with the
            // package name; createTempFile needs a prefix of at least three characters.
            returnFile = File.createTempFile(pkgName, ".png", context.getCacheDir());
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(returnFile);
                // Compression errors are printed and do not clear returnFile, and the finally
                // block closes the stream whether or not writing succeeded.
                iconbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // unknown package or icon not available: no file
        }
        return returnFile;
    }

    private String retrieveAppListAsString(Context context) throws JSONException {
        return retrieveAppList(context).toString();
    }

    /**
     * Static, so it needs only a Context. Each entry holds the package name, the label and an
     * iconURL of the form "/query/<package>.png", which handle serves through retrieveIconAsFile.
     * System packages are left out, and the order is by label ignoring case.
     */
    public static JSONArray retrieveAppList(Context context) throws JSONException {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager
                .getInstalledPackages(PackageManager.GET_PERMISSIONS);
        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo p1, PackageInfo p2) {
                return packageManager.getApplicationLabel(p1.applicationInfo).toString().compareToIgnoreCase(packageManager.getApplicationLabel(p2.applicationInfo).toString());
            }
        });

        JSONArray appList = new JSONArray();
        for (PackageInfo pi:packages) {
            if (!isSystemPackage(pi)) {
                JSONObject jsonApp = new JSONObject();
                jsonApp.put(AppListQueryHandler.JSON_APP_NAME, pi.packageName);
                jsonApp.put(AppListQueryHandler.JSON_APPDISP_NAME, packageManager
                        .getApplicationLabel(pi.applicationInfo).toString());
                jsonApp.put(AppListQueryHandler.JSON_ICON_URL, "/query/" + pi.packageName + ".png");
                appList.put(jsonApp);
            }
        }
        return appList;
    }

    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

}
