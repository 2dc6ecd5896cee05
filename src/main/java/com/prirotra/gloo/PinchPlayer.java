/*
 * Plays a shared video link full-screen inside a WebView that can hand its video off to a separate
 * fullscreen layout. onCreate sets up the WebView and its chrome client, then passes the launching
 * VIEW intent to analyzeIntentAndLoadData. That method picks a loader from the URL: YouTube ids
 * get an embed page, Vimeo ids get an iframe page, and anything else loads directly. If no loader
 * accepts the intent, the WebView is destroyed and the activity finishes. Pausing, stopping or
 * pressing back destroys the WebView and ends the process with System.exit.
 */
package com.prirotra.gloo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.prirotra.gloo.debug.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class PinchPlayer extends AppCompatActivity {
    private VideoEnabledWebView webView;

	private VideoEnabledWebChromeClient webChromeClient;
	private String TAG = "PinchPlayer";


	/**
	 * Group 1 of the YouTube pattern is the 11-character video id, and group 3 of the Vimeo
	 * pattern is the numeric id; the earlier Vimeo groups only capture group or album numbers and
	 * are not read.
	 */
	Pattern youtubePattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\\\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
	Pattern vimeoPattern = Pattern.compile("https?:\\/\\/(?:www\\.|player\\.)?vimeo.com\\/(?:channels\\/(?:\\w+\\/)?|groups\\/([^\\/]*)\\/videos\\/|album\\/(\\d+)\\/video\\/|video\\/|)(\\d+)(?:$|\\/|\\?)", Pattern.CASE_INSENSITIVE);
	Pattern fbPattern = Pattern.compile("https?://(?:www\\.|m\\.)facebook\\.com/(?:video\\.php\\?v=(\\d+)|.*?/videos/(\\d+))",Pattern.CASE_INSENSITIVE);

	/**
	 * An iframe page is built as HTML_BEGIN + player URL + HTML_END, so the embedded player fills
	 * the whole viewport.
	 */
	static String HTML_BEGIN = "<!DOCTYPE html>\n<html lang=\"en-US\">\n<head>\n\n<title>Air-Share</title>\n<style>  body { color: black; background: white; }  em { font-style: normal; color: red; }  </style></head><body><iframe style=\"border: 0; position:absolute; top:0; left:0; right:0; bottom:0; width:100%; height:100%\" src=\"";
	static String HTML_END = "\" frameborder=\"0\"></iframe></body></html>";

	static String FB_HTML_1 = "<html><title>My Website</title><body><div id=\"fb-root\"></div><script>(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0]; if (d.getElementById(id)) return; js = d.createElement(s); js.id = id;js.src = \"//connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.3\";fjs.parentNode.insertBefore(js, fjs); }(document, 'script', 'facebook-jssdk'));</script>  <h1>My Video Player</h1>  <div class=\"fb-video\"data-href=\"";
	String FB_HTML_2= "\" data-width=\"1920\" data-allowfullscreen=\"true\"></div></body></html>";

	String vine_html2 = "?audio=1\"  frameborder=\"0\"></iframe></body></html>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inapinch_viewer);
		webView = (VideoEnabledWebView) findViewById(R.id.webView2);
		WebSettings webSettings;

		webView.setPadding(0, 0, 0, 0);
		webView.setScrollbarFadingEnabled(true);
		Log.d(TAG, "default agent string is: " + webView.getSettings().getUserAgentString());

		webSettings = webView.getSettings();
		// All these setters share one try block, so a NoSuchMethodError from any of them skips the
		// setters after it, and loading continues with the defaults.
		try {
			webSettings.setAllowContentAccess(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3835.0 Safari/537.36");

			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setMediaPlaybackRequiresUserGesture(false);
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		} catch (NoSuchMethodError e) {

		}
		webSettings.setSupportMultipleWindows(true);
		// On TV devices this second assignment replaces the desktop user agent set inside the try
		// block.
		if (CommsUtil.isAndroidTVDevice(this))
		{
			webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.94 Safari/537.36");

		}

		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

			// The client swaps between nonVideoLayout and videoLayout, showing loadingView while a
			// fullscreen video starts.
			webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
			{
			@Override
			public void onProgressChanged(WebView view, int progress) {
				}
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					super.onCompletion(mp);
					Log.d(TAG, " ************ VIDEO COMPLETE *************");
				}

			};


			webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
			{
				@Override
				public void toggledFullscreen(boolean fullscreen)
				{
					// Entering fullscreen hides the status bar and keeps the screen awake for the
					// video. Leaving fullscreen clears both flags, so the screen can sleep again
					// once the video is back in the page.
					if (fullscreen) {
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						getWindow().setAttributes(attrs);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					} else {
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						getWindow().setAttributes(attrs);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
					}

				}
			});

		webView.setWebChromeClient(webChromeClient);
		Log.d(TAG, "loading webview Intent:" + this.getIntent().toUri(0));

		// A false result means no loader accepted the intent, so the empty player is torn down
		// rather than left open.
		if (!analyzeIntentAndLoadData(getIntent()))
		{
			webView.destroy();
			this.finish();
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void onStart()
    {
		super.onStart();
    }

	
	/**
	 * Leaving the foreground releases the WebView and ends the whole process. onStop and
	 * onBackPressed repeat the same teardown.
	 */
	public void onPause()
	{

		super.onPause();

		if (webView != null)
		{
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;
		System.exit(1);
	}
	public void onStop()
	{
		super.onStop();

		if (webView != null)
		{
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;
		System.exit(1);
	}



	/**
	 * Returns true once something has been loaded into the WebView. It returns false for a
	 * non-VIEW action, for a rejected id, or when any exception is thrown; a null action also
	 * throws here and so gives false.
	 */
	private boolean analyzeIntentAndLoadData(Intent i1)
	{
		boolean rv = false;


		try {

			if (i1.getAction().equalsIgnoreCase(Intent.ACTION_VIEW))
			{

				String urlStr = i1.getDataString();
				Log.d(TAG, "intent data :" + urlStr);
				MainActivity.fireEvent(this, "pinchplayer", new BundleWrapper().putString("action", CommsUtil.getDeviceName(getApplicationContext()))
						.putString("label", urlStr+";"+i1.getType()));



				String youTubeId = null;
				Matcher m = youtubePattern.matcher(urlStr);
				if (m.find())
				{
					youTubeId = m.group(1);
				}

				if (urlStr.startsWith("vnd.youtube://"))
				{
					youTubeId = urlStr.substring("vnd.youtube://".length());
				}



				// On TV devices the original URL is loaded as is instead of the embed page, and no
				// WebViewClient is set on this path.
				if (youTubeId != null && CommsUtil.isAndroidTVDevice(this) )
				{
					webView.loadUrl(urlStr);
					return true;
				}

				if ( youTubeId != null)
					return playYouTubeVideo(youTubeId);

				// The client is set only after the YouTube branches, so it applies to Vimeo and
				// direct loads and keeps their navigations inside this WebView.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// let the WebView load the url itself
						return false;
					}


				});



				m = vimeoPattern.matcher(urlStr);
				if (m.find())
				{
					String vimeoID = m.group(3);
					return  playVimeoVideo(vimeoID);
				}

				if ( urlStr != null)
				{
					// Any URL that matched neither service is opened directly as a page.
					webView.loadUrl(urlStr);

					return true;
				}


			}
		}
		catch (Exception e)
		{
			Log.printStackTrace(TAG, e);
		}

		return rv;
	}
    private boolean playVimeoVideo(String vimeoID)
    {
        // Accepts ids of 4 to 32 characters; the regex already limits them to digits.
        if (vimeoID == null ||  vimeoID.length() < 4 || vimeoID.length() > 32 )
            return false;

        // The autoplay=1 query starts playback without a tap, which relies on
        // setMediaPlaybackRequiresUserGesture(false) in onCreate.
        String vimeoHTML = HTML_BEGIN + "https://player.vimeo.com/video/"+vimeoID+"?autoplay=1&color=3e7287&title=0&byline=0" + HTML_END;
        // Navigate to URL inside our webview
        webView.loadData(vimeoHTML, "text/html", "utf-8");
        return true;
    }


	private boolean playFbVideo(String fbID)
	{
		if (fbID == null ||  fbID.length() < 5 || fbID.length() > 32 )
			return false;

		webView.loadData(FB_HTML_1 + "https://www.facebook.com/video.php?v=" + fbID + FB_HTML_2, "text/html", "utf-8");
		return true;
	}


	private boolean playVineVideo(String vineId)
	{
		String youTubeHTML = HTML_BEGIN  + vineId + vine_html2;
		// Navigate to URL inside our webview
		webView.loadData(youTubeHTML, "text/html", "utf-8");
		return true;
	}


	private boolean playYouTubeVideo(String youtubeID)
	{
		// Accepts ids of 8 to 16 characters, so the 11-character ids from the regex always pass.
		if (youtubeID == null || youtubeID.length() < 8 || youtubeID.length() > 16 )
			return false;

		String jsString = "";
		jsString +=	"<script type=\"text/javascript\">\n";
		jsString += "function playIt() { ";
		jsString += " \n } </script>";
		
		// The page has a black background and an iframe pointing at the embed URL with autoplay=1,
		// loaded as inline HTML rather than by URL.
		String youTubeHTML = "<!DOCTYPE html>\n<html lang=\"en-US\">\n<head>\n\n<title>Air-Share</title>\n<style>  body { color: black; background: black; }  em { font-style: normal; color: red; }  </style></head><body\"><iframe style=\"border: 0; position:absolute; top:0; left:0; right:0; bottom:0; width:100%; height:100%\" " +
		"src=\"https://www.youtube.com/embed/"+youtubeID+"?autoplay=1\" frameborder=\"0\"></iframe></body></html>";

		// Navigate to URL inside our webview
		webView.loadData(youTubeHTML, "text/html", "utf-8");
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		if (webView != null)
		{
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;

		System.exit(1);
	}
    
}
