/*
 * Base activity for configuring a home-screen widget: it shows a toolbar and hosts a configuration
 * fragment. Subclasses set widgetType before calling this onCreate, and they store the chosen
 * category in saveWidget.
 */
package com.lorvivio.android.greader.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorvivio.android.greader.R;
import com.lorvivio.android.reader.ui.BaseDialogActivity;

import unnamed.WidgetConfigureFragment;

public abstract class WidgetConfigure extends BaseDialogActivity {
    /**
     * Copied into the fragment arguments in onCreate, so subclasses must assign it before calling
     * super.onCreate.
     */
    public int widgetType = 0;

    public abstract void saveWidget(int widgetId, String category, String categoryLabel);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Under the app-widget contract, a canceled result makes the host drop the widget when the
        // user leaves before saving.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.widget_configuration);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        Fragment f = new WidgetConfigureFragment();
        // Starts from the launching intent's extras, or from an empty bundle when there are none,
        // and adds the widget type on top.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            bundle = new Bundle();
        bundle.putInt("app_widget_type", widgetType);
        f.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
    }
}
