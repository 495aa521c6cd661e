package com.lorvivio.android.reader.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens with their own toolbar (widget setup, upgrade): an AppCompat activity,
 * themed without an action bar in the manifest.
 */
public class BaseDialogActivity extends AppCompatActivity {
}
