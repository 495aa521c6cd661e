/*
 * Shows the feed items chosen by the shared static filter ReaderHelper.itemFilter as a list or
 * grid fragment, and runs the toolbar, menu and dialog actions on that filter. onCreate merges
 * saved state with the intent extras and hands them to InitTask, which resolves the subscription
 * or tag off the main thread. Its onPostExecute then builds the views and adds or reuses the
 * fragment. Buttons and menu entries change the shared filter or Prefs and then call refresh on
 * the current fragment. MarkReadTask copies the filter when it is built, then marks either the
 * visible items or a whole scope through ReaderManager. A broadcast receiver hides the sync
 * spinner when a sync ends.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.BaseActivity;
import com.lorvivio.android.greader.reader.ui.ItemGridFragment;
import com.lorvivio.android.greader.reader.ui.ItemListFragment;
import com.lorvivio.android.greader.reader.ui.SubEditActivity;
import com.lorvivio.android.greader.reader.ui.TagEditActivity;

/**
 * One onClick serves all six toolbar views that initViews registers with this, and it dispatches
 * on the view id.
 */
public class ItemListActivity extends BaseActivity implements View.OnClickListener {
   /**
    * The same tag is used when adding and replacing the pane, so findFragmentByTag can find it
    * again after the activity is recreated.
    */
   private static final String FRAGMENT_TAG = "fragment_list";
   /**
    * Set by MarkReadTask only when it runs without finishing the activity, and set to null in
    * onDestroy.
    */
   protected ProgressDialog mBusy;
   /**
    * Holds either an ItemGridFragment or an ItemListFragment. refresh and markReadVisible test for
    * the grid type and cast anything else to the list type.
    */
   private Fragment mFragment;
   /**
    * True only on a fresh launch. It becomes false when saved state exists or onSaveInstanceState
    * runs. It decides whether InitTask may clear the unread-only flag and whether a new fragment
    * is added.
    */
   private boolean onStart = true;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Context c = getApplicationContext();
      // The dark theme is turned on only when the stored theme value is 2.
      ReaderHelper.setDarkTheme(Prefs.getApplicationTheme(c) == 2);

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.lorvivio.android.greader.reader.action.SYNC_FINISHED");
      filter.addAction("com.lorvivio.android.greader.reader.action.SYNC_SUBS_FINISHED");
      filter.addAction("com.lorvivio.android.greader.reader.action.STOP_SYNC_ERROR");
      filter.addAction("com.lorvivio.android.greader.reader.action.FULLSCREEN");
      // This registration is paired with unregisterReceiver in onDestroy.
      registerReceiver(syncReceiver, filter);

      // The layout must exist before InitTask's onPostExecute calls initViews and looks up views
      // by id.
      setContentView(R.layout.item_list);

      // get intent extra
      if (savedInstanceState != null) {

         // The activity is being recreated, so the filter already in memory should not be reset as
         // on a first launch.
         onStart = false;

         // merge bundle with extras
         Bundle extras = getIntent().getExtras();
         // putAll overwrites saved entries that have the same key, so on a clash the intent extras
         // win.
         if (extras != null)
            savedInstanceState.putAll(extras);
      } else {
         // On a fresh launch the bundle is just the intent extras and may be null. InitTask then
         // leaves the filter untouched.
         savedInstanceState = getIntent().getExtras();
      }

      // The unread preference is loaded before InitTask runs, so InitTask may still turn it off
      // for scopes that show read items.
      ReaderHelper.itemFilter.unread = Prefs.isViewUnreadOnly(c);
      ReaderHelper.showRichArticleList = Prefs.isShowRichArticleList(c);
      new InitTask().execute(savedInstanceState);
   }

   /**
    * Stays null until initViews runs, so startSync and the receiver check it before use.
    */
   private ProgressBar syncProgress;

   /**
    * Chooses the pane type from the stored grid-view preference.
    */
   private Fragment onCreatePane() {
      Fragment fragment;
      if (Prefs.isGridView(this))
         fragment = new ItemGridFragment();
      else
         fragment = new ItemListFragment();
      return fragment;
   }

   /**
    * Runs from InitTask's onPostExecute after the filter is resolved, so the title and icon show
    * the chosen subscription or tag.
    */
   private void initViews() {

      Context c = getApplicationContext();

      // set title
      ReaderHelper.initSubTitleView(c, ReaderHelper.itemFilter, (TextView) findViewById(R.id.sub_title), (ImageView) findViewById(R.id.sub_icon));

      findViewById(R.id.sub_icon).setOnClickListener(this);
      findViewById(R.id.title_bar).setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View v) {
            ReaderHelper.toggleFullscreen(ItemListActivity.this);
            // Returning false leaves the long click unconsumed.
            return false;
         }
      });

      syncProgress = (ProgressBar) findViewById(R.id.sync_progress);

      findViewById(R.id.search_button).setOnClickListener(this);

      View sync = findViewById(R.id.sync_button);
      sync.setOnClickListener(this);
      sync.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View v) {
            showDialog(2);
            // The long click is consumed, so a normal click does not also start a sync.
            return true;
         }
      });

      View markAll = findViewById(R.id.mark_all_button);
      markAll.setOnClickListener(this);
      markAll.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View v) {
            String query = ReaderHelper.itemFilter.query;
            // The dialog offering a mark-all-read age is only shown with no search query. With a
            // query, the long press does nothing but is still consumed.
            if (query == null || query.length() == 0)
               showDialog(4);
            return true;
         }
      });

      // Cached and podcast views hide both the sync and the mark-all buttons.
      if (ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast) {
         sync.setVisibility(View.GONE);
         markAll.setVisibility(View.GONE);
      }

      ImageButton unreadButton = (ImageButton) findViewById(R.id.unread_only_button);
      unreadButton.setOnClickListener(this);

      // The icon is set from the current flag in the same way toggleUnreadOnly sets it after a
      // toggle.
      if (ReaderHelper.itemFilter.unread)
         unreadButton.setImageResource(R.drawable.ic_bar_unchecked);
      else
         unreadButton.setImageResource(R.drawable.ic_bar_checked);

      // In grid mode the button shows the list icon. Otherwise the image from the layout stays.
      if (Prefs.isGridView(this)) {
         ImageButton listButton = (ImageButton) findViewById(R.id.list_view_button);
         listButton.setImageResource(R.drawable.ic_bar_list);
      }
      ((ImageButton) findViewById(R.id.list_view_button)).setOnClickListener(this);

      EditText queryText = (EditText) findViewById(R.id.query);
      queryText.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke writes the query into the shared filter and refreshes. A non-empty
            // query makes MarkReadTask mark only the visible items.
            ReaderHelper.itemFilter.query = s.toString();
            refresh();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.sub_icon:
         // Opens the editor for the subscription, or else for the tag. When the filter has
         // neither, the click does nothing.
         if (ReaderHelper.itemFilter.sub != null) {
            Intent intent = new Intent(this, SubEditActivity.class);
            intent.putExtra("subId", ReaderHelper.itemFilter.sub.id);
            startActivity(intent);
         } else if (ReaderHelper.itemFilter.tag != null) {
            Intent intent = new Intent(this, TagEditActivity.class);
            intent.putExtra("tagUid", ReaderHelper.itemFilter.tag.uid);
            startActivity(intent);
         }
         break;
      case R.id.unread_only_button:
         toggleUnreadOnly();
         break;
      case R.id.mark_all_button:
         // With no subscription or tag, the scope is all items.
         if (ReaderHelper.itemFilter.sub == null && ReaderHelper.itemFilter.tag == null) {
            // The confirmation dialog 3 appears only when its preference is on and read items are
            // shown, or at most 250 items are unread. For example, with unread-only on and 300
            // unread, the dialog is skipped and MarkReadTask marks only the visible items and
            // shows a toast.
            if (Prefs.isConfirmMarkAsReadAll(this) && (!ReaderHelper.itemFilter.unread || Prefs.getUnreadCount(this) <= 250))
               showDialog(3);
            else
               new MarkReadTask().execute();
         } else {
            if (Prefs.isConfirmMarkAsReadSub(this)) {
               String title = "";
               if (ReaderHelper.itemFilter.sub != null) {
                  title = ReaderHelper.itemFilter.sub.title;
               } else if (ReaderHelper.itemFilter.tag != null) {
                  title = ReaderHelper.itemFilter.tag.toLabel(this).toString();
               } else {
                  title = getString(R.string.label_all);
               }

               // A 30-character title keeps its first 25 characters followed by " ...".
               if (title.length() > 25)
                  title = title.substring(0, 25) + " ...";

               Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
                     .setMessage(R.string.msg_confirm_mark_as_read)
                     .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                           new MarkReadTask().execute();
                        }
                     })
                     .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                     }).create();
               dialog.show();
            } else {
               new MarkReadTask().execute();
            }
         }
         break;
      case R.id.list_view_button:
         ImageButton imageView = (ImageButton) findViewById(R.id.list_view_button);
         // Switching reuses FRAGMENT_TAG, saves the new mode in Prefs and shows the icon of the
         // other mode.
         if (mFragment instanceof ItemListFragment) {
            mFragment = new ItemGridFragment();
            getSupportFragmentManager().beginTransaction()
                  .replace(R.id.fragment_container, mFragment, FRAGMENT_TAG)
                  .commit();
            Prefs.setGridView(this, true);
            imageView.setImageResource(R.drawable.ic_bar_list);
         } else {
            mFragment = new ItemListFragment();
            getSupportFragmentManager().beginTransaction()
                  .replace(R.id.fragment_container, mFragment, FRAGMENT_TAG)
                  .commit();
            Prefs.setGridView(this, false);
            imageView.setImageResource(R.drawable.ic_bar_grid);
         }
         break;
      case R.id.sync_button:
         startSync(false);
         break;
      case R.id.search_button:
         toggleSearch();
         break;
      }
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {

      // The hardware search key opens or closes the search panel, just like the search button.
      if (keyCode == KeyEvent.KEYCODE_SEARCH) {
         toggleSearch();
         return true;
      }
      return super.onKeyLongPress(keyCode, event);
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      // A long press on back goes to the home screen instead of the previous screen.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         ReaderHelper.goHome(this);
         return true;
      }
      return super.onKeyLongPress(keyCode, event);
   }

   private void toggleSearch() {
      Context c = getApplicationContext();
      View v = findViewById(R.id.search);
      // Hiding the panel does not clear itemFilter.query, so the list stays filtered by the last
      // query.
      if (v.getVisibility() != View.VISIBLE) {
         v.setVisibility(View.VISIBLE);
         EditText queryText = (EditText) findViewById(R.id.query);
         queryText.requestFocus();
         ReaderHelper.showKeyboard(c, queryText, true);
      } else {
         v.setVisibility(View.GONE);
         ReaderHelper.showKeyboard(c, v, false);
      }
   }

   private void startSync(boolean offline) {
      // The spinner is hidden again by syncReceiver when a sync-finished or sync-error broadcast
      // arrives.
      if (syncProgress != null)
         syncProgress.setVisibility(View.VISIBLE);
      ReaderHelper.startSyncSelected(this, offline);
   }

   private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
         // The FULLSCREEN action updates the fullscreen state. Each of the other three registered
         // actions hides the sync spinner.
         if (intent.getAction().equals("com.lorvivio.android.greader.reader.action.FULLSCREEN")) {
            boolean fullscreen = intent.getBooleanExtra("fullscreen", false);
            ReaderHelper.updateFullscreenStatus(ItemListActivity.this, fullscreen);

         } else {
            if (syncProgress != null)
               syncProgress.setVisibility(View.GONE);
         }
      }
   };

   @Override
   protected Dialog onCreateDialog(int id) {
      // Id 2 offers online or offline sync, id 4 offers a mark-read age and id 3 confirms marking
      // everything read. Any other id yields null.
      switch (id) {
      case 2:
         final CharSequence[] syncLabels = getResources().getStringArray(R.array.sync_selected_labels);

         return new AlertDialog.Builder(this).setTitle(getText(R.string.title_synchronization))
               .setItems(syncLabels, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int item) {
                     switch (item) {
                     case 0:
                        startSync(false);
                        break;
                     case 1:
                        startSync(true);
                        break;
                     }
                  }
               })
               .create();

      case 4:
         final CharSequence[] markAllLabels = getResources().getStringArray(R.array.mark_all_read_labels);

         return new AlertDialog.Builder(this).setTitle(getText(R.string.sync_mark_all_read))
               .setItems(markAllLabels, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int item) {
                     // Choosing item 0 leaves time at 0, which runs the default MarkReadTask. A
                     // later choice made at time T sets a cutoff: item 1 gives T − 86,400,000 ms,
                     // one day, and item 5 gives T − 1,209,600,000 ms, two weeks.
                     long time = 0;
                     switch (item) {
                     case 0: // Now
                        time = 0;
                        break;
                     case 1: // 1 Day ago
                        time = System.currentTimeMillis() - 86400000L;
                        break;
                     case 2: // 2 Day ago
                        time = System.currentTimeMillis() - 2 * 86400000L;
                        break;
                     case 3: // 3 Day ago
                        time = System.currentTimeMillis() - 3 * 86400000L;
                        break;
                     case 4: // 1 Week ago
                        time = System.currentTimeMillis() - 604800000L;
                        break;
                     case 5: // 2 Week ago
                        time = System.currentTimeMillis() - 2 * 604800000L;
                        break;
                     }

                     // The timed constructor forces all to false, so the chosen cutoff is passed
                     // to ReaderManager.
                     if (time > 0)
                        new MarkReadTask(time).execute();
                     else
                        new MarkReadTask().execute();
                  }
               })
               .create();

      case 3:
         return new AlertDialog.Builder(this).setTitle(R.string.label_all)
               .setMessage(R.string.msg_confirm_mark_as_read_all)
               .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     new MarkReadTask().execute();
                  }
               })
               .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               })
               .create();
      }
      return null;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.item_list, menu);

      Context c = getApplicationContext();

      // Menu titles reflect the current state. Sort type 1 shows the menu_sort_older title and any
      // other value shows menu_sort_newer.
      MenuItem sort = menu.findItem(R.id.menu_sort);
      int sortType = Prefs.getItemSortType(c);
      if (sortType == 1)
         sort.setTitle(getText(R.string.menu_sort_older));
      else
         sort.setTitle(getText(R.string.menu_sort_newer));

      MenuItem rich = menu.findItem(R.id.menu_rich);
      if (ReaderHelper.showRichArticleList)
         rich.setTitle(getText(R.string.menu_disable_rich_list));
      else
         rich.setTitle(getText(R.string.menu_enable_rich_list));

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;

      // Only the sort and rich-list entries are handled. Other items return false and fall to
      // default handling.
      switch (menuItem.getItemId()) {
      case R.id.menu_sort:
         toggleSort(menuItem);
         handled = true;
         break;
      case R.id.menu_rich:
         toggleRichList(menuItem);
         handled = true;
         break;
      }

      return handled;
   }

   private void toggleUnreadOnly() {
      Context c = getApplicationContext();
      ImageButton unreadButton = (ImageButton) findViewById(R.id.unread_only_button);

      // The icon and toast are chosen from the value before it flips. The flag is then inverted,
      // saved and the pane refreshed.
      if (ReaderHelper.itemFilter.unread) {
         unreadButton.setImageResource(R.drawable.ic_bar_checked);

         ReaderHelper.showToast(c, getText(R.string.view_show_all));
      } else {
         unreadButton.setImageResource(R.drawable.ic_bar_unchecked);

         ReaderHelper.showToast(c, getText(R.string.view_unread_only));

      }

      ReaderHelper.itemFilter.unread = !ReaderHelper.itemFilter.unread;
      Prefs.setViewUnreadOnly(c, ReaderHelper.itemFilter.unread);

      refresh();
   }

   private void toggleSort(MenuItem menuItem) {
      Context c = getApplicationContext();

      int sortType = Prefs.getItemSortType(c);
      // Flips between types 1 and 2 in both Prefs and ReaderHelper.mItemOrderType. For example,
      // type 1 becomes 2 and the title becomes menu_sort_newer.
      if (sortType == 1) {
         Prefs.setItemSortType(c, 2);
         ReaderHelper.mItemOrderType = 2;

         menuItem.setTitle(getText(R.string.menu_sort_newer));
      } else {
         Prefs.setItemSortType(c, 1);
         ReaderHelper.mItemOrderType = 1;

         menuItem.setTitle(getText(R.string.menu_sort_older));
      }

      // This refresh goes out as an UNREAD_MODIFIED broadcast, not a direct refresh call.
      sendBroadcast(new Intent("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED"));
   }

   private void toggleRichList(MenuItem rich) {
      Context c = getApplicationContext();

      // Keeps the static flag, the stored preference and the menu title in step, then redraws the
      // pane.
      if (ReaderHelper.showRichArticleList) {
         ReaderHelper.showRichArticleList = false;
         Prefs.setRichArticleList(c, false);
         rich.setTitle(getText(R.string.menu_enable_rich_list));
      } else {
         ReaderHelper.showRichArticleList = true;
         Prefs.setRichArticleList(c, true);
         rich.setTitle(getText(R.string.menu_disable_rich_list));
      }

      refresh();
   }

   private void refresh() {
      // Does nothing until InitTask's onPostExecute has set a fragment.
      if (mFragment != null) {
         if (mFragment instanceof ItemGridFragment)
            ((ItemGridFragment) mFragment).refresh();
         else
            ((ItemListFragment) mFragment).refresh();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only results for request code 6 trigger a refresh.
      if (requestCode == 6) {
         refresh();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {

      // An activity instance that has saved its state is no longer treated as a fresh launch.
      onStart = false;

      // The filter is written into the bundle before super saves it, so onCreate receives it again
      // after recreation.
      outState = ReaderHelper.itemFilter.saveItemFilterState(outState);

      super.onSaveInstanceState(outState);
   }

   @Override
   public void onDestroy() {
      mBusy = null;

      unregisterReceiver(syncReceiver);

      super.onDestroy();
   }

   /**
    * The final fields copy the shared filter when the task is built, so later search or toggle
    * changes do not affect a run in progress.
    */
   private class MarkReadTask extends AsyncTask<Void, Void, Void> {
      /**
       * time 0 means no cutoff was chosen. all means the whole scope is marked. notification shows
       * a toast when the task ends.
       */
      private long time = 0;
      private boolean all = true;
      private boolean notification = false;

      private final Subscription sub = ReaderHelper.itemFilter.sub;
      private final Tag tag = ReaderHelper.itemFilter.tag;
      private final String query = ReaderHelper.itemFilter.query;
      private final boolean unread = ReaderHelper.itemFilter.unread;

      /**
       * Decides the mode from the captured filter. A query, or an unread-only scope with more than
       * 250 unread items, limits the run to the visible items. For example, a tag with 300 unread
       * items gives all false and notification true.
       */
      public MarkReadTask() {
         Context c = getApplicationContext();

         // mark selected items
         if (query != null && query.length() > 0) {
            all = false;
         } // mark a sub items
         else if (sub != null) {
            if (unread && sub.unreadCount > 250) {
               all = false;
               notification = true;
            }
         } // mark a tag items
         else if (tag != null) {
            if (unread && tag.unreadCount > 250) {
               all = false;
               notification = true;
            }
         } // mark all items
         else {
            if (unread && Prefs.getUnreadCount(c) > 250) {
               all = false;
               notification = true;
            }
         }
      }

      /**
       * A chosen cutoff always marks through ReaderManager with all set to false. The notification
       * flag from this() is kept.
       */
      public MarkReadTask(long t) {
         this();
         time = t;
         all = false;
      }

      /**
       * Calls the current pane's markReadVisible, using the same type test as refresh.
       */
      private void markReadVisible() {
         if (mFragment != null) {
            if (mFragment instanceof ItemGridFragment)
               ((ItemGridFragment) mFragment).markReadVisible();
            else
               ((ItemListFragment) mFragment).markReadVisible();
         }
      }

      @Override
      protected void onPreExecute() {
         // In whole-scope mode the activity finishes before the work runs. Otherwise an
         // indeterminate, cancelable progress dialog is shown.
         if (all)
            ItemListActivity.this.finish();
         else
            mBusy = ProgressDialog.show(ItemListActivity.this, null,
                  ItemListActivity.this.getText(R.string.msg_mark_as_read_running), true, true);
      }

      @Override
      protected Void doInBackground(Void... params) {
         Context c = getApplicationContext();
         ReaderManager readerManager = ReaderManager.newInstance(c);

         // mark selected items
         if (query != null && query.length() > 0) {
            markReadVisible();
         } // mark a sub items
         else if (sub != null) {
            // A run with no cutoff that is not whole-scope only marks the visible items.
            if (time == 0 && !all)
               markReadVisible();
            else {
               // Without a cutoff, the time becomes the subscription's sync time, or now when that
               // is 0. The tag and all-items branches below do the same with the tag's sync time
               // and the last sync time from Prefs.
               if (time == 0)
                  time = (sub.syncTime > 0 ? sub.syncTime : System.currentTimeMillis());
               readerManager.syncMarkAllAsRead(sub, time, all);
            }
         } // mark a tag items
         else if (tag != null) {
            if (time == 0 && !all)
               markReadVisible();
            else {
               if (time == 0)
                  time = (tag.syncTime > 0 ? tag.syncTime : System.currentTimeMillis());
               readerManager.syncMarkAllAsRead(tag, time, all);
            }
         } // mark all items
         else {
            if (time == 0 && !all)
               markReadVisible();
            else {
               if (time == 0)
                  time = (Prefs.getLastSyncTime(c) > 0 ? Prefs.getLastSyncTime(c) : System.currentTimeMillis());
               readerManager.syncMarkAllAsRead(time, all);
            }
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // A progress dialog exists only for non-whole-scope runs, and the user may already have
         // dismissed it.
         if (mBusy != null && mBusy.isShowing())
            mBusy.dismiss();

         if (notification)
            ReaderHelper.showToast(getApplicationContext(), getText(R.string.msg_mark_all_visible_read));
      }
   }

   /**
    * Fills the shared filter from the merged bundle off the main thread, then builds the views and
    * pane on it.
    */
   private class InitTask extends AsyncTask<Bundle, Void, Void> {
      @Override
      protected Void doInBackground(Bundle... params) {

         Context c = getApplicationContext();

         Bundle savedState = params[0];

         if (savedState != null) {
            boolean clearTag = savedState.getBoolean("force_recreate", false);
            // force_recreate drops the current subscription and tag so the ids in the bundle
            // choose new ones.
            if (clearTag)
               ReaderHelper.itemFilter.clearSubTag();

            ReaderHelper.itemFilter.cached = savedState.getBoolean("cachedItems", false);
            ReaderHelper.itemFilter.podcast = savedState.getBoolean("podcastItems", false);

            // Cached and podcast views skip the subscription and tag lookup.
            if (!(ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast)) {
               long subId = savedState.getLong("subId", 0L);

               // A subscription already in the filter is kept. A subId above 0 loads the
               // subscription by _id. Otherwise the tag uid from the bundle is tried.
               if (ReaderHelper.itemFilter.sub == null && subId <= 0) {
                  String tagUid = savedState.getString("tagUid");

                  // load tag/folder
                  if (ReaderHelper.itemFilter.tag == null && tagUid != null) {
                     // The tag is looked up in local storage by its uid.
                     ReaderHelper.itemFilter.tag = Tag.getTagBy(c, "uid", tagUid, false);

                     // tag not stored locally: create and sync it
                     if (ReaderHelper.itemFilter.tag == null) {
                        Tag tmpTag = new Tag();
                        tmpTag.uid = tagUid;

                        // Any uid containing "itemrecs" gets a fixed label, the recommended type, and is hidden.
                        if (tagUid.contains("itemrecs")) {
                           tmpTag.label = "state/com.google/itemrecs";
                           tmpTag.type = Tag.TYPE_RECOMMENDED;
                           tmpTag.hidden = true;
                        }

                        // A tag missing locally is synced from the current time and the unread
                        // counts updated, and then the temporary tag is used.
                        ReaderManager readerManager = ReaderManager.newInstance(ItemListActivity.this);
                        readerManager.syncTag(tmpTag, System.currentTimeMillis());
                        readerManager.updateUnreads();

                        ReaderHelper.itemFilter.tag = tmpTag;
                     }
                  }
               } else if (ReaderHelper.itemFilter.sub == null) {
                  // load sub
                  ReaderHelper.itemFilter.sub = Subscription.getSubBy(c, "_id", String.valueOf(subId), false);
               }
            }

            // show read items too for cached, podcast and tag types 1 and 7
            if (onStart && ReaderHelper.itemFilter.showsReadItems())
               ReaderHelper.itemFilter.unread = false;
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         Context c = getApplicationContext();

         initViews();

         // On a fresh launch that is not finishing, a new pane is added with the intent extras as
         // arguments. Otherwise the pane is the one already held, or the one the FragmentManager
         // restored under FRAGMENT_TAG, and it is refreshed.
         if (onStart && mFragment == null && !isFinishing()) {
            mFragment = onCreatePane();
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                  .add(R.id.fragment_container, mFragment, FRAGMENT_TAG)
                  .commit();
         } else {
            if (mFragment == null)
               mFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            refresh();
         }

         // The startup_sync extra starts a sync only when the sync-on-startup preference is also
         // on.
         boolean startup = getIntent().getBooleanExtra("startup_sync", false);
         if (startup && Prefs.isSyncOnStartup(c))
            startSync(false);
      }
   }

}
