/*
 * Activity that puts the terms_title text on screen and renders the terms_and_conditions string
 * resource as HTML in a web view.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.R;

/**
 * Shows the terms and conditions that sign-up asks the user to accept.
 */
public class SinkiruTerms extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the view lookups that follow, or findViewById finds
		// nothing.
		setContentView(R.layout.sinkiru_terms);
		((TextView) findViewById(R.id.terms_text)).setText(R.string.terms_title);
		((WebView) findViewById(R.id.terms_web)).loadDataWithBaseURL(null,
				getString(R.string.terms_and_conditions), "text/html", "UTF-8", null);
	}
}
