/*
 * Runs an embedded HTTP server on its own thread, built on Apache HttpCore. The constructor builds
 * a response processor that forces "Connection: Close" and a handler registry. run() then
 * registers feature handlers according to static flags, binds a listening socket to serverAddress
 * and serverPort, and hands each accepted connection to a daemon WorkerThread. Static state
 * (isRunning, triggerRestart, serverSocket, registry and the flags) is shared with other threads:
 * setTriggerRestart and stopThread close the socket so that a blocked accept throws and the loop
 * rebinds or exits. setServerAddress must be called before startThread, or run() reports failure
 * and returns at once.
 */
package com.prirotra.gloo;

import android.app.NotificationManager;
import android.content.Context;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.tvchannels.MusicList;
import com.prirotra.gloo.tvchannels.PhotoList;
import com.prirotra.gloo.tvchannels.VideoList;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * At most one live instance is tracked in runningInstance, and most state is static so that static
 * setters can reach the running thread.
 */
public class WebServer extends Thread{
	private static String TAG = "WebServer";
	/**
	 * Static so that stopThread and setTriggerRestart can close it from another thread; closing it
	 * makes a pending accept throw a SocketException.
	 */
	static  ServerSocket			serverSocket; 
	private	SSLServerSocket     	sss;
	/**
	 * Set true by startThread before the thread starts, and false by stopThread or any failure
	 * path; the accept loop rechecks it on each pass.
	 */
	public volatile static boolean isRunning = false;
	/**
	 * True only after the loop has fallen back to listening on all interfaces, and reset whenever
	 * it binds to a specific address.
	 */
	public static volatile boolean isBoundToWildcard = false;
	/**
	 * Set by setTriggerRestart; the accept loop's exception handlers read it to choose rebinding
	 * to CommsUtil.bestAddr over the wildcard fallback.
	 */
	public volatile static boolean triggerRestart = false;
	public volatile static InetAddress serverAddress = null;
	/**
	 * Used for every plain socket bind, including rebinds; the SSL branch binds its own literal
	 * port instead.
	 */
	private static int serverPort = 6100; // default port
 	
	/**
	 * The feature flags are read once by run() when it builds the registry, and again by their
	 * setters to update a live registry.
	 */
	private static volatile boolean receivingEnabled;
	private static volatile boolean pairingEnabled = false;
	private static boolean appLaunchEnabled = false;
	private static boolean pairingConfirmationEnabled=false;
 	
	private static NotificationManager notifyManager;
	private static volatile WebServer runningInstance;
	public String lastMsg = null;
	private BasicHttpProcessor httpproc = null;
	private BasicHttpContext httpContext = null;
	public static HttpService httpService = null;
	private static Context context;

	public static final String SHARE_PATTERN 		= "/Upload.up";
	public static final String BROWSER_CLIENT_PATTERN 		= "/A";
	public static final String BROWSER_LONG_POLL_PATTERN 	= "/B";
	private static final String ASSETS_PATTERN 		= "/html/*";
	/**
	 * Null until the first constructor call; each flag setter skips registry work while it is
	 * null.
	 */
	private static volatile HttpRequestHandlerRegistry registry;

	public static final String PREF_DIRECTORY 		= "prefDirectory";
	public static final String PREF_DIRECTORY_LISTING 		= "prefDirectotyListing";
	public static final String PREF_SERVER_PORT 	= "prefServerPort";
	public static final String PREF_PLAYSOUND 		= "prefPlaysound";
	public static final String AWS_MESSAGE = "awsmessage";
	public static final String PREF_RINGTONE = "prefMessageringtone";
	public static final String PREF_VIBRATE = "prefVibrate";

	public static final String APPLIST_QUERY_PATTERN	= "/query";
	public static final String APP_LAUNCH_PATTERN	= "/launch";
	public static final String PAIR_PATTERN	= "/pair";
	public static final String PAIR_CONFIRMATION_PATTERN	= "/confirm";
	public static final String PLAYBACK_CONFIRMATION_PATTERN	= "/notify";
	public enum SHARE_TYPE{ANDROID_P2P, ANDROID_WEB_CLIENT}
	private static final String SERVER_NAME="GlooWebServer";
	private boolean useSSL = false;
 	private String PKCS12_FILENAME ="";
  	private String PKCS12_PASSWORD ="";
  	/**
  	 * Stays null when any step of the keystore setup throws, because that exception is only
  	 * logged.
  	 */
  	private SSLServerSocketFactory sssf;
  	
	/**
	 * Every exception here is caught and logged, so construction always returns an object, even if
	 * the registry or the SSL factory was not set up.
	 */
	public WebServer(Context c, NotificationManager notificationManager, boolean ssl){
		super(SERVER_NAME);
		try{
 			Log.d(TAG, " **************** webserver constructed");
 			this.useSSL =  ssl; 
  			if(useSSL){
				try{
					// Loads a PKCS12 keystore from an asset, feeds it to the default key manager
					// algorithm, and initialises TLS with null trust managers and randomness,
					// which select the provider defaults.
					SSLContext ctx = SSLContext.getInstance("TLS");
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); 
					KeyStore ks = KeyStore.getInstance("PKCS12");
 
					ks.load(c.getAssets().openFd(PKCS12_FILENAME).createInputStream(), PKCS12_PASSWORD.toCharArray());
					kmf.init(ks, PKCS12_PASSWORD.toCharArray());
					ctx.init(kmf.getKeyManagers(), null, null);
 					sssf = ctx.getServerSocketFactory();
				}
				catch(Exception e){
					Log.printStackTrace(TAG, e);
				}
  			}
  			// Both setters write static fields, so the latest instance's context and notification
  			// manager are used by every static method.
  			setContext(c);
			setNotifyManager(notificationManager);
			// Set up the HTTP protocol processor
			// The HTTP protocol processor sets HTTP headers to the server response
			// before sending it
			httpproc = new BasicHttpProcessor();
			// Set up the HTTP context
			httpContext = new BasicHttpContext();
			// adds the "Date" header to the response
			httpproc.addInterceptor(new ResponseDate());
			// adds the "Server" header to the response
			httpproc.addInterceptor(new ResponseServer());
			// adds the content type, length and encoding headers to the response
			httpproc.addInterceptor(new ResponseContent());
			// adds the "Connection" header to the response
			httpproc.addInterceptor(new ResponseConnControl());
			// overwrite follow-up applications' "Connection" header
			// to make sure it is change to "Close" after this HTTP request is handled. 
			httpproc.addInterceptor(new ResposeCloseHeaderMod());
			// create a Http-Service instance that can invoke the processors above
			httpService = new HttpService(
		            httpproc, 
		            // DefaultConnectionReuseStrategy() reuse if "connection" in the header is not "Close" AND version is afer 1.0
		            // otherwise not reuse
		            new DefaultConnectionReuseStrategy(),
		            new DefaultHttpResponseFactory());

			// Set up request handlers
			registry = new HttpRequestHandlerRegistry();
			// a pattern ending in "*" matches every request path with that prefix
 			registry.register(ASSETS_PATTERN, new WebAssetsHandler(c));
 			
 			// HttpService looks the handler up in this registry on each request, so later register
 			// and unregister calls on the same registry take effect without rebuilding the
 			// service.
 			httpService.setHandlerResolver(registry);

 			Log.d(TAG, "WebServer construct finished");
 		}catch(Exception e){
 			Log.printStackTrace(TAG, e);		
 		}
 	}

	/**
	 * Synchronized so that two callers cannot both construct an instance. It returns the existing
	 * thread unless there is none or it has terminated; a Thread can be started only once, so a
	 * finished one must be replaced.
	 */
	public static synchronized WebServer retrieveRunningInstance(Context c, NotificationManager notificationManager, boolean ssl)throws Exception{
 		Log.d(TAG, "web svr retrieve singleton instance");
		// A thread can end while the field is still set, for example through the early return in
		// run() that comes before the try and its finally.
		boolean died = (WebServer.runningInstance != null  && (WebServer.runningInstance.getState() == Thread.State.TERMINATED));
 		if(WebServer.runningInstance == null || died){
 			Log.d(TAG, "web svr : no valid prev instance. call constructor.");
 			WebServer.runningInstance = new WebServer(c, notificationManager, ssl);
 		}
 		else{
 			Log.d(TAG, "web svr :runnning prev instance found ");
 		}
 		return WebServer.runningInstance;
 	}
	
	/**
	 * Closes only the plain listening socket, reports the stopped state with lastMsg to both
	 * listeners, and nulls serverSocket in the finally block, whether or not the close or the
	 * callbacks failed.
	 */
	void abandonShip(){
		try{
			if(serverSocket != null){
				try{
					serverSocket.close();
				}
				catch(IOException ie){
					Log.d(TAG, "abandon ship Inner IOException in web server. " + ie.toString());
					Log.printStackTrace(TAG, ie);
				}
			}
			ReceiveLocalIntent.callBackServerIsRunning(false);
			WebServerController.callBackServerHasDied(lastMsg);
		}
		catch(Exception e){
			Log.printStackTrace(TAG, e);
		}
		finally{
			serverSocket =null;
		}
	}
	
 	public void run(){
 		super.run();
 		// Precondition: setServerAddress must have run first. Otherwise the failure is reported
 		// and the thread ends without touching the registry.
 		if(serverAddress == null){
			WebServer.isRunning = false;
 			lastMsg = "Server Failed to Start : server IP address is null";
			Log.d(TAG, "Server IP address is null. ");
			ReceiveLocalIntent.callBackServerIsRunning(false);
 			WebServerController.callBackServerHasDied(lastMsg);
			return;
 		}
 		else 
 		Log.d(TAG, " **************** webserver run method, server IP=" + serverAddress.toString());
		isBoundToWildcard = false;
 		InetAddress bestAddr = null;
 		serverSocket = null;
 		
 		try{
 			// Register content handler
 			if(!receivingEnabled){
 				registry.unregister(SHARE_PATTERN + "*");
 				registry.unregister(BROWSER_CLIENT_PATTERN + "*");
 				registry.unregister(BROWSER_LONG_POLL_PATTERN + "*");
 			}
 			else{
 				// A pattern ending in "*" matches any path with that prefix; for example, "/A*"
 				// matches "/A", "/A/x" and "/Abc".
 				registry.register(SHARE_PATTERN + "*", 
 						new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_P2P));
 				registry.register(BROWSER_CLIENT_PATTERN + "*", 
 						new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_WEB_CLIENT));
 				registry.register(BROWSER_LONG_POLL_PATTERN + "*", 
 						new WebLongPollHandler(context, notifyManager, SHARE_TYPE.ANDROID_WEB_CLIENT));
 				// The media and history lists are initialised only when receiving is enabled.
 				HistoryList.init(context);
 				PhotoList.init(context);
 				MusicList.init(context);
 				VideoList.init(context);
 			}
 			if(!appLaunchEnabled){
 				registry.unregister(APPLIST_QUERY_PATTERN+"*");
 				registry.unregister(APP_LAUNCH_PATTERN+"*");
 				Log.d(TAG, " Air Launch is NOT enabled. unregister patterns. ");
 			}
 			else{
 				registry.register(APPLIST_QUERY_PATTERN+"*",
 						new AppListQueryHandler(context));
 				registry.register(APP_LAUNCH_PATTERN+"*",
 						new LaunchHandler(context));
				Log.d(TAG, " Air Launch IS enabled. register patterns. ");
 			}
 			if(!pairingEnabled){
				registry.unregister(PAIR_PATTERN+"*");
 			}
 			else{
 				registry.register(PAIR_PATTERN+"*",
 						new WebPairingHandler(context, notifyManager));
 			}
 			if(!pairingConfirmationEnabled){
				registry.unregister(PAIR_CONFIRMATION_PATTERN+"*");
 			}
 			else{
 				registry.register(PAIR_CONFIRMATION_PATTERN+"*",
 						new WebPairingConfirmationHandler(context, notifyManager));
 			}
 			Log.d(TAG , "\n\nwebserver begins running pairing="+WebServer.pairingEnabled+
 					", receving="+WebServer.receivingEnabled+",pairconfirm="+WebServer.pairingConfirmationEnabled);
 			// bestAddr tracks the address the socket is bound to; each accepted connection is
 			// compared against it to detect an address change.
 			bestAddr = serverAddress;
			if(useSSL){
 				try{
 					// The single-argument createServerSocket binds the given port on all
 					// interfaces. The socket is not bound to bestAddr.
 					sss = (SSLServerSocket)sssf.createServerSocket(8080);
 					sss.setReuseAddress(true);
 				}
 				catch(Exception e){
 					Log.d(TAG, "Error: " + e);
 					WebServer.isRunning = false;
 					lastMsg = "Server Failed to Start :" + e.toString();
 					abandonShip();
 					return;
 				}
 				
 			}
 			else{
 				// The backlog of 3 limits how many pending connections the OS queues before accept
 				// takes them.
 				serverSocket = new ServerSocket(WebServer.serverPort, 3, bestAddr);
 				serverSocket.setReuseAddress(true);
 			}

			if(serverSocket == null && sss == null){
				WebServer.isRunning = false;
			}
			// server process is running. Notify UI listeners
			ReceiveLocalIntent.callBackServerIsRunning(true);
  			// start accepting HTTP clients
 			while(WebServer.isRunning){
 				Socket socket = null;
 				try {
 					if(useSSL)
 						socket = 	sss.accept();
					else {
						Log.d(TAG, "serverSocket accept begins on IP " + serverSocket.getInetAddress().getHostAddress());
						socket = serverSocket.accept();
						Log.d(TAG, "incoming socket ; server ip="+socket.getLocalAddress().toString()+", dest IP="+socket.getInetAddress().toString());
						// When the server is bound to the wildcard, bestAddr is null, so the first
						// connection always triggers a rebind to the best interface. The
						// connection just accepted is still served afterwards.
						if(!socket.getLocalAddress().equals(bestAddr)){
							Log.d(TAG, "SERVER IP HAS CHANGED !!!! - from :"+bestAddr+" to : "+ socket.getLocalAddress().toString()+"\n updating the best known address");
							try{
								InetAddress newAddr = CommsUtil.getBestNetworkInterface(context).getInetAddress();
								serverAddress = newAddr; 
								// rebind the listening socket to the new address
								serverSocket.close();
								serverSocket = new ServerSocket(WebServer.serverPort, 3, newAddr);
								serverSocket.setReuseAddress(true);
								isBoundToWildcard = false;
								WifiSettingsFragment.notifyNetworkChange(context);
								bestAddr = newAddr;
							}
							catch(Exception e){
								e.printStackTrace();
								// Leaving the loop goes to the exit path, which closes the socket
								// and reports the server as died.
								break;
							}

						}
					}
  					// Bind one consumer to the new connection
 					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
 					conn.bind(socket, new BasicHttpParams());
 					Log.d(TAG, "\nrequest receved; ");

 					// Start worker thread
 					Thread t = new WorkerThread(this, httpService, conn);
 					t.setDaemon(true);
 					t.start();

 				} catch (SocketException se) {
 					// the listening socket was closed, e.g. by a network change, or by stopThread
 					if(!WebServer.isRunning)
 						break;
 					// Reached after setTriggerRestart closed the socket. The loop rebinds to the
 					// address CommsUtil has chosen and continues, skipping the wildcard fallback
 					// below.
 					if(triggerRestart){
 						lastMsg = "1Wifi network change has occurred; moving from 0.0.0.0  to ";
 						Log.d(TAG, lastMsg);
 						try{
 							bestAddr = CommsUtil.bestAddr.getInetAddress();
 							serverAddress = bestAddr;
 							serverSocket = new ServerSocket(WebServer.serverPort, 3, bestAddr);
 							serverSocket.setReuseAddress(true);
 							triggerRestart = false;
 							isBoundToWildcard = false;
 							WifiSettingsFragment.notifyNetworkChange(context);
 							continue;
 						}
 						catch(Exception e){
 							break;
 						}
 					}
 					// The socket was closed while running without a restart request. Clearing
 					// bestAddr makes the next accepted connection trigger the rebind check above.
 					lastMsg = "Wifi network change has occurred; can no longer accept sockets on IP " + serverAddress.toString();
 					Log.d(TAG, lastMsg);
 					bestAddr = null;
 					// fall back to listening on all interfaces
 					try{
 						// A null bind address means the wildcard, so connections on any local
 						// interface are accepted.
 						serverSocket = new ServerSocket(WebServer.serverPort, 3, null);
 						serverSocket.setReuseAddress(true);
 						isBoundToWildcard = true;
 						WifiSettingsFragment.notifyNetworkChange(context);
 					}
 					catch(Exception e){
 						break;
 					}
 				} catch (IOException ie) {
 					// Any other I/O failure while running and without a pending restart is treated
 					// as a single bad request; continue keeps the server listening.
 					if(WebServer.isRunning && !triggerRestart){
 						lastMsg = "Client Request error : " + ie.toString();
 						Log.printStackTrace(TAG, ie);
 						continue;
 					}
 					// Same rebind as the SocketException restart path. If binding fails, the loop
 					// ends.
 					if(triggerRestart && WebServer.isRunning){
 						lastMsg = "2Wifi network change has occurred; moving from 0.0.0.0  to " + CommsUtil.bestAddr.getInetAddress().toString();
 						Log.d(TAG, lastMsg);
 						try{
 							if(CommsUtil.bestAddr == null)
 								CommsUtil.getBestNetworkInterface(context);
 							bestAddr = CommsUtil.bestAddr.getInetAddress();
 							serverAddress = bestAddr;
 							serverSocket = new ServerSocket(WebServer.serverPort, 3, bestAddr);
 							serverSocket.setReuseAddress(true);
 							triggerRestart = false;
 							isBoundToWildcard = false;
 							WifiSettingsFragment.notifyNetworkChange(context);
 						}
 						catch(Exception e){
 							break;
 						}
 					}
 				}
 			}// server while is running loop  
 			// Normal exit path: close the socket if it is still open, clear it, and notify both
 			// listeners with the last message.
 			if(serverSocket != null && !serverSocket.isClosed())
 				serverSocket.close();
 			serverSocket = null;
 			Log.d(TAG, " **************** webserver run method exiting");
 			ReceiveLocalIntent.callBackServerIsRunning(false);
 			WebServerController.callBackServerHasDied(lastMsg);
 		}
 		catch(BindException be){
			WebServer.isRunning = false; 
 			lastMsg = "Server Failed to Start :" + be.toString();
 			if(bestAddr == null)
				Log.d(TAG, "BindException in web server. Cannot bind to null server address");
 			else
 				Log.d(TAG, "BindException in web server. Cannot bind to " + bestAddr.toString() + ".  " + be.toString());
 			Log.printStackTrace(TAG, be);
 			try{
 				triggerRestart = false;
 				isBoundToWildcard = false;
 				WifiSettingsFragment.notifyNetworkChange(context);
 				abandonShip();
 			}
 			catch(Exception e){
 				abandonShip();
 			}

 		}
 	
 		catch(SocketException se){
 			WebServer.isRunning = false; 
 			Log.printStackTrace(TAG, se);
 			lastMsg = "Server SocketException :" + se.toString();
 			Log.d(TAG, "SocketException in web server. " + se.toString());
 			abandonShip();
 		}
 		catch(IOException ie){
 			WebServer.isRunning = false; 
 			Log.printStackTrace(TAG, ie);
 			lastMsg = "Server Failed to Start :" + ie.toString();
 			Log.d(TAG, "IOException in web server. " + ie.toString());
			ReceiveLocalIntent.callBackServerIsRunning(false);
 			WebServerController.callBackServerHasDied(lastMsg);
 		}
 		catch(NullPointerException npe){
			WebServer.isRunning = false; 
 			Log.printStackTrace(TAG, npe);
 			lastMsg = "NullPtrException :" + npe.toString();
 			Log.d(TAG, "NullPtrException in web server. " + npe.toString());
 			abandonShip();
 		}
		finally{
			// Clearing the singleton on every exit lets retrieveRunningInstance build a fresh
			// thread next time.
			WebServer.runningInstance = null;
 		}

 	}
 	
 	/**
 	 * isRunning is set before start so that the accept loop runs. A second call while running
 	 * returns at once, and only a thread that is neither alive nor interrupted is started.
 	 */
 	public synchronized void startThread(){
 		if(WebServer.isRunning) return;
		WebServer.isRunning = true;
		Log.d(TAG, " thread state=  " + this.getState());
		if((this.isAlive()) || (this.isInterrupted())){
   		}
		else
			super.start();
 	}

 	/**
 	 * The flag is set before the socket is closed, because the accept loop's exception handler
 	 * reads it as soon as accept throws.
 	 */
 	public synchronized static void setTriggerRestart(){
 		WebServer.triggerRestart = true;
 		try{
 			if(serverSocket!=null) serverSocket.close();
 		}
 		catch(IOException ie) {
 			Log.printStackTrace(TAG, ie);
 			
 		}
 	}
 	
 	
 	/**
 	 * isRunning is cleared before the close, so the SocketException from the blocked accept sees
 	 * it as false and breaks out of the loop.
 	 */
 	public synchronized static void stopThread(){
 		Log.d(TAG, "webserver stop thread");
 		WebServer.isRunning = false; 
 		WebServer.runningInstance = null;
 		try{
 			if(serverSocket!=null) serverSocket.close();
 		}
 		catch(IOException ie) {
 			Log.printStackTrace(TAG, ie);
 		}

 	}

 	// inner class
 	class WorkerThread extends Thread {

 		private final HttpService httpservice;
 		private final HttpServerConnection conn;
 		private final WebServer p;

 		public WorkerThread(
 				WebServer p,
 				final HttpService httpservice, 
 				final HttpServerConnection conn) {
 			super();
 			this.httpservice = httpservice;
 			this.conn = conn;
 			this.p = p;
 		}

 		@Override
 		public void run() {
 			Log.d(TAG, "New connection worker thread");
 			HttpContext context = new BasicHttpContext(null);
 			try {
 				// On Android a lower value means higher priority, so -10 runs request handling
 				// ahead of default-priority threads.
 				android.os.Process.setThreadPriority(-10);
				Log.d(TAG, "thread prior = "+android.os.Process.getThreadPriority(android.os.Process.myTid()));
 		      while (!Thread.interrupted() && this.conn.isOpen()) {
 		    	  Log.d(TAG, "handleRequest WebServer="+this.httpservice.hashCode()+",");
 		    	  this.httpservice.handleRequest(this.conn, context);
 		      }
 			}
 			catch (ConnectionClosedException ex) {
 				Log.e (TAG, "Client closed connection");
 			}
 			catch (IOException ex) {
 				Log.e (TAG, "I/O error: " + ex.toString());
 			}
 			catch (HttpException ex) {
 				Log.printStackTrace(TAG, ex);
 				Log.e (TAG, "Unrecoverable HTTP protocol violation: " + ex.toString());
 			}
 			catch (Exception e){
 				Log.printStackTrace(TAG, e);
 				Log.e (TAG, e.toString());
 			}
 			finally {
 				try {
 					// The shutdown in finally releases the socket on every exit, whether by a
 					// clean close or by any exception.
 					this.conn.shutdown();
 				} catch (IOException ignore) {}
 			}
 			Log.d(TAG, "finished worker connection thread");

 		}

 	}

 	// inner class
 	class ResposeCloseHeaderMod implements HttpResponseInterceptor {

 		public void process(final HttpResponse response, final HttpContext context) 
 				throws HttpException, IOException {
 			Header h = response.getFirstHeader("Connection");
 			if(h!=null && "Close".equalsIgnoreCase(h.getValue()))
 				return;
 			else 
 				response.setHeader("Connection", "Close");
 		}

 	}

 	
 	public void setNotifyManager(NotificationManager nm){
 		notifyManager = nm;
 	}
 	
 	public NotificationManager getNotifyManager(){
 		return notifyManager;
 	}
 	
 	public void setContext(Context c){
 		context = c;
 	}

 	public Context getContext(){
 		return context;
 	}

 	
   	/**
   	 * Returns the first non-loopback address in enumeration order, which may be IPv6. Returns null
   	 * if there is none or if listing interfaces fails.
   	 */
   	public static InetAddress getLocalIpAddress() {
	    try {
 	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	            	
	                InetAddress inetAddress = enumIpAddr.nextElement();
 	                if (!inetAddress.isLoopbackAddress() ) {
	                    return inetAddress;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.printStackTrace(TAG, ex);
	    }
	    return null;
	}

 	
    public static String[] getListOfIPAddresses(){
    	try {
    		List<String> listIP = new ArrayList<String>();
    		
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            // ipv4 has no colon-character in the address
	            	if(inetAddress.getHostAddress().indexOf(':')>=0){	            		
	            		if(!inetAddress.getHostAddress().startsWith("::1"))
	            			listIP.add("["+inetAddress.getHostAddress()+"]");
	            	}else {
		                if(!"127.0.0.1".equalsIgnoreCase(inetAddress.getHostAddress()))
		                	listIP.add(inetAddress.getHostAddress());
	            	}
		        }
		    }
		    String[] ret = new String[listIP.size()];
		    listIP.toArray(ret);
		    return ret;

    	} catch (SocketException ex) {
    		Log.printStackTrace(TAG, ex);
    	}
    	return null;
   	}

	public static int getServerPort() {
		return serverPort;
	}

	/**
	 * A new port takes effect only at the next bind, in run() or a rebind.
	 */
	public static void setServerPort(int serverPort) {
		WebServer.serverPort = serverPort;
	}

	public static InetAddress getServerAddress(){
		return WebServer.serverAddress;
	}
	/*
	 *  returns true if there is a change in address
	 */
	public static boolean setServerAddress(final String address) 
			throws UnknownHostException{
		if(serverAddress != null &&
				!InetAddress.getByName(address).equals(serverAddress)){
			Log.d(TAG, " === AirShare Server address changes from "+serverAddress.toString()+
					" to  "+address);
			WebServer.serverAddress = InetAddress.getByName(address);
			stopThread();
			return true;
		}
		else{
			Log.d(TAG, "server address is set:"+address);
			WebServer.serverAddress = InetAddress.getByName(address);
		}
		return false;
	}
 
 
	public static boolean isReceivingEnabled() {
		return receivingEnabled;
	}

	/**
	 * The flag is kept even while the registry is null, and run() applies it later.
	 */
	public static void setReceivingEnabled(boolean receivingEnabled) {
		// Mirrors run(): registering a pattern replaces any earlier mapping, and each time
		// receiving is enabled, new handler instances are created for the three patterns.
		WebServer.receivingEnabled = receivingEnabled;
		Log.d(TAG, "WebServer receiving  is " + receivingEnabled);

		if(registry==null) return;

		if(!WebServer.receivingEnabled){
			registry.unregister(SHARE_PATTERN + "*");
			registry.unregister(BROWSER_CLIENT_PATTERN + "*");
			registry.unregister(BROWSER_LONG_POLL_PATTERN + "*");
		}
		else{
			registry.register(SHARE_PATTERN + "*",
					new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_P2P));
			registry.register(BROWSER_CLIENT_PATTERN + "*", 
					new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_WEB_CLIENT));
			registry.register(BROWSER_LONG_POLL_PATTERN + "*", 
					new WebLongPollHandler(context, notifyManager, SHARE_TYPE.ANDROID_WEB_CLIENT));
		}
	}

	public static boolean isAppLaunchEnabled() {
		return appLaunchEnabled;
	}

	/**
	 * Same pattern as the other flag setters: store the flag, then update the registry only if it
	 * exists.
	 */
	public static void setAppLaunchEnabled(boolean appLaunchEnabled) {
		WebServer.appLaunchEnabled = appLaunchEnabled;
		if(registry==null) return;

		if(!WebServer.appLaunchEnabled){
			registry.unregister(APPLIST_QUERY_PATTERN + "*");
			registry.unregister(APP_LAUNCH_PATTERN + "*");
		}
		else{
			registry.register(APPLIST_QUERY_PATTERN + "*", 
					new AppListQueryHandler(context));
			registry.register(APP_LAUNCH_PATTERN + "*", 
					new LaunchHandler(context));
		}
	}

 
	public static boolean isPairingEnabled() {
		return pairingEnabled;
	}

	/**
	 * Enabling creates a new pairing handler, and disabling removes the mapping, so later "/pair"
	 * requests find no handler.
	 */
	public static void setPairingEnabled(boolean pairingEnabled) {
		WebServer.pairingEnabled = pairingEnabled;
		Log.d(TAG, "WebServer pairing is " + pairingEnabled);

		if(registry==null) return;

		if(!WebServer.pairingEnabled){
			registry.unregister(PAIR_PATTERN + "*");
		}
		else{
			registry.register(PAIR_PATTERN + "*", 
					new WebPairingHandler(context, notifyManager));
		}
	}

	/**
	 * Same live-update rule for the confirmation path: run() applies the flag later if the
	 * registry is still null.
	 */
	public static void setPairingConfirmationEnabled(boolean pairingConfirmationEnabled) {
		WebServer.pairingConfirmationEnabled = pairingConfirmationEnabled;
		Log.d(TAG, "WebServer confirmpairing is " + pairingConfirmationEnabled);
		if(registry==null) return;
		if(!WebServer.pairingConfirmationEnabled){
			registry.unregister(PAIR_CONFIRMATION_PATTERN + "*");
		}
		else{
			registry.register(PAIR_CONFIRMATION_PATTERN + "*", 
					new WebPairingConfirmationHandler(context, notifyManager));
		}
	}

}
