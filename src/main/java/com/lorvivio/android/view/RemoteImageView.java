package com.lorvivio.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image view that shows a remote image, kept in a cache folder. It becomes visible once the
 * image is there.
 */
public class RemoteImageView extends ImageView {

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

	/**
	 * Fade the image in when it arrives.
	 */
	public boolean mUseAnimation = false;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image from cacheDir, downloading it there first when allowDownload lets it. A view
	 * reused for another image meanwhile is left alone.
	 */
	public void loadImage(final String url, final String cacheDir, final boolean allowDownload) {
		setTag(url);
		LOADER.execute(new Runnable() {
			public void run() {
				final File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
				try {
					if (!file.exists() && allowDownload)
						IOUtilities.download(url, file);
				} catch (Exception e) {
					return;
				}
				final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
				post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(getTag())) {
							setImageBitmap(bitmap);
							setVisibility(VISIBLE);
							if (mUseAnimation) {
								AlphaAnimation fade = new AlphaAnimation(0, 1);
								fade.setDuration(300);
								startAnimation(fade);
							}
						}
					}
				});
			}
		});
	}
}
