/*
 * Runs on its own thread to share one intent's content with a paired browser session. It works out
 * which URL stands for the shared item and builds a JSON message describing it. It then hands that
 * message to the long-poll response handler registered for the pair. Locally held content, and
 * intents with nothing else usable, are hosted under a fresh one-shot stub URL. Other URLs are
 * converted to embeddable forms, or framed in an iframe after a HEAD probe. The outcome lands in
 * resultCode and reasonPhrase and is signalled to the ShareHandler as an empty message whose what
 * equals that code.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.prirotra.gloo.debug.Log;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;


/**
 * Implements SharingThread so a caller can read the result code, reason phrase and JSONIntent once
 * run has finished.
 */
class BrowserShareThread extends Thread implements SharingThread {
    
    ShareHandler messageHandler =   null;
    Activity activity =             null;
    JSONIntent jsonIntent =         null;
    /**
     * Stays 0 in this class; nothing here posts an entity whose size is counted.
     */
    long entitySizePosted = 0L;
    /**
     * Holds -1 until run or buildResponse stores a CODE_ constant or HTTP 200.
     */
    int resultCode =                -1;
    String reasonPhrase =           "unknown";
    /**
     * Not assigned in this class, so getResultText returns null.
     */
    String resultText =             null;
    private String TAG =            "BrowserShareThread";
    String webPairName;
    String webPairUrl;
    String parentUrl;

    private String remoteIP;
    private boolean longPress =     false;


    public BrowserShareThread(ReceiveLocalIntent activity, ShareHandler messageHandler, String webPairName, String webPairUrl, JSONIntent jsonIntent, boolean longPress) {
        this.activity       = activity;
        this.messageHandler = messageHandler;
        this.jsonIntent     = jsonIntent;
        this.webPairName    = webPairName;
        this.webPairUrl     = webPairUrl;
        // Reads webPairUrl before the rewrite below, dropping its first character, e.g. "/Axyz"
        // gives "Axyz". This is the parent entry whose IP address the stub URL copies.
        parentUrl           = webPairUrl.substring(1);
        // Every "/A" becomes "BA", e.g. "/Axyz" becomes "BAxyz". This rewritten key is what
        // buildResponse looks up in LongPollList.
        this.webPairUrl     = this.webPairUrl.replace("/A", "BA");
        this.longPress      = longPress;
        
    }


    @Override
    public void run() {
        
        try {
        
            // Called before the subject, MIME type and file name are read from jsonIntent below.
            jsonIntent.buildJSONStringFromIntent();
        
            JSONObject jsonToSend = new JSONObject();
    
            jsonToSend.put("glooName", CommsUtil.getDeviceName(activity));
            jsonToSend.put(JSONIntent.SUBJECT_KEY, jsonIntent.getSubject()); 
            jsonToSend.put(JSONIntent.TYPE_KEY, jsonIntent.getMimeType());
            if (     (jsonIntent.getMimeType() != null && jsonIntent.getMimeType().endsWith("*")) &&
                     ((jsonIntent.getOutgoingShortFileName() != null) && jsonIntent.getOutgoingShortFileName().endsWith("mp4"))) {
            	jsonToSend.put(JSONIntent.TYPE_KEY, "video/mp4");
            }

            // Either an mp4 MIME type or an mp4 file name adds the file-extension key.
            if ((   (jsonIntent.getMimeType() != null && jsonIntent.getMimeType().endsWith("mp4")) ||  
                    (jsonIntent.getOutgoingShortFileName() != null && jsonIntent.getOutgoingShortFileName().endsWith("mp4"))) ) {
                jsonToSend.put(JSONIntent.FILE_EXT_KEY, JSONIntent.IPAD_FILE_EXT);
            }


            // Generated on every share, but used only when the item is hosted under its own
            // one-shot URL.
            String stubUrl =        ManageWebPairsFragment.generateUniqueURIStub();
            Uri origUrl =           jsonIntent.getOrigIntent().getData();
            String url;
            boolean isContent =     false;
            
            Log.d(TAG, " >>> orig data url =" + origUrl);
            if (origUrl != null          &&
                (   origUrl.getScheme().startsWith("content")   || 
                    origUrl.getScheme().startsWith("file"))){
                if (origUrl.getScheme().startsWith("content")){
                    url       =  stubUrl;
                    isContent =  true;
                } else {
                    url       =  stubUrl;    // a file url is hosted under the stub as well
                    origUrl   =  null;
                }
            }
            
            else  if (origUrl != null) {
                url       =  origUrl.toString();
                origUrl   =  null;
            } 

            else if (   (origUrl == null) && jsonIntent.getOrigIntent().hasExtra(Intent.EXTRA_STREAM) ){
                Object streamExtra =  jsonIntent.getOrigIntent().getExtras().get(Intent.EXTRA_STREAM);
                if (streamExtra instanceof Uri) {
                    String schemeStart = ((Uri)streamExtra).getScheme();
                    if(     schemeStart.startsWith("content") || 
                            schemeStart.startsWith("file")) {
                        
                        if (schemeStart.startsWith("content")){
                        	url        =  stubUrl;
                        	isContent  =  true;
                            origUrl    = (Uri)streamExtra;
                        } else {
                        	url        = stubUrl;
                            origUrl    = null;
                        }
                    }
                    else {
                        url      =  ((Uri)streamExtra).toString();
                        origUrl  =  null;
                    }
                }
                else if (streamExtra instanceof String){
                    url     =   (String)streamExtra;
                    origUrl  =  null;
                } else {
                    url = null;
                    origUrl = null;
                }
            }
            
            else if (  (origUrl == null) && jsonIntent.getOrigIntent().hasExtra(Intent.EXTRA_TEXT) ){
                String text = jsonIntent.getOrigIntent().getStringExtra(Intent.EXTRA_TEXT);
                Log.d(TAG, " >>> text =" + text);
                
                // is text really a url?
                if (text.startsWith("http") || text.startsWith("magnet:")) {                               // yes, collapse into a url
                    url = text;
                } else if (!text.startsWith("http") && (text.contains("http") || text.contains("www."))) {  // could have extraneous text here
                    url = JSONIntent.findBuriedURI(text);
                } else {                                                    // nope. text is text and there's no url match in it
                    url = null;
                }
                origUrl = null;
            }

            else {
                // With no data, stream or text, the stub URL is still used, so the share becomes a
                // one-shot hosted page.
                url = stubUrl;
                origUrl = null;
            }
           
            // A null url means nothing shareable was found. The handler gets CODE_BAD_FILE, and
            // nothing is queued or sent to the browser.
            if (url == null){
                resultCode = CODE_BAD_FILE;
                reasonPhrase = "Cannot share that. (Not an valid Url or cannot send-multiple to browser)";
                messageHandler.sendEmptyMessage(CODE_BAD_FILE);
                
            }
            
            else {
                String signalShareCheckURL;
                boolean selfContainedPage;
                boolean embedType;
                
                // A mailto URL is replaced by jsonIntent's modified data before the stub
                // comparison below.
                if (url.startsWith("mailto:")){
                	url = jsonIntent.getModifiedData();
                }
                
                if (stubUrl.equalsIgnoreCase(url)) {     			// the shared content is hosted under the one-shot stub url
                    // Registers the stub as a one-shot browser-share entry before its IP is cloned
                    // and its URL looked up by name.
                    WebPairsList.addReplace(stubUrl, "{path=\"" + stubUrl + "\", longetivity=" + WebPairsList.ONE_SHOT_URL +  ", isBrowserShare=\"true\" }");
                    Log.d(TAG, " json payload created for " + url);
                    Log.d(TAG, " shareParent url= " + parentUrl + ", new child hosting url=" + stubUrl);
                    WebPairsList.cloneIPAddr(parentUrl, stubUrl);                             // set this URL to derive the same IP
                    
                    signalShareCheckURL = WebPairsList.getURLByName(url);
                    selfContainedPage = true;
                    embedType = false;
                } else {                  // we need to convert to an embeddable URL
                    // The level-one conversion is tried first. A non-null result that contains
                    // "youtube.com", or "youtu.be" without "list=", gets the YouTube flag and
                    // video id with embed 0. Any other non-null result counts as embeddable, embed
                    // 1. A null result falls through to the level-zero conversion, and then to the
                    // raw url, both with embed 0.
                    signalShareCheckURL = YouTubeHandler.convertToEmbeddedLevelOne(url,jsonIntent);
                    Log.d(TAG, " converted url =" + signalShareCheckURL);
                    if (signalShareCheckURL != null){  
                        // a youtube URL other than a play-list is flagged with its video id
                        if ((signalShareCheckURL.contains("youtube.com") || 
                                (signalShareCheckURL.contains("youtu.be") && !signalShareCheckURL.contains("list=")))) {
                            jsonToSend.put(JSONIntent.YOUTUBE_IND_KEY, "true");
                            jsonToSend.put("utubeid", jsonIntent.getYoutubeVideoID());
                            embedType = false;
                        } else {
                            embedType = true;
                        }
                    } else {  // no level-one embed url - use the level-zero translation
                        signalShareCheckURL = YouTubeHandler.convertToEmbeddedLevelZero(url);
                        if (signalShareCheckURL == null)
                            signalShareCheckURL = url;       // use as-is - probably a plain-jane url
                        embedType = false;
                     }
                    selfContainedPage = false;
                }

                // This value may be overwritten below: 2 for video, 4 for image, 3 for audio, 0 on
                // long press, or 1 for the iframe.
                jsonToSend.put("embed", embedType ? 1:0);
                jsonToSend.put(JSONIntent.DATA_KEY, signalShareCheckURL);

                String jsonified;
                if (selfContainedPage) {
                    // Metadata is read only for a content URI outside a long press. Only in that
                    // case is origUrl non-null, which setDataSource and openInputStream need.
                    if (isContent && !longPress && (jsonIntent.getMimeType() != null) && jsonIntent.getMimeType().startsWith("video")){
                        MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
                        mediaInfo.setDataSource(activity, origUrl);
                        // A missing or non-numeric metadata value makes the parse throw
                        // NumberFormatException. It is caught, so the share goes on with whatever
                        // size and duration keys were already put.
                        try {
                            // record the aspect ratio and pixel size in the JSON data; height and then width
                            int height =  Integer.valueOf(mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            int width =   Integer.valueOf(mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            jsonToSend.put(JSONIntent.CONTENT_WIDTH_KEY, width);
                            jsonToSend.put(JSONIntent.CONTENT_HEIGHT_KEY, height);
                            
                            // record the play duration; milliseconds to seconds  
                            long duration = Long.parseLong(mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
                            // Integer division truncates, e.g. 90500 ms is sent as 90 seconds.
                            jsonToSend.put(JSONIntent.CONTENT_LENGTH_KEY, duration);
                            
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } 
                        
                        // The title replaces the subject only when the subject is null or shorter
                        // than two characters. Embed 2 then marks the share as video.
                        String title = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        // add subject if none
                        if (jsonIntent.getSubject() == null || jsonIntent.getSubject().length() < 2)
                            jsonToSend.put(JSONIntent.SUBJECT_KEY, title);
                        
                        //write embed-specific JSON key-value pairs, release decoder and continue 
                        jsonToSend.put("embed", 2);
                        mediaInfo.release();
                        
                    } 
            
                    else if (isContent && !longPress && (jsonIntent.getMimeType() != null) && jsonIntent.getMimeType().startsWith("image")){
                        
                        // inJustDecodeBounds makes decodeStream fill only outWidth and outHeight
                        // without building a bitmap. The stream is opened from origUrl through the
                        // content resolver and closed right after.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        InputStream in = activity.getContentResolver().openInputStream(origUrl);
                        BitmapFactory.decodeStream(  in, null, opts);
                        in.close();
                        
                        jsonToSend.put(JSONIntent.CONTENT_WIDTH_KEY, opts.outWidth);
                        jsonToSend.put(JSONIntent.CONTENT_HEIGHT_KEY, opts.outHeight);
                        jsonToSend.put("embed", 4);
                    }
                
                    else if (isContent && !longPress && (jsonIntent.getMimeType() != null) && jsonIntent.getMimeType().startsWith("audio")){
                    	// Audio gets embed 3 and no size or duration keys.
                    	jsonToSend.put("embed", 3);
                    }

                    // long-poll delivery
                    jsonIntent.setLongPress(longPress);
                    // The queued item pairs the stub url with jsonIntent. The long-press flag is
                    // set on jsonIntent just before, so the item carries it.
                    LongPollList.outgoingShareQueue.add(new OutgoingShareQueueItem(url, jsonIntent));
                
                    jsonified = jsonToSend.toString();
                    // The JSON is serialized only after every key is final, then handed to
                    // buildResponse for the waiting browser.
                    buildResponse(WebSharingHandler.createStringMsgEntity(jsonified), jsonified);
                } else {                                                            // just put the content straight on the long-poll list
                    // A long press skips the conversions. It sends the raw url with embed 0 and
                    // the same-origin flag.
                    if (longPress) {
                        jsonToSend.put("embed", 0);
                        jsonToSend.put(JSONIntent.DATA_KEY, url);
                        jsonToSend.put(JSONIntent.SAME_ORIGIN_POLICY, "true");
                    } else if (!embedType && sameOriginTest(signalShareCheckURL)){               // let the receiver handle the same origin policy
                        jsonToSend.put(JSONIntent.SAME_ORIGIN_POLICY, "true");
                    } else if (!embedType) {
                        jsonToSend.put("embed", 1);
                        jsonToSend.put(JSONIntent.DATA_KEY, "<iframe name=\"iframeb\" id=\"iframeb\" \n" +
                                "style=\"position:fixed; top:0px; left:0px; bottom:0px; right:0px; width:100%; height:100%; " +
                                "border:none; margin:0; padding:0; overflow:hidden; z-index:300;\" \n" +
                                "allowfullscreen  frameborder=\"0\" height=\"100%\" width=\"100%\" align=\"middle\" " + 
                                "src=\"" + TextUtils.htmlEncode(signalShareCheckURL) + "\" >Your browser needs to support iFrames - this one does not. " +
                                "Try an HTML-5 compatible browser." + "\n </iframe>");
                    }
                    
                     jsonified = jsonToSend.toString();
                     buildResponse(WebSharingHandler.createStringMsgEntity(jsonified), jsonified);
                }
                Log.d(TAG, "long poll response json sent :" + jsonified);
            }    
        } catch (Exception e) {
            // Any exception in the flow lands here, including JSON errors, content resolver
            // failures and an InterruptedException from buildResponse. It sets CODE_UNKNOWN with
            // the exception text, notifies the handler and fires a "browser_result" event with
            // code 9997.
            resultCode = CODE_UNKNOWN;
            reasonPhrase =  e.toString();
            messageHandler.sendEmptyMessage(CODE_UNKNOWN);
            Log.printStackTrace(TAG,e);
            MainActivity.fireEvent(activity, "browser_result", new BundleWrapper()
            .putString("action", "exception")
            .putString("label",  e.toString())
            .putLong("code",     9997L)
            );
        }
    } 


    /**
     * Returns true when the page should not be framed. Four host substrings answer true without a
     * request. Otherwise a HEAD request with 5-second connect and read timeouts is sent, and the
     * X-Frame-Options header decides. Any failure, such as a malformed URL or a timeout, returns
     * false, so the caller falls back to the iframe.
     */
    private boolean sameOriginTest(String url){
        // return hardcoded value for known exceptions
        if (url.contains("netflix.com") || url.contains("spotify.com")|| url.contains("vimeo.com") || url.contains("appspot.com/")) 
            return true;
        
        // test to see if the X-Frame-Options in the HTML header is set to same or deny
        DefaultHttpClient   httpTunnelClient =     null;
        BasicHttpParams     params =               new BasicHttpParams();
        
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        httpTunnelClient = new DefaultHttpClient(params);
        try {
            // An https URL registers an https scheme on port 443 with the default SSL socket
            // factory before the request runs.
            if (url.startsWith("https"))
                httpTunnelClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            
            URI toURL =    new URL(url).toURI();                                    // target server name
            HttpHead post =               new HttpHead(toURL);                         // create the HEAD request
            HttpResponse httpResponse =   httpTunnelClient.execute(post);
            Log.d(TAG, " GET HEAD for " + url);
            for (Header head: httpResponse.getAllHeaders()){
                Log.d(TAG, "resp header: " + head.getName() + " : " + head.getValue());
            }
            
            // Only the last X-Frame-Options header counts. For example, "DENY" or "SameOrigin"
            // gives true, any other value gives false, and no header gives false.
            Header searchFor = httpResponse.getLastHeader("X-Frame-Options");
            if (searchFor != null) {
                return("sameorigin".equalsIgnoreCase(searchFor.getValue()) || "deny".equalsIgnoreCase(searchFor.getValue()));
            }
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
            
    }


 
    /**
     * Delivers the entity to the long-poll handler registered under the rewritten webPairUrl. A
     * missing or expired handler is looked up once more after 100 ms; if still unusable,
     * CODE_HANDLER_EXPIRED is reported and nothing is sent. On success the entity goes out as
     * text/plain, a "longpollshare" event records the user agent and the JSON, and HTTP 200 is
     * reported.
     */
    public void buildResponse(HttpEntity entity, String dataBundle) throws InterruptedException {
        
        // look up the response handler and place the return intent string into it
        LongPollResponseHandler pollHandler =   LongPollList.getResponseHandler(webPairUrl);
        
        // the receiving session may be missing or expired
        if (pollHandler == null || pollHandler.expired) {
            Thread.sleep(100);      // retry once after 100 milliseconds
            pollHandler = LongPollList.getResponseHandler(webPairUrl);
            if (pollHandler == null || pollHandler.expired){
                resultCode = CODE_HANDLER_EXPIRED;
                reasonPhrase = "The receiving browser session appears to have gone away.";
                messageHandler.sendEmptyMessage(CODE_HANDLER_EXPIRED);
                return;
            }
        }
        pollHandler.setResponseForSharedIntent(entity, "text/plain");
        
        String ua =  pollHandler.getUserAgent();
        MainActivity.fireEvent(activity, "longpollshare", new BundleWrapper()
        .putString("action", ua)
        .putString("label",  dataBundle)
        );

        // resultCode is set before the message is sent, so a handler that reads getResultCode on
        // receipt sees 200.
        resultCode = HttpStatus.SC_OK;
        messageHandler.sendEmptyMessage(HttpStatus.SC_OK);
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public long getEntitySizePosted() {
        return entitySizePosted;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    
    @Override
    public String getResultText() {
        return resultText;
    }
    
    @Override
    public JSONIntent getJSONIntent() {
        return jsonIntent;
    }
    
    /**
     * A share in progress runs to completion whatever the caller does here.
     */
    @Override
    public void cancel() {
        // does nothing
    }
    
    @Override
    public void setProgressDialog(ProgressDialog pd) {
        //not used
    }
}
