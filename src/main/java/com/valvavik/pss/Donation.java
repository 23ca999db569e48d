/*
 * Loads a remote donation web page into a WebView using the shared help layout, with a plain
 * WebViewClient so followed links stay in this view.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Donation extends Activity {

	private WebView webView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("https://www.donation-site.example/index.php?a=donation");
	}
}
