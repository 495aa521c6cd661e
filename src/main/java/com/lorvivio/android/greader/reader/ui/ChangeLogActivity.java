/*
 * Shows the bundled changelog page in a WebView, with buttons to open the app's market page, send
 * feedback or close. Link taps in the page are intercepted. Two custom promotion schemes open the
 * Facebook screen or an email share chooser, and any other link is handed to whichever app handles
 * ACTION_VIEW for it. Every link is consumed, so the WebView never navigates away from the
 * changelog.
 */
package com.lorvivio.android.greader.reader.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;

public class ChangeLogActivity extends AbstractActivity {
    private WebView bodyView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.change_log);
        
        bodyView = (WebView) findViewById(R.id.body);
        bodyView.loadUrl("file:///android_asset/changelog.html");
        bodyView.setWebViewClient(new BodyWebViewClient());
        // JavaScript is enabled for the bundled page.
        bodyView.getSettings().setJavaScriptEnabled(true);
        
        Button donate = (Button) findViewById(R.id.rate);
        donate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	try {
            		// When no app handles the market scheme this throws ActivityNotFoundException,
            		// which is reported as a toast instead of crashing.
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.greader.reader")));
				} catch (ActivityNotFoundException e) {
					ReaderHelper.showToast(ChangeLogActivity.this, e.getLocalizedMessage());
				}            	
            }
        });
        
        Button feedback = (Button) findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ReaderHelper.sendFeedback(ChangeLogActivity.this);
            }
        });
        
        Button cancel = (Button) findViewById(R.id.close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                finish();
            }
        });
    }    

    
    private class BodyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by prefix, so any path or query after the scheme and host is accepted.
            if (url.startsWith("facebook://promotion")) {
                Intent intent = new Intent(ChangeLogActivity.this, FacebookActivity.class);
                intent.putExtra("facebook_promotion", true);
                startActivity(intent);

            } else if (url.startsWith("email://promotion")) {
            	Intent i = new Intent(android.content.Intent.ACTION_SEND);
            	i.setType("text/plain");
            	i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.service_facebook_i_love) + " " + getString(R.string.app_name));
            	i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.service_facebook_promotion) + " " + getString(R.string.app_homepage));
            	// The chooser lets the user pick the sending app; the subject and body come from
            	// string resources.
            	startActivity(Intent.createChooser(i, ChangeLogActivity.this.getText(R.string.feedback_send)));

            } else {
                // Failures such as an unparsable link or no app to handle it are swallowed without
                // a message.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            // Returning true stops the WebView from loading the url itself, for every link.
            return true;
        }
    }
}
