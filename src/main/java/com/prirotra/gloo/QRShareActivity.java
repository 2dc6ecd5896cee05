/*
 * Fetches a shared link for a paired device. On creation the activity hands the intent's Uri to an
 * AsyncTask, which reads the "url" and "glooName" query parameters off the UI thread, runs an HTTP
 * GET with 15-second timeouts, and passes a 200 response's body and content type to
 * DecodeIntentStream. Failures are mapped to a numeric code and a message, kept in the task's
 * resultCode and reasonPhrase fields. Back on the UI thread, onPostExecute closes the progress
 * dialog, shows reasonPhrase as a toast unless the status was 200, and then finishes the activity.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.prirotra.gloo.debug.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//this activity is started with intent data carrying a "glooName" and a "url" query parameter.
//It takes the HTTP URL, dereferences it via a GET, and sends the content to the DecodeIntentStream class to be processed (as if incoming by another phone or tablet).
public class QRShareActivity extends Activity {
    private String TAG = "QRShareActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect when the activity's
        // window is built.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        HistoryList.init(this);
        WebPairsList.init(this);

        Uri data = getIntent().getData();
        data.getQueryParameter("glooName");


        // Only the Uri is handed over; the query parameters are read again inside doInBackground.
        new QueryServer(this).execute(data);

    }



    @Override
    public void onResume() {
        super.onResume();
    }

    //downloads the shared content on a background thread. The result code is the HTTP status of the response,
    //or 94 for a bad url, 96 if the connection was refused, 97 if the host is unreachable, 98 for a protocol error
    //and 99 for any other error.
    class QueryServer extends android.os.AsyncTask<Uri, Void, Integer> {
        HttpResponse response;
        /**
         * Stays 99 when doInBackground returns early because a parameter is missing; reasonPhrase
         * then stays "unknown", and that is the text the toast shows.
         */
        int resultCode = 99;
        String reasonPhrase = "unknown";
        private ProgressDialog dialog;
        Activity ctx;

        public QueryServer(Activity act){
            ctx = act;
            dialog = new ProgressDialog(ctx);
        }
        //onPreExecute method
        //can use UI thread here
        protected void onPreExecute() {
            this.dialog.setMessage("Downloading ..");
            this.dialog.show();


        }

        //onPostExecute method
        //can use UI thread here
        protected void onPostExecute(final Integer res) {
            // Dismiss is skipped while the activity is finishing, or when the dialog is already
            // gone.
            if (this.dialog != null && this.dialog.isShowing() && !ctx.isFinishing()) {
                this.dialog.dismiss();
            }

            // Both branches finish the activity; only a non-200 result shows reasonPhrase first.
            // For example, a 404 response toasts the server's reason phrase, and a caught
            // exception toasts its toString text.
            if (res == HttpURLConnection.HTTP_OK)
                QRShareActivity.this.finish();
            else {
                Toast.makeText(QRShareActivity.this, reasonPhrase, Toast.LENGTH_LONG).show();
                QRShareActivity.this.finish();
            }


        }

        //do the check and return result code
        protected Integer doInBackground(Uri ... param) {

            Uri data = param[0];
            String name = data.getQueryParameter("glooName");
            String urlString = data.getQueryParameter("url");

            if (name == null || urlString == null)
                return resultCode;

            HttpEntity entity;
            try {




                HttpClient httpClient = HttpClientFactory.getThreadSafeClient();


                HttpParams httpParameters = httpClient.getParams();
                // This value is used for both the connect timeout and the socket read timeout. A
                // stalled server therefore fails after about 15 s and lands in the IOException
                // branch below.
                final int TIMEOUT_MILLISEC = 15000;  // = 15 seconds
                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
                HttpGet request = new HttpGet();
                // A malformed url makes URI.create throw IllegalArgumentException, which is
                // reported as code 94.
                request.setURI(URI.create(urlString));
                HttpResponse resp = httpClient.execute(request);


                resultCode = resp.getStatusLine().getStatusCode();
                reasonPhrase = resp.getStatusLine().getReasonPhrase();


                if (resultCode == HttpURLConnection.HTTP_OK) {
                    entity = resp.getEntity();

                    Header ct = entity.getContentType();

                    InputStream is = entity.getContent();

                    String useragent = "unknown";
                    // The value is read from the response headers; "unknown" is passed when the
                    // response carries no such header.
                    if (resp.getFirstHeader("User-Agent") != null)
                        useragent = resp.getFirstHeader("User-Agent").getValue();

                    // The content type header, body stream, glooName and user agent go to the
                    // decoder under the ANDROID_WEB_CLIENT share type. Any exception it throws
                    // falls into the catches below.
                    new DecodeIntentStream(ctx, WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT).decodeMultipartIntentStream(ct, is, name, useragent, true);
                }
            }
            catch (IllegalArgumentException e) {
                resultCode = 94;
                reasonPhrase = e.toString();

            } catch (HttpHostConnectException e) {
                resultCode = 96;
                reasonPhrase = e.toString();

            } catch (ClientProtocolException e) {
                Log.printStackTrace(TAG, e);
                resultCode = 98;
                reasonPhrase = e.toString();

            } catch (IOException e) {
                Log.printStackTrace(TAG, e);
                reasonPhrase = e.toString();
                // The whole message is compared, ignoring case, so a message with any extra text
                // falls through to the next checks.
                if ("No route to host".equalsIgnoreCase(e.getMessage())) {
                    resultCode = 97;
                    reasonPhrase = "Is the other device on? If its IP address has changed you must re-pair.";
                }
                else if ((e.getMessage() != null && e.getMessage().toString().contains("Unable to resolve host")) ||
                        (reasonPhrase != null && reasonPhrase.contains("Unable to resolve host"))) {
                    resultCode = 97;
                    reasonPhrase = "Is the other device powered on?  (unable to resolve DNS host name)";
                } else {
                    resultCode = 99;
                    reasonPhrase = e.toString();
                }

            } catch (Exception e) {
                resultCode = 99;
                reasonPhrase = e.toString();
                Log.printStackTrace(TAG, e);
                MainActivity.fireEvent(ctx, "share_result", new BundleWrapper().putString("label", e.toString()).putLong("code", 9998));
            }

            // onPostExecute tells only 200 apart from everything else; the other codes are not
            // read there.
            return resultCode;
        }
    }
}
