/*
 * Shows a purchase or purchase-return report for a chosen date range and category, with a record
 * count and summed total. onCreate sets the default range, opens the database, fills the category
 * spinner and runs a first query. Later changes to the dates, category or search button rerun
 * loadRecords. loadRecords copies each result row into parallel String arrays that PurchaseAdapter
 * reads by list position. Tapping a row opens its picture when one is stored.
 */
package com.valvavik.pss;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Vector;

public class Report_Purchase extends ListActivity {
	private Button fromButton, toButton, searchButton;
	private Spinner categorySpinner;
	public ArrayList<CharSequence> categoryOptions = new ArrayList<CharSequence>();
	private DbAdapter purchaseDatabase;
	private SharedPreferences preferences;
	private Calendar calendar;
	private TextView recordCountView, totalView;
	private String currency;
	private RadioButton purchaseRadio, purchaseReturnRadio;
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	private AdView adView;
	
	/**
	 * Parallel arrays, one slot per report row at the same index; loadRecords replaces them all
	 * together and the adapter and click listener read them by position.
	 */
	private String[] numbers, names, totals, costs, prices, safetyStocks, rowCategories, quantities,
	                createdDates, invoices, suppliers, notes, types, picPaths;
	
	/**
	 * Builds the spinner list with "All" at index 0, followed by each category_name from the
	 * database in cursor order, and selects "All".
	 */
	private void loadCategories() {
		Cursor categoryCursor = purchaseDatabase.getCategories();
		startManagingCursor(categoryCursor);
		
		categoryOptions.add("All");
		
		// A null or empty cursor leaves "All" as the only choice.
		if (categoryCursor != null && categoryCursor.getCount() > 0) {
			categoryCursor.moveToFirst();
			
			while (!categoryCursor.isAfterLast()) {
				categoryOptions.add(categoryCursor.getString(categoryCursor.getColumnIndex("category_name")));
				categoryCursor.moveToNext();
			}
		}
		
		// Setup category spinner.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.myspinner, categoryOptions);
		adapter.setDropDownViewResource(R.layout.myspinner);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setSelection(0);
	}
	
	/**
	 * Queries the report for the current From/To texts, spinner item and type, and fills the
	 * arrays and list. It returns true whenever the query gives a non-null result, even one with
	 * no rows.
	 */
	final boolean loadRecords() {
		boolean isFound = false;
		double grandTotal = 0;
		int recordCount = 0;
		// When neither radio button is checked, the type stays empty and is passed to the query as
		// is.
		String type = "";
		
		if (purchaseRadio.isChecked()) {
			type = "0";
		} else if (purchaseReturnRadio.isChecked()) {
			type = "1";
		}
		
		// Resets the count and total labels first, so the last result doesn't stay on screen when
		// nothing is found.
		recordCountView.setText(getString(R.string.sub_title) + " 0");
		totalView.setText(getString(R.string.static_total_cost)
		                + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
		
		Vector<HashMap<String, String>> purchaseRecords = purchaseDatabase.purchaseReport(fromButton.getText()
		                .toString(), toButton.getText().toString(),
		                categorySpinner.getSelectedItem().toString(), type);
		
		if (purchaseRecords != null) {
			numbers = new String[purchaseRecords.size()];
			names = new String[purchaseRecords.size()];
			totals = new String[purchaseRecords.size()];
			costs = new String[purchaseRecords.size()];
			prices = new String[purchaseRecords.size()];
			safetyStocks = new String[purchaseRecords.size()];
			rowCategories = new String[purchaseRecords.size()];
			quantities = new String[purchaseRecords.size()];
			createdDates = new String[purchaseRecords.size()];
			invoices = new String[purchaseRecords.size()];
			suppliers = new String[purchaseRecords.size()];
			notes = new String[purchaseRecords.size()];
			types = new String[purchaseRecords.size()];
			picPaths = new String[purchaseRecords.size()];
			
			// Every row must hold each key read below; a missing key makes toString throw. The
			// total must parse as a double.
			for (int i = 0; i < purchaseRecords.size(); i++) {
				HashMap<String, String> record = purchaseRecords.get(i);
				names[i] = record.get("name").toString();
				numbers[i] = record.get("number").toString();
				totals[i] = record.get("total").toString();
				costs[i] = record.get("cost").toString();
				prices[i] = record.get("price").toString();
				safetyStocks[i] = record.get("safetyStock").toString();
				rowCategories[i] = record.get("category").toString();
				quantities[i] = record.get("qty").toString();
				createdDates[i] = record.get("createdDate").toString();
				invoices[i] = record.get("invoice").toString();
				suppliers[i] = record.get("supplier").toString();
				notes[i] = record.get("note").toString();
				types[i] = record.get("type").toString();
				picPaths[i] = record.get("picPath").toString();
				
				// The grand total is the plain sum of the row totals; rows of 12.50 and 7.25 give
				// 19.75, which is then rounded and shown in the chosen currency.
				grandTotal += Double.parseDouble(totals[i]);
				recordCount++;
			}
			
			isFound = true;
			recordCountView.setText(getString(R.string.sub_title) + " " + recordCount);
			totalView.setText(getString(R.string.static_total_cost)
			                + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(grandTotal))));
			
			// The adapter has no data of its own and reads the arrays just filled, so it is built
			// only after they are ready.
			setListAdapter(new PurchaseAdapter(this));
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// An empty picPath means the row has no picture, and the tap is ignored.
					if (!picPaths[position].equals("")) {
						Intent intent = new Intent();
						intent.setClass(Report_Purchase.this, Picture_View.class);
						intent.putExtra("picture", picPaths[position]);
						startActivity(intent);
					}
				}
			});
		} else {
			// Clearing the adapter removes the rows of any earlier query.
			setListAdapter(null);
			Toast.makeText(this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
		}
		
		return isFound;
	}
	
	/**
	 * Takes the picked date as the From date. DatePicker months start at 0, hence month + 1.
	 */
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		public final void onDateSet(DatePicker view, int year, int month, int day) {
			fromButton.setText(FormatUtils.normalizeDate((month + 1) + "/" + (day) + "/" + year, "MM/dd/yyyy"));
			
			// Compares the dates as yyyyMMdd strings, whose text order matches date order. If From
			// is the 15th and To is the 10th of the same month, From sorts higher and To is moved
			// up to equal From.
			if (FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd").compareTo(
			                FormatUtils.reformatDate(toButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")) > 0) {
				toButton.setText(fromButton.getText().toString());
			}
		}
	};
	
	/**
	 * Takes the picked date as the To date. If it falls before From, From is moved back to match,
	 * so the range never runs backwards.
	 */
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		public final void onDateSet(DatePicker view, int year, int month, int day) {
			toButton.setText(FormatUtils.normalizeDate((month + 1) + "/" + (day) + "/" + year, "MM/dd/yyyy"));
			
			if (FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd").compareTo(
			                FormatUtils.reformatDate(toButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")) > 0) {
				fromButton.setText(toButton.getText().toString());
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_purchase);
		setTitle(getResources().getString(R.string.report_main_purchase));
		
		adView = (AdView) findViewById(R.id.adView);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		purchaseDatabase = new DbAdapter(this);
		purchaseDatabase.open();
		
		fromButton = (Button) findViewById(R.id.from);
		toButton = (Button) findViewById(R.id.to);
		purchaseRadio = (RadioButton) findViewById(R.id.purchase);
		purchaseReturnRadio = (RadioButton) findViewById(R.id.purchase_return);
		categorySpinner = (Spinner) findViewById(R.id.spinner1);
		totalView = (TextView) findViewById(R.id.total);
		recordCountView = (TextView) findViewById(R.id.totalProfit);
		searchButton = (Button) findViewById(R.id.search);
		
		Bundle bundle = getIntent().getExtras();
		calendar = Calendar.getInstance();
		
		// When extras are present, getInt returns 0 for a missing key, so a bundle without
		// currentMonth gives January.
		if (bundle != null && bundle.getInt("currentMonth") >= 0) {
			// The day is set to 1 before the month is changed. On the 31st, moving to a shorter
			// month would otherwise roll into the following month.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, bundle.getInt("currentMonth"));
			fromButton.setText(FormatUtils.normalizeDate(
			                calendar.get(Calendar.MONTH) + 1 + "/01/" + calendar.get(Calendar.YEAR),
			                "MM/dd/yyyy"));
			// getActualMaximum gives the last day of that month, so February in a non-leap year
			// yields 02/28 and the range covers the whole month.
			toButton.setText(FormatUtils.normalizeDate(
			                calendar.get(Calendar.MONTH) + 1 + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
			                                + "/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
		} else {
			// Calendar.MONTH starts at 0, so month - 1 used as a display month is two months back.
			// In June (MONTH 5) From becomes 4/01, April 1. From January to March, From is the 1st
			// of the current month.
			if (calendar.get(Calendar.MONTH) > Calendar.MARCH) {
				fromButton.setText(FormatUtils.normalizeDate(
				                (calendar.get(Calendar.MONTH) - 1) + "/01/" + calendar.get(Calendar.YEAR),
				                "MM/dd/yyyy"));
			} else {
				fromButton.setText(FormatUtils.normalizeDate(calendar.get(Calendar.MONTH) + 1 + "/01/"
				                + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			}
			
			// Without a month in the extras, the range always ends today.
			toButton.setText(FormatUtils.formatDate(calendar.getTime(), "MM/dd/yyyy"));
		}
		
		preferences = getSharedPreferences("Preference", MODE_PRIVATE);
		currency = preferences.getString("currency", "");
		
		// An empty stored currency keeps the locale's default currency for all amounts.
		if (!currency.equals("")) {
			Currency defaultCurrency = Currency.getInstance(currency);
			currencyFormat.setCurrency(defaultCurrency);
		}
		
		// Categories must be loaded first, because loadRecords reads the spinner's selected item.
		loadCategories();
		loadRecords();
		
		fromButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Dialog ids 0 and 1 match the cases in onCreateDialog.
				showDialog(0);
			}
		});
		
		toButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				showDialog(1);
			}
		});
		
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadRecords();
			}
			
			public final void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				loadRecords();
			}
		});
	}
	
	/**
	 * Both pickers open on the date held in calendar, which is the 1st of the requested month when
	 * one was passed in and the current date otherwise. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = new DatePickerDialog(this, fromDateListener, calendar.get(Calendar.YEAR),
			                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 1:
			dialog = new DatePickerDialog(this, toDateListener, calendar.get(Calendar.YEAR),
			                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Builds the list rows from the outer activity's parallel arrays. The row count is the length
	 * of names, and each array must have that length.
	 */
	private final class PurchaseAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public PurchaseAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public final int getCount() {
			return names.length;
		}
		
		/**
		 * Returns the position itself; row data is read from the arrays instead.
		 */
		public final Object getItem(int position) {
			return position;
		}
		
		public final long getItemId(int position) {
			return position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// New rows are inflated once and their child views cached in a ViewHolder tag.
			// Recycled rows reuse that holder and skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.report_purchase_innerlist, null);
				holder.supplierView = (TextView) convertView.findViewById(R.id.supplier);
				holder.invoiceView = (TextView) convertView.findViewById(R.id.invoice);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.categoryView = (TextView) convertView.findViewById(R.id.category);
				holder.costView = (TextView) convertView.findViewById(R.id.cost);
				holder.priceView = (TextView) convertView.findViewById(R.id.price);
				holder.quantityView = (TextView) convertView.findViewById(R.id.quantity);
				holder.totalView = (TextView) convertView.findViewById(R.id.total);
				holder.safetyQuantityView = (TextView) convertView.findViewById(R.id.safetyquantity);
				holder.noteView = (TextView) convertView.findViewById(R.id.note);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Visibility is set in both branches because a recycled row may have hidden the field
			// for an earlier item.
			if (suppliers[position].equals("")) {
				holder.supplierView.setVisibility(View.GONE);
			} else {
				holder.supplierView.setVisibility(View.VISIBLE);
				holder.supplierView.setText(getString(R.string.purchase_supplier) + ": " + suppliers[position]);
			}
			
			holder.invoiceView.setText(getString(R.string.purchase_order) + ": " + invoices[position]);
			
			// Type "0" rows get the bracketed purchased label. Every other type is shown as a
			// return.
			if (types[position].equals("0")) {
				holder.titleView.setText("[" + getString(R.string.purchase_inner_purchased_qty) + "] "
				                + numbers[position] + " - " + names[position]);
			} else {
				holder.titleView.setText("(" + getString(R.string.register_return_short) + ") " + numbers[position]
				                + " - " + names[position]);
			}
			
			holder.categoryView.setText(getResources().getString(R.string.purchase_inner_cat) + ": "
			                + rowCategories[position]);
			holder.quantityView.setText(getString(R.string.purchase_quantity) + ": " + quantities[position]);
			holder.safetyQuantityView.setText(getString(R.string.purchase_safetyQuantity) + ": "
			                + safetyStocks[position]);
			// Cost, price and total must parse as doubles; they are formatted with the currency
			// chosen in onCreate.
			holder.costView.setText(getString(R.string.purchase_unit_cost) + ": "
			                + currencyFormat.format(Double.parseDouble(costs[position])));
			holder.priceView.setText(getString(R.string.purchase_unit_price) + ": "
			                + currencyFormat.format(Double.parseDouble(prices[position])));
			holder.totalView.setText(getResources().getString(R.string.register_total) + ": "
			                + currencyFormat.format(Double.parseDouble(totals[position])));
			
			if (notes[position].equals("")) {
				holder.noteView.setVisibility(View.GONE);
			} else {
				holder.noteView.setVisibility(View.VISIBLE);
				holder.noteView.setText(getString(R.string.note) + ": " + notes[position]);
			}
			
			holder.dateView.setText(createdDates[position]);
			
			return convertView;
		}
	}
	
	/**
	 * Holds one row's child views, so they are looked up only when the row is first inflated.
	 */
	public final class ViewHolder {
		public TextView supplierView;
		public TextView invoiceView;
		public TextView titleView;
		public TextView categoryView;
		public TextView costView;
		public TextView priceView;
		public TextView quantityView;
		public TextView totalView;
		public TextView safetyQuantityView;
		public TextView noteView;
		public TextView dateView;
	}
	
	/**
	 * Releases the ad view and closes the database opened in onCreate, before the superclass call.
	 */
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		if (purchaseDatabase != null) {
			purchaseDatabase.close();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Pauses the ad while the activity is hidden. onResume resumes it after the superclass call.
	 */
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
	}
}
