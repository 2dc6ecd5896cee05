/*
 * Serves files bundled in the app's assets over HTTP. handle() passes the request URI to
 * getEntityFromUri, which first rejects long URIs and those containing certain characters. It then
 * takes the text after "/html/" as the asset path and picks a content type from the extension.
 * When the asset can be opened as a file descriptor, its body is streamed from that descriptor;
 * otherwise the whole asset is read into memory. Failures become a short plain-text body.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class WebAssetsHandler implements HttpRequestHandler{
	
	private Context context = null;
	private String ASSETS_STORAGE_PATH = "file:///android_asset";
	private String TAG = "ASSETS_HANDLER";
	
	public WebAssetsHandler(Context ctx){
		context = ctx;
	}
	
	@Override
	public void handle(HttpRequest req, HttpResponse resp, HttpContext ctx)
			throws HttpException, IOException {
		resp.setEntity(getEntityFromUri(req.getRequestLine().getUri(), resp));
	}
	
	//handle the built in requests for local stored assets
	private HttpEntity getEntityFromUri(String uri, HttpResponse resp){

		Log.d(TAG, "URI: " + uri);
		// URIs over 64 characters, or containing %, ?, :, or & past the first character, get an
		// "Invalid request." body instead of an asset.
		if (uri.length() > 64 || uri.indexOf('%') > 0 || uri.indexOf('?') > 0 || uri.indexOf(':') > 0 || uri.indexOf('&') > 0) {
			return errorEntity("Invalid request.");
		}

		//removes uri netloc... whatever is in front. we only want assets/
		String assetPath = uri.substring(uri.indexOf("/html/") + 6);
		
		Log.d(TAG, assetPath);

		String content_type;
		// Anything that doesn't end in .jpg or .png is sent as text/html, and the .png check
		// overrides the earlier default.
		if (assetPath.endsWith(".jpg"))
			content_type = "image/jpg";
		else
			content_type = "text/html";

		if (assetPath.endsWith(".png"))
			content_type = "image/png";

		AssetManager assets = context.getAssets();
		AssetFileDescriptor fileDescr = null;

		// openFd only succeeds for uncompressed assets; compressed ones are read as a stream below
		try {
			fileDescr = assets.openFd(assetPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		AbstractHttpEntity entity;
		// The descriptor stream is bounded by the asset's length, so the entity has a known
		// content length.
		if (fileDescr != null && fileDescr.getLength() > 1) {
			try {
				assets.open(assetPath);
				entity = new InputStreamEntity(
						fileDescr.createInputStream(),
						fileDescr.getLength());
			} catch (IOException e) {
				e.printStackTrace();
				return errorEntity("Not Found");
			}
			resp.setHeader("Content-Type", content_type);
		} else {
			// A descriptor that opened but reports a length of 1 or less is treated as not found,
			// instead of falling through to the stream read.
			if (fileDescr != null) {
				return errorEntity("Not Found");
			}
			try {
				InputStream inputStream = assets.open(assetPath);

				// Reads the asset in 16 KiB chunks until read returns -1, then sends the collected
				// bytes as one array.
				final int CHUNK_SIZE = 1024 * 16;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[CHUNK_SIZE];
				int bytesRead = 0;
				while ((bytesRead = inputStream.read(buffer, 0,
						buffer.length)) != -1) {
					bos.write(buffer, 0, bytesRead);
				}
				bos.flush();

				entity = new ByteArrayEntity(bos.toByteArray());

			} catch (IOException e) {
				e.printStackTrace();
				return errorEntity("Not Found");
			}
			resp.setHeader("Content-Type", content_type);
		}

		Log.d(TAG, "Content Type: " + content_type);
		return entity;
	}
	
	/**
	 * Returns null when the platform rejects the default charset, so the caller would then set a
	 * null entity.
	 */
	private HttpEntity errorEntity(String content) {
		try {
			return new StringEntity(content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
