package com.valvavik.pss;

import android.view.View;
import android.widget.AdapterView;

/**
 * Reloads the report whenever a buyer is chosen.
 */
final class Report_Sales_Order$1 implements AdapterView.OnItemSelectedListener {
	final Report_Sales_Order activity;
	
	Report_Sales_Order$1(Report_Sales_Order activity) {
		this.activity = activity;
	}
	
	public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		this.activity.loadReport();
	}
	
	public final void onNothingSelected(AdapterView<?> adapterView) {
		return;
	}	
}
