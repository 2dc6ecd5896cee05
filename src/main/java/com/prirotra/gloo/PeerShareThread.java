/*
 * Posts a shared intent to a paired device's HTTP endpoint on a background thread and reports the
 * outcome through a ShareHandler. run checks the target URI, then posts either one multipart
 * request or, for SEND_MULTIPLE, one request per stream, each through postSingleStream.
 * postSingleStream adds the JSON intent-info, a file or content stream and an optional PNG
 * thumbnail, wraps them for upload progress and executes the post. Outcomes are left in
 * resultCode, reasonPhrase, resultText and entitySizePosted for the getters, and the handler gets
 * the code as an empty message. cancel may be called from another thread: it sets a volatile flag
 * checked between steps and aborts the current post.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;

import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PeerShareThread extends Thread implements SharingThread 
{
	ShareHandler messageHandler = null;
	Activity activity = null;
	String glooUri = null;
	JSONIntent jsonIntent = null;
	/**
	 * Byte count of the parts added by postSingleStream: the file length or the stream's
	 * available() count, plus the thumbnail's PNG size; it is also handed to the progress wrapper.
	 */
	long entitySizePosted = 0;
	
	/**
	 * Stays -1 and "unknown" until a post completes or an error branch sets a code; the handler
	 * receives the same value.
	 */
	int resultCode = -1;
	String reasonPhrase = "unknown";
	/**
	 * Body of the last response decoded as UTF-8, or null if reading it failed.
	 */
	String resultText = null;
	
	private String TAG = "PeerShareThread";
	/**
	 * Set from outside, possibly after the thread has started; the progress callback checks for
	 * null on the UI thread before using it.
	 */
	ProgressDialog progress;
	
	/**
	 * Both are volatile because cancel runs on a different thread from run: the flag is read
	 * before each network-bound step, and the post reference lets cancel abort a request already
	 * in flight.
	 */
	private volatile HttpPost cancelablePost = null;
	private volatile boolean requestIsCancelled = false;
	
	public PeerShareThread(Activity activity, ShareHandler messageHandler,
						String glooUri, JSONIntent jsonIntent)
	{
		this.activity = activity;
		this.messageHandler = messageHandler;
		this.glooUri = glooUri;
		this.jsonIntent = jsonIntent;
	}
	
	@Override
	public int getResultCode() 
	{
		return resultCode;
	}

	@Override
	public long getEntitySizePosted() 
	{
		return entitySizePosted;
	}

	@Override
	public String getReasonPhrase() 
	{
		return reasonPhrase;
	}

	@Override
	public String getResultText() 
	{
		return resultText;
	}

	@Override
	public JSONIntent getJSONIntent()
	{
		return jsonIntent;
	}
	
	@Override
	public void setProgressDialog(ProgressDialog progress)
	{
		this.progress = progress;
	}

	@Override
	public void cancel()
	{
		// The flag is set first, so if no post exists yet or run is between steps, the next check
		// throws ClientProtocolException and the share is reported as CODE_PROTO.
		requestIsCancelled = true;
		if (cancelablePost != null && (! cancelablePost.isAborted())) {
			// Abort failures are only printed, so cancel does not pass an abort exception on to
			// its caller.
			try {
				cancelablePost.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	@Override
	public void run() 
	{	
		HttpClient httpClient = HttpClientFactory.getThreadSafeClient();	
		HttpParams httpParameters = httpClient.getParams();
		// Both the connect wait and the read wait are capped at 15000 ms on the parameters of the
		// client the factory returns.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);

		// A missing or empty URI is reported before any request is built.
		if (glooUri == null || glooUri.isEmpty())
		{
			resultCode = CODE_BAD_GLOO_URI;
			reasonPhrase = "remote device uri=" + glooUri;
			messageHandler.sendEmptyMessage(resultCode);
			return;
		}
		
		// build entity component
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        try {
        	// One HttpPost serves every stream, and each cycle replaces its entity. The same
        	// object is held as cancelablePost for cancel and passed as ccRequest to execute.
        	HttpEntityEnclosingRequest httpRequest = new HttpPost(glooUri);
        	cancelablePost = (HttpPost) httpRequest;
        	HttpUriRequest ccRequest = (HttpUriRequest) httpRequest;
        	
        	
        	if (jsonIntent.getUsersIntent() == ReceiveLocalIntent.ALLOWED_INTENTS.SEND_MULTIPLE) {
	        	
        		// A QUERY posts only index 0, whatever the stream count.
        		int numberThatWillBeTransfered = jsonIntent.getNumberOfStreams();
        		if (jsonIntent.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY)) {
        			numberThatWillBeTransfered = 1;
        		}
	        	
        		for (int i = 0; i < numberThatWillBeTransfered ; i++) {
        			
        			// Prepares jsonIntent for stream i before it is posted; postSingleStream then
        			// reads its outgoing values from jsonIntent.
        			jsonIntent.buildJSONStringForSendMultiple(i);
        			
        			boolean lastCycle = false;
        			// Only the final index reports a success to the handler. With 3 streams, that is i == 2.
        			if (i + 1 == (numberThatWillBeTransfered)) {
        				lastCycle = true;
        			}
        			
        			if (requestIsCancelled) throw new ClientProtocolException("User cancelled request");
        			
        			// A failed stream ends the share, so that no later stream's result hides its code.
        			if (postSingleStream(httpClient, httpRequest, ccRequest, entity, jsonIntent, lastCycle) == null)
        				return;			// already reported
        			// Earlier streams do not report a success, so a status outside 200 to 202 is
        			// reported here and ends the loop. For example, a 404 on stream 0 of 3 sends
        			// 404, and streams 1 and 2 are never posted.
        			if (!lastCycle && (resultCode < HttpStatus.SC_OK || resultCode > HttpStatus.SC_ACCEPTED)) {
        				messageHandler.sendEmptyMessage(resultCode);
        				return;
        			}
        			
        			// A short pause separates posts, and a fresh builder is made because the
        			// previous one already holds this stream's parts.
        			Thread.sleep(200);
        			entity = MultipartEntityBuilder.create();
        	        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        		}
        		
        	} else {
        		
        		jsonIntent.buildJSONStringFromIntent();
        		if (requestIsCancelled) throw new ClientProtocolException("User cancelled request");
        		// lastCycle is true here, so postSingleStream itself reports either the HTTP
        		// status or its own error code.
        		postSingleStream(httpClient, httpRequest, ccRequest, entity, jsonIntent, true);
        	}
			
        } catch (NullPointerException np) {
        	resultCode = CODE_NULL_JSON_INTENT_STRING;
        	reasonPhrase = "Could not marshall the supplied intent.";
        	messageHandler.sendEmptyMessage(resultCode);
        	Log.printStackTrace(TAG, np);
        	String stackTrace = null;
        	StringWriter errors = new StringWriter();
			np.printStackTrace(new PrintWriter(errors));
			stackTrace = errors.toString();
        	MainActivity.fireEvent(activity, "share_result",
        			new BundleWrapper()
            		.putString("action", "null-ptr")
					.putString("label", stackTrace)
					.putLong("code", 9999));
        } catch (HttpHostConnectException ce) {
        	resultCode = CODE_REFUSED;
        	reasonPhrase = ce.toString();
        	messageHandler.sendEmptyMessage(resultCode);
        } catch (ClientProtocolException cp) {
        	Log.printStackTrace(TAG, cp);
        	resultCode = CODE_PROTO;
        	reasonPhrase = cp.toString();
        	messageHandler.sendEmptyMessage(resultCode);
        } catch (IOException io) {
        	Log.printStackTrace(TAG, io);
        	reasonPhrase = io.toString();
        	// The route check is an exact, case-insensitive match on the message. DNS failures are
        	// matched by substring, either in the message or in the toString text just stored in
        	// reasonPhrase.
        	if ("No route to host".equalsIgnoreCase(io.getMessage()))
        	{
        		resultCode = CODE_NO_ROUTE;
        		reasonPhrase = "Is the other device on? If its IP address has changed you must re-pair.";
        		messageHandler.sendEmptyMessage(resultCode);
            } else if ((io.getMessage() != null && io.getMessage().toString().contains("Unable to resolve host")) ||
        			(reasonPhrase != null && reasonPhrase.contains("Unable to resolve host"))) {
        		resultCode = CODE_NO_ROUTE;
        		reasonPhrase = "Is the other device powered on?  (unable to resolve DNS host name)";
        		messageHandler.sendEmptyMessage(resultCode);
        	} else {
        		resultCode = CODE_UNKNOWN;
        		reasonPhrase = io.toString();
        		messageHandler.sendEmptyMessage(resultCode);
        	}
        } catch (Exception e) {
        	resultCode = CODE_UNKNOWN;
        	reasonPhrase = e.toString();
        	messageHandler.sendEmptyMessage(resultCode);
        	Log.printStackTrace(TAG, e);
        	MainActivity.fireEvent(activity, "share_result",
        			new BundleWrapper()
            		.putString("action", "exception")
					.putString("label", e.toString())
					.putLong("code", 9998));	
        }
	}
	
	/**
	 * Adds one stream's parts to entity, posts it and records the response. It returns null after
	 * reporting a handled error and lets cancellation and network exceptions propagate to run. A
	 * successful status reaches the handler only when lastCycle is true.
	 */
	public HttpResponse postSingleStream(HttpClient httpClient, 
										 HttpEntityEnclosingRequest httpRequest, 
										 HttpUriRequest ccRequest, 
										 MultipartEntityBuilder entity, 
										 JSONIntent jsonIntentToPost,
										 boolean lastCycle) throws Exception
	{
			if (httpRequest == null) {
				resultCode = CODE_BAD_GLOO_URI;
	        	reasonPhrase = "remote device uri=" + glooUri;
	        	messageHandler.sendEmptyMessage(resultCode);
	        	return null;
			}
			
			// A null JSON string means marshalling failed; the error text comes from
			// JSONIntent.mostRecentException.
			if (jsonIntentToPost.getOutGoingJSONString() == null) {
				resultCode = CODE_NULL_JSON_INTENT_STRING;
				reasonPhrase = "Trouble marshalling Intent :" + JSONIntent.mostRecentException;
				messageHandler.sendEmptyMessage(resultCode);
				return null;
			}
			
			// intent-info is always the first part, holding the JSON as UTF-8 text.
			entity.addPart("intent-info", new StringBody(jsonIntentToPost.getOutGoingJSONString(), Charset.forName("UTF-8")));
			Log.d(TAG, "the fileUri shared is :" + jsonIntentToPost.getFileUri());
			if (requestIsCancelled) throw new ClientProtocolException("User cancelled request");
			
			
			// if there is a file to share, its must be added as a file entity
			if (jsonIntentToPost.getFileUri() != null && jsonIntentToPost.isDataAMailToUri() == false) {
				if (Uri.parse(jsonIntentToPost.getFileUri()) != null) {
					
					try {
						File fs = null;
						// build a file from the URI
						try {
							fs = new File(Uri.parse(jsonIntentToPost.getFileUri()).getPath());
						} catch (Exception f) {
							f.printStackTrace();
						}
						// no readable file: fall back to the content stream
						if (fs == null || (fs.isFile() == false || fs.canRead() == false)) {
							if (jsonIntentToPost.getOutGoingContentStream() != null) {
								Log.d(TAG, "a stream is posted");
								// A QUERY sends the 11-byte text "Hello World" in place of the
								// content, and entitySizePosted is set to match.
								if (jsonIntentToPost.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY)) {
									entitySizePosted = 11;
									entity.addBinaryBody("file", 
											  				  new ByteArrayInputStream("Hello World".getBytes()), 
											  				  ContentType.create(jsonIntentToPost.getMimeType()), 
											  				  jsonIntentToPost.getOutgoingShortFileName());
								} else {
									// available() is taken as the stream's size; the stream itself
									// is handed to the builder and read when the request is
									// executed.
									entitySizePosted = jsonIntentToPost.getOutGoingContentStream().available();
									entity.addBinaryBody("file", 
											  				  jsonIntentToPost.getOutGoingContentStream(), 
											  				  ContentType.create(jsonIntentToPost.getMimeType()), 
											  				  jsonIntentToPost.getOutgoingShortFileName());
								}
							} else {
									Log.d(TAG, "unknown content is posted: " + jsonIntentToPost.getFileUri());
							}
						} else {
							Log.d(TAG, "a file is posted");
							// entitySizePosted is taken from the file length before the body is
							// chosen.
							entitySizePosted = fs.length();
							if (jsonIntentToPost.getSuggestedAction().equals(JSONIntent.SUGGESTED_ACTION.QUERY)) {
								entity.addBinaryBody("file", 
						  				  			 new ByteArrayInputStream("Hello World".getBytes()), 
						  				  			 ContentType.create(jsonIntentToPost.getMimeType()), 
						  				  			 jsonIntentToPost.getOutgoingShortFileName());							} else {
								entity.addBinaryBody("file", 
								  				  fs, 
								  				  ContentType.create(jsonIntentToPost.getMimeType()), 
								  				  jsonIntentToPost.getOutgoingShortFileName());								
							}
						}
					} catch (Exception e) {
						// An error while choosing the body ends this stream with CODE_BAD_FILE;
						// because null is returned, run stops the loop.
						e.printStackTrace();
						resultCode = CODE_BAD_FILE;
			        	reasonPhrase = e.toString();
			        	messageHandler.sendEmptyMessage(resultCode);
			        	return null;
					}
				}  
			}
			if (requestIsCancelled) throw new ClientProtocolException("User cancelled request");
			
			try {
				// Thumbnail failures are only logged, so the post goes ahead without that part.
				if (jsonIntentToPost.getOutGoingBitmapThumbNail() != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					jsonIntentToPost.getOutGoingBitmapThumbNail().compress(Bitmap.CompressFormat.PNG, 100, bos);
					byte[] data = bos.toByteArray();
					entitySizePosted += data.length;
					entity.addBinaryBody("thumbnail", data, ContentType.create("image/png"), "thumbnail.png");
				}
			} catch (Exception t) {
				Log.printStackTrace(TAG, t);
			}
			
			// wrap the entity, so the upload progress can be shown in a progress dialog
			HttpEntityProgressWrapper.ProgressListener onProgressListener = 
	 			new  HttpEntityProgressWrapper.ProgressListener() {
					    	   // Holds the highest percentage already forwarded, and updates less
					    	   // than 2.5 points above it are dropped. Example: starting from 0,
					    	   // 1.9 is skipped and 3.7 is sent as 3, so the next update needs at
					    	   // least 5.5.
					    	   int lastValue = 0;
					           @Override
					           public void transferred(final float percentage) {
					        	   
					        	   	if (percentage < lastValue + 2.5f) return;
					        	   
					        	   	lastValue = (int) percentage;
					        	   
					        		// The dialog is touched only on the UI thread. The Runnable
					        		// reads lastValue when it runs, which may be a later value
					        		// than the one that queued it.
					        		activity.runOnUiThread(new Runnable()
					        		{
					        		    public void run()
					        		    {
					        		    	if (progress == null) return;
					        		    	progress.setProgress(lastValue);
					        		    	
					        		    }
					        		});
					           
					      }
			};
		
			// entity.build() fixes the parts gathered above, and the wrapper gets entitySizePosted
			// as the byte count for its progress.
			httpRequest.setEntity( new HttpEntityProgressWrapper(entity.build(), onProgressListener, entitySizePosted));
			if (requestIsCancelled) throw new ClientProtocolException("User cancelled request");
				
			// Blocks until the response arrives or a 15000 ms timeout expires; a cancel during
			// this call aborts the request.
			HttpResponse httpResponse = httpClient.execute(ccRequest);
					
			Log.d(TAG, "--- Posting " + entitySizePosted + " bytes :" + jsonIntentToPost.getOutGoingJSONString());
			int httpResultCode = httpResponse.getStatusLine().getStatusCode();
			Log.d(TAG, "\n --- httpClient response code is " + httpResultCode);
								
			// The body is read and closed before resultCode is set.
			resultText = (contentToString(httpResponse.getEntity().getContent()));
		    resultCode = httpResultCode;
		    reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

		    
		    // use the handler to update the UI; only the last of several posts
		    // reports, so a multi-stream share yields a single status message
		    if (lastCycle) {
		    	messageHandler.sendEmptyMessage(httpResultCode);
		    }
			
		    return httpResponse;
    }
	
	 /**
	  * Reads the whole stream in 1024-byte chunks, always closes it, and returns the bytes decoded
	  * as UTF-8, or null if reading fails.
	  */
	 String contentToString(InputStream in)
	   {
	      ByteArrayOutputStream content = new ByteArrayOutputStream();

	      // Read response into a buffered stream
	      int readBytes = 0;
	      byte[] sBuffer = new byte[1024];
	      try
	      {
	         while ((readBytes = in.read(sBuffer)) != -1)
	         {
	            content.write(sBuffer, 0, readBytes);
	         }
	      } catch (IOException e)
	      {
	         return null;
	      } finally
	      {
	         try
	         {
	            in.close();
	         } catch (IOException e)
	         {
	            e.printStackTrace();
	         }
	      }

	      // Return result from buffered stream
	      try
	      {
	         return content.toString("UTF-8");
	      } catch (UnsupportedEncodingException e)
	      {
	         return null;
	      }
	   }
}
