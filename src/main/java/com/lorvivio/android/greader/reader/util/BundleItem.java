/*
 * Plain data for a bundle and its subscriptions; each subscription carries a url and a featured
 * flag that starts false.
 */
package com.lorvivio.android.greader.reader.util;

import java.util.ArrayList;

public class BundleItem  {
	public String uid;
	public String title;
	public String image;

	public ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

	public static class Subscription {
		public String uid;
		public String title;
		public String image;
		public String url;
		public boolean isFeatured = false;
	}
}
