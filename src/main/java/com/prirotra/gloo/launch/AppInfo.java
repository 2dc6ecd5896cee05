/*
 * Holds one remote app's display name, package name and icon file name, parsed from a JSON object
 * string. Each key is optional, and an absent key leaves its field null.
 */
package com.prirotra.gloo.launch;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

	public static final String JSON_APPDISP_NAME = "appDispName";
	public static final String JSON_APP_NAME = "appName";
	public static final String JSON_ICON_URL = "iconURL";

	RemoteAppList parent;
	String appDispName;
	String appName;
	String iconFileName;


	/**
	 * Throws JSONException when the text is not a JSON object.
	 */
	public AppInfo (RemoteAppList parent, String JSONInfo) throws JSONException {
		this.parent = parent;

		JSONObject appJSON = new JSONObject(JSONInfo);

		if (appJSON.has(JSON_APPDISP_NAME)) {
			appDispName = appJSON.getString(JSON_APPDISP_NAME);
		}

		if (appJSON.has(JSON_APP_NAME)) {
			appName = appJSON.getString(JSON_APP_NAME);
		}

		if (appJSON.has(JSON_ICON_URL)) {
			iconFileName = appJSON.getString(JSON_ICON_URL);
		}
	}
	
	public String getDispName () {
		return appDispName;
	}
	
	public RemoteAppList getParent() {
		return parent;
	}
	
	public String getPkgName () {
		return appName;
	}
	
	/**
	 * Returns null whatever icon value was parsed.
	 */
	public Drawable getIcon() {
		return null;
	}
}
