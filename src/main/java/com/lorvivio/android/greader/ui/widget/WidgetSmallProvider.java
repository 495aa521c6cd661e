package com.lorvivio.android.greader.ui.widget;

/**
 * The small widget: a category's label and unread count.
 */
public class WidgetSmallProvider extends WidgetProvider {
}
