/*
 * Shows a compact window that posts a note to the signed-in user's Facebook feed, with an optional
 * link preview taken from a stored feed item or from the app's own promotion strings. onCreate
 * loads the item, restores any saved session, registers session listeners and wires the publish
 * button. The publish button is visible only while a valid session exists, and the auth and logout
 * listeners switch it as the login state changes. Pressing publish shows a progress dialog and
 * sends an asynchronous POST to the feed, and the request listener dismisses the dialog and closes
 * the activity when the call completes.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.lorvivio.android.facebook.BaseRequestListener;
import com.lorvivio.android.facebook.FacebookSession;
import com.lorvivio.android.facebook.LoginButton;
import com.lorvivio.android.facebook.SessionEvents;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.view.RemoteImageView;

public class FacebookActivity extends AbstractActivity
{
    private Facebook              mFacebook;

    private AsyncFacebookRunner   mAsyncRunner;

    private LoginButton           mLoginButton;

    private EditText              mNoteText;

    private Button                mRequestButton;

    protected ProgressDialog      mBusy;

    /**
     * Stays null unless an item or the promotion supplies content; null hides the preview views
     * below.
     */
    private String                title       = null;

    /**
     * For an item this holds tag-free text, cut to 500 characters plus an ellipsis.
     */
    private String                description = "";

    private String                link        = "";

    /**
     * Image URL used both for the thumbnail and as the post's picture; null sends no picture
     * parameter.
     */
    private String                media       = null;

    private Item                  intentItem;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.facebook);
        // Sizing the window to its content makes the activity appear as a small dialog rather than
        // full screen.
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.title)).setText(getText(R.string.service_facebook_title));
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_facebook_blue);

        Context c = getApplicationContext();
        Intent intent = getIntent();
        boolean promotion = intent.getBooleanExtra("facebook_promotion", false);
        // A missing extra gives 0, and any id of 0 or below loads no item.
        long itemId = intent.getLongExtra("itemId", 0);
        if (itemId > 0)
        {
            intentItem = Item.getItemById(c, itemId, false);
        }

        mLoginButton = (LoginButton) findViewById(R.id.login);
        mNoteText = (EditText) findViewById(R.id.note);
        mRequestButton = (Button) findViewById(R.id.publish);

        // Create the Facebook Object using the app id.
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Restoring here, before the login button is set up and before isSessionValid is checked
        // below, lets a saved session skip the login step.
        FacebookSession.restore(mFacebook, this);

        SessionEvents.addAuthListener(new FbAuthListener());
        SessionEvents.addLogoutListener(new FbLogoutListener());
        mLoginButton.init(this, mFacebook, ReaderAPI.FACEBOOK_PERMISSIONS);

        // An item wins over the promotion flag when both are given.
        if (intentItem != null)
        {
            title = intentItem.title;
            link = intentItem.link;
            description = HtmlUtils.stripTags(intentItem.content);
            // A 1200-character body becomes its first 500 characters followed by " ...", 504 in
            // all; text of 500 characters or fewer is kept whole.
            description = (description.length() > 500) ? description.substring(0, 500) + " ..." : description;
            media = intentItem.hasImage() ? intentItem.media : null;
        } else if (promotion)
        {
            title = getString(R.string.service_facebook_i_love) + " " + getString(R.string.app_name);
            link = getString(R.string.app_homepage);
            description = getString(R.string.service_facebook_promotion) + " " + getString(R.string.app_homepage);
            media = getString(R.string.app_icon_url);
        }

        if (title != null)
        {
            ((TextView) findViewById(R.id.item_title)).setText(title);
            ((TextView) findViewById(R.id.item_summary)).setText(description);
            RemoteImageView thumbnail = (RemoteImageView) findViewById(R.id.item_thumb);
            // An empty URL leaves the thumbnail in place but loads nothing into it.
            if (media != null && media.length() > 0)
            {
                thumbnail.loadImage(media, ReaderAPI.CACHE_IMAGE_PATH, true);
            }
        } else
        {
            findViewById(R.id.item_title).setVisibility(View.GONE);
            findViewById(R.id.item_summary).setVisibility(View.GONE);
            findViewById(R.id.item_thumb).setVisibility(View.GONE);
        }

        // Initialize the publish button.
        mRequestButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The dialog is cancelable and indeterminate, and is kept in mBusy so
                // FbRequestListener can dismiss it.
                mBusy = ProgressDialog.show(FacebookActivity.this, null, getText(R.string.msg_running), true, true);
                Bundle params = new Bundle();
                params.putString("message", mNoteText.getText().toString());
                params.putString("name", title);
                params.putString("link", link);
                params.putString("description", description);
                if (media != null)
                {
                    params.putString("picture", media);
                }
                // The call runs off the UI thread, and its result reaches FbRequestListener.
                mAsyncRunner.request("me/feed", params, "POST", new FbRequestListener(), null);
            }
        });

        if (mFacebook.isSessionValid())
        {
            mRequestButton.setVisibility(View.VISIBLE);
        } else
        {
            mRequestButton.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    /** Just like any other Activity, we pass on the activity result to Facebook */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The login flow can return through an activity result, and this forward lets the session
        // finish authorizing.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    public class FbAuthListener implements SessionEvents.AuthListener
    {
        public void onAuthSucceed()
        {
            mRequestButton.setVisibility(View.VISIBLE);
        }

        public void onAuthFail(String error)
        {
            ReaderHelper.showToast(getApplicationContext(), getString(R.string.msg_login_fail) + ": " + error);
        }
    }

    public class FbLogoutListener implements SessionEvents.LogoutListener
    {
        public void onLogoutBegin()
        {
        }

        public void onLogoutFinish()
        {
            mRequestButton.setVisibility(View.INVISIBLE);
        }
    }

    public class FbRequestListener extends BaseRequestListener
    {
        public void onComplete(final String response, final Object state)
        {
            // The user may already have cancelled the dialog, so it is dismissed only while still
            // showing.
            if (mBusy != null && mBusy.isShowing())
            {
                mBusy.dismiss();
            }
            finish();
        }
    }
}
