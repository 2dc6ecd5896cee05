package com.prirotra.gloo.mdns;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.prirotra.gloo.CommsUtil;
import com.prirotra.gloo.GlooDevice;
import com.prirotra.gloo.MyIpAddr;
import com.prirotra.gloo.NearbyGlooDevices;
import com.prirotra.gloo.WebServer;
import com.prirotra.gloo.WebServerController;
import com.prirotra.gloo.WifiSettingsFragment;
import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MCastListenerThread extends Thread {
	/**
	 * Bytes above 127 need a cast because Java bytes are signed.
	 */
	private static final byte mDNSAddr[] = { (byte) 224, 0, 0, (byte) 251 };
	/**
	 * The receive buffer is reused for every packet, and any bytes beyond this length are cut off
	 * by DatagramPacket.
	 */
	private static final int BUFFER_SIZE = 8972;
	private static final int DNS_PORT = 53;
	private static final int MDNS_PORT = 5353;
	private MulticastSocket sck;
	private InetAddress group;
	/**
	 * This is the service name matched in incoming questions and answers, and it is also the
	 * suffix of every advertised instance name.
	 */
	public static String GLOO_QUERY = "_gloo._tcp.local";
	public static String HOST_QUERY = ".in-addr.arpa" ;
	/**
	 * The WHAT_ values are Message.what codes sent through messageHandler, and all of them are
	 * distinct (98 to 108).
	 */
	public static int WHAT_LISTENER_NET_INTERFACE_DOES_NOT_SUPPORT_MULTICAST = 98;
	public static int WHAT_LISTENER_NET_CONNECTIONS_NOT_FOUND = 99;
	public static int WHAT_LISTENER_NORMAL_SHUTDOWN = 100;
	public static int WHAT_QUERY_FOUND_DEVICES = 101;
	public static int WHAT_QUERY_NORMAL_SHUTDOWN = 102;
	public static int WHAT_LISTENER_TOOMANY_EXCEPTIONS_SHUTDOWN = 103;
	public static int WHAT_STACKOVERFLOW_ON_DNS_PKT = 104;
	public static int WHAT_SOCKET_CLOSED_OR_RESET = 105;
	public static int WHAT_NO_IPV4_ADDRESSES = 106;
	public static int WHAT_MAX_WIFI_LOCKS = 107;
	public static int WHAT_LISTENER_WIFI_NETWWORK_CHANGE = 108;

	/**
	 * Modes 0, 1, 3 and 4 are compared with >= elsewhere: modes 0, 3 and 4 answer queries, while
	 * modes 1 and 4 parse responses.
	 */
	public static int RUN_MAKE_VISIBLE_LISTENER = 0;
	private static long THIRTY_SECONDS = 30000;
	private static long FIVE_SECONDS = 5000;

	public static int RUN_SEARCH_FOR_DEVICES_QUERY = 1;
	public static int RUN_PERMANENT_VISIBLE_LISTENER = 3;
	public static int RUN_PERMLISTENER_PLUS_SEARCH = 4;
	/**
	 * The field is static and volatile because timer threads, ad hoc query threads and the
	 * listener all read or write it, and each constructor overwrites it.
	 */
	private static volatile int runMode = RUN_MAKE_VISIBLE_LISTENER;
	
	private static String TAG = "MCastListener";
	Handler messageHandler = null;
	MCastServerController parent = null;
	Context parentActivity = null;
	MyIpAddr theBestAddr = null;
	/**
	 * requestStopThread clears this from another thread, and the receive loop checks it after each
	 * packet or socket exception.
	 */
	private volatile boolean keepThreadRunning = true;
	Pattern ipV4Pattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])");
	
	/**
	 * In mode 0 the countdown task starts after this delay.
	 */
	private long TWO_MINUTES = 2 * 60 * 1000;
	/**
	 * Each scheduling replaces these references, and requestStopThread cancels only
	 * countDownTimer.
	 */
	static Timer countDownTimer;
	static Timer queryTimer;

	public static int getRunMode() {
		return runMode;
	}

	/**
	 * This holds the most recently constructed listener; the static code needs it to create the
	 * inner TimerTask instances.
	 */
	static MCastListenerThread threadInstance = null;

	public MCastListenerThread(MCastServerController parent_, Context parentActivity_, MCastListenerHandler messageHandler_, int runMode_) {
		parent = parent_;
		parentActivity = parentActivity_;
		messageHandler = messageHandler_;
		runMode = runMode_;
		threadInstance = this;
	}

	/**
	 * Sends a single query on a new thread, so the caller does not wait on the socket. It returns
	 * true when the send was dispatched, which happens for modes 1, 3 and 4 with an instance
	 * present.
	 */
	public static boolean giveItAKick(){
		if (threadInstance != null && runMode >= RUN_SEARCH_FOR_DEVICES_QUERY) {
			(new Thread() {
				public void run() {
					try {
						query(GLOO_QUERY);
						Log.d(TAG, "query sent");
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}).start();
		return true;
		}

		return false;
	}

	/**
	 * Only a switch to mode 4 starts work: a 30 s timer drops back to mode 3, a countdown repeats
	 * queries starting after 5 s, the device list is cleared and one query is sent at once.
	 */
	public static void setRunMode(int newRunMode_) {
		Log.d(TAG, "run mode is currently =" + runMode + ", switching to =" + newRunMode_);
		runMode = newRunMode_;

		if (newRunMode_ == RUN_PERMLISTENER_PLUS_SEARCH && threadInstance != null) {
			StopQueryTimer timerTask = threadInstance.new StopQueryTimer();
			queryTimer = new Timer();
			queryTimer.schedule(timerTask, THIRTY_SECONDS);

			CountDownTimerTask queryTask = threadInstance.new CountDownTimerTask();
			countDownTimer = new Timer();
			countDownTimer.schedule(queryTask, FIVE_SECONDS);

			NearbyGlooDevices.reset();

			(new Thread() {
				public void run() {
					try {
						query(GLOO_QUERY);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}).start();

		}

	}

	/**
	 * Downgrades the mode only if it is still 4, so a mode set by another caller in the meantime
	 * is kept.
	 */
	public class StopQueryTimer extends TimerTask {

		public void run() {

			if (runMode == RUN_PERMLISTENER_PLUS_SEARCH) {
				runMode = RUN_PERMANENT_VISIBLE_LISTENER;
			}

		}
	}

	/**
	 * Sends up to 10 queries 5 s apart (about 50 s) while the mode is 1 or 4, and checks the mode
	 * before each send. In mode 0 the loop ends at once unless the mode has changed by then, and
	 * any exception, sleep interruption included, ends the loop.
	 */
	public class CountDownTimerTask extends TimerTask {

		public void run() {
			try {
				int ct = 0;
				while ((runMode == RUN_SEARCH_FOR_DEVICES_QUERY || runMode == RUN_PERMLISTENER_PLUS_SEARCH) && ct < 10) {
					query(GLOO_QUERY);
					ct++;
					Thread.sleep(FIVE_SECONDS);
				}

			} catch (Exception exn) {
				Log.printStackTrace(TAG, exn);
			}
		}
	}

	@Override
	public void run() {

		StringWriter exnStackTrace = null;
		WifiManager.MulticastLock multilock = null;
		try {
			Log.d(TAG, " mcastlistener run method starts ..");
			theBestAddr = CommsUtil.getBestNetworkInterface(parentActivity);
			Set<InetAddress> selfAddresses = CommsUtil.getLocalAddresses();
			// A null from either lookup ends the thread before the lock or socket is created.
			if (theBestAddr == null || selfAddresses == null) {
				messageHandler.sendEmptyMessage(WHAT_LISTENER_NET_CONNECTIONS_NOT_FOUND);
				return;
			}

			// no multicast listening on a Wi-Fi Direct address
			if (theBestAddr != null && CommsUtil.addrIsWifiDirect) {
				// This return leaves from inside try, so no shutdown message is sent for a Wi-Fi
				// Direct address.
				return;
			}

			CountDownTimerTask timerTask = new CountDownTimerTask();
			countDownTimer = new Timer();

			if (runMode == RUN_MAKE_VISIBLE_LISTENER) {
				countDownTimer.schedule(timerTask, TWO_MINUTES);
			} else if (runMode == RUN_SEARCH_FOR_DEVICES_QUERY) {
				countDownTimer.schedule(timerTask, FIVE_SECONDS);

			}

			// group must be set before openmDNSSocket, because joinGroup uses it.
			group = InetAddress.getByAddress(mDNSAddr);

			WifiManager wifi = (WifiManager) CommsUtil.getSystemService(Context.WIFI_SERVICE, parentActivity);
			// The lock lets Wi-Fi deliver multicast packets to the app. It is reference counted,
			// so each exit path checks isHeld before releasing.
			multilock = wifi.createMulticastLock("prirotra-gloo");
			multilock.setReferenceCounted(true);
			multilock.acquire();
			Log.d(TAG, " ======== MULTICAST  LOCK ACQUIRED ==============");
			openmDNSSocket();
			byte buffer[] = new byte[BUFFER_SIZE];
			DatagramPacket dgPacket = new DatagramPacket(buffer, buffer.length);

			// Clearing the list first means a search reports only the devices that answer this
			// run.
			if (runMode == RUN_SEARCH_FOR_DEVICES_QUERY)
				NearbyGlooDevices.reset();

			if (runMode == RUN_SEARCH_FOR_DEVICES_QUERY)
			{
				(new Timer()).schedule(new TimerTask() {@Override
				public void run() {
					try {
						query(GLOO_QUERY);
					} catch (IOException e) {
					}
				}

			}, 1000);
			}

			
			
			int sockTroubleCt = 0;
			while (keepThreadRunning) {
				// Zero-filling clears leftover bytes from the previous packet. setLength restores
				// full capacity because receive shrinks the length to the last packet size.
				Arrays.fill(buffer, (byte) 0);
				try {
					dgPacket.setLength(buffer.length);
					sck.receive(dgPacket);
				} catch (IOException interruptedIOExn) {
					// Stop requested and socket closed is the path requestStopThread triggers: the
					// lock is released and the loop breaks to the normal shutdown message.
					if (!keepThreadRunning && sck.isClosed()) {
						if (multilock.isHeld()) {
							multilock.release();
						}
						Log.d(TAG, " ******* MULTICAST  LOCK RELEASED **************");
						Log.d(TAG, "routine shutdown");
						break;
					}
					// socket closed without a stop request
					if (sck.isClosed()) {
						keepThreadRunning = false;
						Log.printStackTrace(TAG, interruptedIOExn);
						if (multilock.isHeld()) {
							multilock.release();
						}
						Log.d(TAG, " ******* MULTICAST  LOCK RELEASED **************");
						Log.d(TAG, "unrequested shutdown");
						messageHandler.sendEmptyMessage(WHAT_LISTENER_TOOMANY_EXCEPTIONS_SHUTDOWN);
						return;
					} else if (keepThreadRunning && !sck.isClosed()) {
						Log.printStackTrace(TAG, interruptedIOExn);
						Log.d(TAG, "multicast exceptions upon datagram receive...bad packet? - continueing to receive " );
						// Only the first two receive failures are captured as a trace string, and
						// the loop continues after each.
						if (sockTroubleCt < 2) {
							exnStackTrace = new StringWriter();
							interruptedIOExn.printStackTrace(new PrintWriter(exnStackTrace));
							exnStackTrace.toString(); // stack trace as a string
						}
						sockTroubleCt++;
					} else {
						Log.printStackTrace(TAG, interruptedIOExn);
					}

					continue;
				}
				// A packet with no sender address is skipped.
				if (dgPacket.getAddress() == null) {
					Log.d(TAG, "multi cast; ignore empty/faulty packet");
					continue;
				}

				// Packets sent from any of this device's own addresses are skipped, so the
				// listener does not answer its own queries.
				if (selfAddresses.contains(dgPacket.getAddress())) {
					continue;
				}

				// The first foreign packet after a wildcard bind triggers one network-change
				// notice and a server restart, and clearing the flag stops this from repeating.
				if (WebServer.isBoundToWildcard) {
					Log.d(TAG, "wifi chg detected; updating network info..");
					WifiSettingsFragment.notifyNetworkChange(parentActivity);
					WebServer.isBoundToWildcard = false;
					WebServer.setTriggerRestart();
				}

				InetAddress recvAddr = dgPacket.getAddress();
				String recvIPAddr = recvAddr.getHostAddress();

				try {
					// Parse failures are caught below, where two known DNSException kinds are
					// skipped silently.
					DNSMessage dnsMsg = new DNSMessage(dgPacket.getData(), dgPacket.getOffset(), dgPacket.getLength());

					if (runMode == RUN_MAKE_VISIBLE_LISTENER || runMode >= RUN_PERMANENT_VISIBLE_LISTENER) {
						//case: incoming query from other parties, we respond to the question
						DNSQuestion nxtQ = dnsMsg.getNextMatchingQuestion(GLOO_QUERY);

						if (nxtQ != null) {
							Log.d(TAG, "\n\nGloo query recvd: " + nxtQ.name + "," + "\n ..from IP " + recvIPAddr +
									"; local IP =" + dgPacket.getSocketAddress()
									);

							DNSMessage reply = new DNSMessage();
							reply.setResponseFlag();

							// The resolved name is kept only if it is non-null and contains no
							// IPv4 address; otherwise the composite name from MyIpAddr is used.
							String myHostName = theBestAddr.resolveHostName();
								if (myHostName != null) {
									Matcher m = ipV4Pattern.matcher(myHostName);
									if (m.find()) {
										myHostName = theBestAddr.getCompositeHostName();
									}
								} else if (myHostName == null ) {
									myHostName = theBestAddr.getCompositeHostName();
								}
							
							// PTR points the service name to "<host>._gloo._tcp.local", TXT
							// carries the device JSON under key "Gloo", and SRV gives the web
							// server port with target "<host>.local".
							DNSAnswer ansPtr = new DNSAnswer(GLOO_QUERY, DNSComponent.Type.PTR);
							ansPtr.setPtrDataName(myHostName + "." + GLOO_QUERY);
							DNSAnswer ansTxt = new DNSAnswer(myHostName + "." + GLOO_QUERY, DNSComponent.Type.TXT);
							ansTxt.appendTXTItem("Gloo=" + GlooDevice.selfie(parentActivity, false).getGlooTxtJSON());
							DNSAnswer ansSrv = new DNSAnswer(myHostName + "." + GLOO_QUERY, DNSComponent.Type.SRV);
							ansSrv.setSrvData(WebServerController.SERVER_PORT, myHostName + ".local");

							reply.appendAnswer(ansPtr);
							reply.appendAnswer(ansTxt);
							reply.appendAnswer(ansSrv);
							
							// The reply goes out four times, 100 ms apart, which holds the receive
							// loop for about 400 ms per query.
							int ct = 4;
							while (ct > 0) {
								transmitMessage(reply);
								ct--;
								Thread.sleep(100);
							}

							pingWebServer();

						} //end if for incoming query processing
					}

					//parsing incoming responses from other devices
					if (runMode == RUN_SEARCH_FOR_DEVICES_QUERY || runMode == RUN_PERMLISTENER_PLUS_SEARCH) {
						// Each TXT answer is paired with the next SRV answer and that SRV target's
						// A record. If no A record is found, the packet's sender IP is used, and
						// port stays 0 when there is no SRV.
						DNSAnswer answer = dnsMsg.getFirstMatchingTXTAnswer(GLOO_QUERY);
						while (answer != null) {
							String nickName = answer.name;
							String gloo = answer.txtprops.getProperty("Gloo", "null").trim();

							DNSAnswer ansSRV = null;
							int port = 0;
							DNSAnswer ansRec = null;
							ansSRV = dnsMsg.getNextSRV();
							if (ansSRV != null) {
								port = ansSRV.port;
								ansRec = dnsMsg.getARecordByTargetName(ansSRV.targetName);
							}

							String reportedIp = (ansRec == null) ? recvIPAddr : ansRec.Aipaddress;

							// Example: "phone1._gloo._tcp.local" gives devName "phone1". Names
							// without the suffix are ignored.
							if (reportedIp != null && nickName.contains("." + GLOO_QUERY)) {

								String devName = nickName.substring(0, nickName.indexOf("." + GLOO_QUERY));
								String trueName = null;
								try {
									// This reverse lookup may block the loop, and on failure
									// trueName stays null.
									trueName = InetAddress.getByName(reportedIp).getHostName();
								} catch (Exception exn) {
									//ignore names that can't be resolved here
								}
								// Only unseen device names are added, so a known device keeps its
								// earlier address and TXT data. WHAT_QUERY_FOUND_DEVICES is sent
								// once per new device.
								if (NearbyGlooDevices.findByDeviceName(devName) == null) {
									GlooDevice device = new GlooDevice(devName, reportedIp, trueName, port, false, gloo);
									NearbyGlooDevices.addReplace(device);

									if (!NearbyGlooDevices.isEmpty()) {
										messageHandler.sendEmptyMessage(WHAT_QUERY_FOUND_DEVICES);
									}
								}
							}

							answer = dnsMsg.getNextTXT();
						}
						
					}

				} catch (Exception exn) {
					if (exn instanceof DNSException && exn.toString().contains("only class IN supported")) {
						continue;
					} else if (exn instanceof DNSException && exn.toString().contains("unknown label compression format")) {
						Log.d(TAG, "ignoring pkt with unknown label compression");
						continue;
					}

					Log.printStackTrace(TAG, exn);
					exnStackTrace = new StringWriter();
					exn.printStackTrace(new PrintWriter(exnStackTrace));
					exnStackTrace.toString(); // stack trace as a string
					continue;
				} catch (OutOfMemoryError oErr) {
					keepThreadRunning = false;
					try
					{
						if (sck != null) {
							try {
								sck.leaveGroup(group);
								sck.close();
							} catch (Exception exn) {
								exn.printStackTrace();
							}
						}
						
						if (multilock.isHeld()) {
							multilock.release();
						}
						Log.d(TAG, " ******* MULTICAST  LOCK RELEASED **************");
						Log.d(TAG, "out of memory parsing datagram packet");
						messageHandler.sendEmptyMessage(WHAT_STACKOVERFLOW_ON_DNS_PKT);
						return;
					} catch (Exception innerExn)
					{
						throw innerExn;
					}
				} catch (StackOverflowError stkErr) {
					keepThreadRunning = false;
					try
					{
						if (sck != null) {
							try {
								sck.leaveGroup(group);
								sck.close();
							} catch (Exception exn) {
								exn.printStackTrace();
							}
						}
						
						if (multilock.isHeld()) {
							multilock.release();
						}
						Log.d(TAG, " ******* MULTICAST  LOCK RELEASED **************");
						Log.d(TAG, "datagram packet too large");
						messageHandler.sendEmptyMessage(WHAT_STACKOVERFLOW_ON_DNS_PKT);
						return;
					} catch (Exception innerExn)
					{
						throw innerExn;
					}
				}

			}

			// The loop is reached here only after a routine-shutdown break or a cleared run flag.
			if (multilock.isHeld()) {
				multilock.release();
			}
			Log.d(TAG, " ******* MULTICAST  LOCK RELEASED **************");

			Log.d(TAG, " mcastlistener run method ends ..");

		} catch (Exception exn) {
			Log.printStackTrace(TAG, exn);
			if (multilock != null && multilock.isHeld()) {
				multilock.release();
			}
			exnStackTrace = new StringWriter();
			exn.printStackTrace(new PrintWriter(exnStackTrace));
			exnStackTrace.toString(); // stack trace as a string

			// Failures are mapped to WHAT_ codes by matching exception text. Unmatched exceptions
			// fall through to the normal shutdown message below.
			if (exn.toString().contains("No such device")) {
				messageHandler.sendEmptyMessage(WHAT_LISTENER_NET_INTERFACE_DOES_NOT_SUPPORT_MULTICAST);
				return;
			} else if (exn.toString().contains("networkInterface == null") || exn.toString().contains("problem getting net interfaces"))
			{
				messageHandler.sendEmptyMessage(WHAT_LISTENER_NET_CONNECTIONS_NOT_FOUND);
				return;
			} else if (exn.toString().contains("Socket is closed"))  {
				messageHandler.sendEmptyMessage(WHAT_SOCKET_CLOSED_OR_RESET);
				return;
			} else if (sck != null && sck.isClosed()) {
				messageHandler.sendEmptyMessage(WHAT_SOCKET_CLOSED_OR_RESET);
				return;
			} else if (exn.toString().contains("bad argument for IP_MULTICAST_IF2")) {
				messageHandler.sendEmptyMessage(WHAT_NO_IPV4_ADDRESSES);
				return;
			} else if (exn.toString().contains("Exceeded maximum number of wifi locks")) {
				messageHandler.sendEmptyMessage(WHAT_MAX_WIFI_LOCKS);
				return;
			}
		}

		// The final message depends on the mode when the thread exits, not on the mode it started
		// in.
		if (runMode != RUN_SEARCH_FOR_DEVICES_QUERY) {
			messageHandler.sendEmptyMessage(WHAT_LISTENER_NORMAL_SHUTDOWN);
		} else {
			messageHandler.sendEmptyMessage(WHAT_QUERY_NORMAL_SHUTDOWN);
		}

	}

	/**
	 * Turns on pairing and pairing confirmation, and starts the web server if it is not running,
	 * after a Gloo query was answered. Failures are only printed.
	 */
	private void pingWebServer()
	{
		try {
			WebServerController webServer = WebServerController.retrieveRunningInstance(parentActivity, false);
			webServer.setPairingEnabled(true);
			webServer.setPairingConfirmationEnabled(true);
			
		if (!webServer.isWebServerRunning()) {
				webServer.startWebServer();
			}
		} catch (Exception exn2) {
			exn2.printStackTrace();
		}

	}

	/**
	 * Binds port 5353 with a TTL of 4 and joins the group. setLoopbackMode(true) disables local
	 * loopback in the Java API, and the getReuseAddress check only logs.
	 */
	private void openmDNSSocket() throws Exception {
		sck = new MulticastSocket(MDNS_PORT);
		sck.setTimeToLive(4);
		sck.setReuseAddress(true);		
		
		if (!sck.getReuseAddress()) {
			Log.d(TAG, "Resuse address not supported for datagrams here");			
		}

		Log.d(TAG, "Datagram recv buf sz=" + sck.getReceiveBufferSize());
		sck.setLoopbackMode(true);

		sck.joinGroup(group);

	}
	/**
	 * Builds a query for the name, serializes it, and multicasts it through transmitMDNSRequest.
	 */
	private static void query(String name) throws IOException {
		DNSMessage query = new DNSMessage(name);
		transmitMDNSRequest(query.serialize());
	}

	/**
	 * Sends a unicast DNS query of the given type to port 53 of the address.
	 */
	private static void queryDNS(String name, DNSComponent.Type type,
			InetAddress address) throws IOException {
		DNSMessage query = new DNSMessage(name, type);
		transmitDNSRequest(query.serialize(), address);
	}


	private static void transmitDNSRequest(byte[] buf, InetAddress address) {
		try {
			// Port 0 binds an ephemeral port on CommsUtil.bestAddr, and the socket is closed after
			// a single send.
			MulticastSocket chan = new MulticastSocket(new InetSocketAddress(CommsUtil.bestAddr.toString(), 0));
			DatagramPacket pkt = new DatagramPacket(buf, buf.length, address, DNS_PORT);

			chan.setBroadcast(true);
			chan.send(pkt);
			chan.close();
		} catch (Exception exn) {
			Log.printStackTrace(TAG, exn);
		}
	}

	/**
	 * Uses a new socket for every packet. With a VPN detected the socket is bound to
	 * CommsUtil.bestAddr, otherwise to any local address, and failures are logged, not thrown.
	 */
	private static void transmitMDNSRequest(byte[] buf) throws IOException {
		try {
			MulticastSocket chan;
			if (CommsUtil.VPNDetected) {
				chan = new MulticastSocket(new InetSocketAddress(CommsUtil.bestAddr.toString(), 0));
			} else {
				chan = new MulticastSocket();
			}
			DatagramPacket pkt = new DatagramPacket(buf, buf.length, InetAddress.getByAddress(mDNSAddr), MDNS_PORT);

			chan.setBroadcast(true);
			chan.send(pkt);
			chan.close();

			// The raw query bytes are logged as a string.
			Log.d(TAG, "mDNS Query sent: " + new String(buf));
		} catch (Exception exn) {
			Log.printStackTrace(TAG, exn);
		}
	}
	
	
	/**
	 * Sends a serialized reply to the mDNS group with the same socket choice as
	 * transmitMDNSRequest, and errors are only logged.
	 */
	private void transmitMessage(DNSMessage message) {
		byte[] buf = message.serialize();
		try {
			MulticastSocket chan;
			if (CommsUtil.VPNDetected) {
				chan = new MulticastSocket(new InetSocketAddress(CommsUtil.bestAddr.toString(), 0));
			} else {
				chan = new MulticastSocket();
			}
			DatagramPacket pkt = new DatagramPacket(buf, buf.length, InetAddress.getByAddress(mDNSAddr), MDNS_PORT);
			
			chan.setBroadcast(true);
			chan.send(pkt);
			chan.close();
			
		} catch (Exception exn) {
			Log.printStackTrace(TAG, exn);
		}
	}


	/**
	 * Returns true until a stop is requested or the socket closes unexpectedly.
	 */
	public boolean isRunning() {
		return keepThreadRunning;
	}

	/**
	 * Clears the flag, cancels the countdown, then leaves the group and closes the socket. The
	 * blocked receive then throws, and the loop takes its routine-shutdown path.
	 */
	public synchronized void requestStopThread() {
		keepThreadRunning = false;
		Log.d(TAG, "stopping mcast thread based on request");

		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		//needed here because socket recv blocking calls dont interrupt to take care of closing of socket
		try {
			if (sck != null) {
				sck.leaveGroup(InetAddress.getByAddress(mDNSAddr));
				sck.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "request to stop thread:" + e.toString());
		}
	}

}
