package com.lorvivio.android.greader.reader.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What each home-screen widget shows, by widget id: its type (2 small, 3 medium), the category
 * (uid of a tag or subscription, "all", or null for the app) with its label, and the medium
 * widget's item position. The setup screens call them category and label, WidgetManageActivity
 * tag and title.
 */
public class WidgetPreferences {

	private final SharedPreferences mPrefs;

	public WidgetPreferences(Context c) {
		mPrefs = c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	public int getType(int widgetId) {
		return mPrefs.getInt("type_" + widgetId, 0);
	}

	public void setType(int widgetId, int type) {
		mPrefs.edit().putInt("type_" + widgetId, type).commit();
	}

	public int getPosition(int widgetId) {
		return mPrefs.getInt("position_" + widgetId, 0);
	}

	public void setPosition(int widgetId, int position) {
		mPrefs.edit().putInt("position_" + widgetId, position).commit();
	}

	public String getCategory(int widgetId) {
		return mPrefs.getString("category_" + widgetId, null);
	}

	public void setCategory(int widgetId, String category) {
		mPrefs.edit().putString("category_" + widgetId, category).commit();
	}

	public String getCategoryLabel(int widgetId) {
		return mPrefs.getString("label_" + widgetId, null);
	}

	public void setCategoryLabel(int widgetId, String label) {
		mPrefs.edit().putString("label_" + widgetId, label).commit();
	}

	public void setTag(int widgetId, String uid) {
		setCategory(widgetId, uid);
	}

	public void setTitle(int widgetId, String title) {
		setCategoryLabel(widgetId, title);
	}
}
