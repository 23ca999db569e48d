package com.valvavik.pss;

import android.content.Intent;
import android.view.View;

/**
 * Closes the report, then opens the order entry screen in its place.
 */
final class Report_Sales_Order$5 implements View.OnClickListener {
	final Report_Sales_Order activity;
	
	Report_Sales_Order$5(Report_Sales_Order activity) {
		this.activity = activity;
	}
	
	public final void onClick(View view) {
		this.activity.finish();	
				
		Intent i = new Intent(this.activity, Sales_Order.class);						
				
		this.activity.startActivity(i);	
	}
}
