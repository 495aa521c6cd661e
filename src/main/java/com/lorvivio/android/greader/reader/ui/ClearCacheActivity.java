/*
 * Confirmation screen that clears local data on request. The first checkbox clears the database
 * and offline cache, and the second clears the image cache. cleanUp shows a progress dialog and
 * deletes on a plain background thread. It then posts back through a Handler made on the UI thread
 * to dismiss the dialog, show a toast, broadcast UNREAD_MODIFIED so open screens reload, and
 * finish. With neither box checked, the same success path still runs.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;

public class ClearCacheActivity extends AbstractActivity {
	private static final int DIALOG_PROGRESS = 1;

	private CheckBox databaseCheck;
	private CheckBox imagesCheck;
    private ProgressDialog progressDialog;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run there and may
	 * touch views.
	 */
	private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.clear_data);
        
        ((TextView) findViewById(R.id.title)).setText(getResources().getText(R.string.menu_clear_cache));
        ((ImageView) findViewById(R.id.icon)).setImageResource(android.R.drawable.ic_menu_delete);
        ((TextView) findViewById(R.id.message)).setText(getResources().getText(R.string.msg_confirm_cleanup));
        
        databaseCheck = (CheckBox) findViewById(R.id.clear_database);
        imagesCheck = (CheckBox) findViewById(R.id.clear_images);
        
        Button cancel = (Button) findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button cleanup = (Button) findViewById(R.id.clear_button);
        cleanup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	cleanUp();            	
            }
        });        
    }
    
    private void cleanUp()
    {
    	// onCreateDialog stores this dialog in progressDialog, which lets the worker's posted
    	// runnable dismiss it later.
    	showDialog(DIALOG_PROGRESS);    	
    	new Thread() {
    		@Override
    		public void run() {    			
				// The checkbox states are read on the worker thread when it runs, not when the
				// button is tapped.
				if (databaseCheck.isChecked()) {
					Context c = getApplicationContext();
					ReaderManager rman = ReaderManager.newInstance(c);
					rman.cleanUp();
					// The offline cache is cleared together with the database, so no saved copies
					// outlive the data they belong to.
					ReaderHelper.deleteOfflineCache();
				}
				if (imagesCheck.isChecked()) {	
			    	ReaderHelper.deleteImageCache();
				}
    			handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();						
						ReaderHelper.showToast(getApplicationContext(), getText(R.string.msg_clean_up_success));
			        	
			        	// notify other activities
			        	Intent intent = new Intent("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
			        	// Screens listening for this action, such as ChangeFolderActivity, reload
			        	// after their data is gone.
			        	sendBroadcast(intent);
			        	
			        	finish();
					}
				});
    		}
    	}.start();    	
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            dialog = new ProgressDialog(this);
            // Indeterminate, so the bar shows activity and not a percentage.
            dialog.setIndeterminate(true);
            dialog.setMessage(getText(R.string.msg_cleanup_running));
            dialog.setMax(100);
            dialog.setProgress(0);
            progressDialog = dialog;
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
}
