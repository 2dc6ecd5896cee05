/*
 * Coordinates the app's web server from the app side: it looks up the local IP address, starts and
 * binds to HTTPService through a GlooServiceConnection, and turns asynchronous service callbacks
 * into shared running state. Most state is static, so every instance built by
 * retrieveRunningInstance shares the address, the service intent, the connection and the pending
 * and running flags. Starting and stopping take two steps: startWebServer or stopWebServer set a
 * pending flag and connect to or call the service, then the callBack methods act on those flags
 * and record the result in isRunning. Pairing, receiving and app-launch flags are kept here and
 * copied into WebServer whenever they change.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.prirotra.gloo.bluetooth.BTDeviceManager;
import com.prirotra.gloo.debug.Log;

import java.net.UnknownHostException;
import java.util.TimerTask;

public class WebServerController
{
    /**
     * Context this instance was built for; retrieveRunningInstance compares it by reference to
     * decide whether to reuse the instance. It also starts and stops the service, and shows toasts
     * when it is a focused Activity.
     */
    Context                       parent;
    /**
     * Screen registered through notifyNetworkChange, null until then; address and server-state
     * callbacks call notifyNetworkChange on it, passing the screen itself.
     */
    WifiSettingsFragment          networkUICallback = null;

    /**
     * Address the server listens on; null until callBackWithIpAddr receives a non-null address.
     * While null, startWebServer either falls back to Bluetooth-only mode or gives up.
     */
    static MyIpAddr               serverIPAddr;

    /**
     * Rebuilt by each constructor; retrieveRunningInstance and callBackServerStopped reuse
     * whichever intent was built last.
     */
    static Intent                 svcIntent;

    /**
     * Guards runningInstance and the start sequence; startWebServer holds it through its address
     * wait, so the other locked methods can block for about a second.
     */
    final static Object lockObj                    = new Object();
    private static volatile WebServerController runningInstance     = null;

    /**
     * One connection shared by all instances; rebindActivity and retrieveRunningInstance replace
     * it, and onDestroy disconnects it but keeps the reference.
     */
    private static volatile GlooServiceConnection glooServiceConnection;
    /**
     * Set by checkResetWifiAddress and cleared by callBackWithIpAddr; startWebServer polls it.
     */
    private static volatile boolean               waitingForServerAddress = false;
    /**
     * Last server state reported by the service callbacks or rebindActivity, not a live query.
     */
    private static volatile boolean               isRunning               = false;
    /**
     * Feature flags are static, so each new instance inherits them; the full constructor and each
     * setter copy them into WebServer. Pairing starts enabled and the others disabled.
     */
    private static boolean receivingEnabled               = false;
    private static boolean appLaunchEnabled               = false;
    private static boolean pairingEnabled                 = true;
    private static boolean pairingConfirmationEnabled     = false;

    private static String         TAG = "WebSvrCtrlr";
    /**
     * Only the full constructor pushes this into WebServer; setServerPort changes the field alone,
     * so a new port reaches WebServer at the next full construction.
     */
    public static int             SERVER_PORT = 6100;
    /**
     * Read by callBackServiceConnected to issue a start; callBackServerStarted clears it only when
     * the start succeeded.
     */
    static volatile boolean       pendingStart = false;
    /**
     * Makes stopWebServer a no-op until callBackServerStopped clears it after unbinding and
     * stopping the service.
     */
    static volatile boolean       pendingStop = false;
    static volatile boolean       pendingStatusReport = false;
    /**
     * Consumed by callBackServerStopped when no stop is pending: it is cleared and startWebServer
     * runs again.
     */
    static boolean                pendingRestart = false;
    /**
     * Set only in startWebServer, from the Bluetooth manager and the disableBluetooth preference.
     * When true, the server may start with no IP address, and callBackServerHasDied leaves the
     * state as it is.
     */
    static boolean 				  isBTCapable = false;
    
    /**
     * Changed only by the auto-sharing callbacks.
     */
    private boolean               isAutoSharing = false;
    /**
     * Cleared by CountDownTimerTask and reported by isTimerActive.
     */
    private boolean               timerActive = false;

    /**
     * Full constructor: refreshes the address if needed, pushes the port and feature flags into
     * WebServer, creates the shared connection and starts HTTPService. Exceptions from starting
     * the service, other than IllegalStateException, reach the caller.
     */
    public WebServerController(Context myParent)
            throws Exception
    {
        parent = myParent;
        Log.d(TAG, "websvrctrler construct");

        // Runs first so that waitingForServerAddress is already set while the lookup is in flight.
        checkResetWifiAddress();


        svcIntent = new Intent(parent, HTTPService.class);
        svcIntent.setAction("com.prirotra.intent.action.bindMessageService");

        WebServer.setServerPort(SERVER_PORT);
        
        WebServer.setPairingEnabled(pairingEnabled);
        WebServer.setAppLaunchEnabled(appLaunchEnabled);
        WebServer.setReceivingEnabled(receivingEnabled);
        WebServer.setPairingConfirmationEnabled(pairingConfirmationEnabled);

        if ((parent instanceof Service))
        {
            Log.d(TAG," ******** BINIDNG from SERVCE *********");
        }

        // bind to the service ..
        glooServiceConnection = new GlooServiceConnection(this, parent);

        if (glooServiceConnection == null)
        {
            Log.d(TAG," ******** BINDING to svc via AIDL FAILS *********");
            Thread.dumpStack();
        }

        ComponentName cn=null;

        // On Android 8 and later, startService throws IllegalStateException when a background
        // service may not be started, so the start is retried as a foreground service. On older
        // releases the exception is swallowed and cn stays null.
        try {
            cn=parent.startService(svcIntent); // start the service
        } catch (IllegalStateException ise) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cn=parent.startForegroundService(svcIntent); // start the service as Oreo requires
            }
        }

        if (cn == null)
        {
            Log.d(TAG," ----- startService returned null component ------");
        }
    }

    /**
     * Shutdown-only constructor: sets up the intent and connection so the service can be stopped.
     * It does not look up the address, configure WebServer or start the service.
     */
    public WebServerController(Context myParent, boolean onlyShutdown)
            throws Exception
    {
        parent = myParent;

        Log.d(TAG, "websvrctrler construct for shutdowwn only");

        svcIntent = new Intent(parent, HTTPService.class);
        svcIntent.setAction("com.prirotra.intent.action.bindMessageService");


        if ((parent instanceof Service))
            Log.d(TAG," ******** BINDING from SERVCE *********");
        else if (parent instanceof Activity)
            Log.d(TAG," ******** BINDING from ACTIVITY *********");
        else
            Log.d(TAG," ******** BINDING from UNKNOWN PARENT CONTEXT  *********");

        
        // bind to the service ..
        glooServiceConnection = new GlooServiceConnection(this, parent);

        if (glooServiceConnection == null)
        {
            Log.d(TAG," ******** BINDING to svc via AIDL FAILS *********");
            Thread.dumpStack();
        };



    }

    /**
     * Starts an asynchronous interface lookup when no address is stored, CommsUtil has no best
     * address, or WebServer is bound to the wildcard address; otherwise it does nothing. The
     * wildcard flag is cleared at once, so a later call looks up again only if WebServer sets it
     * again.
     */
    public void checkResetWifiAddress()
    {
        if (    (serverIPAddr==null) ||
                (CommsUtil.bestAddr== null) ||
                (WebServer.isBoundToWildcard))
        {
            Log.d(TAG, "updating network info..");

            CommsUtil.findNetworkInterfaceAsync(parent, this);

            if (WebServer.isBoundToWildcard)
                WebServer.isBoundToWildcard=false;

            waitingForServerAddress=true;

        };

        return;
    };

    /**
     * Receives a lookup result. A null address keeps the old serverIPAddr, only ends the wait and
     * refreshes the registered screen. A non-null address is stored and handed to WebServer; if
     * WebServer reports a change while the server is running, a restart is triggered.
     */
    public void callBackWithIpAddr(MyIpAddr ipAddr)
            throws UnknownHostException
    {
        if (ipAddr==null)
        {
            waitingForServerAddress=false;

            if (networkUICallback != null)
                networkUICallback.notifyNetworkChange(networkUICallback);
            return;
        }

        // The text comparison ignores case and only decides whether to log; the stored address is
        // replaced either way.
        if ((serverIPAddr != null) &&
                (!ipAddr.getStringIpAddr().equalsIgnoreCase(serverIPAddr.getStringIpAddr())))
            Log.d(TAG,"Server Listening IP has changed from ="+serverIPAddr.toString()+" to "+ipAddr.toString());

        serverIPAddr = ipAddr;

        //    * SINCE STRING IP ADDRESS IS NEED IN MANY PLACES, USE THIS METHOD
        //      TO MAKE THE STRING BASED IP ADDRESS AVAILABLE TO STATIC CODE.
        //       A CHANGED ADDRESS RESTARTS A RUNNING WEB SVR.

        Log.d(TAG,"callback with best server IP ="+ipAddr+" ");

        // Cleared before the notifications, so a polling startWebServer stops waiting as soon as
        // the address is stored.
        waitingForServerAddress=false;

        if (WebServer.setServerAddress(serverIPAddr.getStringIpAddr())==true)
        {
            if (isRunning)
            {
                Log.d(TAG,"change in IP Address: restarting a running server");

                WebServer.setTriggerRestart();
            }
        };


        if (networkUICallback != null)
            networkUICallback.notifyNetworkChange(networkUICallback);

        // Static notification in addition to the registered screen; the null-address path above
        // skips it.
        WifiSettingsFragment.notifyNetworkChange();

    };
    /**
     * True while an instance built by retrieveRunningInstance has not been cleared by onDestroy.
     */
    public static boolean isInstanceConstructed()
    {
        synchronized (lockObj)
        {
            if (runningInstance == null)
                return false;
            else
                return true;
        }
    };
    
    /**
     * Returns the shared instance, building a new one when none exists or the caller passes a
     * different Context object; onlyShutdown picks the constructor that does not start the
     * service. For a reused instance, the connection is recreated if the service exists but the
     * connection is null, and startService is sent again.
     */
    public static WebServerController retrieveRunningInstance(Context myParent
                                       , boolean onlyShutdown)
            throws Exception
    {
        synchronized (lockObj)
        {
            Log.d(TAG, "websvrctrler retrieve instance");

            
            // Example: with an instance built for Activity A, a call from Activity B builds a
            // replacement whose parent is B.
            if ((runningInstance == null) ||
                ((runningInstance!=null)&&(runningInstance.parent!=myParent)))
            {
                // no prev instance
                Log.d(TAG, "websvrctrler no prev instance. call constructor.");

                if (!onlyShutdown)
                    runningInstance= new WebServerController(myParent);
                else
                	runningInstance= new WebServerController(myParent, onlyShutdown);
            } else
            {
               Log.d(TAG, "prev instance found locally. ");

                if ((HTTPService.isInstanceCreated())&&(glooServiceConnection==null))
                {
                    Log.d(TAG,"svc connection is null unexpectedly");

                    glooServiceConnection=new GlooServiceConnection(runningInstance, 
                                                                    myParent.getApplicationContext());

                    if (glooServiceConnection == null)
                    {
                       Log.d(TAG," ******** BINDING to svc via AIDL FAILS *********");
                       Thread.dumpStack();
                    }

                } 

               Log.d(TAG,"restarting existing svc");

                try {
                    if (myParent.startService(svcIntent)==null)
                    {
                        Log.d(TAG, "-------- startService failed to return component name.------------");
                    }
                } catch (IllegalStateException ise) {
                    // Same Android 8 foreground fallback as the full constructor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        myParent.startForegroundService(svcIntent);
                    }
                }
            }

            return runningInstance;
        }
    };
    
    /**
     * Replaces the shared connection with one bound to runningInstance, which need not be this
     * object. isRunning is refreshed from an immediate query only when connecting succeeds, and
     * the method returns true either way.
     */
    public boolean rebindActivity(Context myParent)
    {
       Log.d(TAG,"rebinding svc to different activity");
      
       
       glooServiceConnection=new GlooServiceConnection(runningInstance, myParent.getApplicationContext());
       if (glooServiceConnection==null)
       {
          Log.d(TAG," ******** RE-BINDING to svc via AIDL FAILS *********");
          Thread.dumpStack();
          return false;
       };

       if(glooServiceConnection.safelyConnectTheService())
          isRunning = glooServiceConnection.immediateIsWebServerRunning();

     return true;

    }
    
    /**
     * Clears the shared instance so the next retrieveRunningInstance builds a new one. It unbinds
     * only when the connection reports BOUND, and does not stop the service.
     */
    public void onDestroy()
    {
        synchronized (lockObj)
        {
            Log.d(TAG, " websvcctrl on destroy");
            runningInstance=null;
            
            if ((glooServiceConnection!=null) && 
                (glooServiceConnection.retrieveBindingState()==GlooServiceConnection.BINDING_STATE.BOUND))
                glooServiceConnection.safelyDisconnectTheService();
            
        }
        
       
    };

    /**
     * Returns true when a start was requested, or when the server was already running and
     * reconnecting succeeded. Returns false when the start is deferred or impossible; the real
     * outcome arrives later through callBackServerStarted. Bluetooth capability is refreshed
     * first, outside the lock.
     */
    public boolean startWebServer()
    {
  	  
    	  // Checked only on Android 4.0.3 and later; on older releases isBTCapable keeps its
    	  // previous value.
    	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
    	  {
    		  try 
    		  {
    			  BTDeviceManager btCtrl = BTDeviceManager.getInstance(parent); // potentially underway
    			  
    			  // A null manager leaves isBTCapable unchanged; the preference can only turn it
    			  // off.
    			  if (btCtrl !=null)  
    				    isBTCapable=btCtrl.isBluetoothCapable();
    			  
                  SharedPreferences sharedPref  =
                          parent.getSharedPreferences("com.prirotra.gloo_preferences",
                                                              Context.MODE_PRIVATE);
                  boolean            btEnableBanned = sharedPref.getBoolean("disableBluetooth", false);
    			  
                  if (btEnableBanned)
                	  isBTCapable=false;
                 
    		  } 
    		  catch (Exception e)
    		  {
    			  e.printStackTrace();
    		  }
    	  }
    	  
        synchronized (lockObj)
        {
            Log.d(TAG, "starting web server..");
            
            int   icnt=0;
            
            // this method WAITS for callback to complete..
            // a delay is required, if the relatively slow callback has
            // not beaten us to this point.
            
            try
            {
                
                // Polls while the lookup is pending: icnt reaches 21 after 21 sleeps of 50 ms, so
                // the wait ends after about 1.05 s even if no callback arrives.
                while (waitingForServerAddress)
                {
                    icnt++;

                    Thread.sleep(50);

                    if (icnt>20)
                        break;
                    
                };
            } catch (InterruptedException e)
            {
               e.printStackTrace();
            };

          if (isRunning == false)
            {
               Log.d(TAG,"web server not running");

                // CommsUtil already has a best address but none is stored here. The address is
                // adopted on a background thread, and a start is requested once it is stored; the
                // caller gets false now, and a focused Activity shows a toast asking for a retry.
                if ((CommsUtil.bestAddr != null) && (serverIPAddr == null))
                {
                   Log.d(TAG,"recent address change");

                  // since ip address has changed recently, allow it to settle
                  // and start server in a few seconds... this will read
                  // the current ip address, not the last address

                  AsyncTask<Void, Void, String> bkgndUpdate = new AsyncTask<Void, Void, String>()
                     {
                     @Override
                     protected String doInBackground(Void... arg0)
                     {
                        try
                        {
                           callBackWithIpAddr(CommsUtil.bestAddr);
                        }
                          catch (UnknownHostException e)
                        {
                           e.printStackTrace();
                        };

                        return null;
                     }

                     @Override
                     protected void onPostExecute(String arg0)
                     {
                        Log.d(TAG,"server ip setup - now start webserver");

                        pendingStart = true;

                        // Two attempts; if both fail, pendingStart stays set for a later connected
                        // callback.
                        if(!glooServiceConnection.safelyConnectTheService())
                        {
                           if(!glooServiceConnection.safelyConnectTheService())
                           {

                        } }

                     }
                  };

                  bkgndUpdate.execute();
                  
                  Log.d(TAG,"Server address has changed recently. ");
                                    
                  if ((parent instanceof Activity)&&
                      (((Activity) parent).hasWindowFocus()))
                      Toast.makeText(parent,
                              "Server address has changed recently. Querying new address. Please restart after a few seconds.",
                              Toast.LENGTH_LONG).show();

                        
                  return false;
                 
                };

                // The lookup is still pending after the wait, so no start is attempted.
                if (((serverIPAddr == null) && (waitingForServerAddress)))
                {
                    Log.d(TAG, "start setup is delayed waiting for IP;");

                    return false;

                };


                // No address and no Bluetooth leaves nothing to serve on.
                if ((serverIPAddr == null) && (!isBTCapable)) // no wifi address..
                {
                   Log.d(TAG,"no wifi network found. giving up. ");
                   
                    if ((parent instanceof Activity)&&
                            (((Activity) parent).hasWindowFocus()))
                        Toast.makeText(parent,
                                "No WIFI, Ethernet or Bluetooth connections on this device. No sharing for you!",
                                Toast.LENGTH_LONG).show();
                   
                   return false;
                };

                // No address, but Bluetooth is available: the method falls through and starts the
                // service anyway.
                if ((serverIPAddr == null) && (isBTCapable)) // no wifi address..
                {
                 Log.d(TAG, "server start in BT only mode");

                 if ((parent instanceof Activity)&&
                     (((Activity) parent).hasWindowFocus()))
                     Toast.makeText(parent,
                                    "Running in Bluetooth only mode. No WIFI, Ethernet connections on this device.",
                                     Toast.LENGTH_LONG).show();

                };


                try
                {
                    Log.d(TAG, "start setup phase;");

                    // Set before connecting, because callBackServiceConnected reads this flag to
                    // decide whether to issue the start.
                    pendingStart = true;

                    // One retry; a second failure gives up and leaves pendingStart set.
                    if(!glooServiceConnection.safelyConnectTheService())
                    {
                        if(!glooServiceConnection.safelyConnectTheService())
                        {
                            Log.d(TAG, "failed to connect to service; cannot start webserver");

                            return false;
                        }
                    };


                    Log.d(TAG, "startup webserver now pending...");

                    return true;

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                 return false;
            } else // was already running
            {
               Log.d(TAG,"web server already running. rebinding.");

                // Already running: only reconnects, and no start is requested.
                if(!glooServiceConnection.safelyConnectTheService())
                {
                    // service connection failed and may not recover.

                    return false;
                };
                
                return true;
            }
        }
    };

    /**
     * Requests a stop once. Repeated calls return true without contacting the service until
     * callBackServerStopped clears pendingStop, unbinds and stops HTTPService. Always returns
     * true.
     */
    public boolean stopWebServer()
    {
        if (pendingStop == true)
        {
            return true;
        }
        
       Log.d(TAG,"stopping web server");

        pendingStop = true;

        glooServiceConnection.safelyStopServer();;

        return true;
    }
    
    /**
     * Forwards the request and returns true at once; isAutoSharing changes only when the service
     * calls back.
     */
    public boolean startAutoSharing()
    {
       Log.d(TAG,"autoSharing started");

        glooServiceConnection.safelyStartAutoSharing();

      return true;
        
    };
    
    public boolean stopAutoSharing()
    {
       Log.d(TAG,"autoSharing stopped");

        glooServiceConnection.safelyStopAutoSharing();
        
      return true;
    };

    /**
     * Cached state, not a live query.
     */
    public boolean isWebServerRunning()
    {
       Log.d(TAG,"isWebServerRunning=" + isRunning);
        return isRunning;
    }

    public static MyIpAddr getServerIPAddr()
    {
        return serverIPAddr;
    }

    public static void setServerIPAddr(MyIpAddr serverAddr)
    {
        WebServerController.serverIPAddr = serverAddr;
    }

    public static int getServerPort()
    {
        return SERVER_PORT;
    }

    public static void setServerPort(int port)
    {
        WebServerController.SERVER_PORT = port;
    }

    public boolean isReceivingEnabled()
    {
        return receivingEnabled;
    }

    /**
     * Each setter stores the flag statically and pushes it into WebServer at once.
     */
    public void setReceivingEnabled(boolean recvd)
    {
       Log.d(TAG," receiving is "+recvd);

        receivingEnabled   = recvd;

        WebServer.setReceivingEnabled(receivingEnabled);
    }

    public boolean isAppLaunchEnabled()
    {
        return appLaunchEnabled;
    }

    public void setAppLaunchEnabled(boolean appLaunch)
    {
        appLaunchEnabled = appLaunch;

        WebServer.setAppLaunchEnabled(appLaunchEnabled);
    }

    public boolean isPairingEnabled()
    {
        return pairingEnabled;
    }

    public void setPairingEnabled(boolean pairing)
    {
        pairingEnabled = pairing;

        WebServer.setPairingEnabled(pairingEnabled);
    }

    public boolean isPairingConfirmationEnabled()
    {
        return pairingConfirmationEnabled;
    }

    public void setPairingConfirmationEnabled(boolean confirmPair)
    {
        pairingConfirmationEnabled = confirmPair;

        WebServer.setPairingConfirmationEnabled(pairingConfirmationEnabled);
    }

    /**
     * Registers the screen to refresh on address and server-state changes; passing null stops
     * those refreshes.
     */
    public void notifyNetworkChange(WifiSettingsFragment networkUI)
    {
        networkUICallback = networkUI;
    }

    /**
     * Asks whether the server is running, then sends any pending start and any pending stop. When
     * both flags are set, both are sent, start first.
     */
    public void callBackServiceConnected()
    {
      Log.d(TAG," ------- callback from http svc: connected ------ starting ="+pendingStart+", stopping="+pendingStop);

      glooServiceConnection.safelyIsRunning();;

      if (pendingStart)
        glooServiceConnection.safelyStartServer();;

      if(pendingStop)
        glooServiceConnection.safelyStopServer();

      return;
    };


    /**
     * On success, clears pendingStart and marks the server running. On failure, only marks it
     * stopped, so pendingStart stays set and the next connected callback tries the start again.
     */
    public void callBackServerStarted(boolean started)
    {
        Log.d(TAG, "callback from start web server");
        
        if (started)
        {
            Log.d(TAG, "started OK");
            pendingStart = false;
            isRunning = true;
        }
        else
        {
          isRunning=false;
  
        };
        
        if (networkUICallback != null)
            networkUICallback.notifyNetworkChange(networkUICallback);
        

    }
    
    /**
     * With Bluetooth available, the state is left unchanged. Otherwise, if an instance exists, the
     * server is marked stopped and a stop is sent with pendingStop set, so callBackServerStopped
     * can later unbind and stop HTTPService.
     */
    public static void callBackServerHasDied ( String ferr) 
    {
    	 Log.d(TAG, "web server has died");
 
        if (isBTCapable)
        {
        	Log.d(TAG, "web server stopped. continue in BT mode");
        	
        	return;
        };
    	 
        if (runningInstance != null)
        {
        	
           isRunning = false;
           pendingStop = true;
 
           glooServiceConnection.safelyStopServer();;

           WifiSettingsFragment.callBackServerHasDied(ferr);
        }
    	
        return;
    };

    public void callBackServerIsRunning(boolean running)
    {
        Log.d(TAG, "callback from isListening ="+running);

        // Overwrites the cached state with the service's answer.
        isRunning = running;

        if (networkUICallback != null)
            networkUICallback.notifyNetworkChange(networkUICallback);

    };
    
    
   
    /**
     * isRunning becomes false whatever stopped says. A pending stop takes precedence: it is
     * cleared, the service is unbound and stopped, and any pendingRestart is left set. Otherwise a
     * pending restart is cleared and startWebServer runs, which can hold lockObj for about a
     * second.
     */
    public void callBackServerStopped(boolean stopped)
    {
        Log.d(TAG, "callback from stopserver stopped ="+stopped);

        isRunning = false; 
        
        {

            if (pendingStop)
            {
                pendingStop = false;

                try
                {
                    glooServiceConnection.safelyDisconnectTheService();

                   parent.stopService(svcIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                };
            } else if (pendingRestart)
            {
                pendingRestart = false;
                this.startWebServer();
            }

        }

        if (networkUICallback != null)
            networkUICallback.notifyNetworkChange(networkUICallback);
    }

    public boolean isPendingStart()
    {
        return pendingStart;
    }

    public void callBackAutoSharingStarted(boolean started)
    {
      Log.d(TAG,"callback from startAutoSharing ");
      isAutoSharing=true;
       
    }

    public void callBackAutoSharingStopped(boolean stopped)
    {
      Log.d(TAG,"callback from stopAutoSharing ");
      isAutoSharing=false;
       
    }

    
    public void callBackGetServerAddress( String addr)
    {
    };

    public boolean isTimerActive()
    {
        return timerActive;
    }

   /**
    * Timer task that ends a pairing window: it turns pairing and pairing confirmation off, both
    * here and in WebServer, and stops a running server unless receiving is enabled. Any exception
    * is printed and the task ends.
    */
   public class  CountDownTimerTask extends TimerTask
   {
      public void run ()
      {
         timerActive = false;

         try
         {
            if (pairingEnabled) { pairingEnabled = false; }
            if (pairingConfirmationEnabled) { pairingConfirmationEnabled = false; }
            WebServer.setPairingEnabled(pairingEnabled);
            WebServer.setPairingConfirmationEnabled(pairingConfirmationEnabled);

            // Example: with pairing on, receiving off and the server running, pairing ends off and
            // a stop is requested; with receiving on, the server keeps running.
            if ((isRunning) && (!receivingEnabled))
               stopWebServer();

         } catch (Exception e)
         {
            e.printStackTrace();
         };

      };

   };
    
    
    
    
};//  class WebServerController end
