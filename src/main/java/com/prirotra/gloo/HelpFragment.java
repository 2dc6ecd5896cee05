package com.prirotra.gloo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Provides WebView based display of Gloo Help System, loaded from the APK assets dir.
 */
public class HelpFragment extends Fragment{

	/**
	 * Static, so these hold the view and activity of the most recently created fragment and are
	 * shared by all instances.
	 */
	static WebView engine;
	static String MAIN = "help-main.html";
	String currHelpFile = MAIN;
	static Activity parent;
	private static final String TAG = "HelpActivity";
	private int orientation = 0;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for onCreateView, which uses it for the window service and as the Toast context of
		// the script interface.
		parent = activity;
		((MainActivity) activity).onSectionAttached(getArguments().getInt(
				"section_number"));
		
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * The Fragment's UI is a webview. 
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.webview, container, false);
		engine = (WebView) rootView.findViewById(R.id.webview);

		Display display = ((WindowManager)parent.
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		String fileURl = getArguments().getString(
				"helpUrl");
		
		// A missing "helpUrl" argument falls back to the main page; an empty string leaves
		// currHelpFile at MAIN.
		if(fileURl == null) fileURl = "help-main.html";
		if(fileURl != null && ! "".equals(fileURl)){
			currHelpFile = fileURl;
		}
		orientation  = display.getOrientation();

		
		engine.getSettings().setBuiltInZoomControls(true);
		engine.getSettings().setJavaScriptEnabled(true);
		
		// Page scripts reach these methods under the name "Android", registered below.
		class JavaScriptInterface{
			Context mContext;
			WebView mWebView;
		    /** Instantiate the interface and set the context */
		    JavaScriptInterface(Context c, WebView wv) {
		        mContext = c;
		        mWebView = wv;
		    }
		    /**
		     * Just raise a toast
		     * @param msg
		     */
		    @JavascriptInterface
		    public void showToast(String msg){
		    	Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		    }
		    
		    /**
		     * Sleep the current thread. 
		     * @param l time to sleep thread
		     */
		    @JavascriptInterface
		    public void sleep(int l){
		    	try {
					Thread.sleep(l);
				} catch (InterruptedException e) {
				}
		    }
		    /**
		     * Swap HTML page. 
		     * @param page help file name in the assets Help dir
		     */
		    @JavascriptInterface
		    public void swapHelpFile(String page){
		    	// Kept in step with the page on screen; the name is relative to the Help folder in
		    	// assets.
		    	currHelpFile = page;
		    	
		    	// Script calls arrive on the bridge's own thread; the WebView is used on the UI thread.
		    	mWebView.post(new Runnable() {
		    		public void run() {
		    			mWebView.loadUrl("file:///android_asset/Help/"+currHelpFile);
		    		}
		    	});
		    }

		    /**
		     * No-op; web links are handled by the WebViewClient.
		     */
		    @JavascriptInterface
		    public void launchBrowserIntent(String page){
		    }
		}

		engine.addJavascriptInterface(new JavaScriptInterface(parent, engine), "Android");

		engine.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource (WebView view, String url){
			}

			// Web links open in an external viewer, and returning true stops the WebView from
			// loading them. startActivity runs only while the fragment is added, since a detached
			// fragment cannot start activities.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			        
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setData(Uri.parse(url));
			        if(isAdded()){
			        	startActivity(intent);
			        }
			        return true;
			    } else {
			    	
			    	int end = url.lastIndexOf('/');
			    	if(end > 1){
			    		currHelpFile = url.substring(end+1);
			    	}
			        return false;// load in app
			    }
			}
			public void onPageFinished (WebView view, String url){
			}
		});
		// Loaded after the client and interface are set, so the first page's links and script
		// calls go through them.
		engine.loadUrl("file:///android_asset/Help/"+currHelpFile);
		
		return rootView;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		orientation = newConfig.orientation;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		}else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		}
	}
}
