package com.lorvivio.android.greader.reader;

import android.net.Uri;
import android.os.Environment;

/**
 * Storage paths and fixed values shared by the screens.
 */
public class ReaderAPI {

	public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gReader/";

	/**
	 * Images loaded for list thumbnails and icons.
	 */
	public static final String CACHE_IMAGE_PATH = APP_PATH + "images/";

	/**
	 * Podcasts, videos and images the user downloaded.
	 */
	public static final String MEDIA_DOWNLOAD_PATH = APP_PATH + "media/";

	public static final String[] FACEBOOK_PERMISSIONS = { "publish_stream" };

	/**
	 * The file a media URL is downloaded to: its last path segment, with a short hash of the item
	 * uid (when there is one) before the extension, so two items' "episode.mp3" do not collide.
	 * ReaderHelper.getMediaName strips the hash again.
	 */
	public static String getDownloadMediaFileName(String mediaUrl, String itemUid) {
		String name = Uri.parse(mediaUrl).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = Integer.toHexString(mediaUrl.hashCode());
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (itemUid != null) {
			int dot = name.lastIndexOf('.');
			String hash = "_" + Integer.toHexString(itemUid.hashCode());
			name = (dot > 0) ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
		}
		return MEDIA_DOWNLOAD_PATH + name;
	}
}
