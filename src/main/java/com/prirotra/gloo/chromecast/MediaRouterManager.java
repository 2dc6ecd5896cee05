/*
 * Keeps one shared wrapper around the AndroidX MediaRouter, with a selector for routes that
 * support remote playback. getInstance builds and initialises it, and rebuilds it when the last
 * init failed. When route callbacks are enabled, beginDiscovery copies the router's non-local
 * routes into SharableDeviceActiveList. It also adds a callback that keeps that list current,
 * starts the active cast on a selected route and cleans the cast up on unselect. stopDiscovery and
 * destroy remove that callback, and destroy also resets the static instance so that the next
 * getInstance starts over.
 */
package com.prirotra.gloo.chromecast;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.prirotra.gloo.HTTPService;
import com.prirotra.gloo.SharableDeviceActiveList;
import com.prirotra.gloo.debug.Log;

public class MediaRouterManager {

    static String TAG = "MediaRouterManager";
    private MediaRouteSelector mSelector;
    private MediaRouter mMediaRouter;
    /**
     * Last route selected through the discovery callback; only written here.
     */
    private MediaRouter.RouteInfo mRoute;
    /**
     * Context used for notifications; init sets it, and any HTTPService that calls getInstance
     * replaces it.
     */
    Context parent;
    public boolean initOK = false;
    /**
     * True from a successful addCallback in beginDiscovery until stopDiscovery or destroy.
     */
    public volatile boolean discActive = false;
    /**
     * Context that caused the current instance to be built.
     */
    Context instanceOwner = null;
    static MediaRouterManager instance;

    /**
     * Starts true; only setSafeToDestroy and isSafeToDestroy touch it.
     */
    boolean safeToDestroy = true;
    /**
     * While this is false, discovery events and beginDiscovery leave SharableDeviceActiveList
     * unchanged; registerRouteDiscoveryCallback sets it and destroy resets it.
     */
    boolean callback=false;

    /**
     * Built again on each beginDiscovery that gets past the early return; slowDiscovery and
     * stopDiscovery act on the one built last.
     */
    MediaRouter.Callback mMediaRouterCallback=null;

    public void setSafeToDestroy(boolean safeToDestroy) {
        this.safeToDestroy = safeToDestroy;
    }

    public boolean isSafeToDestroy() {
        return safeToDestroy;
    }

    /**
     * A new instance is built when there is none or the last init failed. The first caller's
     * context becomes parent, and an HTTPService asking later takes its place: notifications work
     * only through an HTTPService parent.
     */
    public static MediaRouterManager getInstance(Context context) {
        Log.d(TAG, "MediaRouteManager getInstance");
        if ((instance == null) || ((!instance.initOK))) {
            Log.d(TAG, "new MediaRouteManager is being constructed");
            //initialize mrm
            instance = new MediaRouterManager();
            instance.instanceOwner = context;
            instance.init(context);
        }
        if (context instanceof HTTPService) instance.parent = context;
        return instance;
    }

    /**
     * Returns the current instance without building one, so it is null before the first
     * getInstance(Context) and after destroy.
     */
    public static MediaRouterManager getInstance() {
        return instance;
    }

    /**
     * Returns true at once when already initialised. If the MediaRouter or selector cannot be
     * made, it returns false and initOK stays false, so the next getInstance(Context) builds a new
     * instance.
     */
    public boolean init(Context context) {
        if (this.initOK)
            return true; //since already initialized
        Log.d(TAG, " MediaRouteManager init");
        parent = context;
        String playbackTarget = MediaControlIntent.CATEGORY_REMOTE_PLAYBACK;
        try {
            mMediaRouter = MediaRouter.getInstance(context);
            mSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(playbackTarget)
                    .build();
            Log.d(TAG, "mrouter and selector init ok");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        initOK = true;
        return initOK;
    }

    public void showPlaybackNotification(PackageCastableMedia media) {
        if (!(parent instanceof HTTPService))
            return;
        ((HTTPService)parent).showPlaybackNotification(media);
    }

    public void cancelPlaybackNotification() {
        if (!(parent instanceof HTTPService))
            return;
        ((HTTPService)parent).cancelPlaybackNotification();
    }

    public void registerRouteDiscoveryCallback(boolean enabled) {
        callback = enabled;
    }

    /**
     * Needs a successful init first, because mMediaRouter is used here without a null check;
     * local-playback routes are never added.
     */
    public void beginDiscovery() {
        Log.d(TAG, "begin discovery of routes");
        //register the existing routes first
        for (MediaRouter.RouteInfo ri:mMediaRouter.getRoutes()) {
            if (callback) {
                if (ri.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL)
                {
                    SharableDeviceActiveList.addCastRoute(ri);
                }
            }
        }
        // Returns early, the existing routes registered, when discovery is already active.
        // Otherwise a new callback is built and added.
        if (initOK && discActive)
            return;
        // Route events update the active list only while callback is true, and provider events add
        // or remove every route the provider lists.
        mMediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteVolumeChanged(router, route);
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteSelected: route=" + route.getName());
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    Log.d(TAG, "playback is support on selected route :" + route.getName());
                    // The selected route is stored on the shared instance, then the active cast,
                    // if there is one, starts playback on it.
                    if (instance != null)
                        instance.mRoute = route;
                    if (PackageCastableMedia.getActiveCast()!=null) {
                        PackageCastableMedia.getActiveCast().beginPlayback(route);
                    }
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                Log.d(TAG, "onRouteUnselected: reason="+reason+"route="+route.getName());
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    //route can be control / remote playback enabled. Do cleanup
                    if (PackageCastableMedia.getActiveCast()!=null)
                        PackageCastableMedia.getActiveCast().cleanUp();
                }
            }

            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteAdded(router, route);
                if (callback)
                    SharableDeviceActiveList.addCastRoute(route);
                Log.d(TAG, "route added = "+route.getName());
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteChanged: route="+route.getName());
                if (callback)
                    SharableDeviceActiveList.addCastRoute(route);
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteRemoved: route="+route.getName());
                if (callback)
                    SharableDeviceActiveList.removeCastRoute(route);
            }

            @Override
            public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
                Log.d(TAG, "onRouteProviderAdded: provider="+provider);
                for (MediaRouter.RouteInfo route:provider.getRoutes()){
                    Log.d(TAG, " >> route :"+route.getName());
                    if (callback)
                        SharableDeviceActiveList.addCastRoute(route);
                }
            }

            @Override
            public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
                Log.d(TAG, "onRouteProviderRemoved: provider="+provider);
                for (MediaRouter.RouteInfo route:provider.getRoutes()){
                    Log.d(TAG, " >> route :"+route.getName());
                    if (callback)
                        SharableDeviceActiveList.removeCastRoute(route);
                }
            }

            @Override
            public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
                Log.d(TAG, "onRouteProviderChanged: provider="+provider);
                Log.d(TAG, " provider has "+provider.getRoutes().size()+" routes. ");
                for (MediaRouter.RouteInfo route:provider.getRoutes()){
                    Log.d(TAG, " >> route :"+route.getName());
                    if (callback)
                        SharableDeviceActiveList.addCastRoute(route);
                }
            }
        };
        Log.d(TAG, "adding callback now : "+mMediaRouterCallback.toString());
        try {
            mMediaRouter.addCallback(mSelector, mMediaRouterCallback,
                                                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            // discActive is set only when addCallback succeeds; on failure it stays false, so the
            // next beginDiscovery tries again.
            discActive = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the existing callback again with the request-discovery flag in place of an active scan;
     * it does nothing until beginDiscovery has built a callback.
     */
    public void slowDiscovery() {
        if (mMediaRouter!=null && mSelector!=null && mMediaRouterCallback!=null)
            mMediaRouter.addCallback(mSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * Any exception from removing the callback is logged, and discActive is cleared either way.
     */
    public void stopDiscovery() {
        if(mMediaRouter!=null)
        {
            try {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            discActive = false;
        }
    }

    /**
     * Cleans up the active cast first, removes the callback only while discovery is active, then
     * clears the router, selector, callback flag and init state and drops the static instance.
     */
    public void destroy(Context context) {
        Log.d(TAG, "mrm destroy");
        PackageCastableMedia activeCast = PackageCastableMedia.getActiveCast();
        if (activeCast!=null)
            activeCast.cleanUp();
        if(mMediaRouter!=null) {
            try {
                if (mMediaRouter!=null && discActive)
                    mMediaRouter.removeCallback(mMediaRouterCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "mrm destroy - callback removed");
            discActive = false;
        }
        mSelector = null;
        mMediaRouter = null;
        callback = false;
        initOK = false;
        instance = null;
        Log.d(TAG, "mrm destroy completed");
    }

    /**
     * Unselects with reason stopped; callbacks registered on the router then get
     * onRouteUnselected, and the one built in beginDiscovery cleans up the active cast for
     * remote-playback routes.
     */
    public void unSelectCurrentRoute() {
        if (mMediaRouter!=null)
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
    }
}
