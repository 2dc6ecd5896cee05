/*
 * Binds to HTTPService through an explicit intent and relays calls on the bound IGlooService
 * binder to the WebServerController, handing each remote result to a matching callback. The binder
 * field doubles as the connection test: each safely* call either uses it or, when it is null, only
 * starts a bind, so the controller has to repeat its request after callBackServiceConnected.
 * boundState follows the bind from BINDING to BOUND and back to UNBOUND. Remote failures are
 * printed, not thrown.
 */
package com.prirotra.gloo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.prirotra.gloo.IGlooService.IGlooService;
import com.prirotra.gloo.debug.Log;

public class GlooServiceConnection implements ServiceConnection {

    /**
     * Stored in boundState and read through retrieveBindingState; UNBINDING lasts only for the
     * unbind call in safelyDisconnectTheService.
     */
    public enum BINDING_STATE {
        UNBOUND,
        BINDING,
        BOUND,
        UNBINDING
    }
    /**
     * Appended to the package name, so the leading dot is what separates the two parts of the
     * class name.
     */
    private static final String AIDL_MESSAGE_SERVICE_CLASS = ".HTTPService";
    private static final String AIDL_MESSAGE_SERVICE_PACKAGE = "com.prirotra.gloo";


    private static final String INTENT_ACTION = "com.prirotra.intent.action.bindMessageService";

    /**
     * Null until onServiceConnected, and null again after a disconnect or an unbind.
     */
    private IGlooService service;

    BINDING_STATE boundState = BINDING_STATE.UNBOUND;
    WebServerController parent;
    Context ctx;


    private String TAG = "GlooSvcConn";
    
    public BINDING_STATE retrieveBindingState() {
    	return boundState;
    }

    public GlooServiceConnection (WebServerController controller, Context ctx) {
        parent = controller;
        this.ctx = ctx;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        Log.d(TAG, "ServiceConnection  serviceConnected");
        // For a service in the same process asInterface returns the local object; otherwise it
        // wraps the binder in a proxy.
        this.service = IGlooService.Stub.asInterface(boundService);
        this.boundState = BINDING_STATE.BOUND;
        // Fired only after the binder and state are set, so the controller can issue calls from
        // inside this callback.
        parent.callBackServiceConnected();
        
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process dies; the binding stays registered, and
        // onServiceConnected runs again if the service comes back.
        this.service = null;
        this.boundState = BINDING_STATE.UNBOUND;
        Log.d(TAG, "ServiceConnection  service Disconnected");
    }

    /**
     * Returns true when the binder is already held or bindService accepted the request; in the
     * second case the binder arrives later through onServiceConnected. Returns false when the bind
     * is refused or throws.
     */
    public boolean safelyConnectTheService() {
        if (service == null) {
            Log.d(TAG, "GlooServiceConnection  try bind ");
            boundState = BINDING_STATE.BINDING;
            Intent it = new Intent(INTENT_ACTION);
            // The explicit class "com.prirotra.gloo.HTTPService" is required for a service
            // intent. The action must match the one HTTPService.onBind checks, or no binder is
            // returned.
            it.setClassName(AIDL_MESSAGE_SERVICE_PACKAGE, AIDL_MESSAGE_SERVICE_PACKAGE + AIDL_MESSAGE_SERVICE_CLASS);
            try {
                boolean didConnectSucceed = ctx.bindService(it, this, Context.BIND_AUTO_CREATE);
                if (!didConnectSucceed) {
                    Log.d(TAG, "BIND to SERVICE HAS FAILED !! from GlooServiceConnection ");
                    return false;
                }
            } catch (ReceiverCallNotAllowedException e) {
                Log.printStackTrace(TAG, e);
                return false;
            }
        } else {
            Log.d(TAG, " service already active");
            // Already bound: the connected callback is sent again at once, so both outcomes reach
            // the controller the same way.
            parent.callBackServiceConnected();
        }
        return true;
    }

    public void safelyDisconnectTheService() {
        Log.d(TAG, "safely disconnect service");

        // A bind still pending in BINDING has no binder yet, so it is left in place.
        if (service == null) {
            return;
        }
        boundState = BINDING_STATE.UNBINDING;
        try {
            Log.d(TAG, "unbinding service interface");
            ctx.unbindService(this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Android calls no onServiceDisconnected after an unbind, so the binder is let go here
        service = null;
        boundState = BINDING_STATE.UNBOUND;
    }

    /**
     * When unbound, the start is not attempted: a bind begins and the controller only hears
     * callBackServiceConnected. A RemoteException is printed and no callback fires. The methods
     * below follow the same pattern with their own remote call and callback.
     */
    public void safelyStartServer () {

    	Log.d(TAG, "safely start service");
        if (service == null) {
            Log.d(TAG, "servie interface is null- reconnecting");
            safelyConnectTheService();
        } else {
            try {
            	Log.d(TAG, "call to start web server");
                parent.callBackServerStarted( service.startWebServer());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    public void safelyStopServer() {
    	Log.d(TAG, "safely stop web server");
        if (service == null) {
            Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
        } else {
            try {
            	Log.d(TAG, "stopping web server");
                parent.callBackServerStopped( service.stopServer());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void safelyIsRunning() {
        if (service == null) {
            Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
        } else {
            try {
            	Log.d(TAG, "is running ?");
              parent.callBackServerIsRunning (service.isRunning());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void safelyGetServerAddress() {
        if (service == null) {
            Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
        } else {
            try {
                parent.callBackGetServerAddress(service.getServerAddress());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void safelyStartAutoSharing() {
        if (service == null ) {
            Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
        } else {
            try {
                parent.callBackAutoSharingStarted(service.startAutoSharing());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    public void safelyStopAutoSharing() {
        if (service == null ) {
            Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
        } else {
            try {
                parent.callBackAutoSharingStopped(service.stopAutoSharing());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Returns the remote isRunning value directly instead of through a callback. Gives false both
     * when unbound, after starting a bind, and when the remote call fails.
     */
    public boolean immediateIsWebServerRunning () {

    	if (this.service == null) {
    		Log.d(TAG, "service interface is null - reconnecting");
            safelyConnectTheService();
    	} else {
    		try {
    			return  this.service.isRunning();
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return false;
    }

}
