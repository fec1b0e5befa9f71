/*
 * Activity that loads the page at CommonData.PRODUCT_INTRODUCE_URL into its layout's web view and
 * closes itself when the back view is tapped.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veldavia.sinkirupang.p1.common.CommonData;

/**
 * Shows the product introduction page.
 */
public class SinkiruProductIntroduce extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_product_introduce);
		((WebView) findViewById(R.id.product_introduce_web)).loadUrl(CommonData.PRODUCT_INTRODUCE_URL);
		// The back view only finishes this activity, so this screen is removed and no other screen
		// is started from here.
		findViewById(R.id.product_introduce_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
