/*
 * Lists purchase orders in a date range, optionally narrowed by an order number and a supplier,
 * with an order count and a grand total. onCreate sets the date buttons, fills the order-number
 * autocomplete and the supplier spinner from the database, and then runs search once. The search
 * button runs search again. search fetches rows from DbAdapter.supplierReport, copies them into
 * four parallel arrays that OrderListAdapter reads by position, and sums the totals. Tapping a row
 * opens Report_Purchase_Order_Detail for that order, and the two date listeners keep the start
 * date no later than the end date.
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

public class Report_Purchase_Order extends ListActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; the back key also closes it.
	 */
	private DbAdapter database;
	
	/**
	 * Reused for both setup queries in onCreate; startManagingCursor ties each cursor to the
	 * activity lifecycle.
	 */
	protected Cursor cursor;
	private Button fromButton;
	private Button toButton;
	private Button searchButton;
	private Button addButton;
	private TextView buyerLabel;
	private Spinner buyerSpinner;
	private TextView numberLabel;
	private AutoCompleteTextView invoiceInput;
	private TextView totalQuantityView;
	private TextView totalView;
	
	private ArrayList<String> buyerList;
	private ArrayAdapter<String> buyerAdapter;
	
	/**
	 * Parallel arrays where index i of each describes the same order. Each successful search
	 * rebuilds them, and OrderListAdapter reads them, so all four must have the same length.
	 */
	private String[] invoiceNumbers;
	private String[] buyerNames;
	private String[] totals;
	private String[] creationDates;
	
	/**
	 * Autocomplete suggestions for invoiceInput, filled once in onCreate from the supplier table.
	 */
	public ArrayList<String> orderNumbers = new ArrayList<String>();
	
	private SharedPreferences preferences;
	private String currencyCode;
	/**
	 * Starts in the device locale's currency; onCreate switches it to the stored currency code
	 * when one is set.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	
	private AdView adView;
	
	/**
	 * Holds the moment onCreate ran; both date pickers open on this date, not on the date shown on
	 * their button.
	 */
	private Calendar calendar;
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	public final class OrderViewHolder {
		public TextView invoiceText;
		public TextView totalText;
		public TextView buyerText;
		public TextView dateText;
	}
	
	private final class OrderListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public OrderListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context); 
		}
		
		/**
		 * The row count comes from invoiceNumbers, so this adapter must only be built after search
		 * has filled the arrays.
		 */
		public final int getCount() {
			return invoiceNumbers.length;
		}
		
		public final Object getItem(int position) {
			return position;
		}
		
		/**
		 * The id equals the position; the click listener in search uses it as an index into
		 * invoiceNumbers.
		 */
		public final long getItemId(int position) {
			return position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {
			OrderViewHolder holder;
			
			// A row is inflated only when no recycled view is offered; recycled views already
			// carry their holder.
			if (convertView == null) {
				holder = new OrderViewHolder();
				convertView = this.inflater.inflate(R.layout.report_purchase_sales_order_innerlist, null);
				
				holder.invoiceText = (TextView)convertView.findViewById(R.id.invoice);
				holder.totalText = (TextView)convertView.findViewById(R.id.total);
				holder.buyerText = (TextView)convertView.findViewById(R.id.buyer);
				holder.dateText = (TextView)convertView.findViewById(R.id.date);
				
				convertView.setTag(holder);
			} else {
				holder = (OrderViewHolder)convertView.getTag();
			}
			
			holder.invoiceText.setText(getResources().getString(R.string.purchase_order)+":"+invoiceNumbers[position]);
			
			// Totals are kept as strings and parsed for each row, for example "12.5" is shown
			// through currencyFormat.
			double total = Double.parseDouble(totals[position]);
			
			holder.totalText.setText(getResources().getString(R.string.register_total)+": "+currencyFormat.format(total));
			
			// Visibility is set in both branches because a recycled row may come from an order
			// that had the opposite case.
			if (buyerNames[position].equals("")) {
				holder.buyerText.setVisibility(View.GONE);
			} else {
				holder.buyerText.setVisibility(View.VISIBLE);
				holder.buyerText.setText(getString(R.string.purchase_supplier)+": "+buyerNames[position]);
			}
			
			holder.dateText.setText(creationDates[position]);
			
			return convertView;
		}
	}
	
    /**
     * Dates live as MM/dd/yyyy text on the buttons and are converted to yyyyMMdd before comparing,
     * so string order matches date order: 12/31/2023 gives 20231231, which sorts before 20240101.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
        	// The picker's month is zero-based, hence +1: March 5, 2024 arrives as (2024, 2, 5)
        	// and becomes "3/5/2024" before normalizeDate.
        	fromButton.setText(FormatUtils.normalizeDate((monthOfYear+1)+"/"+dayOfMonth+"/"+year, "MM/dd/yyyy"));
        	
        	// keep the range ordered: move the end date up to the new start date
        	if (FormatUtils.reformatDate(fromButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd").compareTo(FormatUtils.reformatDate(toButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")) > 0) {
        		toButton.setText(fromButton.getText().toString());
        	}
        }
    };
    
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	toButton.setText(FormatUtils.normalizeDate((monthOfYear+1)+"/"+dayOfMonth+"/"+year, "MM/dd/yyyy"));
        	
        	// keep the range ordered: move the start date back to the new end date
        	if (FormatUtils.reformatDate(fromButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd").compareTo(FormatUtils.reformatDate(toButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")) > 0) {
        		fromButton.setText(toButton.getText().toString());
        	}
        }
    };

	@Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the start-date picker and id 1 the end-date picker, matching the showDialog
        // calls below; any other id yields null.
        switch(id) {
        case 0:
            return new DatePickerDialog(this, fromDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        case 1:
            return new DatePickerDialog(this, toDateListener,  calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_purchase_order);
		
		setTitle(getResources().getString(R.string.report_main_purchase_order));
		
		adView = (AdView)findViewById(R.id.adView);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		this.database = new DbAdapter(this);
		this.database.open();
		
		fromButton = (Button)findViewById(R.id.from);
		toButton = (Button)findViewById(R.id.to);
		buyerLabel = (TextView)findViewById(R.id.l_buyer);
		buyerSpinner = (Spinner)findViewById(R.id.buyer);
		numberLabel = (TextView)findViewById(R.id.l_number);
		
		buyerLabel.setText(getResources().getString(R.string.purchase_supplier));
		numberLabel.setText(getResources().getString(R.string.purchase_order));
		
		invoiceInput = (AutoCompleteTextView)findViewById(R.id.invoice);
		searchButton = (Button)findViewById(R.id.search);
		addButton = (Button)findViewById(R.id.add);
		totalQuantityView = (TextView)findViewById(R.id.totalQuantity);
		totalView = (TextView)findViewById(R.id.total);
		
		totalView.setVisibility(View.VISIBLE);
		
		addButton.setText(getString(R.string.purchase_add_po));
		
		Bundle extras = getIntent().getExtras();
		calendar = Calendar.getInstance();
		// When opened with extras from a page other than Purchase_Browser, the range comes from
		// the caller's "from" and "to" extras.
		if (extras!=null&&!extras.getString("page").equals("Purchase_Browser")) {
			fromButton.setText(extras.getString("from"));
			toButton.setText(extras.getString("to"));
		} else {
			// Calendar.MONTH is zero-based (MARCH is 2). In June (5) the start becomes
			// "4/01/<year>", while in February (1) it becomes "2/01/<year>".
			if (calendar.get(Calendar.MONTH) > Calendar.MARCH) {
				fromButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH)-1)+"/01/"+calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			} else {
				fromButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH)+1)+"/01/"+calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
			}			
			// The end date defaults to today.
			toButton.setText(FormatUtils.formatDate(calendar.getTime(), "MM/dd/yyyy"));
		}
		
		preferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
		currencyCode = preferences.getString("currency","");
		// Currency.getInstance throws IllegalArgumentException for a code it does not recognise.
		if (!currencyCode.equals("")) {
			Currency currency = Currency.getInstance(currencyCode);
			currencyFormat.setCurrency(currency);
		}
				
		cursor = this.database.database.rawQuery("Select orderNo from supplier order by orderNo",null);
		startManagingCursor(cursor);
		// The adapter is attached only when at least one order number exists.
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				orderNumbers.add(cursor.getString(cursor.getColumnIndex("orderNo")));
				cursor.moveToNext();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,orderNumbers);
			invoiceInput.setAdapter(adapter);
		}
		
		// The join lists each supplier once, and only suppliers that have at least one item row.
		cursor = this.database.query("select distinct supplier.supplier from Items,supplier where Items.orderNo = supplier.orderNo order by supplier.supplier");
		startManagingCursor(cursor);
		buyerList = new ArrayList<String>();
		// "All" is always entry 0 and is selected below; search passes the selected label,
		// including "All", to supplierReport unchanged.
		buyerList.add("All");
		if (cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				buyerList.add(cursor.getString(cursor.getColumnIndex("supplier")));
				cursor.moveToNext();
			}
		}
		buyerAdapter = new ArrayAdapter<String>(this,R.layout.myspinner,buyerList);
		buyerAdapter.setDropDownViewResource(R.layout.myspinner);
		
		buyerSpinner.setAdapter(buyerAdapter);
		buyerSpinner.setSelection(0);
		
		// Runs only after the dates, the order input and the spinner are set, because search reads
		// all three.
		search();
		
		fromButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDialog(0);
			}
		});
		
		toButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDialog(1);
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				search();
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// This report finishes before Purchase_Order starts, so it is not left on the back
				// stack.
				Report_Purchase_Order.this.finish();
				
				Intent intent = new Intent(Report_Purchase_Order.this, Purchase_Order.class);
			    Report_Purchase_Order.this.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Returns true when supplierReport gives a list and false when it gives null. The count and
	 * total are reset first, so a search with no results shows zeros rather than the previous
	 * figures.
	 */
	final boolean search(){
		
		boolean found = false;
		
		int totalQuantity = 0;
		double total = 0;
		
		totalQuantityView.setText(this.getString(R.string.sub_title)+" "+0);
		totalView.setText(getString(R.string.static_total_cost)+currencyFormat.format(FormatUtils.roundCurrency("0.0")));
		
		// The filters are the two date texts, the order-number text (which may be empty) and the
		// supplier label.
		Vector<HashMap<String, String>> list = this.database.supplierReport(fromButton.getText().toString(),toButton.getText().toString(),invoiceInput.getText().toString(),buyerSpinner.getSelectedItem().toString());
		
		if (list!=null) {
			this.invoiceNumbers = new String[list.size()];
			this.totals = new String[list.size()];
			this.buyerNames = new String[list.size()];
			this.creationDates = new String[list.size()];
			
			for (int i=0;i<list.size();i++) {
				HashMap<String, String> map = list.get(i);
				
				this.invoiceNumbers[i] = map.get("number").toString();
				this.totals[i] = map.get("total").toString();
				this.buyerNames[i] = map.get("buyer").toString();
				this.creationDates[i] = map.get("creationDate").toString();
				
				// The sum is built in a double and rounded by roundCurrency only for display; for
				// example, totals "10.5" and "2.25" give 12.75.
				total = total + Double.parseDouble(this.totals[i]);
				// Counts orders, not item quantities.
				totalQuantity ++;
			}
			
			totalQuantityView.setText(this.getString(R.string.sub_title)+" "+totalQuantity);
			
			totalView.setText(getString(R.string.static_total_cost)+currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(total))));
			
			// A new adapter is set on every search so the list reflects the arrays just rebuilt.
			setListAdapter(new OrderListAdapter(this));
			
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {  
					
					Intent intent = new Intent(Report_Purchase_Order.this, Report_Purchase_Order_Detail.class);
					intent.putExtra("invoice", Report_Purchase_Order.this.invoiceNumbers[(int)id]);
			 		startActivity(intent); 
				}  
			});
			
			found = true;
		} else {
			
			// Clears the list so the previous result is no longer shown.
			setListAdapter(null);
			
			Toast.makeText(this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
		}
		
		return found;
	}
	
	@Override
	protected void onDestroy() {
        // The ad is released before the database is closed and the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
		if (this.database!=null){
			this.database.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press acts, not auto-repeats; it closes the database, finishes the
		// activity and returns true to consume the event.
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) {
			this.database.close();
			Report_Purchase_Order.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
	    // Ad loading follows the activity's pause and resume.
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
