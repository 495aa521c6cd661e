/*
 * Dialog that asks for one line of text under a caller-given title. OK passes the text to the
 * ReadyListener and closes; Cancel closes without calling it.
 */
package com.lorvivio.android.greader.reader.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvivio.android.greader.reader.R;

public class NewFolderDialog extends Dialog {

	private ReadyListener readyListener;
	private EditText textBox;
	private String title;

	public NewFolderDialog(final Context context, String title, final ReadyListener readyListener) {
		super(context);
		this.title = title;
		this.readyListener = readyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_folder);

		setTitle(title);

		// Setup the button
		final Button buttonOK = (Button) findViewById(R.id.ok_button);
		buttonOK.setOnClickListener(new OKListener());
		
		final Button buttonCancel = (Button) findViewById(R.id.cancel_button);
		buttonCancel.setOnClickListener(new CancelListener());
		
		textBox = (EditText) findViewById(R.id.label);
	}
	
	private class CancelListener implements android.view.View.OnClickListener {
		public void onClick(final View v) {
			dismiss();
		}
	}

	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(final View v) {
			// The text is passed exactly as typed, so it may be empty. The listener runs before
			// the dialog is dismissed.
			readyListener.ready(textBox.getText().toString());
			dismiss();
		}
	}

	/**
	 * Callback that receives the entered text when OK is pressed.
	 */
	public static interface ReadyListener {
		public void ready(String line);
	}


}
