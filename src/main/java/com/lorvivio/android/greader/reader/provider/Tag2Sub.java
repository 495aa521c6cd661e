package com.lorvivio.android.greader.reader.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The link between a folder and a subscription (table tag2sub).
 */
public class Tag2Sub {

	/**
	 * One row of ReaderManager.getTagListCursor, which lists tags (type below 100) and
	 * subscriptions (type 100) together. The fields hold the row the cursor stood on when this
	 * was made.
	 */
	public static class FilterCursor {
		public String uid;
		public String label;
		public int type;
		public boolean hidden;
		public Bitmap icon;

		public FilterCursor(Cursor c) {
			uid = Item.getString(c, "uid");
			label = Item.getString(c, "label");
			type = (int) Item.getLong(c, "type");
			hidden = Item.getLong(c, "hidden") != 0;
			int i = c.getColumnIndex("icon");
			byte[] bytes = (i < 0) ? null : c.getBlob(i);
			if (bytes != null && bytes.length > 0)
				icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		public CharSequence toLabel(Context c) {
			return Tag.toLabel(c, type, label);
		}
	}
}
