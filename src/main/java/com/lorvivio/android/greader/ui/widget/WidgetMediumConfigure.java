/*
 * Configuration screen for the medium widget (type 3). It checks the widget limit and sets the
 * type before the base setup runs. saveWidget stores type, position and category for the widget
 * id, refreshes the widget, and returns an OK result naming that id.
 */
package com.lorvivio.android.greader.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivio.android.greader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.widget.WidgetPreferences;

import unnamed.WidgetLimitChecker;

public class WidgetMediumConfigure extends WidgetConfigure {
    @Override
    public void onCreate(Bundle icicle) {
        // finish() only schedules the close, so the rest of onCreate still runs after the toast.
        if (!WidgetLimitChecker.isWidgetAllowed(this)) {
            ReaderHelper.showToast(this, getText(R.string.limit_widget).toString());
            finish();
        }

        // Must come before super.onCreate, which copies widgetType into the fragment arguments.
        widgetType = 3;
        super.onCreate(icicle);
        setTitle(R.string.widget_label_medium);
    }

    @Override
    public final void saveWidget(int widgetId, String category, String categoryLabel) {
        WidgetPreferences prefs = new WidgetPreferences(getBaseContext());
        prefs.setType(widgetId, 3);
        prefs.setPosition(widgetId, 0);

        // A null category means all items: it is stored as "all" with the label from
        // R.string.label_all.
        if (category == null) {
            category = "all";
            categoryLabel = getString(R.string.label_all);
        }
        prefs.setCategory(widgetId, category);
        prefs.setCategoryLabel(widgetId, categoryLabel);

        WidgetMediumProvider.updateWidget(getBaseContext(), widgetId, true);

        Intent intent = new Intent();
        Uri uri = Uri.withAppendedPath(Uri.parse("greader://widget/id/"), String.valueOf(widgetId));
        intent.setData(uri);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        setResult(RESULT_OK, intent);
        finish();
    }
}
