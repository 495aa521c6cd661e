/*
 * Binds the ListView with id android.R.id.list in the given source to
 * ChangeFolderFragment.mListView, and sets that field back to null on reset.
 */
package com.lorvivio.android.greader.reader.ui.dialog;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class ChangeFolderFragment$$ViewInjector<T extends ChangeFolderFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The text names the field in the error raised when the view is missing.
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
  }

  @Override public void reset(T target) {
    target.mListView = null;
  }
}
