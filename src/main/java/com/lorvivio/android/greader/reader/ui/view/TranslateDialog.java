/*
 * Dialog for picking a translation target language from a spinner. It preselects the language
 * passed in and reports the chosen code to a ReadyListener on OK. Spinner labels come from
 * translation_language_labels and the returned codes from translation_language_values, matched by
 * position, so both arrays must list the same languages in the same order.
 */
package com.lorvivio.android.greader.reader.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;

public class TranslateDialog extends Dialog {

	private ReadyListener readyListener;
	private Spinner spinner;
	private String translateTo;

	public TranslateDialog(final Context context, String lang, final ReadyListener readyListener) {
		super(context);
		translateTo = lang;
		this.readyListener = readyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView. The layout supplies its own icon and title views
		// in place of the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_translate);

		// set icon
		ImageView iconLabel = (ImageView) findViewById(R.id.icon);
		iconLabel.setImageResource(R.drawable.ic_translate);

		TextView titleLabel = (TextView) findViewById(R.id.title);
		titleLabel.setText(getContext().getString(R.string.menu_translate));

		// Setup the button
		final Button buttonOK = (Button) findViewById(R.id.ok_button);
		buttonOK.setOnClickListener(new OKListener());
		
		final Button buttonCancel = (Button) findViewById(R.id.cancel_button);
		buttonCancel.setOnClickListener(new CancelListener());

		spinner = (Spinner) findViewById(R.id.offline_spinner);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getContext(),
				R.array.translation_language_labels, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		String[] values = getContext().getResources().getStringArray(
				R.array.translation_language_values);
		// Example: with values {"en","fr","de"} and lang "fr", pos reaches 1 and the second label
		// is selected. A lang not in the list, or null, selects nothing, and the spinner keeps its
		// first item.
		int pos = 0;
		for (String v : values) {
			if (v.equals(translateTo)) {
				spinner.setSelection(pos);
				break;
			}
			pos++;
		}
	}
	
	private class CancelListener implements android.view.View.OnClickListener {
		public void onClick(final View v) {
			dismiss();
		}
	}

	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(final View v) {
			String[] values = getContext().getResources().getStringArray(
					R.array.translation_language_values);
			// The selected position indexes the values array, which turns the shown label back
			// into its code.
			String lang = values[spinner.getSelectedItemPosition()];
			readyListener.ready(lang);
			dismiss();
		}
	}

	public static interface ReadyListener {
		public void ready(String lang);
	}


}
