package com.valvavik.pss;

import android.view.View;

/**
 * Opens the start-date picker (dialog id 0).
 */
final class Report_Sales_Order$2 implements View.OnClickListener {
	final Report_Sales_Order activity;
	
	Report_Sales_Order$2(Report_Sales_Order activity) {
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		this.activity.showDialog(0);
	}
}
