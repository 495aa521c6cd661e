/*
 * Plain holder for one item row's views, its styled text and its item id, which starts at 0.
 */
package com.lorvivio.android.greader.reader.util;

import android.text.Spannable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.view.RemoteImageView;

public class ItemViewHolder {

	public Spannable span;
	public long itemId = 0;
	public TextView text;
	public TextView separator;
	public RemoteImageView thumbnail;
	public ImageView image;
}
