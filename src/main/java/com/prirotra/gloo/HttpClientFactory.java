package com.prirotra.gloo;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The one HttpClient the app shares for calls to peers (uploads, QR fetches): a DefaultHttpClient
 * over a thread-safe connection manager, so several threads and requests can use it at once.
 * Its params are shared too, so a caller's timeouts apply to every later request.
 */
public class HttpClientFactory {

	private static final int MAX_TOTAL_CONNECTIONS = 20;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

	private static DefaultHttpClient client;

	public static synchronized HttpClient getThreadSafeClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemes);
			client = new DefaultHttpClient(cm, params);
		}
		return client;
	}
}
