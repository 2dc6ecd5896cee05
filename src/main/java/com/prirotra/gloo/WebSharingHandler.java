/*
 * Serves HTTP requests for the sharing web server. handle() reads the peer address and any Range
 * header, then checks the caller against a pairing list picked by the share type. Paired requests
 * go to one GET helper (QR share, long-poll download, cast, app list, file list or home page), or
 * a posted multipart intent is decoded. GET helpers write their own status and entity and handle()
 * returns. Every other path ends in a text/html body built from the msg, text and code fields,
 * which handle() resets per request. parseRange must run before processRangeRequest, which reads
 * the rangeStart and rangeEnd it stores.
 */
package com.prirotra.gloo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.prirotra.gloo.chromecast.PackageCastableMedia;
import com.prirotra.gloo.debug.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mutable fields below pass per-request results between handle() and its helpers instead of
 * being passed as arguments, so they hold only the latest request's values.
 */
public class WebSharingHandler implements HttpRequestHandler  {

    /**
     * Reason phrase and body text for the fallback response; handle() resets both to this value at
     * the start of every request.
     */
    String msg = "Air-Share Complete." ;
    String text = msg;
    /**
     * Status used by the fallback response and by helpers that call setStatusCode(code); it stays
     * SC_OK unless a pairing check, an error or processPostedIntent changes it.
     */
    int code = HttpStatus.SC_OK;
    private Context context = null;
    /**
     * Picks the pairing list and the methods served: ANDROID_WEB_CLIENT uses WebPairsList and
     * serves GET and POST, ANDROID_P2P uses PairedList and serves POST only, and any other type
     * passes the PairedList check and then gets the fallback body.
     */
    private WebServer.SHARE_TYPE shareType = null;
    private String TAG = "WebSharingHandler";
    /**
     * Kept from the last request that carried a User-Agent header; it goes into analytics labels
     * and is passed to the multipart decoder.
     */
    String userAgent = "unknown";
    Handler handler;
    /**
     * Matches one byte range such as "bytes=100-499"; either bound may be empty, so "bytes=100-"
     * also matches, but a list like "bytes=0-9,20-29" fails because of the $ anchor.
     */
    Pattern pattern = Pattern.compile( "^\\s*bytes=(\\d*)-(\\d*)$", Pattern.CASE_INSENSITIVE );
    /**
     * First and last byte positions set by parseRange; rangeEnd of -1 means open-ended, and
     * processRangeRequest then replaces it with the content length minus one.
     */
    long rangeStart = 0;
    long rangeEnd = -1;
    /**
     * Cap applied to a derived range end; it stays below Integer.MAX_VALUE (2147483647).
     */
    long MAX_RANGE = 2000000000;


    /**
     * The NotificationManager argument is not stored; only the context and share type are kept.
     */
    public WebSharingHandler(Context context, NotificationManager notificationManager, WebServer.SHARE_TYPE type) {
        this.context = context;
        shareType = type;
        Log.d(TAG,"init websharehandler for pattern " + shareType.toString() );
    }

    /**
     * Pairing checks run before any content is served. A failed or throwing check sets isPaired to
     * false, so no helper runs and the error text goes out in the fallback body.
     */
    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, final HttpContext arg) throws HttpException, IOException {
        boolean shareSuccess = false;

        boolean isPaired = true;
        msg = "Air-Share Complete." ;
        text = msg;
        code = HttpStatus.SC_OK;
        JSONIntent jsonIntent = null;
        boolean isIOStype = false;
        boolean shareQRService = false;
        boolean shareBrowserService = false;
        boolean isCastService = false;
        boolean isRangeReq = false;
        InetAddress remoteAddr = null;

        try {
            // The connection attribute gives the peer address, which is the key for every pairing
            // lookup below; if the attribute is missing the cast or call throws and the outer
            // catch sends a 500.
            remoteAddr = ((HttpInetConnection)arg.getAttribute(ExecutionContext.HTTP_CONNECTION)).getRemoteAddress();

            Log.d(TAG, "\n\nreceived SHARE request: " + httpRequest.getRequestLine() + ", from IP " + remoteAddr.getHostAddress());

            Log.d(TAG, "thread prior = " + Process.getThreadPriority(Process.myTid()));
            // Only the Range header is acted on; if several are sent, the last one parsed decides
            // isRangeReq and the stored bounds.
            for (Header h : httpRequest.getAllHeaders()) {
                Log.d(TAG, "header: "+h.getName() + " : " + h.getValue() );
                if ( ! h.getName().isEmpty() ) {
                    if (h.getName().equalsIgnoreCase("Range")   )
                        isRangeReq = parseRange(h.getValue());
                }
            }
            String reqUri = httpRequest.getRequestLine().getUri() ;
            // iPad and iPhone agents set isIOStype, which the long-poll path copies onto the
            // intent for the download and range code to read.
            if( httpRequest.getFirstHeader("User-Agent") != null )  {
                userAgent = httpRequest.getFirstHeader("User-Agent").getValue();
                if ( ( userAgent != null ) &&
                        ( userAgent.contains("iPad") || userAgent.contains("iPhone") ) )
                    isIOStype = true;
            }
            List<String> names = null;

            // Only the first path segment becomes the lookup key. For "/abc123/FileList.html",
            // reqUri becomes "abc123" and names has two entries, which the list routes test below.
            // A request for "/" has no segments and keeps the whole URI.
            names = Uri.parse(reqUri).getPathSegments();

            if (names.size() > 0)  {
                reqUri = names.get(0) ;
            }

            Log.d(TAG, "\n lookup URI ="+reqUri);

            try {
                if ( shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT)  {
                    // The URL name decides the flavour. The QR, browser (long-poll) and cast flags
                    // exclude each other, and any other name is served as a web page or list.
                    WebPairsList.init(context);
                    WebPairsList.WEB_PAIR_FLAVOUR sharePattern = WebPairsList.getShareType(reqUri);

                    shareQRService = sharePattern == WebPairsList.WEB_PAIR_FLAVOUR.QR_SHARE;
                    shareBrowserService = sharePattern == WebPairsList.WEB_PAIR_FLAVOUR.BROWSER_SHARE;
                    isCastService = sharePattern == WebPairsList.WEB_PAIR_FLAVOUR.CAST_SHARE;

                    // Browser shares are looked up with a slash added before the name and the
                    // other flavours with the bare name. Only a lookup that fails reaches the
                    // binding logic below.
                    if ( ( ! shareBrowserService && !WebPairsList.isPaired(remoteAddr, reqUri) ) ||
                            ( shareBrowserService && !WebPairsList.isPaired(remoteAddr, "/"+reqUri) ) ) {
                        // An unpaired request is refused only when the URL name already has an
                        // address bound to it. Otherwise the first visitor of a plain URL has its
                        // address bound. QR and browser shares are served without binding.
                        if (WebPairsList.hasIPAddr(reqUri)) {
                            isPaired = false;
                            if (isPaired == false) {
                                Log.d(TAG, "SHARE request forbidden. Not paired. ");
                                code = HttpStatus.SC_FORBIDDEN;
                                msg = "Permission denied. You are no longer paired with this device - OR - " +
                                        "If your IP address has changed you must re-pair. - OR - " +
                                        "If you have visited this Air-Share URL with another device then you need to generate a new URL. " +
                                        "Generated URLs are permanently paired with first visiting devices IP address.";
                                text = msg;
                            }
                        } else {
                            if ( (! shareQRService && ! shareBrowserService) )
                                WebPairsList.addIPAddrByURLName(reqUri, remoteAddr);
                        }
                    }
                }
                else  {
                    // Outside the web client the caller's address alone must be in the paired
                    // list; the URL plays no part.
                    PairedList.init(context);
                    if (!PairedList.isPaired(remoteAddr)) {
                        Log.d(TAG, "SHARE request forbidden. Not paired. ");
                        code = HttpStatus.SC_FORBIDDEN;
                        msg = "Permission denied. You are no longer paired with this device. " +
                                "If your IP address has changed you must re-pair.";
                        text = msg;
                        isPaired = false;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "SHARE request forbidden. Exception in security checks. ");
                code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                text =  msg = "The web server had an error. " + e.toString();
                isPaired = false;
            }
            if (shareSuccess == false && isPaired) {
                // P2P peers may only POST; the entity check makes sure processPostedIntent can
                // cast the request to HttpEntityEnclosingRequest.
                if (shareType == WebServer.SHARE_TYPE.ANDROID_P2P && "POST".equalsIgnoreCase(httpRequest.getRequestLine().getMethod())
                        && (httpRequest instanceof HttpEntityEnclosingRequest)) {
                    processPostedIntent(httpRequest, httpResponse, arg, remoteAddr, shareType);
                    shareSuccess = true;
                }
                else if ( shareSuccess == false && shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT && "GET".equalsIgnoreCase(httpRequest.getRequestLine().getMethod())) {

                    // GET routing order matters: the QR, browser and cast flavours are tested
                    // before the list pages, so a share URL name is never treated as a list
                    // request.
                    if (shareQRService) {
                        shareSuccess = processGetRequestForQRShare(httpRequest, httpResponse, arg, remoteAddr, userAgent);
                    } else if (shareBrowserService) {
                        Log.d(TAG, "longpoll request" + httpRequest.getRequestLine().toString() );
                        jsonIntent = LongPollList.getJsonIntentForUrlPath(reqUri);
                        jsonIntent.setiOSDevice( isIOStype );
                        // Without a Range header the whole content is sent with 200. With one, a
                        // 206 partial reply is built from the bounds parseRange stored.
                        if ( isRangeReq == false )
                            shareSuccess = processGetRequestForLongPoll(jsonIntent, httpRequest, httpResponse, arg, remoteAddr, userAgent, reqUri);
                        else {
                            shareSuccess = processRangeRequest(jsonIntent, httpRequest, httpResponse, arg);
                        }

                    } else if (isCastService) {
                        if ( isRangeReq == false )
                            shareSuccess = processGetRequestForCastShare(httpRequest, httpResponse, arg, remoteAddr, userAgent);
                        else {
                            // Cast range requests use the active cast's intent, the same one the
                            // full cast download sends.
                            jsonIntent = PackageCastableMedia.getActiveCast().getJSONIntent();
                            shareSuccess = processRangeRequest(jsonIntent, httpRequest, httpResponse, arg);
                        }
                    } else if (names.size() == 2 && "APKList.html" .equalsIgnoreCase(names.get(1)) )
                        shareSuccess = processGetRequestForAPKList(httpRequest, httpResponse, arg, remoteAddr);
                    else if (names.size() == 2 && "FileList.html" .equalsIgnoreCase(names.get(1)) )
                        shareSuccess = processGetRequestForFileList(httpRequest, httpResponse, arg, remoteAddr);
                    else {
                        shareSuccess = processGetRequestForBrowser(httpRequest, httpResponse, arg, remoteAddr);
                    }

                    // One-shot browser and cast URLs are only marked for deletion here. Other
                    // one-shot URLs, except QR ones, are deleted at once. QR share URLs are never
                    // removed on this path.
                    if ( WebPairsList.isOneShot(reqUri) && !shareQRService && (shareBrowserService || isCastService) )
                        WebPairsList.markForDeletion(reqUri);
                    else if ( !shareQRService && WebPairsList.isOneShot(reqUri) ) {
                        WebPairsList.deletePairByURLName(reqUri);
                    }
                    if ( ! shareSuccess ) Log.d(TAG, "Browser share success was false...");

                    // the GET handlers have already filled in the response
                    return;
                }
                else if( shareSuccess == false && shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT && "POST".equalsIgnoreCase(httpRequest.getRequestLine().getMethod()))  {
                    // Web clients upload by POST; once the upload is decoded, a one-shot URL is
                    // deleted.
                    processPostedIntent(httpRequest, httpResponse, arg, remoteAddr, shareType);
                    shareSuccess = true;
                    if (WebPairsList.isOneShot(reqUri) )
                        WebPairsList.deletePairByURLName(reqUri);
                }
            }

        } catch(OutOfMemoryError e) {
            // A large payload can exhaust memory while it is read; catching the error here still
            // sends the client a 500 with a message.
            msg = "Ran out of memory reading shared data";
            text = "Ran out of memory reading shared data";
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;

        }
        catch (Exception e) {
            // Any other failure, including one thrown out of a GET helper or processPostedIntent,
            // ends as a 500 carrying the exception text; it replaces any entity the helper had
            // set.
            e.printStackTrace();
            text = msg = "Unexpected server error : " + e.toString() ;
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;

        }

        // The fallback body writes text as UTF-8 when the entity is streamed out, so it sends the
        // field's value at that moment.
        EntityTemplate body = new EntityTemplate(new ContentProducer() {
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write(text);
                writer.flush();
            }
        });
        httpResponse.setStatusCode(code);
        // The reason phrase reuses msg, so a long error message appears in the status line as well
        // as in the body.
        httpResponse.setReasonPhrase(msg);
        httpResponse.setHeader("Content-Type","text/html");
        httpResponse.setEntity( body );
    }

    /**
     * Sends the intent's content as an attachment with status 200. A readable local file goes out
     * as a FileEntity; otherwise the intent's content stream is wrapped. A mailto or null file URI
     * leaves the entity null and the filename empty. Returns false only after it has written a 500
     * response.
     */
    private boolean simpleFileDownload(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, String userAgent, JSONIntent jsonIntent) {

        boolean shareSuccess = false;
        HttpEntity entity = null;
        String attachmentName = "";


        try {
            jsonIntent.buildJSONStringFromIntent();

            if ( jsonIntent.getFileUri() != null && ! jsonIntent.isDataAMailToUri() && Uri.parse( jsonIntent.getFileUri() )!=null ) {
                try {

                    MainActivity.fireEvent(context,"web_share",new BundleWrapper().
                            putString("action","mode" + ShareViaQR.getQRShareMode()).
                            putString("label",jsonIntent.getFileUri() + ";" + userAgent) );

                    // The file URI's path is tried as a local file first; content that is not a
                    // readable file falls back to the intent's stream.
                    File file = new File(Uri.parse(jsonIntent.getFileUri()).getPath());
                    if (file.isFile() && file.canRead()) {
                        entity = new FileEntity(file, jsonIntent.getMimeType());
                        attachmentName = jsonIntent.getOutgoingShortFileName();


                    } else if (jsonIntent.getOutGoingContentStream() != null) {
                        BufferedInputStream is = jsonIntent.getOutGoingContentStream() ;
                        // Long-pressed shares, and mp4 content for iOS clients, pass the stream
                        // through localizeIncomingContent before it is wrapped.
                        if (  (is != null) &&
                                ( jsonIntent.getLongPress() || (jsonIntent.getiOSDevice() && jsonIntent.getMimeType().endsWith("mp4")) )  )
                            is = jsonIntent.localizeIncomingContent( is ) ;

                        entity = new MyInputStreamEntity( is, jsonIntent.getMimeType() );
                        attachmentName = jsonIntent.getOutgoingShortFileName();
                    }
                    // Also reached when neither a readable file nor a stream exists; the entity
                    // then stays null.
                    shareSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    HttpEntity responseEntity = createStringMsgEntity( "Cannot read the shared content/file. " + e.getLocalizedMessage() );
                    httpResponse.setStatusCode(code);
                    httpResponse.setEntity( responseEntity );
                    return false;
                }



            }
            else {
                // A mailto share counts as success, but the response carries only headers.
                if ( jsonIntent.getFileUri() != null && jsonIntent.isDataAMailToUri() ) {
                    shareSuccess = true;
                }
            }

            // The Content-Type header is added only when the MIME type is known.
            if (jsonIntent.getMimeType() != null) {
                httpResponse.addHeader("Content-Type", jsonIntent.getMimeType());
            }

            httpResponse.setStatusCode(HttpStatus.SC_OK);
            // The disposition uses the short outgoing file name, so a browser saves the download
            // under that name.
            httpResponse.addHeader( new BasicHeader("Content-Disposition", "Attachment; filename=\"" + attachmentName + "\"") );
            httpResponse.setEntity(entity);

        } catch (Exception e) {
            e.printStackTrace();
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            HttpEntity responseEntity = createStringMsgEntity( "Exception on server. " + e.getLocalizedMessage() );
            httpResponse.setStatusCode(code);
            httpResponse.setEntity( responseEntity );
            return false;
        }

        return true;
    }


    /**
     * Passes the queued intent to simpleFileDownload. A null intent means nothing is queued for
     * this URL, and the reply is a 500 asking the sender to share again.
     */
    private boolean processGetRequestForLongPoll(JSONIntent jsonIntent, HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr, String userAgent, String reqUri) {

        boolean shareSuccess = false;


        try {

            if ( jsonIntent != null ) {
                shareSuccess = simpleFileDownload(  httpRequest, httpResponse, arg, userAgent, jsonIntent);
            }
            else {
                code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                HttpEntity responseEntity = createStringMsgEntity( "The shared content is no longer available. Share again from source app. If it fails again try, Long-Pressing the Share Destination." );
                httpResponse.setStatusCode(code);
                httpResponse.setEntity( responseEntity );
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return shareSuccess;
    }

    /**
     * Serves whatever the active cast's intent holds as a full download, like a long-poll share.
     */
    private boolean processGetRequestForCastShare(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr, String userAgent) {
        boolean shareSuccess;
        JSONIntent jsonIntent = PackageCastableMedia.getActiveCast().getJSONIntent();
        shareSuccess = simpleFileDownload(  httpRequest, httpResponse, arg, userAgent, jsonIntent);
        return  shareSuccess;
    }


    /**
     * The QR share mode chooses the reply. File mode sends a plain download and app mode sends
     * this app's own package. Other modes send a multipart body with an "intent-info" JSON part, a
     * "file" part and, when available, a PNG "thumbnail" part. Every multipart outcome, caught
     * errors included, writes its status here and returns true.
     */
    private boolean processGetRequestForQRShare(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr, String userAgent) {

        boolean shareSuccess = false;

        HttpEntity qrShareEntity = null;
        JSONIntent jsonIntent;

        try {
            if ( ShareViaQR.getQRShareMode() == ShareViaQR.QR_SHARE_MODE_FILE )  {
                shareSuccess = simpleFileDownload(httpRequest, httpResponse, arg, userAgent, ShareViaQR.getJSONIntent());
                return shareSuccess;
            }
            if ( ShareViaQR.getQRShareMode() == ShareViaQR.QR_SHARE_MODE_THE_APP )  {
                shareSuccess = downloadAPK(httpRequest, httpResponse, arg, "com.prirotra.gloo");
                return shareSuccess;
            }


            long rawFileOriginalSize = 0;
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            jsonIntent = ShareViaQR.getJSONIntent();
            // 410 Gone means the sender side no longer holds an intent to share.
            if ( jsonIntent == null  ) {
                code = HttpStatus.SC_GONE;
                HttpEntity responseEntity = createStringMsgEntity( "Sender quit the app. File no longer available to share. " );
                httpResponse.setStatusCode(code);
                httpResponse.setEntity( responseEntity );
                return false;
            }

            jsonIntent.buildJSONStringFromIntent();

            if ( jsonIntent.getOutGoingJSONString() != null ) {
                // The JSON part is added first, so it comes before the file bytes in the multipart
                // stream.
                builder.addPart( "intent-info",  new StringBody( jsonIntent.getOutGoingJSONString() , Charset.forName("UTF-8") ));
            }
            else {
                // If the intent cannot be turned into JSON, no file part is built and a 500 is
                // written at once.
                code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                HttpEntity responseEntity = createStringMsgEntity("Unable to marshall the original intent.");
                httpResponse.setStatusCode(code);
                httpResponse.setEntity( responseEntity );
                return false;
            }


            Log.d(TAG, "the fileUri shared is :"+jsonIntent.getFileUri() );
            MainActivity.fireEvent(context,"qr_share",new BundleWrapper().
                    putString("action","mode" + ShareViaQR.getQRShareMode()).
                    putString("label",jsonIntent.getFileUri() + ";" + userAgent) );


            if ( jsonIntent.getFileUri() != null && ! jsonIntent.isDataAMailToUri() && Uri.parse(jsonIntent.getFileUri() ) != null ) {
                try {
                    File file = new File(Uri.parse(jsonIntent.getFileUri()).getPath());
                    if (file.isFile() && file.canRead()) {
                        rawFileOriginalSize = file.length();
                        // For a QUERY suggested action, the "Hello World" bytes replace the file
                        // content, so the reply still has a file part but not the file's data.
                        if (jsonIntent.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY))
                            builder.addBinaryBody("file", new ByteArrayInputStream("Hello World".getBytes()), ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
                        else
                            builder.addBinaryBody("file", file, ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
                    }
                    else if ( jsonIntent.getOutGoingContentStream() != null ) {
                        // The size is used only in the log line below.
                        rawFileOriginalSize = jsonIntent.getOutGoingContentStream().available(); // Note - may not be reliable value
                        if (jsonIntent.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY))
                            builder.addBinaryBody("file", new ByteArrayInputStream("Hello World".getBytes()), ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());

                        builder.addBinaryBody("file", jsonIntent.getOutGoingContentStream(), ContentType.create(jsonIntent.getMimeType()), jsonIntent.getOutgoingShortFileName());
                    }
                    shareSuccess = true;
                } catch (Exception e) {
                    code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    HttpEntity responseEntity = createStringMsgEntity( e.getLocalizedMessage() );
                    httpResponse.setStatusCode(code);
                    httpResponse.setEntity( responseEntity );
                    e.printStackTrace();
                    return false;
                }

            }  else {
                // A mailto share gets only the intent-info part, with no file part.
                if ( jsonIntent.getFileUri() != null && jsonIntent.isDataAMailToUri() ) {
                    shareSuccess = true;
                }
            }


            try {
                // The thumbnail is encoded as PNG; Android ignores the quality value for PNG.
                // Failures are ignored, so text or documents without a thumbnail still succeed.
                if ( jsonIntent.getOutGoingBitmapThumbNail() != null ) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    jsonIntent.getOutGoingBitmapThumbNail().compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    rawFileOriginalSize = rawFileOriginalSize + baos.size(); // note .. actual transmitted size is unknown if chunked encoding
                    builder.addBinaryBody("thumbnail", bytes, ContentType.create("image/png"), "thumbnail.png");
                }

            } catch (Exception e) { } // not a critical exception as may be text, pdf etc.

            shareSuccess = true;
            code = HttpStatus.SC_OK;
            qrShareEntity = builder.build();

            Log.d(TAG, "--- QRSHARE GET returns " + rawFileOriginalSize + " bytes :"+ jsonIntent.getOutGoingJSONString()  );
        } catch (NullPointerException e) {
            qrShareEntity = createStringMsgEntity("Could not marshall the supplied intent.");
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            e.printStackTrace();
        }
        catch (Exception e) {
            qrShareEntity = createStringMsgEntity(e.toString());
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            e.printStackTrace();
        }
        httpResponse.setStatusCode(code);
        httpResponse.setEntity(qrShareEntity);

        shareSuccess = true;

        return shareSuccess;

    }


    /**
     * Builds list items for one directory. When pathFromRoot has a slash, a ".." item comes first,
     * then every entry sorted by name. Each item calls the page's action() with its
     * storage-relative path and whether it is a directory. A path that is not a readable directory
     * yields an empty string.
     */
    private String generateFileList(String titlePath, String pathFromRoot) {

        StringBuffer sb = new StringBuffer();
        if ( pathFromRoot == null ) pathFromRoot = "";
        File titleDir = new File( titlePath );
        if ( titleDir.isDirectory() && titleDir.canRead()) {

            // build also .. link
            if ( pathFromRoot.contains("/") ) {
                // The parent is everything before the last slash: "/DCIM/Camera" gives "/DCIM",
                // and "/DCIM" gives "", which lists the storage root.
                String up = pathFromRoot.substring( 0, pathFromRoot.lastIndexOf("/") );
                sb.append( "<a href=\"#\" onclick=\"return action('" + scriptArg( up ) + "', true)\"><li>..</li></a>");
            }

            String[] dirList = titleDir.list();
            Arrays.sort( dirList );
            for (int i = 0; i <  dirList.length;i++){
                // Directory status is checked under the external storage root joined with
                // pathFromRoot; File collapses the double slash this makes when pathFromRoot
                // starts with "/".
                File f = new File( Environment.getExternalStorageDirectory() + "/" + pathFromRoot   + "/" + dirList[i] );
                boolean isDir = f.isDirectory();

                // Each name is escaped by scriptArg for the script string and by htmlEncode for
                // the visible text.
                sb.append( "<a href=\"#\" onclick=\"return action('" + scriptArg( pathFromRoot  + "/" + dirList[i] ) + "', " + isDir +  ")\"><li>" + TextUtils.htmlEncode( dirList[i] ) + "</li></a>" );

            }
        }
        return sb.toString();

    }


    // a name as a quoted script argument inside an onclick attribute
    private static String scriptArg(String name) {
        // Backslashes are escaped before quotes so the added escape characters are not doubled.
        // htmlEncode runs last because the browser decodes the attribute before the script sees
        // it. Example: O'Neil becomes O\'Neil, then O\&#39;Neil.
        return TextUtils.htmlEncode( name.replace("\\", "\\\\").replace("'", "\\'") );
    }


    /**
     * Builds one list item per app from retrieveAppList. The visible text is the display name and
     * the action() argument is the package name. An entry missing either key reuses the value from
     * the entry before it.
     */
    private String generateAPKList() throws JSONException {
        StringBuffer  sb = new StringBuffer() ;

        String appDispName = null;
        String appName = null;

        JSONArray appList =  AppListQueryHandler.retrieveAppList(context);
        for ( int i = 0;  i < appList.length(); i++) {
            JSONObject jsonLt = appList.getJSONObject(i);
            if ( jsonLt.has("appDispName") )
                appDispName = jsonLt.getString("appDispName");
            if ( jsonLt.has("appName") )
                appName = jsonLt.getString("appName");
            sb.append( "<a href=\"#\" onclick=\"return action('" + appName + "')\"><li>" + TextUtils.htmlEncode( appDispName ) + "</li></a>" );
        }
        return sb.toString();

    }


    /**
     * Sends a readable regular file as an attachment with the status held in code. The MIME type
     * comes from the text after the last dot. For a missing or unreadable file, or any exception,
     * returns false and leaves the response untouched.
     */
    private boolean downloadFile(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, String file) {
        Log.d(TAG,"file dl req file="+file);
        try {
            String finalSuffix = "application/octet-stream";

            File targetFile = new File( file );
            if ( targetFile.isFile() && targetFile.canRead()) {
                if ( file.contains(".") ) {
                    String suffix = file.substring(  file.lastIndexOf( ".") + 1 );
                    finalSuffix = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                }
                FileEntity file_entity = new FileEntity(targetFile, finalSuffix);
                httpResponse.setStatusCode(code);
                httpResponse.addHeader( new BasicHeader("Content-Disposition", "Attachment; filename=\"" + file + "\"") );
                httpResponse.addHeader("Content-Type",finalSuffix);
                httpResponse.setEntity(file_entity);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Looks up the installed package and streams the APK at its public source path, named after
     * the app label: label "Notes" gives "Notes.apk". An unknown package throws
     * NameNotFoundException, which is caught and gives false.
     */
    private boolean downloadAPK(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, String appName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(appName, 0);

            File targetFile = new File( applicationInfo.publicSourceDir );
            if ( targetFile.isFile() && targetFile.canRead()) {
                FileEntity file_entity = new FileEntity(targetFile, "application/vnd.android.package-archive");
                httpResponse.setStatusCode(code);
                httpResponse.addHeader( new BasicHeader("Content-Disposition", "Attachment; filename=\"" + pm.getApplicationLabel(applicationInfo).toString() + ".apk\"") );
                httpResponse.addHeader("Content-Type","application/vnd.android.package-archive");
                httpResponse.setEntity(file_entity);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Prefers the leanback launch intent on API 21 and above and falls back to the normal launcher
     * intent. Returns true even when neither exists and nothing starts; only an exception gives
     * false.
     */
    private boolean launchAPK(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr, String appName) {
        try {
            Intent launchItent = null;
            try {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {   // may throw NoSuchMethodError
                    launchItent =  context.getPackageManager().getLeanbackLaunchIntentForPackage(appName);
                }
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            if ( launchItent == null)
                launchItent = context.getPackageManager().getLaunchIntentForPackage(appName);

            if (launchItent != null) {
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                launchItent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchItent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Maps the query string onto a path under external storage, with or without a leading slash:
     * "?/DCIM/a.jpg" and "?DCIM/a.jpg" both give <root>/DCIM/a.jpg. A regular file is downloaded
     * and a readable directory gets an HTML listing. Otherwise returns false without setting an
     * entity.
     */
    private boolean processGetRequestForFileList(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr ) {

        boolean b = false;
        String requestLine = httpRequest.getRequestLine().getUri();
        Log.d(TAG, "req:  GET   " + requestLine);

        Uri requestUri = Uri.parse(requestLine) ;
        String file = Environment.getExternalStorageDirectory().getPath()+"/";

        if ( requestUri.getQuery() != null && !requestUri.getQuery().startsWith("/") ) {
            file += requestUri.getQuery();
        }   else if ( requestUri.getQuery() != null ){
            file += requestUri.getQuery().substring(1);
        }


        Log.d(TAG, " file/dir = " + file );
        HttpEntity entity;
        File testDir = null;

        try     {
            File candidate = new File( file );
            // The candidate is kept only when its canonical path stays within the storage root;
            // ".." segments or links that lead outside leave testDir null, so nothing is served.
            if ( isInsideFolder( Environment.getExternalStorageDirectory(), candidate ) )
                testDir = candidate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ( file != null && testDir != null && testDir.isFile()) {
            b = downloadFile( httpRequest,  httpResponse,  arg, file);
            if ( b ) return true;
        }

        if ( testDir != null && testDir.isDirectory() && testDir.canRead()) {

            // The page script opens files in a new window and loads directories in place, both
            // through FileList.html with the path as the query. histUpdate and the logo link use
            // the encoded path up to its last slash.
            String header = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type=\"text/css\"></style><title>Air-Share - by Acme Apps</title><script>\n function action(fileName, isDir) {\n" +
                    " \n if ( ! isDir ) { window.open( \"FileList.html?\"+fileName ); return true; } \n " +
                    "else { window.location.href = \"FileList.html?\"+fileName;  return true;  }\n " +
                    "}\n " +
                    "function histUpdate() { window.history.replaceState( {} , 'home', '"+requestUri.getEncodedPath().substring(0,requestUri.getEncodedPath().lastIndexOf("/"))+"' ); }</script></head><body><H3>Air-Share by Acme Apps</H3><A " +
                    "href='"+requestUri.getEncodedPath().substring(0,requestUri.getEncodedPath().lastIndexOf("/"))+"'>" +
                    "<img src=\"/html/Help/air_share.png\" > </A>" +
                    "<ul id=\"list\">";


            String content = null;

            try {
                // The raw query, not the joined file path, is passed as pathFromRoot, so the
                // listing's links stay relative to the storage root.
                content = generateFileList(file, requestUri.getQuery() );

            } catch (Exception e) {
                e.printStackTrace();
            }

            entity = createStringMsgEntity(header + content +
                    "</ul></body></html>");


            httpResponse.setStatusCode(code);

            httpResponse.setEntity(entity);
            b= true;
        }

        return b;

    }



    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is added to the
     * base before the prefix test, so a sibling such as /sdcard0 is not counted as inside /sdcard.
     * The base itself counts as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }



    /**
     * The encoded query picks the action: "download=<package>" streams the APK, "launch=<package>"
     * starts the app on this device, and anything else returns the app list page. Each action is
     * logged as a "web_apk" event, with code 0 for download and 1 for launch.
     */
    private boolean processGetRequestForAPKList(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr ) {

        boolean b = true;
        String requestLine = httpRequest.getRequestLine().getUri();
        Uri requestUri = Uri.parse(requestLine) ;
        String status = requestUri.getEncodedQuery();

        if ( status != null && status.startsWith("download=") ) {

            MainActivity.fireEvent(context,"web_apk",new BundleWrapper().
                    putString("action",status).
                    putString("label",CommsUtil.getDeviceName(context) + ";" + userAgent).
                    putLong("code",0));

            // The package name is the rest of the query after the prefix, still in its URL-encoded
            // form.
            return downloadAPK( httpRequest,  httpResponse,  arg, status.substring("download=".length()));
        }

        if ( status != null && status.startsWith("launch=") ) {

            MainActivity.fireEvent(context,"web_apk",new BundleWrapper().
                    putString("action",status).
                    putString("label",CommsUtil.getDeviceName(context) + ";" + userAgent).
                    putLong("code",1));

            return launchAPK( httpRequest,  httpResponse,  arg, remoteAddr, status.substring("launch=".length()));
        }

        HttpEntity entity;
        String content = null;

        try {
            content = generateAPKList();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The page's radio choice decides the action. Download opens the download URL in a new
        // window. Launch sends a background GET and returns false, so the link does not navigate.
        entity = createStringMsgEntity(
                "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type=\"text/css\"></style><title>Air-Launch - by Acme Apps</title><script>\n function action(appName) {\n" +
                        "var radio = document.getElementById(\"download\"); \n" +
                        " var xhr = new XMLHttpRequest(); var action=true; \n" +
                        "if(radio.checked) { \n" +
                        " window.open( \"APKList.html/?download=\"+appName ); return true; } \n" +
                        " else { \n" +
                        "xhr.open(\"GET\", \"APKList.html/?launch=\"+appName, true); \n " +
                        "xhr.send();  return false; }  \n" +
                        " return false; }</script></head><body><H3>Air-Launch by Acme Apps</H3>" +
                        "<img src=\"/html/Help/air_launch.png\" /><form name=\"radioForm\"><input type=\"radio\" name=\"radio\" id=\"download\" value=\"Download\" checked />Download <br>" +
                        "<input type=\"radio\" name=\"radio\" value=\"Launch\" />Launch<br></form><ul id=\"list\">" +
                        content + "</ul></body></html>");

        httpResponse.setStatusCode(code);
        httpResponse.setEntity(entity);
        b= true;
        return b;

    }


    /**
     * Wraps a message as a text/html entity that is encoded in UTF-8 only when written out. It
     * sets no charset parameter and reports an unknown length (-1).
     */
    public static HttpEntity createStringMsgEntity(final String message ) {
        EntityTemplate et = new EntityTemplate(new ContentProducer() {
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write(message);
                writer.flush();
            }
        });
        et.setContentType("text/html");
        return et;
    }


    /**
     * Serves the home template, or the long-poll one when the query ends with "longpoll=true", and
     * fills its placeholders. "Upload.up" becomes the text after the last slash ("/abc" gives
     * "abc"), "Download.down" becomes "Babc", "+YYYY+" takes any pending-download HTML and
     * "+XXXX+" takes the server host name. Always returns true.
     */
    private boolean processGetRequestForBrowser(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext arg, InetAddress remoteAddr ) {
        boolean b = true;
        String requestLine = httpRequest.getRequestLine().getUri();
        Uri requestUri = Uri.parse(requestLine) ;
        String name = requestLine.substring( requestLine.lastIndexOf("/")+1 );
        String q = requestUri.getEncodedQuery();

        HttpEntity entity;
        StringBuffer sb = openHTMLString( context, R.raw.home );
        if ( q!= null && q.endsWith("longpoll=true") )
            sb = openHTMLString(context, R.raw.longpoll);

        String sDownloadItems = null;
        // Pending downloads are found by the name paired with the caller's address.
        sDownloadItems = WebPairsList.getPendingDownloadsHTML( WebPairsList.getNameByIP(remoteAddr,null) );
        String hint = sb.toString().replace("Upload.up", name).replace("Download.down", "B"+name);
        String webContent;
        if ( sDownloadItems != null ) {
            hint = hint.replace("+YYYY+", sDownloadItems);
            webContent = hint.replace("+XXXX+", CommsUtil.bestAddr.getCompositeHostName() );
        } else {
            webContent = hint.replace("+XXXX+", CommsUtil.bestAddr.getCompositeHostName() );
        }
        entity = createStringMsgEntity( webContent );
        httpResponse.setStatusCode(code);
        httpResponse.setEntity(entity);
        b = true;
        return b;
    }

    /**
     * Reads a raw resource into memory as UTF-8 text.
     */
    public static StringBuffer openHTMLString(Context context, int resId) {
        InputStream stream = context.getResources().openRawResource(resId);
        StringBuffer content = convertStreamToString(stream);
        return  content;
    }

    /**
     * Reads the whole stream in 1024-char chunks and closes it in every case. A read error returns
     * what was read up to that point; a null stream returns null.
     */
    public static StringBuffer convertStreamToString(InputStream is) {
        if ( is != null ) {
            StringBuffer sb = new StringBuffer();
            Reader reader = null;
            char[] buffer = new char[1024];
            try {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb;
        }
        else return null;
    }



    /**
     * Decodes a multipart upload into an intent with DecodeIntentStream, tagged with the sender's
     * paired name: from PairedList for P2P and from WebPairsList for web clients. The decoder's
     * code and message become the fallback response that handle() sends.
     */
    void processPostedIntent(HttpRequest request, HttpResponse response, HttpContext context, InetAddress remoteAddr, WebServer.SHARE_TYPE share_type ) throws Exception, OutOfMemoryError  {
        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        Header inHeader = entity.getContentType();

        InputStream is = entity.getContent();
        String name = PairedList.getNameByIP(remoteAddr);
        if ( share_type == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT )
            name = WebPairsList.getNameByIP( remoteAddr, null );

        // this.context is needed because the HttpContext parameter is also named context.
        DecodeIntentStream jsonExtract = new DecodeIntentStream(this.context, share_type);

        jsonExtract.decodeMultipartIntentStream( inHeader, is, name, userAgent, true );
        code = jsonExtract.getCode();
        text = msg = jsonExtract.getMsg();

    }



    /**
     * Returns true only for a header that matches the single-range pattern. rangeEnd is reset to
     * -1 first, so "bytes=500-" leaves the end open. A bound above 2147483647 throws
     * NumberFormatException, which handle() turns into a 500.
     */
    boolean parseRange (String headerValue ) {

        boolean b = false;
        rangeEnd = -1;
        Matcher m = pattern.matcher( headerValue  );
        if ( m.find() ) {
            if( ! m.group(1).isEmpty() ) {  rangeStart = Integer.parseInt( m.group(1) ); Log.d(TAG, "request rangeStart ="+rangeStart); }
            if( ! m.group(2).isEmpty() ) {  rangeEnd = Integer.parseInt( m.group(2) ); Log.d(TAG, "request rangeEnd ="+rangeEnd); }
            b = true;
        }
        return b;
    }

    /**
     * Answers a Range request with 206 using one RangeStreamEntity kept on the intent. The first
     * request creates it from the stored bounds and later ones move the same entity to the new
     * range. An open end becomes the length minus one, capped at MAX_RANGE.
     */
    public boolean processRangeRequest(JSONIntent jsonIntent, HttpRequest httpRequest, HttpResponse httpResponse, HttpContext context ) {


        HttpEntity entity = null;


        try {

            jsonIntent.buildJSONStringFromIntent();

            if ( jsonIntent.getFileUri() != null && ! jsonIntent.isDataAMailToUri() && Uri.parse( jsonIntent.getFileUri() )!=null ) {
                try {

                    MainActivity.fireEvent(this.context,"web_share",new BundleWrapper().
                            putString("action","mode" + ShareViaQR.getQRShareMode()).
                            putString("label",jsonIntent.getFileUri() + ";" + userAgent) );

                    // First range request for this intent: the length comes from the stream's
                    // available() count, so 5000 available bytes give rangeEnd 4999.
                    if ( jsonIntent.getOutGoingContentStream() != null && jsonIntent.getRangeEntity() == null ) {
                        if ( rangeEnd == -1 ) {
                            rangeEnd = jsonIntent.getOutGoingContentStream().available() - 1 ;
                            if ( rangeEnd > MAX_RANGE ) rangeEnd = MAX_RANGE;
                        }


                        // The long-hold flag passed to the entity is set for iOS clients and
                        // long-pressed shares.
                        boolean longHold = jsonIntent.getiOSDevice() ||  jsonIntent.getLongPress() ;
                        entity = new RangeStreamEntity( jsonIntent,  jsonIntent.getMimeType(), rangeStart, rangeEnd, longHold );
                        jsonIntent.setRangeEntity( entity );


                    }
                    else if ( jsonIntent.getOutGoingContentStream() != null && jsonIntent.getRangeEntity() != null  ) {
                        // Later requests reuse the stored entity, so an open end is taken from
                        // getOverallLength and not from the stream.
                        entity = jsonIntent.getRangeEntity();
                        if ( rangeEnd == -1 ){
                            rangeEnd = ((RangeStreamEntity)entity).getOverallLength() - 1 ;
                            Log.d(TAG, "setting range end to \"available bytes\" minus 1 from stream = " + rangeEnd ) ;
                            if ( rangeEnd > MAX_RANGE ) rangeEnd = MAX_RANGE;
                        }
                        ((RangeStreamEntity)entity).setRange( rangeStart, rangeEnd  );
                        Log.d(TAG, "return visit to exisiting entity.. current byte marker="+((RangeStreamEntity)entity).getRangeCurrent()) ;
                    } else  {
                        // With no content stream there is nothing to serve a range from, so the
                        // reply is 416 with a bare newline body.
                        if ( jsonIntent.getOutGoingContentStream() == null ) {
                            code = HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
                            HttpEntity responseEntity = createStringMsgEntity( "\n" );
                            httpResponse.setStatusCode(code);
                            httpResponse.setEntity( responseEntity );
                            return false;
                        }
                    }

                } catch (RangeNotSatisfiableException e) { // could not apply the requested range to this request
                    // Raised when the requested bounds cannot be applied to the content; the reply
                    // is 416.
                    Log.d(TAG, "Range Exception");
                    code = HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
                    HttpEntity responseEntity = createStringMsgEntity( "\n" );
                    httpResponse.setStatusCode(code);
                    httpResponse.setEntity( responseEntity );
                    return false;

                }
                catch (Exception e) {
                    e.printStackTrace();
                    code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    HttpEntity responseEntity = createStringMsgEntity( "Cannot read the shared content/file. " + e.toString() );
                    httpResponse.setStatusCode(code);
                    httpResponse.setEntity( responseEntity );
                    return false;
                }
                httpResponse.setStatusCode(  HttpStatus.SC_PARTIAL_CONTENT );
                httpResponse.addHeader( new BasicHeader("Content-Disposition", "Attachment; filename=\"" + jsonIntent.getOutgoingShortFileName() + "\"") );
                httpResponse.addHeader( new BasicHeader("Accept-Ranges", "bytes") );
                // Content-Range reads the overall length from the entity stored on the intent,
                // e.g. "bytes 0-1023/5000" for the first kilobyte of 5000 bytes.
                httpResponse.addHeader( new BasicHeader("Content-Range", "bytes "+rangeStart+"-"+rangeEnd+"/"+ ((RangeStreamEntity) jsonIntent.getRangeEntity()).getOverallLength() ) );

                httpResponse.setEntity( entity );
                Log.d(TAG, " resp = " + httpResponse.toString());
                for (Header h : httpResponse.getAllHeaders()) {
                    Log.d(TAG, "resp :: "+h.toString() );
                }
            }
        } catch (Exception ee) {
            // Errors outside the inner try, such as from buildJSONStringFromIntent, are only
            // logged; the method still returns true, and handle() then returns without adding a
            // body.
            ee.printStackTrace();
        }

        return true;

    }

}
