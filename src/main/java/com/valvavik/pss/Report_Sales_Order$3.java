package com.valvavik.pss;

import android.view.View;

/**
 * Opens the end-date picker (dialog id 1).
 */
final class Report_Sales_Order$3 implements View.OnClickListener {
	final Report_Sales_Order activity;
	
	Report_Sales_Order$3(Report_Sales_Order activity) {
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		this.activity.showDialog(1);
	}
}
