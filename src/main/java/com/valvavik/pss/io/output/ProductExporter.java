/*
 * Holds a context, a DbAdapter built from it and its resources, and the header column names for a
 * product export.
 */
package com.valvavik.pss.io.output;

import android.content.Context;
import android.content.res.Resources;

import com.valvavik.pss.database.DbAdapter;

public final class ProductExporter{
	private Context context;
	DbAdapter database;
	Resources resources;

	/**
	 * Fifteen header names in output order. profit% and discount% are two separate entries.
	 */
	public static final String[] COLUMN_NAMES = new String[]{
		"orderNo",
		"name",
		"number",
		"unit_cost",
		"sale_price",
		"quantity",
		"profit%","discount%",
		"categories",
		"supplier",
		"tel",
		"date_added",
		"note",
		"picPath",
		"safetyStock"
	};

	public ProductExporter(Context context){
		this.context = context;
		this.database = new DbAdapter(context);
		this.resources = context.getResources();
	}

}
