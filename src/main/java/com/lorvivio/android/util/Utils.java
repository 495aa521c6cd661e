package com.lorvivio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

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
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}

	/**
	 * "5 minutes ago", "2 days ago" and so on.
	 */
	public static String formatTimeAgo(Context c, long timeMillis) {
		return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * 0 without a connection, 2 on Wi-Fi, 1 on any other network.
	 */
	public static int getConnectionType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? 2 : 1;
	}
}
