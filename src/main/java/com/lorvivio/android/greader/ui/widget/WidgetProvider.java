package com.lorvivio.android.greader.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import com.lorvivio.android.greader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.widget.WidgetManageActivity;
import com.lorvivio.android.greader.reader.widget.WidgetPreferences;

/**
 * Draws the small and medium home-screen widgets from their stored settings and the local items.
 */
public abstract class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context c, AppWidgetManager manager, int[] widgetIds) {
		for (int id : widgetIds)
			updateWidget(c, id, false);
	}

	/**
	 * The category's label and unread count; the medium widget also the title of the unread item
	 * at its position. A tap on the label opens WidgetManageActivity for the widget. Widgets of
	 * another type are left alone; the drawing is the same whether the widget is new or not.
	 */
	public static void updateWidget(Context c, int widgetId, boolean newWidget) {
		WidgetPreferences prefs = new WidgetPreferences(c);
		int type = prefs.getType(widgetId);
		if (type != 2 && type != 3)
			return;
		String category = prefs.getCategory(widgetId);
		ReaderHelper.ItemFilter filter = new ReaderHelper.ItemFilter();
		if (category != null && category.startsWith("feed/"))
			filter.sub = Subscription.getSubBy(c, "uid", category, false);
		else if (category != null && category.startsWith("user/"))
			filter.tag = Tag.getTagByUid(c, category, false);
		filter.unread = true;
		Cursor cursor = ReaderManager.getItemCursor(c, filter);
		RemoteViews views = new RemoteViews(c.getPackageName(), (type == 2) ? R.layout.widget_small : R.layout.widget_medium);
		views.setTextViewText(R.id.widget_label, prefs.getCategoryLabel(widgetId));
		views.setTextViewText(R.id.widget_unread, String.valueOf(cursor.getCount()));
		if (type == 3)
			views.setTextViewText(R.id.widget_item, cursor.moveToPosition(prefs.getPosition(widgetId)) ? new Item(cursor).title : "");
		cursor.close();

		Intent manage = new Intent(c, WidgetManageActivity.class).setData(Uri.parse("greader://widget/id/" + widgetId))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("app_widget_type", type)
				.putExtra("app_widget_tag", category);
		views.setOnClickPendingIntent(R.id.widget_label, PendingIntent.getActivity(c, 0, manage, PendingIntent.FLAG_UPDATE_CURRENT));
		AppWidgetManager.getInstance(c).updateAppWidget(widgetId, views);
	}
}
