/*
 * Static helpers for network access and display: an HTTP client that pools connections and sends
 * https through TlsSocketFactory, a relative time string, and a number for the active network
 * type. createHttpClient registers TlsSocketFactory for https, so each https connection of that
 * client is opened by its connectSocket. connectSocket applies the connect and read timeouts from
 * the params it is given.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {

	/**
	 * An HTTP client that several threads may share, with 20 s to connect and 60 s to read.
	 */
	@SuppressWarnings("deprecation")
	public static DefaultHttpClient createHttpClient() {
		// Both timeouts are in milliseconds.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
		// The pooling manager hands each request its own connection from the pool, so several
		// threads can use the client at once.
		return new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params);
	}

	/**
	 * HTTPS through the platform's TLS, with the host name checked. The platform's own
	 * org.apache.http.conn.ssl.SSLSocketFactory stands in the way of HttpClient's, so the client
	 * gets this one.
	 */
	@SuppressWarnings("deprecation")
	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) throws IOException {
			return SSLSocketFactory.getDefault().createSocket();
		}

		/**
		 * Order matters: bind before connect, and set the read timeout and endpoint identification
		 * before startHandshake. The HTTPS identification algorithm makes the handshake check the
		 * server certificate against the host name.
		 */
		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			// A socket from createSocket is an SSLSocket that is not yet connected. A plain socket
			// passed in fails this cast with ClassCastException.
			SSLSocket ssl = (SSLSocket) ((socket != null) ? socket : createSocket(params));
			if (local != null)
				ssl.bind(local);
			ssl.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			SSLParameters sslParams = ssl.getSSLParameters();
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// The handshake runs here, so a certificate or host-name mismatch comes out of
			// connectSocket as an IOException rather than on the first read.
			ssl.startHandshake();
			return ssl;
		}

		/**
		 * Every socket from this factory is TLS, so the answer does not depend on the socket
		 * passed in.
		 */
		public boolean isSecure(Socket socket) {
			return true;
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			// Wraps an already connected socket in TLS for target and port. The final true closes
			// the underlying socket when the TLS socket closes.
			return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
		}
	}

	/**
	 * "5 minutes ago", "2 days ago" and so on.
	 */
	public static String formatTimeAgo(Context c, long timeMillis) {
		// The span is measured against the current clock, so the same timeMillis reads differently
		// later. With a minimum resolution of one minute, spans are never shown in seconds.
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * 0 without a connection, 2 on Wi-Fi, 1 on any other network.
	 */
	public static int getConnectionType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated like no active network and gives 0.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		// Mobile, Ethernet or any other connected type that is not Wi-Fi gives 1.
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? 2 : 1;
	}
}
