package com.prirotra.gloo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.prirotra.gloo.debug.Log;

/**
 * The app's Application: a static handle on the app context for code that has none, and whether
 * any of the app's activities is on screen (started and not yet stopped).
 */
public class GlooApplication extends Application {

	private static final String TAG = "GlooApplication";

	private static GlooApplication instance;
	private static int startedActivities = 0;

	/**
	 * Null until the application has been created.
	 */
	public static GlooApplication getInstance() {
		return instance;
	}

	public static synchronized boolean isAppInForeground() {
		return startedActivities > 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		synchronized (GlooApplication.class) {
			startedActivities = 0;
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				synchronized (GlooApplication.class) {
					startedActivities++;
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				synchronized (GlooApplication.class) {
					if (startedActivities > 0) {
						startedActivities--;
					}
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		Log.d(TAG, "application created");
	}
}
