/*
 * Base Activity whose onCreate overload starts strict mode and optionally applies the app theme
 * before the platform onCreate. It then initialises the ActivityHelper bound to this activity.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.util.ActivityHelper;

public class AbstractActivity extends Activity {

    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

    
    
    /**
     * Subclasses call this overload from their own onCreate. The theme step runs before
     * super.onCreate so that it takes effect on the views created afterwards.
     */
    public void onCreate(Bundle savedInstanceState, boolean setTheme) {
    	ReaderHelper.startStrictMode();
    	
    	if(setTheme)
    		ReaderHelper.onActivityCreateSetTheme(this);
    	
        super.onCreate(savedInstanceState);
        
        // Initialize our ActivityHelper.
        mActivityHelper.onCreate(savedInstanceState);
    } 
    
}
