/*
 * Screen for choosing which folders (tags) one subscription belongs to. RefreshTask loads every
 * tag and the subscription's current links in the background, then swaps them into mTagList and
 * mLinkedTags and binds a new TagsAdapter. Checkbox changes are written into the selected flags of
 * that list. The done button runs SaveFoldersTask, whose processLabel compares the selections with
 * mLinkedTags and adds or removes links; the screen closes only if no error was recorded. The
 * new-folder dialog adds a folder through CreateLabelTask and then reloads, and an UNREAD_MODIFIED
 * broadcast also reloads, with the receiver registered in onCreate and unregistered in onDestroy.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.view.NewFolderDialog;
import com.lorvivio.android.util.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ChangeFolderActivity extends AbstractListActivity {
    private TagsAdapter tagsAdapter;
    
    /**
     * Uids of the tags linked to mSub at the last load; processLabel compares the selections
     * against this set.
     */
    private HashSet<String> mLinkedTags;
    /**
     * One row per tag; the adapter is built over this same list, so checkbox changes land here.
     */
    private ArrayList<ListItem> mTagList;
    
    private final static int DIALOG_NEW_FOLDER = 1;
    
    /**
     * Created in the constructor so that the same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver refreshReceiver;    
    private Subscription mSub;
    /**
     * Progress dialog shown while SaveFoldersTask runs.
     */
    protected ProgressDialog mBusy;
    // the last failure of a save, shown when the save ends
    private Exception mSaveError;

    public ChangeFolderActivity() {
        super();
        mLinkedTags = new HashSet<String>();
        mTagList = new ArrayList<ListItem>();
        refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// Reloads the tags and links whenever another screen reports changed data.
            	refresh();
            }
        };        
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.change_folder);
        // Sizes the window to its content, as for a dialog-style screen.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Context c = getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
        registerReceiver(refreshReceiver, intentFilter);
        // A missing extra gives 0, and then no subscription is looked up.
        long subId = getIntent().getLongExtra("subId", 0);
        if (subId > 0)
            mSub = Subscription.getSubBy(c, "_id", String.valueOf(subId), false);               
        
        // sub title + icon
        ((TextView) findViewById(R.id.title)).setText(mSub.title);
        ImageView iconView = (ImageView) findViewById(R.id.icon);
        Bitmap bmp = mSub.getIcon();
        if (bmp == null)
            iconView.setImageResource(R.drawable.ic_feed);
        else
            iconView.setImageBitmap(bmp);        

        // Lets the checkboxes inside the rows take focus and clicks.
        getListView().setItemsCanFocus(true);
        initButtons();
        // Initial load of the tags and links; the list stays empty until RefreshTask finishes.
        refresh();
    } 
    
    private void initButtons(){        
        View doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
            	new SaveFoldersTask().execute();
            }
        }); 
        
        View createFolderBtn = findViewById(R.id.add);
        createFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
            	ChangeFolderActivity.this.showDialog(DIALOG_NEW_FOLDER);
            }
        });                
    } 
    
    /**
     * Compares each checkbox with the links loaded by RefreshTask. A checked tag that is not
     * linked is added, an unchecked linked tag is removed, and untouched rows make no request.
     * A failure is kept for SaveFoldersTask to show, and the remaining tags are still processed.
     * Runs on SaveFoldersTask's background thread.
     */
    private void processLabel() {
    	// Example: with linked = {a, b} and rows a and c checked, c is added, b is removed, and a
    	// sends no request.
    	for (ListItem t : mTagList) {
    		ReaderManager rman = ReaderManager.newInstance(getApplicationContext()); 
    		if(t.selected){    			
    			if (!mLinkedTags.contains(t.url)) {
    				try {
						rman.addFolder(mSub, t.url);
					} catch (IOException e) {						
						// When several requests fail, only the last error is kept and shown.
						mSaveError = e;
					} catch (ReaderException e) {
						mSaveError = e;
					}
    			}
    		}
    		else{    			
    			if (mLinkedTags.contains(t.url)) {
    				try {
						rman.removeFolder(mSub, t.url);
					} catch (IOException e) {						
						mSaveError = e;
					} catch (ReaderException e) {
						mSaveError = e;
					}
    			}
    		}
    	}
    }

    private class SaveFoldersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        	// The dialog is indeterminate and cancelable, so the user can dismiss it while the
        	// save continues in the background.
        	mBusy = ProgressDialog.show(ChangeFolderActivity.this, null, getText(R.string.msg_saving), true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	processLabel();
            return null;
        }

        @Override
        protected void onPostExecute(Void output) {
        	// Checks that the dialog still exists and is showing, since the user may already have
        	// cancelled it.
        	if(mBusy!= null && mBusy.isShowing())
        		mBusy.dismiss();
        	// Closes the screen after the save; a failed save stays open with the choices, to try again.
        	if (mSaveError != null) {
        		ReaderHelper.showToast(ChangeFolderActivity.this, mSaveError.getLocalizedMessage());
        		// Cleared so that the next save starts without a stale error.
        		mSaveError = null;
        	} else
        		finish();
        }
    }
    
    private void refresh(){
        new RefreshTask().execute(); 
    }
    
    @Override
    public void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate; leaving the receiver registered after
        // destroy would leak it.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
    
    private class RefreshTask extends AsyncTask<Void, Void, Void> 
    {
        /**
         * Built off the UI thread and handed over whole in onPostExecute, so the visible list
         * never holds a half-loaded state.
         */
        private HashSet<String> linked;
        private ArrayList<ListItem> tags;

        @Override
        protected void onPreExecute() {        	
        	// Fresh lists for this load; the shown ones stay as they are until it ends.
        	linked = new HashSet<String>();
        	tags = new ArrayList<ListItem>();
        }
        
        @Override
        protected Void doInBackground(Void... args) {
            Context c = getApplicationContext();
            
            // tags linked to this sub
            ArrayList<String> linkedTags = ReaderManager.getTagsBySubId(c, mSub.id);
            // Copied into a set for the contains checks below.
            for (String uid : linkedTags)
            	linked.add(uid);
            
            // all tags
            ArrayList<Tag> tagList = ReaderManager.getTags(c);

            for (Tag tag : tagList) {
                // The tag label is shown as the text and its uid is stored as the url, which
                // processLabel later compares with the linked set.
                ListItem item = new ListItem(tag.label, tag.uid);
                item.item = tag;                
                // A row starts checked exactly when its tag is currently linked to the
                // subscription.
                if (linked.contains(tag.uid))
                    item.selected = true;
                else
                	item.selected = false;
                
                tags.add(item);
            }            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {        	
    		// Both lists are replaced on the UI thread, which drops any checkbox changes not yet
    		// saved.
    		mLinkedTags = linked;
    		mTagList = tags;
    		tagsAdapter = null;
    		
    		if(tagsAdapter == null)
    		{     
    			// A new adapter over the new list is bound on each load, so the adapter and
    			// mTagList share one list.
    			tagsAdapter = new TagsAdapter(ChangeFolderActivity.this, R.layout.change_folder_row, mTagList);
    			setListAdapter(tagsAdapter);        		
    		}
    		else
    		{
    			tagsAdapter.clear();
    			tagsAdapter.notifyDataSetChanged();
    		}
        }
    }    
    
    /**
     * The Tags adapter
     * 
     */
    public class TagsAdapter extends ArrayAdapter<ListItem> {

    	/**
    	 * The list object passed in; it is the same as mTagList, so selections written here are
    	 * what processLabel reads.
    	 */
    	private ArrayList<ListItem> tags;
        
    	public TagsAdapter(Context context, int textViewResourceId, ArrayList<ListItem> tags){
            super(context, textViewResourceId, tags);
            this.tags = tags;             
        }

        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent) {
            final View row;

            // a fresh row every time, so an old checkbox listener never fires for another item
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.change_folder_row, null);                

            ListItem f = tags.get(pos);
            if (f != null) {                            	            	
            	Tag tag = (Tag)f.item;
            	
            	TextView textView = (TextView) row.findViewById(R.id.title);
                textView.setText(tag.label);
                
                ImageView imageView = (ImageView) row.findViewById(R.id.icon);
                // Only folder tags get the closed-folder icon; other tags keep the layout's
                // default image.
                if (tag.type == Tag.TYPE_FOLDER)
                    imageView.setImageResource(R.drawable.ic_folder_close);
                
                final CheckBox checkBox = (CheckBox)row.findViewById(R.id.tag_checkbox);                   
                if(f.selected){
                	checkBox.setChecked(true);                    	
                }
                else{
                	checkBox.setChecked(false);                    	
                }
                                
                // The listener is set after setChecked, so the initial state does not trigger it.
                // It writes the selection back by position into the shared list.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {                		
            		@Override
            		public void onCheckedChanged(CompoundButton buttonView,
            				boolean isChecked) {
            			if(isChecked){
            				tags.get(pos).selected = true;
            			}
            			else{
            				tags.get(pos).selected = false;
            			}
            		}
            	});

            }
            return row;
        }
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {    	
		// A click on the first row opens the new-folder dialog; the other rows are changed through
		// their checkboxes.
		if(position == 0){
			showDialog(DIALOG_NEW_FOLDER);
		} 
				
	}	
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_NEW_FOLDER:
                // The framework creates this dialog once and reuses it for later showDialog calls
                // with the same id.
                dialog = new NewFolderDialog(this, getText(R.string.folder_create).toString(), new OnReadyListener());
                break;
            default:
                dialog = null;
        }
        return dialog;
    } 
    
    private class OnReadyListener implements NewFolderDialog.ReadyListener {
        @Override
        public void ready(String label) {
            // Empty or whitespace-only names are ignored and no task starts.
            if (label == null || label.trim().length() == 0) return;
            new CreateLabelTask().execute(label);
        }
    }
    
    private class CreateLabelTask extends AsyncTask<String, Void, Void> {
        private String label;
        
        @Override
        protected Void doInBackground(String... params) {
            label = params[0];
            ReaderManager rman = ReaderManager.newInstance(getApplicationContext());
            try {
				// The typed label is passed as the folder to the same addFolder call that
				// processLabel uses to link existing tags.
				rman.addFolder(mSub, label);
			} catch (IOException e) {
				ReaderHelper.showToast(getApplicationContext(), e.getLocalizedMessage());
			} catch (ReaderException e) {
				ReaderHelper.showToast(getApplicationContext(), e.getLocalizedMessage());
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v) {
           // Reloads whether or not the add succeeded, so the list shows what ReaderManager now
           // holds.
           ChangeFolderActivity.this.refresh();
        }
    }
}
