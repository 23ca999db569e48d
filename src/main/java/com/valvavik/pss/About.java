/*
 * Shows a bundled HTML about page in a WebView, picking the Traditional Chinese, Simplified
 * Chinese or English asset from the default locale's three-letter ISO country code.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class About extends Activity {
	private WebView webView;
	private String countryCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		webView = (WebView) findViewById(R.id.webView1);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		countryCode = Locale.getDefault().getISO3Country();
		if (countryCode.equals("TWN")) {
			webView.loadUrl("file:///android_asset/POS_About_ZH_TW.html");

		} else if (countryCode.equals("CHN")) {
			webView.loadUrl("file:///android_asset/POS_About_ZH_CN.html");

		} else {
			// Every country other than TWN and CHN falls through to the English page.
			webView.loadUrl("file:///android_asset/POS_About_ENG.html");
		}
	}
}
