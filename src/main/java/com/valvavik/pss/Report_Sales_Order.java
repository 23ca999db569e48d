/*
 * Shows a filterable list of sales invoices, with the invoice count and the sum of their totals
 * and profits, and opens a detail screen when a row is tapped. onCreate wires the views, picks the
 * starting date range from the launching intent, applies the stored currency, fills the invoice
 * auto-complete and the buyer spinner, then calls loadReport. loadReport runs the query with the
 * current date, invoice and buyer filters and refills five parallel arrays. OrderListAdapter and
 * the row click listener read those arrays. The spinner listener and the search button rerun
 * loadReport.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

/**
 * Sales invoice report
 *
 */
public class Report_Sales_Order extends ListActivity {
	private ArrayAdapter<String> buyerAdapter;
	private ArrayList<String> buyerList;
	/**
	 * Holds every invoice number from InvoiceInfo for the auto-complete input; filled once in
	 * onCreate.
	 */
	private ArrayList<String> invoiceList = new ArrayList<String>();
	private SharedPreferences preferences;
	private String currency;
	private Button fromButton, toButton, searchButton, addButton;
	private Spinner buyerSpinner;
	private AutoCompleteTextView invoiceInput;
	private DbAdapter database;
	private Bundle extras;
	private Cursor cursor;
	private Calendar calendar;
	
	/**
	 * Parallel arrays: index i of each array describes the same invoice row. loadReport replaces
	 * all five together before it sets a new adapter, so the adapter never sees arrays of
	 * different lengths.
	 */
	private String[] invoiceNumbers;
	private String[] totals;
	private String[] buyerNames;
	private String[] profits;
	private String[] creationDates;
	/**
	 * Uses the device locale's currency unless onCreate finds a stored currency code.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	private TextView totalView, profitView, totalQuantityView;
	
	private AdView adView;
	
	/**
	 * Keeps from no later than to: when the chosen from date passes the to date, to is moved up to
	 * match it.
	 */
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {	
			fromButton.setText(FormatUtils.normalizeDate((month+1) + "/" + day + "/" + year, "MM/dd/yyyy"));
			// Both dates are turned into yyyyMMdd because MM/dd/yyyy strings do not sort by date
			// across years. For example, 12/01 of one year sorts after 01/05 of the next as text,
			// but 20xx1201 sorts before the next year's 01/05.
			if(FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd").compareTo(FormatUtils.reformatDate(toButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")) > 0) 
				toButton.setText((fromButton.getText().toString()));				
		}
	};
	
	/**
	 * Mirror of fromDateListener: a to date earlier than from pulls from back to the same day.
	 */
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		
		public void onDateSet(DatePicker view, int year, int month, int day) {
			toButton.setText(FormatUtils.normalizeDate((month+1) + "/" + day + "/" + year, "MM/dd/yyyy"));						
			if(FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd").compareTo(FormatUtils.reformatDate(toButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")) > 0) 
				fromButton.setText((toButton.getText().toString()));				
		}
	};
		
	/**
	 * Reruns the report with the current filters and returns true only when the database returned
	 * rows. The buyer filter passes the spinner text as is, so the first entry sends the literal
	 * "All".
	 */
	final boolean loadReport() {
		boolean flag = false;
		double total = 0, profit = 0;
		int totalQuantity = 0;
		
		// The labels are reset to zero first, so they read zero when the query comes back empty.
		this.totalQuantityView.setText(getString(R.string.sub_title) + " 0");
		this.totalView.setText(getString(R.string.static_total) + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
		this.profitView.setText(getString(R.string.static_profit) + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
		Vector<HashMap<String, String>> v = database.invoiceReport(
			fromButton.getText().toString(),
			toButton.getText().toString(),
			invoiceInput.getText().toString(),
			buyerSpinner.getSelectedItem().toString()		
		);
		
		// A null result clears the list and shows a toast. Any other result rebuilds the arrays
		// and the totals.
		if (v != null) {			
			this.invoiceNumbers = new String[v.size()];
			this.totals = new String[v.size()];
			this.buyerNames = new String[v.size()];
			this.profits = new String[v.size()];
			this.creationDates = new String[v.size()];
	
			for (int i = 0; i < v.size(); i++) {
				HashMap<String, String> map = v.get(i);
				this.invoiceNumbers[i] = map.get("number").toString();
				this.totals[i] = map.get("total").toString();
				this.buyerNames[i] = map.get("buyer").toString();
				this.profits[i] = map.get("profit").toString();
				this.creationDates[i] = map.get("creationDate").toString();
				
				// Totals and profits are stored as strings and summed as doubles. Text that does
				// not parse throws NumberFormatException and stops the load.
				total+= Double.parseDouble(this.totals[i]);
				profit += Double.parseDouble(this.profits[i]);
				totalQuantity++;
			}

			this.totalQuantityView.setText(getString(R.string.sub_title) + " " + totalQuantity);
			this.totalView.setText(getString(R.string.static_total) + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(total))));
			this.profitView.setText(getString(R.string.static_profit) + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(profit))));
			
			// A new adapter is built on each load, and it reads the arrays that were just
			// replaced.
			setListAdapter(new OrderListAdapter(this));
			
			ListView lv = (ListView)findViewById(android.R.id.list);
			lv.setSelector(R.drawable.list_selector);
					
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {					
					Intent intent = new Intent(Report_Sales_Order.this, Report_Sales_Order_Detail.class);
					
					// The id can be used as an array index because OrderListAdapter.getItemId
					// returns the position.
					intent.putExtra("invoice", invoiceNumbers[(int)id]);
					
					startActivity(intent);
				}
			});
						
			flag = true;
		} else {
			setListAdapter(null);
			Toast.makeText(Report_Sales_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
		}
		
		return flag;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_sales_order);
		
		setTitle(getResources().getString(R.string.report_main_sales_invoice));
		
		// Enable ads
		adView = (AdView) this.findViewById(R.id.adView);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		this.database = new DbAdapter(this);
		this.database.open();
		
		this.fromButton = (Button)this.findViewById(R.id.from);
		this.toButton = (Button)this.findViewById(R.id.to);	
		this.buyerSpinner = (Spinner)this.findViewById(R.id.buyer);		
		this.invoiceInput = (AutoCompleteTextView)this.findViewById(R.id.invoice);
		this.totalView = (TextView)this.findViewById(R.id.total);		
		this.totalView.setVisibility(View.VISIBLE);		
		this.profitView = (TextView)this.findViewById(R.id.profit);		
		this.profitView.setVisibility(View.VISIBLE);
		this.totalQuantityView = (TextView)this.findViewById(R.id.totalQuantity);
					
		this.searchButton = (Button)this.findViewById(R.id.search);
		this.addButton = (Button)this.findViewById(R.id.add);	
		this.addButton.setText(getString(R.string.register_add_order));
		
		// With no extras, or an empty "page" extra, the range is computed from today. "Home"
		// selects a whole month given by "currentMonth". Any other page supplies its own "from"
		// and "to" strings.
		this.extras = getIntent().getExtras();
		this.calendar = Calendar.getInstance();
				
		// determine the start and end date
		if (this.extras == null || this.extras.getString("page").equals("")) {				
			// Calendar.MONTH is zero-based. For example, in June MONTH is 5, which is greater than
			// MARCH (2), so from becomes month 4, the 1st. In February MONTH is 1, so from becomes
			// month 2, the 1st.
			if(calendar.get(Calendar.MONTH) > Calendar.MARCH) 
				this.fromButton.setText(FormatUtils.normalizeDate(((calendar.get(Calendar.MONTH) - 1)) + "/01/" + this.calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			else
				this.fromButton.setText(FormatUtils.normalizeDate(((calendar.get(Calendar.MONTH) + 1)) + "/01/" + this.calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			
			// The to date is today in either case.
			this.toButton.setText(FormatUtils.formatDate(this.calendar.getTime(), "MM/dd/yyyy"));
		} else if (this.extras.getString("page").equals("Home")) {				
			this.calendar.set(Calendar.DAY_OF_MONTH, 1);
			// The day is set to 1 before the month so the later getActualMaximum measures the
			// chosen month. currentMonth is zero-based, as the +1 below shows.
			this.calendar.set(Calendar.MONTH, this.extras.getInt("currentMonth"));
			
			this.fromButton.setText(FormatUtils.normalizeDate(((calendar.get(Calendar.MONTH) + 1)) + "/01/" + this.calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			// getActualMaximum gives the last day of that month, for example 30 for month 6, so
			// the range covers the whole month.
			this.toButton.setText(FormatUtils.normalizeDate(((calendar.get(Calendar.MONTH) + 1)) + "/" + this.calendar.getActualMaximum(Calendar.DATE) + "/" + this.calendar.get(Calendar.YEAR), "MM/dd/yyyy"));									
		} else {
			this.fromButton.setText(this.extras.getString("from"));
			this.toButton.setText(this.extras.getString("to"));	
		}
				
		// get currency
		this.preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
    	// An empty string means no stored currency, so the locale default is kept. A code that
    	// Currency.getInstance does not know makes it throw IllegalArgumentException.
    	this.currency = this.preferences.getString("currency", "");
    	
    	// set currency
        if (!this.currency.equals("")) {
        	Currency c = Currency.getInstance(this.currency);
        	
        	currencyFormat.setCurrency(c);
        }
		
        // display all invoice numbers in auto complete
		this.cursor = this.database.database.rawQuery("Select invoice from InvoiceInfo order by invoice", null);
		// The activity manages this cursor's lifecycle. The field is reassigned below, and each
		// cursor is registered separately.
		startManagingCursor(this.cursor);
        if(this.cursor != null && this.cursor.getCount() > 0) {
        	for(this.cursor.moveToFirst(); !this.cursor.isAfterLast(); this.cursor.moveToNext())
            	this.invoiceList.add(this.cursor.getString(this.cursor.getColumnIndex("invoice")));
        	
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, this.invoiceList);
            this.invoiceInput.setAdapter(adapter);   
        }
        
        // list the buyer names
    	this.cursor = this.database.query(
    		"select distinct InvoiceInfo.buyer from register,InvoiceInfo where register.invoice = InvoiceInfo.invoice order by InvoiceInfo.buyer"
    	);
		startManagingCursor(this.cursor);		
		this.buyerList = new ArrayList<String>();
		// Index 0 is the "All" entry, and the spinner starts on it. The query lists only buyers
		// whose invoices have at least one register line.
		this.buyerList.add("All");
		
		if(this.cursor != null && this.cursor.getCount() > 0) {
        	for(this.cursor.moveToFirst(); !this.cursor.isAfterLast(); this.cursor.moveToNext()) 
            	this.buyerList.add(this.cursor.getString(this.cursor.getColumnIndex("buyer")));                               				
        } 	            
        
        // The same layout serves both the closed spinner and its drop-down rows.
        this.buyerAdapter = new ArrayAdapter<String> (this, R.layout.myspinner, this.buyerList);		
        this.buyerAdapter.setDropDownViewResource(R.layout.myspinner);		
		this.buyerSpinner.setAdapter(this.buyerAdapter);
		this.buyerSpinner.setSelection(0);
		        
        // load report
		this.loadReport();
																		
		// Any buyer change reloads the report at once. Date changes take effect only through the
		// search button.
		this.buyerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				loadReport();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}			
		});			
		
		// The dialog ids 0 and 1 must match the cases in onCreateDialog.
		this.fromButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(0);
			}
		});
		
		this.toButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(1);
			}
		});
		
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadReport();
			}
		});

		this.addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// This activity is finished before the order screen starts, so returning from that
				// screen does not come back to this report.
				finish();	
				
				Intent i = new Intent(Report_Sales_Order.this, Sales_Order.class);						
				
				startActivity(i);	
			}
		});
	}
								
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The picker opens on the calendar field's date. That is today, or the 1st of the chosen
		// month on the Home path. Unknown ids return null.
		switch (id) {
			case 0:
				dialog = new DatePickerDialog(this, this.fromDateListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
				break;
				
			case 1:
				dialog = new DatePickerDialog(this, this.toDateListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
		}	
		
		return dialog;
	}
	
	/**
	 * Row adapter over the parallel arrays. Positions index them directly, so it must be used only
	 * after loadReport has filled them.
	 */
	private final class OrderListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public OrderListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the number of invoices.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public final int getCount() {
			// The row count follows invoiceNumbers, and the other arrays have the same length.
			return invoiceNumbers.length;
		}

		/**
		 * Since the data comes from an array, just returning the index is sufficient to get at the data.
		 * If we were using a more complex data structure, we would return whatever object represents one row
		 * in the list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public final Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			OrderRowHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need to reinflate it.
			// We only inflate a new View when the convertView supplied by ListView is null.
			if (convertView == null) {
				// Rows are inflated without a parent, and the ListView attaches them itself.
				convertView = this.mInflater.inflate(R.layout.report_purchase_sales_order_innerlist, null);

				// Creates a ViewHolder and store references to the row's text views.
				holder = new OrderRowHolder();
				holder.invoiceText= (TextView)convertView.findViewById(R.id.invoice);
				holder.totalText = (TextView)convertView.findViewById(R.id.total);
				holder.buyerText = (TextView)convertView.findViewById(R.id.buyer);
				holder.profitText = (TextView)convertView.findViewById(R.id.profit);
				holder.dateText = (TextView)convertView.findViewById(R.id.date);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the text views.
				holder = (OrderRowHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.invoiceText.setText(getResources().getString(R.string.register_invoice) + ":" + invoiceNumbers[position]);
			// The stored total is parsed and then formatted with the activity's currency, so a
			// stored currency preference also shows on each row.
			holder.totalText.setText(getResources().getString(R.string.register_total) + ": " + currencyFormat.format(Double.parseDouble(totals[position])));
			holder.profitText.setText(getResources().getString(R.string.register_profit) + ": " + currencyFormat.format(Double.parseDouble(profits[position])));
			
			// Rows are reused, so a row with a buyer shows the buyer view that an earlier row hid.
			if (buyerNames[position].equals("")) 
				holder.buyerText.setVisibility(View.GONE);
			else {
				holder.buyerText.setVisibility(View.VISIBLE);
				holder.buyerText.setText(getString(R.string.register_buyer) + ": " + buyerNames[position]);
			}
			
			holder.dateText.setText(creationDates[position]);

			return convertView;
		}
	}

	/**
	 * The holder for each row.
	 *
	 */
	public final class OrderRowHolder {
		public TextView invoiceText, totalText, buyerText, profitText, dateText;
	}
	
	/**
	 * Releases the ad view and the database connection before the superclass teardown.
	 */
	protected void onDestroy() {
		if(this.adView != null) 
			this.adView.destroy();
		
		if(this.database != null) 
			this.database.close();
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is handled here: it closes the database
		// and finishes. Other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.database.close();
			
			finish();
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Pauses the ad before the activity pauses, and onResume resumes it after the activity
	 * resumes.
	 */
	public void onPause() {
		if(this.adView != null) 
			this.adView.pause();
		
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();
		
		if(this.adView != null) 
			this.adView.resume();
	}
}
