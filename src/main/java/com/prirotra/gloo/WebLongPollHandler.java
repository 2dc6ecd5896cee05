/*
 * Handles long-poll requests from paired clients. It takes the caller's IP address from the
 * connection and uses the first path segment of the URI as the share key. It then checks pairing
 * through WebPairsList. For a paired caller it registers a LongPollResponseHandler with
 * LongPollList and blocks the server thread until that handler finishes. A caller that is not
 * paired, or a request that throws, instead gets a text body built from the text, msg and code
 * fields.
 */
package com.prirotra.gloo;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

class WebLongPollHandler implements HttpRequestHandler {

	private Context context = null;
	/**
	 * Only used in the constructor's log line.
	 */
	private WebServer.SHARE_TYPE shareType = null;
	String text = "Air-Share Complete."; //no err msg to begin with so success
	String msg = text;
	int code = HttpStatus.SC_OK;
	private String TAG = "WebLongPollHandler";
	String userAgent = "unknown";

	public WebLongPollHandler(Context ctx, NotificationManager nm, WebServer.SHARE_TYPE type) {

		context = ctx;
		shareType = type;

		Log.d(TAG, "init websharehandler for pattern " + shareType.toString());

	}

	@Override
	public void handle(HttpRequest req, final HttpResponse resp, HttpContext hContext)
			throws HttpException, IOException {
		// Reset on every request because these fields keep the previous request's values and the
		// response body reads them later.
		msg = text = "Air-Share Complete."; //no err msg to begin with so success
		code = HttpStatus.SC_OK;

		try{
			HttpInetConnection conn = (HttpInetConnection) hContext.getAttribute("http.connection");
			InetAddress inetAddr = conn.getRemoteAddress(); 

			Log.d(TAG, "\n\nreceived Long Poll request: " + req.getRequestLine() + ", from IP " + inetAddr.getHostAddress());

			String uri = req.getRequestLine().getUri();

			//set user agent
			if(req.getFirstHeader("User-Agent") != null)
				userAgent = req.getFirstHeader("User-Agent").getValue();

			//try to get the pattern
			List<String> params = Uri.parse(uri).getPathSegments();
			
			// For "/k9/poll" the path segments are ["k9", "poll"] and the key becomes "k9". With
			// no segments, the raw URI is kept.
			if(params.size() > 0)
				uri = params.get(0);

			WebPairsList.init(context);

			//check if already paired
			if(!WebPairsList.isPaired(inetAddr, uri.substring(1)))
			{
				Log.d(TAG, "SHARE request forbidden. Not paired. ");
				
				//message user the request was forbidden
				code = HttpStatus.SC_FORBIDDEN;
				msg = text = "Permission denied. You are no longer paired with this device - OR - If your IP address has changed you must re-pair." +   
						" - OR - If you have visited this Air-Share URL with another device then you need to generate a new URL. Generated URLs are permanently paired with first visiting devices IP address.";

			} else {

				LongPollResponseHandler handler;
			
				// If this key and address already have an active handler, a new one is created,
				// and the handler LongPollList returns for the key is terminated with the new one
				// as its argument.
				if (LongPollList.hasActiveResponseHandler(uri, inetAddr)) {
					handler= LongPollList.createResponseHandler(uri, inetAddr, resp, userAgent);
					LongPollList.getResponseHandler(uri).terminate(handler);
				} else {
					handler= LongPollList.createResponseHandler(uri, inetAddr, resp, userAgent);
				}
			
				// Blocks until the handler completes. It then returns without setting a status or
				// entity here, leaving the response to whatever the handler did with resp.
				handler.blockingWaitForResponse();
				return;		
			}

		} catch(Exception e){
			e.printStackTrace();

			//if user doesn't see request through then message back
			text =  e.getLocalizedMessage();
			
		}
		///// ======= RESPONDING ========

		HttpEntity body = new EntityTemplate(new ContentProducer() {
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				writer.write(text);
				writer.flush();
			}
		});

		resp.setStatusCode(code); 
		resp.setReasonPhrase(msg);
		resp.setHeader("Content-Type", "text/html");
		resp.setEntity(body);
	}
}
