/*
 * Shows a bundled HTML help page in a WebView, choosing the Traditional Chinese, Simplified
 * Chinese or English asset by matching the default locale's three-letter ISO country code against
 * TWN and CHN.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class Helps extends Activity {
	private WebView webView;
	private String countryCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		webView = (WebView) findViewById(R.id.webView1);
		// Without this client, tapped links in the help page would open outside the app.
		webView.setWebViewClient(new WebViewClient());
		countryCode = Locale.getDefault().getISO3Country();
		if (countryCode.equals("TWN")) {
			webView.loadUrl("file:///android_asset/POS_help_ZH_TW.html");

		} else if (countryCode.equals("CHN")) {
			webView.loadUrl("file:///android_asset/POS_help_ZH_CN.html");

		} else {
			webView.loadUrl("file:///android_asset/POS_help_ENG.html");
		}
	}
}
