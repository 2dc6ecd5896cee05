/*
 * Runs a small HTTP-like exchange over a Bluetooth socket, from either end. On the receiving side,
 * an object built from a Context and a device name gets receiveRequest. That method reads one
 * request line, maps it to a request type and answers with a bare status line such as "200 OK"
 * with no protocol version, then sends an app list, sends an APK as multipart, launches an app or
 * decodes an uploaded multipart share. On the sending side, an object built from a type and a
 * ShareHandler is configured with setContent, setAppName and setLongPress, and then executeRequest
 * writes the request line and any entity, reads the status line and, when expectsResponseContent
 * is set, the body, passing results to the handler. Both sides share the byte buffer, parseBuffer
 * and the stream fields, and every multipart body uses BTDeviceManager.BT_UUID as its boundary.
 */
package com.prirotra.gloo.bluetooth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.prirotra.gloo.AppListQueryHandler;
import com.prirotra.gloo.DecodeIntentStream;
import com.prirotra.gloo.ShareHandler;
import com.prirotra.gloo.SimpleMimeReader;
import com.prirotra.gloo.WebServer;
import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;

public class BTRequest {
	final String TAG = "BTRequest";
	/**
	 * Request lines sendMethod writes for the share and app-list types; the launch line is built
	 * in sendMethod instead because it carries parameters.
	 */
	final String postMultipartShare = "POST /Upload.up";
	final String getAppList = "GET /query";
	final String getLaunchApp = "GET /launch";
	/**
	 * Stays null on the receiving side until readRequestLine recognizes the method and path;
	 * receiveRequest answers a null type with 404 or 400.
	 */
	BT_REQUEST_TYPE type = null;
	HttpEntity entity = null;
	String appName = null;
	boolean longPress =  false;
	String remoteDeviceName, resultText, reasonPhrase;
	int resultCode;
    /**
     * True only for an app-list request and for a long-press launch, the two cases where the reply
     * carries a body after the status line.
     */
    boolean expectsResponseContent = false;
    private OutputStream os;
    private InputStream is;
    private BluetoothSocket sock;
    /**
     * The first 100 bytes hold a request or response line as it is read byte by byte, and
     * readContentString reuses the whole 1024 bytes for body chunks.
     */
    byte[] buffer = new byte[1024];
	Context context;
	ProgressDialog dialog = null;
	public enum BT_REQUEST_TYPE {
		POST_MULTIPART_SHARE,
		GET_APP_LIST,
		GET_LAUNCH_APP		
	}
	
	StringBuffer parseBuffer = new StringBuffer(1000);
	/**
	 * A status line is three digits, a space and a reason, e.g. "200 OK"; a request line is a 3 to
	 * 4 letter upper-case method, a space and a path. In both patterns the dot stops at the
	 * trailing \r and $ matches just before it, so group 2 leaves the \r out.
	 */
	Pattern respPattern  = Pattern.compile("(\\d{3}) (.*)$");
	Pattern reqPattern = Pattern.compile("([A-Z]{3,4}) (.*)$");
	ShareHandler handler;
	String cmd = "", url = "";
	/**
	 * Accumulates the app-list body in readContentString.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream( 4096 );
	
	/**
	 * Receiving-side constructor; results start at 500 "unknown error", and the device name is
	 * later passed to the share decoder as the sender.
	 */
	public BTRequest( Context c, String fromDevice ){
		resultCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		reasonPhrase = "unknown error";
		resultText = "unknown error";
		this.remoteDeviceName = "uknown";
		context = c;
		remoteDeviceName = fromDevice;
	}
	
	/**
	 * Sending-side constructor; only GET_APP_LIST expects a body here, while a launch request
	 * expects one only after setLongPress.
	 */
	public BTRequest( BT_REQUEST_TYPE type, ShareHandler handler ) {
		resultCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		reasonPhrase = "unknown error";
		resultText = "unknown error";
		this.remoteDeviceName = "uknown";
		this.type = type;
		this.handler = handler;
		if( type == BT_REQUEST_TYPE.GET_APP_LIST )
			expectsResponseContent = true;
	}
	
	public void setLaunchContext(Context context) {
		this.context = context;
	}

	public void setContent( HttpEntity entity ) {
		this.entity = entity;
	}
		
	public boolean hasContent() {
		return( entity != null );
	}
	
	HttpEntity getContent() {
		return entity;
	}
	
	/**
	 * A long press asks the peer to send the APK itself instead of launching it, so a multipart
	 * body is then expected; the dialog is only stored.
	 */
	public void setLongPress( ProgressDialog dialog ) {
		longPress = true;
		if( type == BT_REQUEST_TYPE.GET_LAUNCH_APP )
			expectsResponseContent = true;
		this.dialog = dialog;
	}

	public void setAppName(String string) {
		this.appName = string;
	}

	/**
	 * Receiving-side entry point; the socket and streams are kept in fields because the helper
	 * methods read from is and write to os directly.
	 */
	boolean receiveRequest( BluetoothSocket sock, OutputStream os, InputStream is ) throws Exception {
		this.sock = sock;
		this.os = os;
		this.is = is;
		boolean result = readRequestLine();
		if( result != true )
			Log.d(TAG, "request line result not so good");
		// A true result with a null type means a well-formed line for an unknown path (404); false
		// means no line matched within 100 bytes or before end of stream (400).
		if( type == null ) {
			os.write((result ? "404 Not Found\r\n\r\n" : "400 Bad Request\r\n\r\n").getBytes());
			return false;
		}
		Log.d(TAG, "begin receive type=" + type.toString());
		switch( type ) {
		case GET_APP_LIST:
			// The reply is the status line, the list text, then a blank line; the sender's
			// readContentString stops at a chunk ending in CRLF.
			os.write("200 OK\r\n".getBytes());	
			writeAPKList();
			os.write("\r\n\r\n".getBytes());
			break;
		case GET_LAUNCH_APP:
			// A long press sends the APK as a multipart body right after the status line;
			// otherwise the app is started on this device and launchAPK writes its own status
			// line.
			if( longPress ) {
				os.write("200 OK\r\n".getBytes());
				sendAPK( appName );
			} else {
			    launchAPK( appName );
			}
			break;
		case POST_MULTIPART_SHARE:
			// The whole upload is consumed first, so the status line carries the decoder's code
			// and message.
			readMultipart();
			String msg = resultCode + " " + resultText + "\r\n\r\n";
			os.write( new String(msg).getBytes() );
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * On Lollipop and later a TV (leanback) launch intent is preferred, NoSuchMethodError is
	 * caught for platforms lacking that call, and the plain launch intent is the fallback; returns
	 * null when the package has neither.
	 */
	Intent createLaunchIntent(String appName) {
		Intent tv = null;
		try {
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
		        tv = context.getPackageManager().getLeanbackLaunchIntentForPackage(appName);
		} catch (NoSuchMethodError nsme) { nsme.printStackTrace(); }
		Intent launch = (tv == null) ? context.getPackageManager().getLaunchIntentForPackage(appName) : tv;
		return launch;
	}
	
    /**
     * Runs an intent fired by an external request. Writes the success or fail back to the client that requested the APK launch
     * @param appName
     * @throws IOException
     */
	private void launchAPK(String appName) throws IOException {
		Intent launch = createLaunchIntent( appName );
		if( launch != null ) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 200 OK is written before startActivity, so a failed start appends a second status
			// line (404, or 500 with the exception message) after it.
			os.write("200 OK\r\n\r\n".getBytes());
			try {
				context.startActivity(launch);
			} catch( ActivityNotFoundException anfe ) {
				anfe.printStackTrace();
				os.write("404 Activity/Package not found\r\n\r\n".getBytes());				
			} catch( Exception e ) {
				e.printStackTrace();
				String resp = "500 Error upon launch intent : " + e.getLocalizedMessage() + "\r\n\r\n";
				os.write(resp.getBytes());
			}
		} else
			os.write("404 Activity/Package not found\r\n\r\n".getBytes());
	}

	/**
	 * Downloads an APK to remote side
	 * @param name
	 * @throws IOException
	 */
    private void sendAPK(String name) throws IOException {
    	Log.d(TAG, "App Download request for "+name);
    	// Figure out the package name, find the real file path, etc
    	Intent launch = createLaunchIntent( name );
    	PackageManager pm = context.getPackageManager();
    	List<ResolveInfo> resolvedRes = pm.queryIntentActivities(launch, 0);
    	for( ResolveInfo ri : resolvedRes ){
    		String niceName = ri.loadLabel(pm).toString();
            // The label becomes the attachment filename; labels under three characters are
            // replaced, e.g. "TV" gives "filename.apk" while "Maps" gives "Maps.apk".
            if( niceName == null || niceName.length() < 3 )
            	niceName = "filename";
    		niceName = niceName + ".apk";
    		File f = new File(ri.activityInfo.applicationInfo.publicSourceDir);
    		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		    meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		    // This boundary must match the one readSingleMultipart on the peer builds from the
		    // same UUID.
		    meb.setBoundary( BTDeviceManager.BT_UUID.toString() );
    		// A missing or unreadable file still yields a multipart body, just without a part, so
    		// the receiver finds no part named file.
    		if( f.isFile() && f.canRead() )
    			meb.addBinaryBody("file", f, ContentType.create("application/vnd.android.package-archive"), niceName);
    		// Each resolved activity writes its own complete multipart body to the stream.
    		meb.build().writeTo( os );
    	}
    }
	
    /**
     * Grabs a list of installed APKs and writes it, stringified,
     * onto the output stream
     */
	private void writeAPKList() {
		try {
		    // Any failure is only logged, so receiveRequest still sends 200 OK and the terminating
		    // blank line around an empty list.
		    String result = AppListQueryHandler.retrieveAppList( context ).toString();
		    os.write( result.getBytes() );			
		} catch( Exception e ) {
			e.printStackTrace();
		}		
	}

    /**
     * Switches function for HTTP/1.1 POST Multipart file uploads (see WebServer)
     * @throws Exception 
     */
    private void readMultipart() throws Exception {
    	Log.d(TAG, "begin multipart decode");
    	DecodeIntentStream dis = new DecodeIntentStream( context, WebServer.SHARE_TYPE.ANDROID_P2P );
    	// The Content-Type header is built here because the sender follows the request line
    	// directly with the entity and no header block; the device name identifies the sender.
    	dis.decodeMultipartIntentStream(new BasicHeader("Content-Type", "multipart/mixed; boundary=" + BTDeviceManager.BT_UUID.toString()), is, remoteDeviceName, "Air-Share bluetooth", false);
    	Log.d(TAG, "Decoded incoming bt data; code="+dis.getCode()+", msg="+dis.getMsg() );
   		// These values replace the 500 defaults and are echoed in the status line by
   		// receiveRequest.
   		resultCode = dis.getCode();
   		resultText = dis.getMsg();
   		reasonPhrase = dis.getMsg();
    }
    
	private boolean readRequestLine() throws IOException {
		boolean result = false;
		boolean noMoreInput = false;
		int idx = 0;
		// keeps reading past line ends until a valid request line has been parsed
		while( !result && idx < 100 && !noMoreInput ) {
			// read() returns an int that is narrowed to a byte, so end of stream shows as -1, the
			// same value a 0xFF byte gives; the line is limited to 100 bytes.
			buffer[idx] = (byte) is.read();
			if( buffer[idx] == '\n') {
				// idx points at the '\n', so parseRequest sees the bytes before it, including any
				// '\r'.
				result = parseRequest( idx, buffer );				
			} else if( buffer[idx] == -1 ) {
				noMoreInput = true;
			}
			idx++;
		}
		if( result ) {
			// Only the three recognized method and path pairs set type; anything else leaves it
			// null.
			if( cmd.equalsIgnoreCase("GET")) {
				if( url.startsWith("/launch")) {
					type = BT_REQUEST_TYPE.GET_LAUNCH_APP;
					// parse stuff
					final List<NameValuePair> params = URLEncodedUtils.parse( URI.create(url), "UTF-8" );
				    for( NameValuePair nvp : params ) {
				    	Log.d(TAG," launch parameter; name=" + nvp.getName() + ", value=" + nvp.getValue() );
				    	if("longpress".equalsIgnoreCase(nvp.getName()) )
				    		longPress = Boolean.parseBoolean( nvp.getValue() );
				    	if("app".equalsIgnoreCase(nvp.getName() ) )
				    		appName = nvp.getValue();
				    	if( longPress )
				    		expectsResponseContent = true;
				    }
				    
				} else if( url.startsWith("/query")) {
					type = BT_REQUEST_TYPE.GET_APP_LIST;
				}
			} else if( cmd.equalsIgnoreCase("POST") && url.startsWith("/Upload.up") ) {
				type = BT_REQUEST_TYPE.POST_MULTIPART_SHARE;
			}
		}
		return result;
	}

	/**
	 * Each byte is cast straight to a char, with no charset decoding, and the first
	 * method-and-path match sets cmd and url; both stay unchanged when nothing matches.
	 */
	private boolean parseRequest(int idx, byte[] buffer2) {
		boolean result = false;
		for( int i = 0; i < idx; i++ ) {
			char input = (char) buffer2[i];
			parseBuffer.insert( i, input );
		}
		Log.d(TAG, "matching input :" + parseBuffer + ":");
		Matcher m = reqPattern.matcher( parseBuffer );
		if( m.find() ) {
			result = true;
			cmd = m.group(1);
			url = m.group(2);
			Log.d(TAG," request received cmd="+cmd+", url="+url );
		}
		return result;	
	}
	
	/**
	 * Sending side: request line, the entity if set, the status line, then the body when expected;
	 * any exception ends the exchange, is recorded as 408 with its text on
	 * BTDeviceManager.currentRequest, and returns false.
	 */
	boolean executeRequest( OutputStream os, InputStream is ) {
		this.os = os;
		this.is = is;
		boolean res = true;
		try {
			// A null type makes the switch in sendMethod throw NullPointerException, which ends up
			// in the catch below.
			sendMethod();
			if( hasContent() )
				sendContent();

			readResponseLine();
			if( expectsResponseContent )
				readContent();
			
		} catch( Exception e ) {
			BTDeviceManager.currentRequest.reasonPhrase = e.toString();
    		BTDeviceManager.currentRequest.resultText = e.toString();
    		BTDeviceManager.currentRequest.resultCode = HttpStatus.SC_REQUEST_TIMEOUT;
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Requires expectsResponseContent to be true, and operates only
	 * for GET_APP_LIST and GET_LAUNCH_APP methods.
	 * @throws Exception
	 */
	private void readContent() throws Exception {
		if( type == BT_REQUEST_TYPE.GET_APP_LIST )
			readContentString();
		else if( type == BT_REQUEST_TYPE.GET_LAUNCH_APP )
			readSingleMultipart();
	}

    /**
     * Reads an entire multipart section, from initial boundary to terminating one.
     * @throws IOException
     */
	private void readSingleMultipart() throws IOException {
		String contentType = "multipart/mixed; boundary=" + BTDeviceManager.BT_UUID.toString();
		BasicHeader bcth = new BasicHeader("Content-Type", contentType );
		SimpleMimeReader smr = new SimpleMimeReader( is, bcth );
		Log.d(TAG,"CONTENT-TYPE: " + SimpleMimeReader.getHeaderValue(smr.getMessageHeader(), "content-type"));
		
		// Only the first part is examined; the handler is updated only when its name parameter is
		// "file", otherwise it keeps the status from parseResponse.
		smr.nextPart();
		Log.d(TAG,"TYPE: " + smr.getPartType());
		String key = "name";
		if( "file".equalsIgnoreCase(SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), key)) ) {
			
			int resCode = HttpStatus.SC_OK;
	        String reason = "unknown";
			String filename = SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), "filename");
			// keep only the last path element so the file stays inside Downloads
			if( filename != null )
				filename = new File( filename ).getName();
			boolean validLocation = true;
			// A missing Downloads directory is created; if it still cannot be found or written,
			// the code is 403 and the installer is not started.
			File extRoot = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
			File downloads = new File( extRoot.getPath() );
	        String storageDir = Environment.DIRECTORY_DOWNLOADS;
	        if (storageDir != null) {
	            if (!downloads.exists()) {
	                downloads.mkdirs();
	                if (!downloads.exists() || !downloads.canWrite()) {
	                    reason = "Trouble writing to Downloads directory " +
	                    		downloads.getCanonicalPath();
	                    validLocation = false;
	                    resCode = HttpStatus.SC_FORBIDDEN;
	                }
	            }
	        } else {
	        	validLocation = false;
                reason = "Trouble writing to Downloads directory. System environment variable was empty.";
                resCode = HttpStatus.SC_FAILED_DEPENDENCY;
	        }
	        
	        File apk = new File( extRoot.getPath() + "/" + filename );
	        String apkPath = apk.getAbsolutePath();
			// The part data is written to the file in Downloads here, before the
			// install-permission check below.
			smr.getPartData( new FileOutputStream( apk ) );
			
			// On Android O and later, without permission to request installs, the settings screen
			// for this package is opened and 403 is reported instead of starting the installer.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls() ) {
				Intent unknownSourcesIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse( "package:com.prirotra.gloo") );
				context.startActivity(unknownSourcesIntent);
				reason = "Install Apps from Unknown Sources must be enabled before installing an APK file";
				resCode = HttpStatus.SC_FORBIDDEN;
				validLocation = false; 
			}
			
			
			if( validLocation ) {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);        
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					File provideFile = new File( apkPath );
					Uri apkURI = FileProvider.getUriForFile(
							context,
							"com.prirotra.gloo.generic_file_provider",
							provideFile );
					installIntent.setDataAndType( apkURI, "application/vnd.android.package-archive" );
				} else {
					installIntent.setDataAndType(Uri.parse("file://"+apkPath), "application/vnd.android.package-archive");
				}
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(installIntent);
				reason = "APK download complete.";
				
			} 
			// On success the reason is "APK download complete." with 200; otherwise it is the
			// message and code of the last failed check.
			handler.setReasonPhrase( reason );
			handler.setResultText( reason );
			handler.setResultCode(resCode);

		}
	}

	/**
	 * Reads chunks of up to 1024 bytes until end of stream, a chunk ending in CRLF, or an
	 * IOException mentioning "socket closed"; other IOExceptions are rethrown wrapped, and the
	 * UTF-8 text keeps its trailing CRLFs.
	 */
	private void readContentString() throws IOException {
		boolean noMoreInput = false;
		while( !noMoreInput ) {
			try {
				int read = is.read( buffer );
				if( read == -1 )
					noMoreInput = true;
				else {
					baos.write( buffer, 0, read );
					// The test looks only at the end of the current chunk, so a CRLF split across
					// two reads does not stop the loop.
					if( read >= 2) {
						if( buffer[read-2] == '\r' && buffer[read-1] == '\n' )
							noMoreInput = true;
					}
				}
			} catch( IOException ioe ) {
				if( !ioe.toString().contains("socket closed")) {
					throw new IOException( ioe );
				}
				noMoreInput = true;
			}
		}
		resultText = baos.toString( "UTF-8" );
		handler.setResultText( resultText );
		
	}

	/**
	 * Same byte-by-byte scan as readRequestLine, but an IOException mentioning "socket closed"
	 * just ends it; the code and text reach this object and the handler through parseResponse.
	 */
	private void readResponseLine() throws IOException {
		boolean validResponse = false;
		boolean noMoreInput = false;
		int idx = 0;
		// keeps reading past line ends until a valid response line has been parsed
		while( !validResponse && !noMoreInput && idx < 100 ) {
			try {
				buffer[idx]  = (byte) is.read();
			} catch( IOException ioe ) {
				if( !ioe.toString().contains("socket closed")) {
					throw new IOException( ioe );
				}
				noMoreInput = true;
			}
			if( buffer[idx] == '\n') {
				validResponse = parseResponse(idx, buffer);
			}
			idx++;
		}
		
	}

	/**
	 * Needs more than four characters before matching, e.g. "200 OK\r" gives code 200 and text
	 * "OK" to both this object and the handler, while "404\r" alone fails the length test.
	 */
	private boolean parseResponse(int idx, byte[] buffer2) {
		boolean result = false;
		for( int i = 0; i < idx; i++ ) {
			char input = (char) buffer2[i];
			parseBuffer.append( input );
		}
		if( parseBuffer.length() > 4 ) {
			Matcher m = respPattern.matcher( parseBuffer );
			if( m.find() ) {
				try {
					resultCode = Integer.parseInt( m.group(1) );
					handler.setResultCode( resultCode );
					result = true;
					Log.d(TAG," resp is a valid response :" + parseBuffer );
				} catch( NumberFormatException nfe ) {
					result = false;
					return result;
				}
				resultText = m.group(2);
				reasonPhrase = resultText;
				handler.setReasonPhrase( resultText );
				handler.setResultText( resultText );
				
			} else {
				Log.d(TAG,"parse resp failed to find valid response :" + parseBuffer );
			}
		}
		return result;		
	}

	private void sendContent() throws IOException {
		entity.writeTo( os );
	}

	/**
	 * Writes only the request line and CRLF with no header block, e.g. "GET
	 * /launch?longpress=true&app=com.example.tv\r\n"; appName is inserted without URL encoding.
	 */
	private void sendMethod() throws IOException {
		switch( type ) {
		case POST_MULTIPART_SHARE:
			String muh = new String( postMultipartShare );
			os.write( muh.getBytes() );
			break;
		case GET_APP_LIST:
			String gal = new String( getAppList );
			os.write( gal.getBytes() );
			break;
		case GET_LAUNCH_APP:
			String str = "GET /launch?longpress=" + longPress + "&app=" + appName;
			os.write( str.getBytes() );
			break;
		}
		String altEOL = "\r\n";
		os.write( altEOL.getBytes() );
		
		
	}
}
