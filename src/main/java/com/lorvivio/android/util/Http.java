package com.lorvivio.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * A GET of one address.
 */
public class Http {

	private final String mUrl;

	public Http(String url) {
		mUrl = url;
	}

	/**
	 * The answer's body, read as UTF-8.
	 */
	public String getHtml() throws IOException {
		InputStream in = new URL(mUrl).openStream();
		try {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			in.close();
		}
	}
}
