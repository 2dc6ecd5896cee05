/*
 * Queue entry that pairs a JSONIntent with a URL path stored without its first character.
 */
package com.prirotra.gloo;

import org.json.JSONObject;

class OutgoingShareQueueItem extends JSONObject 
{
	JSONIntent jsonIntent;
	String urlPath;
    
    public JSONIntent getJsonIntent() {
		return jsonIntent;
	}
    
    public String getUrlPath() {
		return urlPath;
	}
    
	public OutgoingShareQueueItem(String path, JSONIntent jsonIntent) {
		super();
		this.jsonIntent = jsonIntent;
		// The path must be non-empty; for example, "/abc" is stored as "abc".
		this.urlPath = path.substring(1);
	}
}
