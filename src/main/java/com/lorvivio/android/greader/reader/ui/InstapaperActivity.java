/*
 * Adds a stored feed item to the user's Instapaper account. When a username and password are
 * already saved, onCreate sends at once; otherwise the user types them, and they are saved and
 * then used. Each send starts a background SendTask that looks up the item, posts its link and
 * title as a form to the Instapaper add endpoint and reports the result as a toast, and the
 * activity finishes right after starting the task.
 */
package com.lorvivio.android.greader.reader.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InstapaperActivity extends AbstractActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.instapaper);
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        final Context c = getApplicationContext();
        String username = Prefs.getInstapaperUsername(c);
        String password = Prefs.getInstapaperPassword(c);
        // Captured as final so the OK handler sends the same item as the automatic send.
        final long itemId = getIntent().getLongExtra("itemId", 0);

        if (username != null && username.length() > 0 && password != null && password.length() > 0)
        {
            // finish() inside send does not stop the rest of onCreate, so the views below are
            // still set up before the window closes.
            send(username, password, itemId);
        }

        ((TextView) findViewById(R.id.title)).setText(getResources().getText(R.string.service_instapaper_title));
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_instapaper);

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Button clearButton = (Button) findViewById(R.id.ok);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                // Both fields must be non-empty; otherwise a toast asks for login details and the
                // window stays open.
                if (username != null && username.length() > 0 && password != null && password.length() > 0)
                {
                    // Saving before sending lets a later send skip this form, unless a refusal
                    // clears the password.
                    save(username, password);
                    send(username, password, itemId);
                } else
                {
                    ReaderHelper.showToast(c, getText(R.string.service_login_message));
                }
            }
        });
    }

    private void save(String username, String password)
    {
        Context c = getApplicationContext();
        Prefs.setInstapaperUsername(c, username);
        Prefs.setInstapaperPassword(c, password);
    }

    private void send(String username, String password, long itemId)
    {
        // The task holds its own copies of the credentials and id, so it keeps working after
        // finish() closes the window.
        new SendTask(username, password, itemId).execute();
        finish();
    }

    /**
     * Performs the lookup and the network post off the UI thread, with its inputs fixed at
     * construction.
     */
    private class SendTask extends AsyncTask<Void, Void, Void>
    {
        private String username;
        private String password;
        private long   itemId;

        public SendTask(String username, String password, long itemId)
        {
            this.username = username;
            this.password = password;
            this.itemId = itemId;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            Context c = getApplicationContext();
            // When no item is found, the task ends without sending anything or showing a toast.
            Item item = Item.getItemById(c, itemId, false);
            if (item != null)
            {
                try
                {
                    List<NameValuePair> qparams = new ArrayList<NameValuePair>(2);
                    qparams.add(new BasicNameValuePair("username", username));
                    qparams.add(new BasicNameValuePair("password", password));
                    qparams.add(new BasicNameValuePair("url", item.link));
                    // The title is the item's title with a fixed bracketed tag added at the end.
                    qparams.add(new BasicNameValuePair("title", item.title + " [gReader]"));

                    HttpPost request = new HttpPost("https://www.instapaper.com/api/add");
                    // The four pairs travel as a UTF-8 URL-encoded form body.
                    request.setEntity(new UrlEncodedFormEntity(qparams, "UTF-8"));
                    DefaultHttpClient client = Utils.createHttpClient();
                    // A refused account or request comes back with an error status.
                    // Its password is then forgotten, so the next send asks again.
                    if (client.execute(request).getStatusLine().getStatusCode() >= 300) {
                        Prefs.setInstapaperPassword(c, "");
                        throw new IOException("refused");
                    }

                    // Reached only when the status code is below 300.
                    ReaderHelper.showToast(c, getText(R.string.service_instapaper_add_success));
                }
                catch (Exception e)
                {
                    // Every failure here, whether the refusal thrown above, a network error or an
                    // encoding error, ends in the same generic error toast.
                    ReaderHelper.showToast(c, getText(R.string.service_add_error));
                }
            }
            return null;
        }
    }
}
