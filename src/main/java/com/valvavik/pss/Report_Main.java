/*
 * Menu screen whose six buttons each start one report activity: purchases, purchase orders, sales,
 * sales by invoice, inventory and safety stock. onCreate also loads a banner ad, and the lifecycle
 * methods pause, resume and destroy that ad along with the activity. The intent field is shared by
 * every click handler and is overwritten on each press.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

 // START PURCHASE, SALES, INVENTORY OR SAFETY STOCK REPORT
public class Report_Main extends Activity {

	private AdView adView;

	private Button purchaseButton;
	private Button dailyButton;
	private Button purchaseOrderButton;
	private Button dailyByInvoiceButton;
	private Button inventoryButton;
	private Button safetyStockButton;
	/**
	 * Reassigned by each button handler just before startActivity; nothing else reads it.
	 */
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// INITIALIZE COMPONENTS

		setContentView(R.layout.report_main);
		adView = (AdView) findViewById(R.id.adView);

		// Initializes the Mobile Ads SDK with the app id before the banner below requests an ad.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		purchaseButton = (Button) findViewById(R.id.purchase);
		purchaseOrderButton = (Button) findViewById(R.id.purchaseorder);
		dailyButton = (Button) findViewById(R.id.daily);
		dailyByInvoiceButton = (Button) findViewById(R.id.dailybyinvoice);
		inventoryButton = (Button) findViewById(R.id.inventory);
		safetyStockButton = (Button) findViewById(R.id.safetyStock);

		// HANDLE EVENTS
		purchaseButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				// Starts the purchase report with no extras.
				intent = new Intent(Report_Main.this, Report_Purchase.class);
				startActivity(intent);
			}
		});

		purchaseOrderButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				intent = new Intent(Report_Main.this, Report_Purchase_Order.class);
				startActivity(intent);
			}
		});

		dailyButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				intent = new Intent(Report_Main.this, Report_Sales.class);
				startActivity(intent);
			}
		});

		dailyByInvoiceButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				intent = new Intent(Report_Main.this, Report_Sales_Order.class);
				startActivity(intent);
			}
		});

		inventoryButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				// Starts Report_Inventory without extras, so it defaults its to-date to today.
				intent = new Intent(Report_Main.this, Report_Inventory.class);
				startActivity(intent);
			}
		});

		safetyStockButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {

				intent = new Intent(Report_Main.this, Report_SafetyStock.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {

		// Destroys the banner before the activity itself is torn down.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {

		// The ad is paused before super.onPause and resumed after super.onResume, mirroring the
		// inventory report.
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
	}
}
