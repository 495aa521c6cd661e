package com.lorvivio.android.util;

/**
 * A row of a pick list: a tag (title = label, url = uid, item = the Tag) or a feed found on the
 * service (title, url without "feed/", content = description, image = icon URL).
 */
public class ListItem {
	public String title;
	public String url;
	public String content;
	public String image;
	public Object item;
	public boolean selected;

	public ListItem(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
