package com.lorvivio.android.reader.ui;

import android.support.v4.app.DialogFragment;

/**
 * Base of the dialogs built in onCreateDialog.
 */
public abstract class AbstractDialogFragment extends DialogFragment {
}
