/*
 * Lists nearby devices found by a multicast query and starts pairing with the one the user taps.
 * When launched with a "startServer" extra, it also starts the local web server with pairing
 * confirmation enabled, and keeps the launching intent. The multicast controller calls back into
 * searchResults and searchComplete to refresh the list. A pairing confirmation arrives through
 * pairConfirmedCallBack, which shows a dialog on the UI thread. The dialog either forwards the
 * original intent with a new share token, shows a tip to new users, or simply closes the screen.
 */
package com.prirotra.gloo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;
import com.prirotra.gloo.mdns.MCastListenerThread;
import com.prirotra.gloo.mdns.MCastServerController;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Displays nearby devices available for pairing. 
 */
public class PairingSearchActivity extends ListActivity implements PairingParentActivity
{
	/**
	 * Replaced by a new adapter on every fillList call rather than updated in place.
	 */
	private DeviceArrayAdapter adapter;
	private String TAG = "PairingSearch";
	
	
	
	/**
	 * Static, so it outlives a single instance; set only when launched with "startServer", and
	 * released and nulled in onStop.
	 */
	static WebServerController webCtrl;
	/**
	 * The launching intent, kept so the confirmation dialog's Continue button can copy it and
	 * forward it with a share token.
	 */
	static Intent incoming;
	
	
	/** need a reference to this if we are called to set pairing confiramation layout */
	static PairingSearchActivity activeActivity;
	
	/**
	 * Rebuilt only when fillList receives a non-null iterator; a null iterator re-sorts and
	 * re-shows whatever this already holds.
	 */
	List<Option> deviceList = new ArrayList<Option>();

	
    /** responder to the ongoing MCast service query */
    private MCastServerController mcastCtrl;


	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	     super.onCreate(savedInstanceState);
	     Log.d(TAG, "Pairing activity created");
	     // If retrieval throws, webCtrl keeps its previous static value, so the null check below
	     // decides whether the server is started.
	     if(getIntent().hasExtra("startServer"))
	     {
	    	 incoming = getIntent();
	    	 try
	    	 {
				webCtrl = WebServerController.retrieveRunningInstance( getApplicationContext() , false );
				webCtrl.rebindActivity(this);
	    	 }catch(Exception e)
	    	 {
				e.printStackTrace();
	    	 }
	    	 
	    	 if( webCtrl != null )
	    	 {
	    		 webCtrl.setPairingConfirmationEnabled( true );
	    		 webCtrl.startWebServer();
	    	 }
	     }
	     
	     setContentView(R.layout.pairing_listview);
		
	     WifiSettingsFragment.setViewHilite( findViewById(R.id.button_cancel));
	     
	     WifiSettingsFragment.setViewHilite( findViewById(R.id.button_help_video));
	     WifiSettingsFragment.setViewHilite( findViewById(R.id.button_help_faq));
	     
	     // Read by GlooPairing.onPostExecute, which runs after the task and needs a context for
	     // its toast.
	     activeActivity = this;
	     
	      // At first creation this installs an adapter over the empty list, so the list view
	      // exists before any search results arrive.
	      fillList(null);
	    
	    try{
	    	mcastCtrl = mcastCtrl.retrieveInstance( this );
	    	mcastCtrl.registerSearchActivityCallBack( this );
	    	// An already-running query is kicked rather than restarted; startQuerying returning
	    	// false is reported to the user but does not stop the screen.
	    	if( mcastCtrl.isQuerying())
	    		mcastCtrl.giveItAKick();
	    	if( ! mcastCtrl.startQuerying(true))
	    		Toast.makeText( this, "Trouble doing Multi-cast on the network. Pairing may fail. ", Toast.LENGTH_LONG).show();
	    	
	    }catch (Exception e)
	    {
	    	Toast.makeText( this, "Trouble doing Multi-cast on the network. Pairing may fail. " + e.toString() , Toast.LENGTH_LONG).show();
	    	Log.printStackTrace(TAG, e );
	    }
	    
	}
	
	protected void onResume()
	{
		super.onResume();
		
		//force an immediate query
	    try{
	    	mcastCtrl = mcastCtrl.retrieveInstance( this );
	    	mcastCtrl.registerSearchActivityCallBack( this );
			// Clearing the nearby-device record before querying means the list rebuilt from the
			// callbacks holds only devices that answer this query.
			NearbyGlooDevices.reset();
			
	    	if( mcastCtrl.isQuerying())
	    		mcastCtrl.giveItAKick();
	    	if( ! mcastCtrl.startQuerying(true))
	    		Toast.makeText( this, "Trouble doing Multi-cast on the network. Pairing may fail. ", Toast.LENGTH_LONG).show();
	    	
	    }catch (Exception e)
	    {
	    	Toast.makeText( this, "Trouble doing Multi-cast on the network. Pairing may fail. " + e.toString() , Toast.LENGTH_LONG).show();
	    	Log.printStackTrace(TAG, e );
	    	
	    }

	}

	
	static String targetDeviceName;
	private static SharedPreferences mPrefs; 
	static int recvMode = 	WifiSettingsFragment.RECV_AUTO;
	
	
	/**
	 * Stops querying, but a hard-wired device switches to permanent visible listening instead of
	 * going quiet. The search callback is then detached so no results reach a stopped activity.
	 */
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "wake activity on stop");
		if( mcastCtrl != null && mcastCtrl.isQuerying())
		{
			mcastCtrl.stopQuerying();
			if( CommsUtil.isHardWiredDevice( this )) // hard-wired devices keep listening
				mcastCtrl.setRunMode( MCastListenerThread.RUN_PERMANENT_VISIBLE_LISTENER ); // so we will just set listen mode on 
			
			mcastCtrl.registerSearchActivityCallBack( null );
		}
		
		
		mPrefs = getSharedPreferences( "com.prirotra.gloo_preferences" , MODE_PRIVATE);
		recvMode = mPrefs.getInt( "recvMode", WifiSettingsFragment.RECV_AUTO );
		// Only receive modes below RECV_MAN stop the web server; in any case the controller is
		// released and the static reference cleared.
		if( recvMode < WifiSettingsFragment.RECV_MAN )
		{	
			if( webCtrl != null && webCtrl.isWebServerRunning())
				webCtrl.stopWebServer();
		}
		
		if( webCtrl != null )
			webCtrl.onDestroy();
		
		webCtrl = null;
		
	}
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Hard-wired devices keep querying while paused; the field is nulled so onResume fetches
    	// the controller again.
    	if( mcastCtrl != null )
    	{
    		if( ! CommsUtil.isHardWiredDevice( this )) 
    			mcastCtrl.stopQuerying();
    		mcastCtrl.registerSearchActivityCallBack( null );
		}
    	mcastCtrl = null;
    }
	
    
    
    /**
     * Each null element from the iterator becomes a "No paired devices.." entry with an empty
     * address and no backing device, which onListItemClick ignores.
     */
    private void fillList( Iterator<GlooDevice> itr )
    {
    	if (itr != null )
    	{
    		deviceList = new ArrayList<Option>();

    		while( itr.hasNext() )
    		{
    			GlooDevice dev = itr.next();
    			if( dev != null )
    				deviceList.add( new Option( dev.getName() , dev.getIpAddr(), dev ));
    			else
    				deviceList.add( new Option( "No paired devices.." , "",  null));

    		}

    		
    	}
    	// Ordering comes from Option's own comparison, so a new list is always shown sorted.
    	Collections.sort( deviceList );
    	adapter = new DeviceArrayAdapter(this, R.layout.device_view, deviceList);
        setListAdapter(adapter);
    }
    

	@Override
	public void searchResults(Iterator<GlooDevice> itr) 
	{
		fillList( itr );
	}

	/**
	 * Only the status text changes; the list keeps whatever the last searchResults call supplied.
	 */
	@Override
	public void searchComplete() 
	{
		((TextView)findViewById(R.id.text_search)).setText("Search Complete. Choose a device to pair with or hit Back to return.");
		
	}
	
	public void clickCancel( View v )
	{
		// Same rule as onPause: hard-wired devices keep the query running even after cancel.
		if( mcastCtrl != null && mcastCtrl.isQuerying())
    	{
			if( ! CommsUtil.isHardWiredDevice( this ))
				mcastCtrl.stopQuerying();
		}
    	
		finish();
	}

	
	

	
	public void clickHelpFAQ( View v )
	{
		Intent intent = new Intent( this , MainActivity.class);
		intent.putExtra("navToSection", MainActivity.SECT_HELP );
		intent.putExtra("helpUrl", "help-main.html#FAQ" );
		startActivity( intent );
	}
	
	/**
	 * Uses request code 99, but onActivityResult does nothing, so the outcome of the video is
	 * ignored.
	 */
	public void clickHelpVideo( View v )
	{
        Intent intent = new Intent(Intent.ACTION_VIEW, 
        		Uri.parse("http://www.youtube.com/watch?v=RNw4M6bY4qo"));
        intent.putExtra("finish_on_ended", true); 
        
        startActivityForResult(intent, 99);
	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged( newConfig);
        Log.d(TAG, "cfg chg");
        // targetDevice is static and survives the configuration change, so a pending pairing is
        // pointed back at this instance to receive its confirmation.
        if( targetDevice != null && targetDevice.isPairPending())
        {
        	targetDevice.setNotifyPairingConfirmationCallBack(this);
	        
        }
      
    }	
	
	
	static GlooDevice targetDevice;
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
          super.onListItemClick(l, v, position, id);
          
          
          Option o =  adapter.getItem( position);
          // The "No paired devices.." placeholder has no device to pair with.
          if( o.getBackingDevice() == null ) return;
          // Stored statically together with its name, because the confirmation dialog later looks
          // the paired entry up by that name.
          targetDevice = o.getBackingDevice();
          targetDevice.setNotifyPairingConfirmationCallBack(this);
          targetDevice.setPairPending(true);
          
          if( targetDevice.isVPNActive())
        	  Toast.makeText( this, targetDevice.getName() + " reports that it is running a VPN. So pairing may not complete as expected.", Toast.LENGTH_LONG ).show();
          else
        	  Toast.makeText( this, "pairing to " + targetDevice.getName(), Toast.LENGTH_LONG ).show();
          
          
          targetDeviceName = targetDevice.getName();
          
          // The pairing request goes out on a background task; its result arrives later through
          // pairConfirmedCallBack, not here.
          GlooPairingTask pairTask = new GlooPairingTask( 
        		  targetDevice , 
        		  this /* activity */ ,  
        		  "ZeroConf" ) ;
          pairTask.execute( targetDevice );
          
          
          return;
    }

    /**
     * Sends a pairing request to a device as an HTTP GET and returns a message for a toast, or
     * null. The constructor ignores its argument; the device comes from the execute parameters.
     */
    private class GlooPairing extends AsyncTask< GlooDevice, Void, String >
	{
		String msg = null;
    	private String TAG = "GlooPairing";
    	
		public GlooPairing( GlooDevice target )
		{
			
		}
		
    	
		@Override
		protected String doInBackground(GlooDevice... targets) 
		{
			 HttpClient httpClient = new DefaultHttpClient();
			 List <NameValuePair> qparams = new LinkedList<NameValuePair>();
			 
			 GlooDevice self;
			 // Without this device's own descriptor there is nothing to send, so the task returns
			 // early with an error message.
			 if( ( self = GlooDevice.selfie(PairingSearchActivity.this.getApplicationContext(), false )) == null )
			 {
				 msg = "Trouble retrieveing descriptor for pairing.";
				 return msg;
			 }
			 qparams.add(new BasicNameValuePair("name" , self.getName() ));
			 qparams.add(new BasicNameValuePair("gloomDNSTxt" , self.getGlooTxtJSON() )); 
			 
			 HttpGet req = new HttpGet();
			 
			 String pairURL = targets[0].getPairingUrl(false);
			 // A pairing URL without a trailing "?" gets one, and then the encoded pairs are
			 // appended, giving "?name=...&gloomDNSTxt=...".
			 if( !pairURL.endsWith("?"))
				 pairURL += "?";
			
			try
			{
				HttpResponse response = null;
				
					URI pairURI = new URI( pairURL += URLEncodedUtils.format( qparams , "utf-8" ) );
					 
					 req.setURI( pairURI );
					 response = httpClient.execute(req);
				 
				Log.d(TAG, "\nrequested pairing URL = " + pairURI );
	 
				int sc = response.getStatusLine().getStatusCode() ;
				Log.d(TAG , " \n\nPairing response is " + sc );
				// 200 marks the target pending and says approval is awaited; 501 means the remote
				// server is not taking requests; any other code is reported by number.
				if ( sc == HttpURLConnection.HTTP_OK)
				{
					Log.d(TAG, "+++++++++++++ YUP +++++++++++++++");
					targets[0].setPairPending(true);
					msg = "Pairing request sent to remote device; waiting for approval";
				}
				else if (sc  == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
				{
					msg = "Remote device not accepting pairing requests. Is the the remote device visible and is the server running?";
					Log.d(TAG, "+++++++++++++ NOPE +++++++++++++++");					
				}
				else
				{
					msg = "Remote device returns status code of " + response.getStatusLine().getStatusCode();
					Log.d(TAG, "+++++++++++++ NOPE +++++++++++++++");
				}
			}
			catch (Exception e)
			{
				// Any failure, including a malformed URI, becomes the toast text via the
				// exception's toString.
				msg = e.toString();
				Log.printStackTrace(TAG, e );
			}
			finally
			{
				// Runs on success and on failure, so the client's connections are released either
				// way.
				httpClient.getConnectionManager().shutdown();
			}


			return msg;
		}
		
		@Override
		protected void onPostExecute( String msg ) 
		{
			// Uses the static activeActivity rather than the outer instance, so the toast goes to
			// the most recently created search screen.
			if( msg != null )
				Toast.makeText( PairingSearchActivity.activeActivity , msg , Toast.LENGTH_LONG ).show();
				
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) 
    {

	}    
	
	
    
    /**
     * Holds the confirmation message for the posted runnable, which reads it when it runs.
     */
    static String recentMsg="";
    
	@Override
	public void pairConfirmedCallBack( GlooDevice target , String message ) 
	{
		recentMsg = message;
		// The dialog is built on the UI thread, and runOnUiThread runs it at once if the callback
		// is already there.
		runOnUiThread( new Runnable(){ 

			@Override
			public void run()  
			{
				MainActivity.addSharingShortCuts( PairingSearchActivity.this );
				AlertDialog.Builder alert = new AlertDialog.Builder( PairingSearchActivity.this );
				alert.setTitle("Pairing Confirmed");
				alert.setMessage( recentMsg ).setCancelable(false);
				// Three outcomes: a server-started launch forwards its intent, a new user gets a
				// tip before closing, and otherwise OK just closes.
				if( incoming != null && incoming.hasExtra("startServer") )
				{
					alert.setPositiveButton("Continue", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// The share token is issued for the paired entry whose name was saved
							// when the device was tapped.
							int targetIndex = PairedList.getIndexByName( targetDeviceName );
							String token = ShareTokens.issueNewToken( targetIndex , PairingSearchActivity.this );
							
							// Copies the launching intent with its action, data and extras, then
							// redirects it to ReceiveLocalIntent inside this package.
							Intent intent = new Intent( incoming );
							intent.putExtra("shareToken" , token );
							intent.setComponent( new ComponentName( PairingSearchActivity.this.getPackageName() , ReceiveLocalIntent.class.getCanonicalName()));
							startActivity( intent );
							PairingSearchActivity.this.finish();
						}
					});
					
				}
				else if ( MainActivity.noob )
				{
					alert.setPositiveButton("OK - Now What?", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							AlertDialog.Builder alert = new AlertDialog.Builder( PairingSearchActivity.this );
							alert.setTitle("New User Tip");
							alert.setMessage( "You have paired 2 devices so Air-Share is ready to share.\n Next, try opening your Photo Gallery or YouTube app, select a photo or video and choose the Share menu option. When prompted choose Air-Share from the list of apps. \n (If you have app defaults set you may not see an app list. You may need to go to Settings->Apps and clear the \"Open By Default\" option on the app that received the share.)").setCancelable(false);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									PairingSearchActivity.this.finish();
								}
							});
							alert.create().show();
						}
					});
					
				}
				else
				{
					alert.setPositiveButton(" OK ", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							PairingSearchActivity.this.finish();
						}
					});
				}
				AlertDialog dlg = alert.create();
			
				// A dialog shown for an activity that is already finishing can fail, so it is
				// skipped in that case.
				if(!PairingSearchActivity.this.isFinishing())
				{
					 dlg.show();
					 // Setting this makes the dialog cancelable again, so a touch outside
					 // dismisses it without running the button handler, and the activity stays
					 // open.
					 dlg.setCanceledOnTouchOutside(true);
				}
			}}

			
		);

		
	}
	
	
	
}
