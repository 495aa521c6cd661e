// Stand-in for the old Facebook Android SDK (com.facebook.android), which is not served. There is
// no Graph service here: a request made with a valid session is kept in posts and answered with
// its number; without one it fails.
package com.facebook.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	/**
	 * The requests made so far: graph path, method and parameters.
	 */
	public static final List<Bundle> posts = new ArrayList<Bundle>();

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod, final RequestListener listener,
			final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("session not valid"), state);
					return;
				}
				Bundle post = new Bundle(params);
				post.putString("graph_path", graphPath);
				post.putString("method", httpMethod);
				int id;
				synchronized (posts) {
					posts.add(post);
					id = posts.size();
				}
				listener.onComplete("{\"id\":\"" + id + "\"}", state);
			}
		}.start();
	}
}
