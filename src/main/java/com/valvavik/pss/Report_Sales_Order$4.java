package com.valvavik.pss;

import android.view.View;

/**
 * Reruns the report with the current filters.
 */
final class Report_Sales_Order$4 implements View.OnClickListener {
	final Report_Sales_Order activity;
	
	Report_Sales_Order$4(Report_Sales_Order activity) {
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		this.activity.loadReport();
	}
}
