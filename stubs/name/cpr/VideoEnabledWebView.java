// Stand-in for name.cpr.VideoEnabledWebView, a small outside library that no registry serves. Written from its caller
// in the app (PinchPlayer and its layout activity_inapinch_viewer): a WebView to use with VideoEnabledWebChromeClient.
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose pages may play video full-screen through a VideoEnabledWebChromeClient. Setting
 * a chrome client turns JavaScript on, which the embedded video players need.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        getSettings().setJavaScriptEnabled(true);
        super.setWebChromeClient(client);
    }
}
