/*
 * Keeps process-wide static registries for long polling: entries whose held HTTP requests are
 * waiting for an answer, and a queue of outgoing share items keyed by URL path.
 * createResponseHandler appends an entry, and handlers are found or removed by URL, compared
 * without regard to case. markForDeletion collects paths that cleanUp later drops from the share
 * queue. Both lists are synchronized wrappers, and each multi-step walk locks the list itself so
 * that index-based reads and removals see a consistent list.
 */
package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.HttpResponse;

class LongPollList {
	static List<LongPollClientEntry> longPollList = Collections.synchronizedList(new ArrayList<LongPollClientEntry>(5));
	/**
	 * Keeps insertion order, and a URL marked twice is stored once.
	 */
	static LinkedHashSet<String> markedForDeletion =  new LinkedHashSet<String>();
	
	 // used to pass JSON intent to HTTPServerThread once a Long polling thread is setup.
     public static List<OutgoingShareQueueItem> outgoingShareQueue =  Collections.synchronizedList(new ArrayList<OutgoingShareQueueItem>(10));

	
	public static void markForDeletion( String _url)
	{
		 if( longPollList == null  || _url == null ) return;
		 Log.d("LongPollList", "mark for delete " +_url);
		 
		  markedForDeletion.add(_url);
	}
	public static void cleanUp()
	{
		 Log.d("LongPollList", "cleanup ");
		// Removes every queue item matching each marked URL, then empties the set so the next
		// cleanUp starts fresh.
		for(String url:  markedForDeletion)
		{
			   removeQueueItemByName(url);
		}
		  markedForDeletion.clear();	
	}
	public static void removeQueueItemByName( String pathMatch)
	{
		synchronized( outgoingShareQueue )
		{
		    for(int i=0; i< outgoingShareQueue.size(); i++ )
		    {
			    // pathMatch must not be null; cleanUp passes only URLs that markForDeletion
			    // accepted, and those are never null.
			    if( pathMatch.equalsIgnoreCase( outgoingShareQueue.get(i).getUrlPath() ) )
			    {
				    outgoingShareQueue.remove(i);
				    i--;  // recheck the item that moved into this slot
			     }	
		    }
		}
	}
	public static JSONIntent getJsonIntentForUrlPath(String pathMatch )
	{
		if( pathMatch == null) return null;

		synchronized( outgoingShareQueue )
		{
		    for(int i=0; i< outgoingShareQueue.size(); i++ )
		    {
			    // Returns the first match in queue order, or null below when no path matches.
			    if( pathMatch.equalsIgnoreCase( outgoingShareQueue.get(i).getUrlPath() ) )
			    {
				    return outgoingShareQueue.get(i).getJsonIntent();
			    }	
		    }
	    }
		
		return null;
		
	}
	
	public static String[] getActiveList()
	{
	  synchronized( longPollList )
	  {
		int sz = longPollList.size();
		// Sized while holding the lock, so the count cannot change during the fill; an entry with
		// no resolved pair name leaves a null slot.
		String[] desiredList = new String[sz];
		
		for(int i=0; i < longPollList.size(); i++)
		{
			Log.d("LongPollList", " active item name =" +longPollList.get( i ).webPairName + ", url=" +longPollList.get( i ).url);
		    desiredList[i] = longPollList.get( i ).getWebPairName();
		}
			
		return desiredList;
	  }
	}
	
	public static int getLongPollListSize()
	{
		return longPollList.size();
	}
	
	public static boolean hasActiveResponseHandler(String url, InetAddress addr) {
		  if( url == null || addr == null) return false;
		  
		  synchronized( longPollList )
		  {
		    for( int i=0; i< longPollList.size(); i++  )
		    {
			    // Both must hold: the URL, ignoring case, and an address equal to the one given.
			    if( (url.equalsIgnoreCase(longPollList.get(i).getUrl() ) ) && (longPollList.get( i ).getIpAddr().equals(addr)) )
			    {
				    return true;
			    }
		    }
		  }
		  return false;
	}
	
	public static LongPollResponseHandler getResponseHandler (String url)
	{
		  if( url == null ) return null;
		  
		  synchronized( longPollList )
		  {
			for( int i=0; i< longPollList.size(); i++  )
		    {
				// The first entry whose URL matches wins, whatever its address.
				if( url.equalsIgnoreCase(longPollList.get(i).getUrl() ) )
				{
					return longPollList.get( i ).getRespHandler();
				}
			}
		  }
		  return null;	
	}
	
	public static LongPollResponseHandler createResponseHandler(String url, InetAddress addr, HttpResponse httpResponse, String senderUserAgentString) throws Exception
	{
		 
		 // The check comes before the add, so with five entries present the size is 5, which is
		 // not over 5, and a sixth is still added.
		 if( longPollList.size() > 5)
		 {
			  throw new Exception("Too many active response handlers. Cleanup not occurring");
		 }	 
		 
		 LongPollResponseHandler res = new LongPollResponseHandler(url, httpResponse, senderUserAgentString);
		 LongPollClientEntry newEntry = new LongPollClientEntry(url, addr, res);
		 // New entries go at the end, so lookups by URL find an older entry for the same URL
		 // first.
		 longPollList.add( newEntry);  // add url to roster of active HTTP responses 
		 return res;
	}
	public static void dispose(String url)
	{
		 if( url == null) return;
		 synchronized ( longPollList )
		  {
			 for( int i=0; i< longPollList.size(); i++  )
			 {
				if( url.equalsIgnoreCase(longPollList.get(i).getUrl() ) )
				{
					 // Only the first matching entry is removed; returning at once avoids stepping
					 // over the index shifted by the removal.
					 longPollList.remove(i);
					 return;
				}
			 }
		   }
		 return;	
	}



 
}
