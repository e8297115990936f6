/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient (in no served jar), which
 * DownloadThread uses unimported in this package: only the members the app calls, on httpclient's
 * DefaultHttpClient.
 */
package cn.ixvivex.download;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private static final int SOCKET_TIMEOUT = 60 * 1000;
	private final DefaultHttpClient mClient;

	private AndroidHttpClient(DefaultHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);
		// Redirects follow DefaultHttpClient's defaults here, whereas Android's AndroidHttpClient
		// turns redirect handling off.
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
