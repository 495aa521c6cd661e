package com.lorvivio.android.util;

import android.text.Html;

/**
 * Text taken out of HTML, and the scripts the item readers run in their web views.
 */
public class HtmlUtils {

	/**
	 * The text of the HTML, with entities decoded and images left out.
	 */
	public static String stripTags(String html) {
		return Html.fromHtml(html).toString().replace('\uFFFC', ' ');
	}

	/**
	 * Runs of white space as one blank.
	 */
	public static String stripWhitespaces(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}
}
