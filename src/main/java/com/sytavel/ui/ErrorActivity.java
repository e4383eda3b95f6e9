/*
 * Shows the message passed in the "error" intent extra; when the extra is absent, the text view is
 * left empty.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sytavel.R;

/**
 * Generic error activity
 */
public class ErrorActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);

		String errorMessage = getIntent().getStringExtra("error");
		TextView errorText = (TextView) findViewById(R.id.errorText);
		errorText.setText(errorMessage);
	}

}
