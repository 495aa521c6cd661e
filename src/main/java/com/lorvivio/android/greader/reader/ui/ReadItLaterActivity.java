/*
 * Sends one feed item, picked by the "itemId" extra, to the Read It Later add endpoint, using the
 * stored credentials or a pair typed into this dialog. When both stored values are non-empty,
 * onCreate sends at once; otherwise the OK button saves the typed pair and then sends. send starts
 * a SendTask and finishes the activity straight away, so the post runs after the screen is gone
 * and its outcome shows only as a toast.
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
import org.apache.http.protocol.HTTP;

public class ReadItLaterActivity extends AbstractActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		setContentView(R.layout.read_it_later);
		// Shrinks the window to its content so the screen shows as a small dialog rather than full
		// screen.
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final Context c = getApplicationContext();
		
		String username = Prefs.getReadItLaterUsername(c);
		String password = Prefs.getReadItLaterPassword(c);
		// A missing extra gives 0, and that id is passed on to the lookup unchanged.
		final long itemId = getIntent().getLongExtra("itemId", 0);
		// Both values must be non-empty. A password blanked after a refused post fails this test,
		// so the form is shown again.
		if (username != null && username.length() > 0 && password != null && password.length() > 0) {
			// finish() inside send does not return from onCreate, so the view setup below still
			// runs.
			send(username, password, itemId);
		}
		
		((TextView) findViewById(R.id.title)).setText(getResources().getText(R.string.service_ril_title));
		((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_ril);
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button clearButton = (Button) findViewById(R.id.ok);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = ((EditText) findViewById(R.id.username)).getText().toString();
				String pass = ((EditText) findViewById(R.id.password)).getText().toString();
				// Editable.toString() gives a string, so in practice only the length tests decide
				// whether the pair is accepted.
				if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
					// Saving before sending keeps the pair even if the post fails, unless the task
					// later blanks the password on an error status.
					save(user, pass);
					send(user, pass, itemId);
				} else {
					ReaderHelper.showToast(c, getText(R.string.service_login_message));
				}
			}
		});
	}
	
	private void save(String username, String password) {
		Context c = getApplicationContext();
		Prefs.setReadItLaterUsername(c, username);
		Prefs.setReadItLaterPassword(c, password);
	}
	
	private void send(String username, String password, long itemId) {
		new SendTask(username, password, itemId).execute();
		finish();
	}
	
	/**
	 * Holds its own copy of the credentials and item id, so it does not depend on the finished
	 * activity's views.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void> {
		
		private String username;
		private String password;
		private long itemId;
		
		public SendTask(String username, String password, long itemId) {
			this.username = username;
			this.password = password;
			this.itemId = itemId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Context c = getApplicationContext();
			Item item = Item.getItemById(c, itemId, false);
			
			if (item != null) {
				try {
					List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
					parameters.add(new BasicNameValuePair("username", username));
					parameters.add(new BasicNameValuePair("password", password));
					parameters.add(new BasicNameValuePair("url", item.link));
					// A title "Foo" is sent as "Foo [gReader]".
					parameters.add(new BasicNameValuePair("title", item.title + " [gReader]"));
					
					String url = "https://readitlaterlist.com/v2/add?apikey=YOUR_API_KEY";
					HttpPost p = new HttpPost(url);
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
					p.setEntity(entity);
					// A new client is built for every send.
					DefaultHttpClient client = Utils.createHttpClient();
					// A refused account or request comes back with an error status.
					// Its password is then forgotten, so the next send asks again.
					if (client.execute(p).getStatusLine().getStatusCode() >= 300) {
						Prefs.setReadItLaterPassword(c, "");
						throw new IOException("refused");
					}
					
					ReaderHelper.showToast(c, getText(R.string.service_ril_add_success));
				} catch (Exception e) {
					ReaderHelper.showToast(c, getText(R.string.service_add_error));
				}
			}
			return null;
		}
	}
	
}
