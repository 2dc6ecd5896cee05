/*
 * Recognises links to video and social sites and turns them into something another component can
 * play or show. Static helpers map a URL to a YouTube embed URL, a Netflix title URL, or oEmbed
 * HTML fetched over HTTP, trying known patterns in a fixed order where the first match wins. An
 * instance holds the intent and thumbnail given to the constructor. reBuildIntent may replace that
 * intent with an app-specific one and fill newIntent, newThumb and videoID. getVideoID and
 * getThumbnail only show those results after reBuildIntent has run.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.prirotra.gloo.debug.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class YouTubeHandler {
	public final static Pattern youtubePattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\\\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);

	static String youtubeOembedUrl = "https://www.youtube.com/oembed?maxwidth=1080&url=";

	public final static Pattern youtubePlaylist = Pattern.compile("^.*(youtu.be\\/|list=)([^#\\&\\?]*).*", Pattern.CASE_INSENSITIVE);
	public final static Pattern twitterPattern = Pattern.compile("http(?:s)?:\\/\\/(?:www\\.)?twitter\\.com\\/([a-zA-Z0-9_]+)", Pattern.CASE_INSENSITIVE);
	public final static Pattern twitterStatusPattern = Pattern.compile("http(?:s)?:\\/\\/(?:www\\.)?twitter\\.com\\/(?:.+)\\/status\\/([a-zA-Z0-9_]+)", Pattern.CASE_INSENSITIVE);
	static String twitterOembedUrl = "https://publish.twitter.com/oembed?url=";
	public final static Pattern igramPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:www.)?(?:instagram.com|instagr.am)\\/([A-Za-z0-9-_\\.]+)");
	static String igramOembedUrl = "https://api.instagram.com/oembed?url=";
	public final static Pattern scloudPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:www.)?(?:soundcloud.com|snd.sc)\\/(.*)");
	static String scloudOembedUrl = "https://soundcloud.com/oembed?url=";
	/**
	 * Only playlists under the "spotify" user match, in either URL or URI form; group 2 is the
	 * alphanumeric playlist id.
	 */
	public final static Pattern spotifyPattern = Pattern.compile("(https:\\/\\/open.spotify.com\\/user\\/spotify\\/playlist\\/|spotify:user:spotify:playlist:)([a-zA-Z0-9]+)(.*)");
	static String spotifyOembedUrl = "https://embed.spotify.com/oembed/?url=";
	public final static Pattern netflixPattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:www\\.netflix\\.com/(?:title|watch)/)(\\d+)(?:[\\?.*]*)", Pattern.CASE_INSENSITIVE);
	public final static Pattern fbVidPattern = Pattern.compile("(?:(?:https?:)?\\/\\/)?((?:www\\.)|(?:m\\.))?(facebook\\.com)\\/\\S+\\/videos\\/\\S+");
	static String fbVidOembedUrl = "https://www.facebook.com/plugins/video/oembed.json/?url=";
	public final static Pattern fbPostPattern = Pattern.compile("(?:(?:https?:)?\\/\\/)?((?:www\\.)|(?:m\\.))?(facebook\\.com)\\/\\S+\\/posts\\/\\S+");
	static String fbPostOembedUrl = "https://www.facebook.com/plugins/post/oembed.json/?url=";

	/**
	 * Group 1 is the numeric id and must be followed by the end, a slash or a question mark, so
	 * "vimeo.com/123/abc" yields "123".
	 */
	public final static Pattern vimeoPattern = Pattern.compile("^.*(?:vimeo.com)\\/(?:channels\\/|groups\\/[^\\/]*\\/videos\\/|album\\/\\d+\\/video\\/|video\\/|)(\\d+)(?:$|\\/|\\?)");
	static String vimeoOembedUrl = "https://vimeo.com/api/oembed.json?url=";
	public final static Pattern huluPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:www.)?(hulu.com\\/watch)\\/(.*)");
	static String huluOembedUrl = "https://www.hulu.com/api/oembed.json?url=";
	public final static Pattern ustreamPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:.*)?(ustream.tv|ustream.com)\\/(.*)");
	static String ustreamOembedUrl = "https://www.ustream.tv/oembed?url=";
	public final static Pattern tedPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:.*)?(ted.com)(.*)");
	static String tedOembedUrl = "https://www.ted.com/services/v1/oembed.json?url=";
	public final static Pattern redditPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:www.)?(reddit.com\\/r\\/)(.*)");
	static String redditOembedUrl = "https://www.reddit.com/oembed?url=";
	public final static Pattern giphyPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:.*)?(giphy.com|gph.is)\\/(.*)");
	static String giphyOembedUrl = "https://giphy.com/services/oembed?url=";
	public final static Pattern dailymotionPattern = Pattern.compile("(?:(?:http|https):\\/\\/)?(?:www.)?(dailymotion.com\\/video\\/)(.*)(?:[\\?.*]*)");
	static String dailymotionOembedUrl = "https://www.dailymotion.com/services/oembed?format=json&url=";

	/**
	 * Each row is {Pattern, oEmbed endpoint prefix}, and the casts in convertToEmbeddedLevelOne
	 * depend on that shape; the loop returns on the first row that matches, so rows with wide
	 * patterns only receive links that earlier rows did not take.
	 */
	public static Object[][] oembedPatterns = {
			{twitterPattern, twitterOembedUrl},
			{fbPostPattern, fbPostOembedUrl},
			{fbVidPattern, fbVidOembedUrl},
			{spotifyPattern, spotifyOembedUrl},
			{igramPattern, igramOembedUrl},
			{scloudPattern, scloudOembedUrl},
			{vimeoPattern, vimeoOembedUrl},
			{huluPattern, huluOembedUrl},
			{ustreamPattern, ustreamOembedUrl},
			{tedPattern, tedOembedUrl},
			{redditPattern, redditOembedUrl},
			{giphyPattern, giphyOembedUrl},
			{dailymotionPattern, dailymotionOembedUrl},
	};

	/**
	 * Filled by reBuildIntent or RetrieveThumbnail; stays null when a thumbnail was already
	 * supplied.
	 */
	Bitmap newThumb=null;
	Intent newIntent=null;
	/**
	 * Returned unchanged whenever no rewrite applies or an exception occurs.
	 */
	Intent oldIntent=null;
	Context ctx = null;
	String videoID=null;
	private String TAG = "YouTubeHanlder";
	Bitmap oldThumb;

	/**
	 * Only stores its arguments; no matching or network work happens until reBuildIntent is
	 * called.
	 */
	public YouTubeHandler(Context c, Intent i, Bitmap oldThumb) {
		ctx = c;
		oldIntent = i;
		this.oldThumb = oldThumb;
	}

	/**
	 * @param input url
	 * @return netflix title url, or null if the input is not a netflix link
	 */
	public static String convertToEmbeddedLevelZero(String input) {
		if (input == null) { return null; }
		Log.d("UTUBE", "input=" + input);
		try {
			Matcher matcher = netflixPattern.matcher(input);
			if (matcher.find()) {
				String videoID = matcher.group(1);
				if (videoID != null && videoID.length() >= 1) {
					return new String("https://www.netflix.com/title/"+videoID);
				}
				else {
					return null;
				}
			}

		} catch (Exception e) {
			// Any failure falls through to the final null, the same result as a non-matching
			// input.
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * @param input url
	 * @param jsi JSONIntent that receives the youtube video or playlist id
	 * @return embedded url, or oembed html for other supported services
	 */
	public static String convertToEmbeddedLevelOne(String input, JSONIntent jsi) {
		if (input == null) { return null; }
		Log.d("UTUBE", "input=" + input);
		try {

			// Playlists are checked first because a watch URL carrying list= also matches
			// youtubePattern and would otherwise be reduced to a single-video embed; the input is
			// returned as-is, with the playlist id stored in jsi.
			if (input.contains("list=")) {
				Matcher playlistMatch = youtubePlaylist.matcher(input);
				if (playlistMatch.find()) {
					String playlistID = playlistMatch.group(2);
					if (playlistID != null) {
						jsi.setYoutubeVideoID(playlistID);
					}
					return input;
				}
			}
			Matcher matcher = youtubePattern.matcher(input);
			if (matcher.find()) {
				String videoID = matcher.group(1);
				if (videoID != null) {
					jsi.setYoutubeVideoID(videoID);
				}
				return new String("https://www.youtube.com/embed/" + videoID + "?enablejsapi=1&autoplay=1&wmode=transparent");
			}


			for (int i = 0; i < oembedPatterns.length; i++) {

				Matcher oembedMatcher = ((Pattern)oembedPatterns[i][0]).matcher(input);
				String oembedURL = (String)oembedPatterns[i][1];

				if (oembedMatcher.find()) {
					Log.d("OEMBED", "--- post match -- retrieveing oembed json");
					// Compares by reference, so only a table row holding this very field object
					// takes this branch.
					if (oembedURL == youtubeOembedUrl) {  //if input is utube for oembed, set vid anyway
						String videoID = oembedMatcher.group(1);
						if (videoID != null) {
							jsi.setYoutubeVideoID(videoID);
						}
					}

					// The HTTP request runs on the calling thread; a timeout, a non-JSON body or a
					// missing "html" key throws and ends in the null return below.
					return oEmbedGeneric(input, oembedURL);
				} //if match for oembed

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A new client is built for every call, with 10-second connect and read timeouts.
	 */
	static JSONObject getOembedJson(String url) throws Exception {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpClient httpclient = new DefaultHttpClient(params);

		HttpGet request = new HttpGet(new URL(url).toURI());
		request.setHeader("User-Agent", "Air-Share/1.0" );
		request.setHeader("Referer", "https://www.google.com");

		HttpResponse response = null;
		response = httpclient.execute(request);
		Log.d("UTUBE", " GET oembed for " + url);

		// read the whole response body
		Scanner s = new java.util.Scanner(response.getEntity().getContent()).useDelimiter("\\A");
		String ret = s.hasNext() ? s.next() : "";
		Log.d("UTUBE", "response for oembed=" + ret);
		return new JSONObject(ret);
	}

	private static String oEmbedGeneric(String input, String oembedURL) throws Exception {
		String query = oembedURL + Uri.encode(input);
		JSONObject oembedJson = getOembedJson(query);
		// getString throws if the provider's JSON has no "html" key.
		String oembed = oembedJson.getString("html");
		Log.d("OEMBED", "  oembed = " + oembed);
		return oembed;
	}

	/**
	 * Tries YouTube, then Netflix, then Twitter status links. When inTask is false, NEW_TASK is
	 * added, which Android requires when an activity is started from outside an activity task.
	 */
	Intent reBuildIntent(boolean inTask) {
		try {
			String input = oldIntent.getDataString();
			if (input == null) {
				return oldIntent;
			}
			Matcher matcher = youtubePattern.matcher(input);
			if (matcher.find()) {
				// Links with a playlist parameter keep the original intent so the playlist is not
				// reduced to one video.
				if (input.contains("&list=")) {
					return oldIntent;

				}
				String videoID = matcher.group(1);
				if (videoID != null && videoID.length() >= 1) {
					// The thumbnail is fetched synchronously on the calling thread only when the
					// caller had none; if the fetch fails, newThumb stays null and getThumbnail
					// falls back to oldThumb.
					if (oldThumb == null) {
						try {
							newThumb = BitmapFactory.decodeStream(new URL("http://img.youtube.com/vi/" + videoID + "/hqdefault.jpg").openStream());
						} catch (Exception e) {

						}
					}

					this.videoID = videoID;

					// The vnd.youtube scheme addresses the video by id, and the extras ask for
					// fullscreen and for the player to finish when the video ends.
					newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoID));
					if (!inTask) {
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					newIntent.putExtra("force_fullscreen", true);
					newIntent.putExtra("finish_on_ended", true);

					Log.d(TAG, "utubeintent=" + newIntent.toString());

					return newIntent;
				}
				else {
					return oldIntent;
				}
			}
			Matcher netflixMatch = netflixPattern.matcher(input);
			if (netflixMatch.find()) {
				newIntent = new Intent(Intent.ACTION_VIEW);
				// TV devices are sent to a different package and activity than phones and tablets.
				if (CommsUtil.isAndroidTVDevice(ctx)) {
					newIntent.setClassName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
				}
				else {
					String netflixIntentText = "com.netflix.mediaclient.ui.launch.NetflixComLaunchActivity";
					newIntent.setClassName("com.netflix.mediaclient", netflixIntentText);
				}

				// The original URL stays as the data, and the caller's extras are copied so its
				// parameters reach the target activity.
				newIntent.setData(Uri.parse(input));
				if (!inTask) {
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				Bundle jparam = oldIntent.getExtras();
				if (jparam != null && !jparam.isEmpty()) {
					newIntent.putExtras(jparam);
				}
				return newIntent;
			}

			Matcher twitterMatch = twitterStatusPattern.matcher(input);
			if (twitterMatch.find()) {
				String twitterID = twitterMatch.group(1);
				String twitterApp = "twitter://status?id=" + twitterID;
				newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterApp));
				if (!inTask) {
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				oldIntent.getExtras();
			}
		} catch(Exception e){
			// Any exception is logged, and control reaches the final return of the original
			// intent.
			Log.printStackTrace(TAG, e);
		}

		return oldIntent;
	}

	/**
	 * Null unless reBuildIntent matched a single YouTube video.
	 */
	String getVideoID() {
		return videoID;
	}
	/**
	 * Prefers a thumbnail fetched during this object's lifetime over the one passed to the
	 * constructor.
	 */
	Bitmap getThumbnail() {
		if (newThumb != null) {
			return newThumb;
		}
		else {
			return oldThumb;
		}
	}


	/**
	 * Fetches the high-quality thumbnail for the first argument only and writes it into the outer
	 * newThumb from a worker thread; a failure is printed and leaves newThumb unchanged.
	 */
	private class RetrieveThumbnail extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... videoID) {
			try {
				InputStream input = new URL("http://img.youtube.com/vi/" + videoID[0] + "/hqdefault.jpg").openStream();
				newThumb = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
