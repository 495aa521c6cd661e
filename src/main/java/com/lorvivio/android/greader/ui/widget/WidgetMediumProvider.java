package com.lorvivio.android.greader.ui.widget;

/**
 * The medium widget: a category's label, unread count and an unread item's title.
 */
public class WidgetMediumProvider extends WidgetProvider {
}
