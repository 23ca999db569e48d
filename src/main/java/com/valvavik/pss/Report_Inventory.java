/*
 * Lists the inventory rows returned by DbAdapter.inventoryReport, filtered by a category spinner,
 * a check box and a to-date button, with a record count and a total cost above the list. onCreate
 * opens the database, picks the default to-date, sets the currency from the "currency" preference,
 * fills the spinner and then calls refresh. Each change of spinner, check box or date, and each
 * press of the search button, calls refresh again. refresh rebuilds a set of parallel String
 * arrays, one per report column and indexed by row, and installs a new InventoryAdapter that reads
 * them by position. The database is closed on the first back key press or in onDestroy.
 */
package com.valvavik.pss;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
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

 // VIEW INVENTORY REPORT WITH FILTERS
public class Report_Inventory extends ListActivity {

	private AdView adView;

	private String currencyCode;
	private DbAdapter inventoryDatabase;
	private Spinner categorySpinner;
	private Button searchButton;
	private CheckBox filterCheckBox;
	private Calendar calendar;
	private Button toDateButton;
	private TextView recordCountView;

	private TextView totalCostView;
	private Bundle extras;
	/**
	 * All the String arrays below share one index per report row and are replaced together by
	 * refresh; InventoryAdapter reads them by the same position.
	 */
	private String[] barcodes;
	private String[] suppliers;
	private String[] totalsCostText;
	private String[] categories;
	private String[] purchasedText;
	private String[] itemNames;
	private String[] safetyStockText;
	private String[] inventories;
	private String[] returnedText;
	private String[] saleReturnedText;
	private String[] unitCosts;
	private String[] salesText;
	/**
	 * Holds "All" at index 0 followed by the category names; the selected entry's text is what
	 * refresh passes to inventoryReport.
	 */
	public ArrayList<CharSequence> categoryList = new ArrayList<CharSequence>();
	/**
	 * Uses the default locale's currency unless onCreate finds a "currency" preference.
	 */
	private NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
	private SharedPreferences preferences;

	// SET DATE TO TEXTBUTTON
	private DatePickerDialog.OnDateSetListener setDate = new DatePickerDialog.OnDateSetListener() {

		public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// monthOfYear counts from 0, so the picker's third month arrives as 2 and is written
			// as 3 before normalizeDate applies the MM/dd/yyyy pattern.
			toDateButton.setText(FormatUtils.normalizeDate(monthOfYear + 1 + "/" + dayOfMonth + "/" + year, "MM/dd/yyyy"));
			// Reruns the report so the list follows the newly picked to-date.
			refresh();
		}
	};

	// LOAD CATEGORIES TO SPINNER
	@SuppressWarnings("deprecation")
	private void loadCategories() {

		// "All" is added before the categories from the cursor, so it is always index 0, which
		// setSelection(0) picks by default.
		Cursor cursorObj = inventoryDatabase.getCategories();
		categoryList.add("All");
		// Lets the activity manage the cursor's lifecycle instead of closing it here.
		startManagingCursor(cursorObj);

		if (cursorObj != null && cursorObj.getCount() > 0) {
			cursorObj.moveToFirst();

			while (!cursorObj.isAfterLast()) {
				// categoryList is never cleared, so this method is only meant to run once, from
				// onCreate.
				categoryList.add(cursorObj.getString(cursorObj.getColumnIndex("category_name")));
				cursorObj.moveToNext();
			}
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.myspinner, categoryList);
		adapter.setDropDownViewResource(R.layout.myspinner);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setSelection(0);
	}

	// REFRESH DATA
	final void refresh() {

		// Count and total are reset to zero first, so when the report comes back null the views do
		// not keep the previous figures.
		double total = 0.0d;
		recordCountView.setText(getString(R.string.sub_title) + " 0");
		totalCostView.setText(getString(R.string.static_total_cost) + currencyFormatter.format(FormatUtils.roundCurrency("0.0")));
		// Filters by the spinner's text ("All" or a category name), the check box state and the
		// to-date exactly as shown on the button.
		Vector<HashMap<String, String>> inventoryReport = inventoryDatabase.inventoryReport(categorySpinner.getSelectedItem().toString(), filterCheckBox.isChecked(), toDateButton.getText().toString());

		// A null report is the no-record case; an empty one instead goes through this branch with
		// count 0 and an empty list, and shows no toast.
		if (inventoryReport != null) {

			// INITIALIZE ARRAY SIZE
			barcodes = new String[inventoryReport.size()];
			itemNames = new String[inventoryReport.size()];
			purchasedText = new String[inventoryReport.size()];
			returnedText = new String[inventoryReport.size()];
			salesText = new String[inventoryReport.size()];
			saleReturnedText = new String[inventoryReport.size()];
			unitCosts = new String[inventoryReport.size()];
			totalsCostText = new String[inventoryReport.size()];
			inventories = new String[inventoryReport.size()];
			safetyStockText = new String[inventoryReport.size()];
			categories = new String[inventoryReport.size()];
			suppliers = new String[inventoryReport.size()];
			int count = 0;

			// ADD VALUES TO ARRAY
			for (int i = 0; i < inventoryReport.size(); i++) {

				HashMap<String, String> hashMap = inventoryReport.get(i);

				itemNames[i] = hashMap.get("name").toString();
				barcodes[i] = hashMap.get("number").toString();
				purchasedText[i] = hashMap.get("purchased").toString();
				returnedText[i] = hashMap.get("returned").toString();
				salesText[i] = hashMap.get("sold").toString();
				saleReturnedText[i] = hashMap.get("soldReturned").toString();
				unitCosts[i] = hashMap.get("unit_cost").toString();
				totalsCostText[i] = hashMap.get("total_cost").toString();
				inventories[i] = hashMap.get("inventory").toString();
				safetyStockText[i] = hashMap.get("safetyStock").toString();
				categories[i] = hashMap.get("category").toString();
				suppliers[i] = hashMap.get("supplier").toString();
				// Each row's total_cost must parse as a number; e.g. rows of 12.5 and 7.25 give
				// 19.75, which is passed through roundCurrency as a string before formatting.
				total += Double.parseDouble(totalsCostText[i]);
				count++;
			}

			// SHOW TOTALS
			recordCountView.setText(getString(R.string.sub_title) + " " + count);
			totalCostView.setText(getString(R.string.static_total_cost) + currencyFormatter.format(FormatUtils.roundCurrency(String.valueOf(total))));

			// SET LIST ADAPTER
			setListAdapter(new InventoryAdapter(this));

			// SET LISTVIEW ROW SELECTOR
			((ListView) findViewById(android.R.id.list)).setSelector(R.drawable.list_selector);

		} else {
			// Clears the list so rows from an earlier, wider filter are not left on screen.
			setListAdapter(null);
			Toast.makeText(Report_Inventory.this, getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// INITIALIZE COMPONENTS
		setContentView(R.layout.report_inventory);
		setTitle(getResources().getString(R.string.inventory));
		adView = (AdView) findViewById(R.id.adView);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The database must be open before loadCategories and refresh below query it.
		inventoryDatabase = new DbAdapter(this);
		inventoryDatabase.open();
		toDateButton = (Button) findViewById(R.id.to);
		filterCheckBox = (CheckBox) findViewById(R.id.check);
		categorySpinner = (Spinner) findViewById(R.id.spinner1);
		searchButton = (Button) findViewById(R.id.search);
		totalCostView = (TextView) findViewById(R.id.total);
		recordCountView = (TextView) findViewById(R.id.available);
		extras = getIntent().getExtras();
		calendar = Calendar.getInstance();

		/*
		 * IF A MONTH IS PASSED DEFAULT TODATE IS THE LAST DAY OF THAT MONTH, OTHERWISE DEFAULT TODATE IS TODAY
		 */
		if ((extras != null) && (extras.getInt("currentMonth") >= 0)) {

			// The day is set to 1 before the month so that a late current day cannot roll the date
			// into the following month, e.g. day 31 with a 30-day target month.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, extras.getInt("currentMonth"));
			// getActualMaximum gives the last day of the chosen month in the current year; month
			// index 1 yields 28 or 29 depending on the year.
			toDateButton.setText(FormatUtils.normalizeDate(calendar.get(Calendar.MONTH) + 1 + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
		} else {
			toDateButton.setText(FormatUtils.formatDate(calendar.getTime(), "MM/dd/yyyy"));
		}

		// GET CURRENCY OBJECT
		preferences = getSharedPreferences("Preference", MODE_PRIVATE);
		currencyCode = preferences.getString("currency", "");

		// An empty preference keeps the locale's currency; a code that Currency does not know
		// makes getInstance throw IllegalArgumentException.
		if (!currencyCode.equals("")) {
			Currency currency = Currency.getInstance(currencyCode);
			currencyFormatter.setCurrency(currency);
		}

		// Categories must be loaded before refresh, which reads the spinner's selected item; with
		// no adapter that item would be null.
		loadCategories();
		refresh();

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public final void onItemSelected(AdapterView<?> adapterView, View view, int arg2, long arg3) {
				refresh();
			}

			public final void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				refresh();
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {
				// Opens the date picker through onCreateDialog with id 0.
				showDialog(0);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {
				refresh();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case 0:
			// The picker starts from calendar, which onCreate set to either the first day of the
			// passed month or today, not from the button text.
			dialog = new DatePickerDialog(this, setDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}

		// Any id other than 0 returns null.
		return dialog;
	}

	@Override
	protected void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}

		if (inventoryDatabase != null) {
			inventoryDatabase.close();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back key event closes the database and finishes; returning true consumes
		// it, and repeated events go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			inventoryDatabase.close();
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {

		// The ad is paused before super.onPause and resumed after super.onResume.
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

	// LIST ADAPTER
	private final class InventoryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public InventoryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The row count comes from itemNames, which refresh always fills before installing this
		 * adapter.
		 */
		public final int getCount() {
			return itemNames.length;
		}

		/**
		 * Returns the position itself rather than row data; callers read the parallel arrays by
		 * that index.
		 */
		public final Object getItem(int position) {
			return position;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Inflates and caches the row's views only when no recycled row is offered; otherwise
			// the holder stored in the tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.report_inventory_innerlist, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.inventory = (TextView) convertView.findViewById(R.id.inventory);
				holder.safetyStock = (TextView) convertView.findViewById(R.id.safetyStock);
				holder.total = (TextView) convertView.findViewById(R.id.total);
				holder.unitCost = (TextView) convertView.findViewById(R.id.unitCost);
				holder.purchased = (TextView) convertView.findViewById(R.id.purchased);
				holder.returned = (TextView) convertView.findViewById(R.id.returned);
				holder.sold = (TextView) convertView.findViewById(R.id.sold);
				holder.soldReturned = (TextView) convertView.findViewById(R.id.soldReturned);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.supplier = (TextView) convertView.findViewById(R.id.supplier);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(barcodes[position] + " - " + itemNames[position]);
			holder.category.setText(getString(R.string.purchase_inner_cat) + ": " + categories[position]);
			holder.inventory.setText(getString(R.string.purchase_available_qty) + ": " + inventories[position]);
			holder.safetyStock.setText(getString(R.string.purchase_safetyQuantity) + ": " + safetyStockText[position]);
			// Unit cost and total are stored as text and parsed to doubles here so the currency
			// formatter can apply the symbol and decimals.
			holder.unitCost.setText(getString(R.string.purchase_unit_cost) + ": " + currencyFormatter.format(Double.parseDouble(unitCosts[position])));
			holder.total.setText(getString(R.string.register_total) + ": " + currencyFormatter.format(Double.parseDouble(totalsCostText[position])));
			holder.purchased.setText(getString(R.string.purchase_inner_purchased_qty) + ": " + purchasedText[position]);
			holder.returned.setText(getString(R.string.register_return_short) + ": " + returnedText[position]);
			holder.sold.setText(getString(R.string.register_sold) + ": " + salesText[position]);
			holder.soldReturned.setText(getString(R.string.register_return_short) + ": " + saleReturnedText[position]);

			// SET TEXTCOLOR IF INVENTORY IS <= SAFETYSTOCK
			if (Double.parseDouble(inventories[position]) <= Double.parseDouble(safetyStockText[position])) {
				holder.inventory.setTextColor(Color.parseColor("#EA0000"));
			} else {
				// A recycled row gets back the plain color of its other lines.
				holder.inventory.setTextColor(holder.safetyStock.getTextColors());
			}

			// HIDE SUPPLIER IF SUPPLIER IS EMPTY
			if (suppliers[position].equals("")) {
				holder.supplier.setVisibility(View.GONE);
			} else {
				holder.supplier.setVisibility(View.VISIBLE);
				holder.supplier.setText(getString(R.string.purchase_supplier) + ": " + suppliers[position]);
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's text views and is stored as that row's tag, so getView does not look them
	 * up again for a recycled row.
	 */
	public final class ViewHolder {

		public TextView title;
		public TextView inventory;
		public TextView safetyStock;
		public TextView unitCost;
		public TextView total;
		public TextView purchased;
		public TextView returned;
		public TextView sold;
		public TextView soldReturned;
		public TextView category;
		public TextView supplier;
	}
}
