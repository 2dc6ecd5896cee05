package com.prirotra.gloo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

class LongPollResponseHandler {
 Object syncObject = new Object();
 String userAgent ="unknown";
 // default value periodically checked.  when event fires time to 
 // respond to client's longpoll
 volatile boolean timeToRespond = false;
 public volatile boolean expired = false;
 String url  ="";
 String defaultTxt  = "{\"data\":\"about:blank\"}"; 
 HttpEntity defaultEntity = new EntityTemplate(new ContentProducer() {
     public void writeTo(OutputStream outstream) throws IOException {
         OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
         writer.write( defaultTxt );
         writer.flush();
     }
 });


 volatile HttpResponse response = null;
 
 public String getUserAgent()
 {
	 return this.userAgent;
 }
 public LongPollResponseHandler(String url, HttpResponse response, String userAgent)
 {
	  this.response=response;
	  this.url = url;
	  this.userAgent = userAgent;
 }

 /**
  * Parks the caller until another thread sets timeToRespond, polling every 500 ms. After 65 polls
  * (about 32.5 s) the handler expires, leaves the list and answers with the default JSON body.
  */
 public HttpResponse blockingWaitForResponse()
 {
	 int counter =0;
	// clear waitFlag
	 synchronized( syncObject )
	 {
		 // Any earlier signal is cleared, so only one set after this call ends the wait.
		 timeToRespond = false;
	 }
	 while( ! timeToRespond )
     { 
	    // check every 1/2 second for notification that  clients responds received
    	counter++;
        try 
        {
        	if( counter <= 65)
            	Thread.sleep(500);   // 65 intervals of 1/2 second time out.
        	else
        		break;  // we will set an empty response to allow server thread to be reclaimed
        }catch(InterruptedException ex)
        { 
        	// An interrupt does not end the wait; polling and counting carry on.
        	ex.printStackTrace(); 
        } 
     }
	 // Reached with the flag still clear only after the 65-poll timeout.
	 if( ! timeToRespond )
	 {
	   synchronized( syncObject)
	   {
		 // a share may have been set since the check above
		 if( ! timeToRespond )
		 {
           expired= true;	 
           LongPollList.dispose(this.url);
		   setDefaultResponse();
           timeToRespond = true;
		 }
	  }
	 }
     return response;
 }
 private void setDefaultResponse()
 { 
	 response.setStatusCode(HttpStatus.SC_OK);
	 // The reason phrase carries the same JSON text as the body.
	 response.setReasonPhrase(defaultTxt);
     response.setHeader("Content-Type", "text/html");
     response.setEntity( defaultEntity );
 }
 /**
  * If this handler already has a response, it is handed to newHandler, which is woken; otherwise
  * this handler gets the default response. Either way this handler then expires.
  */
 public void terminate(LongPollResponseHandler newHandler)
 {
	 synchronized( this.syncObject)
	  {
		  if( timeToRespond ) 
		  {
			  newHandler.cloneResponse( this );
		  }
		  expired = true; 
          LongPollList.dispose(this.url);
		  if( ! timeToRespond )
		      setDefaultResponse();
		  timeToRespond= true;
	  }
 }
 /**
  * Adopts srcHandler's response object and wakes the thread waiting in blockingWaitForResponse.
  */
 public void cloneResponse( LongPollResponseHandler srcHandler )
 {
	 synchronized( this.syncObject )
	 {
         this.response = srcHandler.response;  // now we have response object early, which will be used later, prior to setting content
		 this.timeToRespond= true;  // this will unblock thread parked, waiting for response
		 LongPollList.dispose(this.url);
	 }
 }


 /**
  * Always returns true.
  */
 public boolean setResponseForSharedIntent(HttpEntity isEntity, String fileMimeType)
 {
	 synchronized ( this.syncObject )
	 { 
	  this.response.setStatusCode(HttpStatus.SC_OK);
	  this.response.setReasonPhrase("Air-Share. Shared OK");
      this.response.setHeader("Content-Type", fileMimeType);
      this.response.setEntity(isEntity);
      this.timeToRespond= true;  // this will unblock thread parked, waiting for response
      LongPollList.dispose(this.url);
      
      return true;
	 }

 }

}
