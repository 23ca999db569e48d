/*
 * Lists products for sale, or past sales register rows that can be returned, filtered by category,
 * a typed or scanned search text and an optional date range, all read through DbAdapter. A radio
 * group picks the mode. loadSales or loadReturns then builds an SQL filter fragment, runs the
 * query and copies each result row into parallel String arrays held in fields, which
 * SalesListAdapter reads by position. Both loaders overwrite the same arrays, so the adapter and
 * the click handlers must match the mode that filled them last. Tapping a sale row opens Sales_New
 * for a result, and tapping a return row opens a quantity dialog that records the return and
 * lowers the product's sold count. A barcode scan fills the search box and reruns the sales query
 * as an exact number match.
 */
package com.valvavik.pss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Vector;

/**
 * The database connection opened in onCreate is closed in onDestroy, so every query method relies
 * on running between those two callbacks.
 */
public class Sales_Main extends ListActivity {
	
	/**
	 * Captured once in onCreate, so the default date range and the starting date of both pickers
	 * reflect the day the screen was created.
	 */
	private Calendar calendar;
	EditText searchInput;
	DbAdapter database;

	Spinner categorySpinner;
	RadioButton salesRadio;
	RadioButton returnRadio;
	private RadioGroup typeGroup;

	Button fromButton;
	Button toButton;
	CheckBox dateFilterCheck;
	private Button orderListButton;
	private Button editOrderButton;
	private Button scanButton;
	private Button searchButton;
	
	/**
	 * Parallel arrays, where index i in each describes the same result row. loadSales fills all of
	 * them except invoices and buyers. loadReturns refills only ids, numbers, names, inventories,
	 * unitPrices, dates, invoices and buyers, so the other arrays keep their earlier values in
	 * return mode.
	 */
	String[] ids;
	String[] inventories;
	String[] names;
	String[] numbers;
	private String[] safetyQuantities;
    private String[] unitCosts;
	String[] unitPrices;
	String[] dates;
	
	
	private String[] categories;
	private String[] pictures;
	private String[] notes;
	private String[] discounts;

	private String[] soldCounts;
	private String[] soldAndReturns;


	String[] invoices;
	String[] buyers;
	
	/**
	 * Starts with "All", which both loaders treat as no category filter; it is never cleared, and
	 * loadCategories is called only from onCreate.
	 */
	public ArrayList<CharSequence> categoryNames = new ArrayList<CharSequence>();
	/**
	 * Request code matched in onRequestPermissionsResult to tell the camera request apart from
	 * others.
	 */
	private final int permissionRequestCode = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_main);
		
        // Opened here and closed in onDestroy; the loaders and the return dialog all use this
        // connection.
        database = new DbAdapter(this);
        database.open();
        
		searchInput = (EditText)findViewById(R.id.name);
		categorySpinner = (Spinner)findViewById(R.id.spinner1);
		typeGroup = (RadioGroup)findViewById(R.id.type);
		salesRadio = (RadioButton)findViewById(R.id.sales);
		returnRadio = (RadioButton)findViewById(R.id.sales_return);

		fromButton = (Button)findViewById(R.id.from);
		toButton = (Button)findViewById(R.id.to);
		dateFilterCheck = (CheckBox)findViewById(R.id.check);

		orderListButton = (Button)findViewById(R.id.orderList);
		editOrderButton = (Button)findViewById(R.id.editOrder);
		scanButton = (Button)findViewById(R.id.scan);
		searchButton = (Button)findViewById(R.id.search);
		// Scanning needs the camera, so the scan button stays disabled until
		// onRequestPermissionsResult reports a grant. When the system says no rationale is needed,
		// an explanatory dialog is shown first and its OK button makes the request; otherwise the
		// request is made at once.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			scanButton.setEnabled(false);
			if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				new AlertDialog.Builder(this).setMessage("You need to allow access to Camera")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								android.support.v4.app.ActivityCompat.requestPermissions(Sales_Main.this,
										new String[] { Manifest.permission.CAMERA }, permissionRequestCode);
							}
						}).setNegativeButton("Cancel", null).create().show();
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA }, permissionRequestCode);
			}
		}

		calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based while the text holds a one-based month. From April onward
		// the start is the first of the month two months back: in June MONTH is 5, giving
		// "4/01/<year>". From January to March it is the first of the current month: in February
		// MONTH is 1, giving "2/01/<year>".
		if (calendar.get(Calendar.MONTH) > Calendar.MARCH) {
			fromButton.setText(FormatUtils.normalizeDate(( calendar.get(Calendar.MONTH) - 1 ) + "/01/" + calendar.get(Calendar.YEAR) , "MM/dd/yyyy"));
		} else {
			fromButton.setText(FormatUtils.normalizeDate(( calendar.get(Calendar.MONTH) + 1 ) + "/01/" + calendar.get(Calendar.YEAR) , "MM/dd/yyyy"));
		}
		// The end of the range defaults to today.
		toButton.setText(FormatUtils.formatDate(calendar.getTime(),"MM/dd/yyyy"));
		
		loadCategories();

		// Checked before typeChangeListener is attached, so no listener fires and the first sales
		// list is loaded explicitly just below.
		salesRadio.setChecked(true);

		loadSales("search");

		fromButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		toButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		// Changing the category reruns whichever query the mode radio currently selects.
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (salesRadio.isChecked()) {
					loadSales("search");
				}
				if (returnRadio.isChecked()) {
					loadReturns("search");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (salesRadio.isChecked()) {
					loadSales("search");
				}
				if (returnRadio.isChecked()) {
					loadReturns("search");
				}
			}
		});

		typeGroup.setOnCheckedChangeListener(typeChangeListener);
		
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the ZXing scanner; its result comes back through the default branch of
				// onActivityResult.
				new com.google.zxing.integration.android.IntentIntegrator(Sales_Main.this).initiateScan();
			}
		});
		
		editOrderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Sales_Main.this,Sales_Order.class);
				startActivity(intent);
			}
		});
		orderListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current range text so the report opens with the same dates, whether
				// or not the date filter box is checked.
				Intent intent = new Intent();
				intent.putExtra("page", "Sales_Main");
				intent.putExtra("from", fromButton.getText().toString());
				intent.putExtra("to", toButton.getText().toString());
				intent.setClass(Sales_Main.this,Report_Sales_Order.class);
				startActivity(intent);
			}
		});
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 0 is the From picker and id 1 the To picker, matching the showDialog calls in
		// onCreate. Both open on the date held in calendar, not on the date shown on the button.
		// Any other id returns null.
		switch(id) {
			case 0:
				dialog = new DatePickerDialog(this,
					fromDateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
				break;
			case 1:
				dialog = new DatePickerDialog(this,
					toDateListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
				break;
		}
		return dialog;
	}	

	private void loadCategories() {
		// startManagingCursor ties the cursor's lifetime to this activity.
		Cursor cursor = database.getCategories();
		startManagingCursor(cursor);
		
		// Added before any database name so it is always item 0, the position setSelection picks
		// below.
		categoryNames.add("All");
		
		if ( cursor != null && cursor.getCount() > 0 ) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				// Names already in the list are skipped, so each category appears once even if
				// several cursor rows carry it.
				if (!categoryNames.contains(cursor.getString
						(cursor.getColumnIndex("category_name")))) {
					categoryNames.add(cursor.getString
							(cursor.getColumnIndex("category_name")));
				}
				cursor.moveToNext();
			}
		}
		//Categories spinner
		ArrayAdapter<CharSequence> spinnerArrayAdapter 
				= new ArrayAdapter<CharSequence>(this,R.layout.spinner_textview,categoryNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(spinnerArrayAdapter);
		categorySpinner.setSelection(0);
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}

	/**
	 * A type of "scan" matches the search text only against products.number, exactly; any other
	 * value also matches product names containing the text. Each appended fragment opens with "
	 * and", so the whole string is a chain of extra conditions handed to itemsForSale. A null
	 * result clears the list but leaves the arrays from the previous load in place.
	 */
	final void loadSales(String type) {
		String fromDate = fromButton.getText().toString();
		String toDate = toButton.getText().toString();
		boolean dateFilter = dateFilterCheck.isChecked();
		StringBuffer filters = new StringBuffer();

		// The category test is a substring match on products.categories, so "Tea" also matches a
		// value such as "Green Tea".
		if (!categorySpinner.getSelectedItem().toString().equals("All")) {
			filters.append(" and products.categories like '%");
			filters.append(escapeSql(categorySpinner.getSelectedItem().toString()));
			filters.append("%' ");
		}
		// add the search filter
		if (!searchInput.getText().toString().trim().equals("")) {
			if (type.equals("scan")){
				filters.append(" and (products.number = '");
				filters.append(escapeSql(searchInput.getText().toString()));
				filters.append("') ");
			} else {
				filters.append(" and (products.number = '");
				filters.append(escapeSql(searchInput.getText().toString()));
				filters.append("' or ");
				filters.append("products.name like '%");
				filters.append(escapeSql(searchInput.getText().toString()));
				filters.append("%')");
			}

		}
		// stored dates are MM/dd/yyyy, so they are compared as yyyyMMdd
		if (dateFilter) {	
			// substr takes positions 7 to 10 as the year, 1 to 2 as the month and 4 to 5 as the
			// day. The result is a fixed-width yyyyMMdd string that sorts like the date, and
			// between includes both ends.
			filters.append(" and substr(items.date_added,7,4)||substr(items.date_added,1,2)||substr(items.date_added,4,2)  between '" + 
					FormatUtils.reformatDate(fromDate,"MM/dd/yyyy","yyyyMMdd") + 
					"' and '" + 
					FormatUtils.reformatDate(toDate,"MM/dd/yyyy","yyyyMMdd") +
					"'");
		} 

		// Each element is one row map keyed by column name.
		Vector<HashMap<String,String>> result = database.itemsForSale(filters.toString());

		if (result != null) {

			numbers = new String[result.size()];
			names = new String[result.size()];
			ids = new String[result.size()];
      unitCosts = new String[result.size()];
			unitPrices = new String[result.size()];
			dates = new String[result.size()];
			categories = new String[result.size()];
			inventories = new String[result.size()];
			safetyQuantities = new String[result.size()];
			soldCounts = new String[result.size()];
			soldAndReturns = new String[result.size()];
			pictures = new String[result.size()];
			notes = new String[result.size()];
			discounts = new String[result.size()];
		
			// Each key is read with toString, so every row map must hold all fourteen keys with
			// non-null values.
			for (int i = 0; i< result.size(); i++ ) {
				HashMap<String,String> recentStats = result.get(i);
				names[i] = recentStats.get("name").toString();
				numbers[i] = recentStats.get("number").toString();
				ids[i] = recentStats.get("id").toString();
        unitCosts[i] = recentStats.get("unit_cost").toString();
				unitPrices[i] = recentStats.get("unit_price").toString();
				dates[i] = recentStats.get("date_added").toString();
				categories[i] = recentStats.get("categories").toString();
				inventories[i] = recentStats.get("inventory").toString();
				soldCounts[i] = recentStats.get("sold").toString();
				soldAndReturns[i] = recentStats.get("soldAndReturn").toString();
				pictures[i] = recentStats.get("picture").toString();
				notes[i] = recentStats.get("note").toString();
				discounts[i] = recentStats.get("discount").toString();
				safetyQuantities[i] = recentStats.get("safety_quantity").toString();
			}

			// A new adapter is set on each load because getCount reads ids.length from the arrays
			// just replaced.
			setListAdapter(new SalesListAdapter(this));
			
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
			// id equals the position because getItemId returns position, so it indexes the arrays
			// directly.
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					Intent intent= new Intent();
					intent.setClass(Sales_Main.this, Sales_New.class);

					intent.putExtra("id",ids[(int)id]);
					intent.putExtra("number",numbers[(int)id]);
					intent.putExtra("name", names[(int)id]);						
					intent.putExtra("unit_price", unitPrices[(int)id]);
					intent.putExtra("inventory", inventories[(int)id]);
					intent.putExtra("categories", categories[(int)id]);
					intent.putExtra("sold",soldCounts[(int)id]);
					intent.putExtra("soldAndReturn",soldAndReturns[(int)id]);	
					intent.putExtra("picture",pictures[(int)id]);
					intent.putExtra("type", "search");
					intent.putExtra("note", notes[(int) id]);
					
					// Request code 0 is handled in onActivityResult, which reloads the sales list
					// with the type that Sales_New returns.
					Sales_Main.this.startActivityForResult(intent,0);								

				}
			});
		} else {
			setListAdapter(null); 
		}
	}

	/**
	 * Uses the same filter scheme as loadSales, but over register rows. When scanning, the search
	 * text must equal register.number; otherwise it may also be part of a product name or equal
	 * the invoice. Afterward, inventories holds each register row's sold quantity and unitPrices
	 * its sale price, which both the adapter and the return dialog rely on.
	 */
	private void loadReturns(String type)
	{
		StringBuffer filter = new StringBuffer();
		

		if (!categorySpinner.getSelectedItem().toString().equals("All")) {
			filter.append(" and products.categories like '%");
			filter.append(escapeSql(categorySpinner.getSelectedItem().toString()));
			filter.append("%' ");
		}
		// add the search filter
		if (!searchInput.getText().toString().trim().equals("")) {
			if (type.equals("scan")){
				filter.append(" and (register.number = '");
				filter.append(escapeSql(searchInput.getText().toString()));
				filter.append("') ");
			} else {
				filter.append(" and (register.number = '");
				filter.append(escapeSql(searchInput.getText().toString()));
				filter.append("' or ");
				filter.append("products.name like '%");
				filter.append(escapeSql(searchInput.getText().toString()));
				filter.append("%' or ");
				filter.append(" register.invoice ='");
				filter.append(escapeSql(searchInput.getText().toString()));
				filter.append("')");
			}
		}
		if (dateFilterCheck.isChecked())
		{	
			// Same yyyyMMdd rebuild as in loadSales, applied to register.createdDate.
			filter.append(" and substr(register.createdDate,7,4)||substr(register.createdDate,1,2)||substr(register.createdDate,4,2)  between '"
					+ FormatUtils.reformatDate(this.fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd") + "' and '" 
					+ FormatUtils.reformatDate(this.toButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd") +"'");
		} 
		Vector<HashMap<String,String>> result = database.salesReport(filter.toString());


		if (result != null)
		{
			ids = new String[result.size()];
			numbers = new String[result.size()];
			names = new String[result.size()];
			inventories = new String[result.size()];
			unitPrices = new String[result.size()];
			dates = new String[result.size()];
			invoices = new String[result.size()];
			buyers = new String[result.size()];	
	
			for (int i = 0; i< result.size(); i++ )
			{
				HashMap<String,String> salesReportList = result.get(i);
				names[i] = salesReportList.get("name").toString();
				numbers[i] = salesReportList.get("number").toString();
				unitPrices[i] = salesReportList.get("price").toString();
				inventories[i] = salesReportList.get("quantity").toString(); //sold
				dates[i] = salesReportList.get("createdDate").toString();
				ids[i]= salesReportList.get("item_id").toString();
				invoices[i] = salesReportList.get("invoice").toString();
				buyers[i] = salesReportList.get("buyer").toString();
	
			}
	
			setListAdapter(new SalesListAdapter(this));
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// row is captured final so the dialog callbacks index the arrays as they
					// were when the row was tapped.
					final int row = (int) id;
					// The input view is inflated fresh on each tap, so the quantity and note
					// fields always start empty.
					final LayoutInflater factory = LayoutInflater.from(Sales_Main.this);
					final View inputView = factory.inflate(R.layout.sales_return_input, null);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Sales_Main.this);
					builder.setTitle(getResources().getString(R.string.register_return_from_sold));
					builder.setView(inputView);
					TextView soldQty = (TextView) inputView.findViewById(R.id.soldQty);
					// Shows the register row's sold quantity as the upper bound for the return.
					soldQty.setText(getString(R.string.static_slash) + inventories[row]);
					final EditText quantityRegEdit = (EditText) inputView.findViewById(R.id.qty);
					final EditText noteRegEdit = (EditText) inputView.findViewById(R.id.note);
					
					builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Blank input or a literal "0" is refused before any parsing. The next
							// check compares both values as doubles, so a return of 4 against a
							// sold quantity of 3 is refused.
							if (quantityRegEdit.getText().toString().trim().equals("")||quantityRegEdit.getText().toString().trim().equals("0"))
							{
								Toast.makeText(Sales_Main.this, getResources().getString(R.string.toast_blankQty), Toast.LENGTH_SHORT).show();
							}
							else if ( Double.parseDouble(quantityRegEdit.getText().toString().trim()) > Double.parseDouble(inventories[row])) 
							{
								Toast.makeText(Sales_Main.this, getResources().getString(R.string.toast_invalid_return_qty), Toast.LENGTH_SHORT).show();
							}
							else
							{
								boolean success = false;
								// The product's current sold total is read before the register
								// insert, and a null is treated as 0. Example: sold "10" and a
								// return of 3 give soldChanged "7.0", because String.valueOf on a
								// double keeps the decimal.
								String sold = database.getSold(ids[row]);
								if (sold == null) {sold = "0"; }
								String soldChanged = String.valueOf(Double.parseDouble(sold) - Double.parseDouble(quantityRegEdit.getText().toString()));
								// The sold update and the reload run only when insertRegister
								// reports success; a failed insert skips both.
								success = database.insertRegister(ids[row], numbers[row], quantityRegEdit.getText().toString(), unitPrices[row],"-1",noteRegEdit.getText().toString(), invoices[row]);
								if (success) {
									// update the product's sold count
									database.updateSold(ids[row],soldChanged);
									
									// Reloading rebuilds the arrays, so the list shows the state
									// after the new register row.
									loadReturns("search");
									Toast.makeText(Sales_Main.this, getResources().getString(R.string.toast_successfully), Toast.LENGTH_SHORT).show();
								}								
							}
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.show();
					
				}
			});
		}  else {
			setListAdapter(null); 
		}



	}

	/**
	 * The list is cleared first so that if the new query returns null, no rows drawn for the other
	 * mode stay on screen.
	 */
	private RadioGroup.OnCheckedChangeListener typeChangeListener 
			= new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			setListAdapter(null);
			
			if (checkedId == salesRadio.getId()) {
				loadSales("search");
			} else if (checkedId == returnRadio.getId()) {
				loadReturns("search");
			}
		}
	};

	private DatePickerDialog.OnDateSetListener fromDateListener
		= new DatePickerDialog.OnDateSetListener(){
		
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int day) {
			
			// The picker's month is zero-based, hence the + 1.
			fromButton.setText(FormatUtils.normalizeDate(month+ 1 + "/" + day + "/" + year,"MM/dd/yyyy"));
			// check if to is early than from if is return true
			boolean after = FormatUtils.reformatDate(fromButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")
					.compareTo(FormatUtils.reformatDate(toButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")) > 0;
			if (after) {
				toButton.setText(fromButton.getText().toString());
			}
		}
		
	};

	private DatePickerDialog.OnDateSetListener toDateListener
	= new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int day) {

			toButton.setText(FormatUtils.normalizeDate(month+ 1 + "/" + day + "/" + year,"MM/dd/yyyy"));
			// check if to is early than from if is return true
			boolean after = FormatUtils.reformatDate(fromButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")
					.compareTo(FormatUtils.reformatDate(toButton.getText().toString(),"MM/dd/yyyy","yyyyMMdd")) > 0;
			if (after) {
				fromButton.setText(toButton.getText().toString());
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both branches need the returned intent, so a result with no data reloads nothing.
		if (intent != null) 
		{
			switch (requestCode) 
			{
				case 0:
					Bundle bundle = intent.getExtras();
					if (resultCode == RESULT_OK) {
						// Sales_New supplies the type to reload with; a "scan" value keeps the
						// exact-number match.
						loadSales(bundle.getString("type"));
					}
					break;
				default:
					// Any other request code is offered to ZXing, which returns null for results
					// that are not its own. A scanned code becomes the search text, and sales are
					// queried for that exact number.
					com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					if(scanResult != null)
					{
						searchInput.setText(scanResult.getContents());
						this.loadSales("scan");
					}
			}			
		}
	}

	/**
	 * Reads the outer class's arrays at draw time. getItem and getItemId both return the position,
	 * which the click handlers use as the array index.
	 */
	private final class SalesListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
	    public SalesListAdapter(Context context) {
	    	inflater = LayoutInflater.from(context);
	    }
	    @Override
	    public int getCount() {
	      return ids.length;
	    }
	    @Override
	    public Object getItem(int position) {
	      return position;
	    }
	    @Override
	    public long getItemId(int position) {
	      return position;
	    }   
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	      
	     
	     // The currency preference is read for every row. An empty value keeps the locale's
	     // default currency; any other value goes to Currency.getInstance, which throws unless it
	     // is an ISO 4217 code.
	     SharedPreferences sharedPreferences = Sales_Main.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
	     String defaultCurrency = sharedPreferences.getString("currency", "");
	     NumberFormat format = NumberFormat.getCurrencyInstance();
	     if(!defaultCurrency.equals(""))
	     {
		     Currency currency = Currency.getInstance(defaultCurrency);
		     format.setCurrency(currency);
	     }
	     SalesHolder salesHolder;
	     ReturnHolder returnHolder;	
	     
		  // The row layout is chosen from the radio at draw time, so the arrays must have been
		  // filled by the loader for the same mode.
		  if(salesRadio.isChecked()) 
		  {
				  // The holder caches the looked-up views in the row's tag, so a recycled row
				  // skips findViewById.
				  if (convertView == null) 
				  {
					  salesHolder = new SalesHolder();
					  convertView = inflater.inflate(R.layout.sales_main_innerlist, null);
					  salesHolder.title = (TextView)convertView.findViewById(R.id.title);
					  salesHolder.cost = (TextView)convertView.findViewById(R.id.cost);
					  salesHolder.sellingPrice = (TextView)convertView.findViewById(R.id.sellingPrice);
					  salesHolder.inventory = (TextView) convertView.findViewById(R.id.inventory);
					  salesHolder.safetyQuantity = (TextView) convertView.findViewById(R.id.safetyquantity);
					  salesHolder.date = (TextView)convertView.findViewById(R.id.date);
					  salesHolder.category = (TextView)convertView.findViewById(R.id.category);
					  convertView.setTag(salesHolder);
				  }
				  else 
				  {
					  salesHolder = (SalesHolder) convertView.getTag();
				  }
				  
				  salesHolder.title.setText("(" + numbers[position] + ") " + names[position]);
          // unitCosts and unitPrices are parsed as doubles before formatting as currency.
          salesHolder.cost.setText(getString(R.string.purchase_unit_cost) + ": "
              + format.format(Double.parseDouble(unitCosts[position])));
				  salesHolder.sellingPrice.setText(getString(R.string.purchase_unit_price) + ": " 
	                + format.format(Double.parseDouble(unitPrices[position])));
				  
					 
	
				  salesHolder.inventory.setText(getString(R.string.purchase_available_qty) + ": " + inventories[position]);			
					
					salesHolder.safetyQuantity.setText(getString(R.string.purchase_safetyQuantity) + ": " + safetyQuantities[position]);
	
	
				  salesHolder.date.setText(dates[position]);	
				  salesHolder.category.setText(getString(R.string.category) + ": " + categories[position]);	

		  }
		  if(returnRadio.isChecked()) {
	
			  if (convertView == null) {
	
				  returnHolder = new ReturnHolder();
				  convertView = inflater.inflate(R.layout.sales_return_innerlist, null);
				  returnHolder.title = (TextView)convertView.findViewById(R.id.title);
				  returnHolder.price = (TextView)convertView.findViewById(R.id.price);
				  returnHolder.quantity = (TextView)convertView.findViewById(R.id.quantity);
				  returnHolder.date = (TextView) convertView.findViewById(R.id.date);
				  returnHolder.invoice = (TextView) convertView.findViewById(R.id.invoice);
				  returnHolder.buyer = (TextView) convertView.findViewById(R.id.buyer);
				  convertView.setTag(returnHolder);
	
			  }
			  else {
	
				  returnHolder = (ReturnHolder) convertView.getTag();
	
			  }		

			  returnHolder.title.setText("(" + numbers[position] + ") " + names[position]);	
			  // In return mode, inventories holds the sold quantity copied by loadReturns.
			  returnHolder.quantity.setText(getResources().getString(R.string.register_sold) + ": " + inventories[position]);
			  returnHolder.price.setText(getResources().getString(R.string.purchase_unit_price) + ": "   
		                + format.format(Double.parseDouble(unitPrices[position])));
			  returnHolder.date.setText(dates[position]);
			  returnHolder.invoice.setText(getResources().getString(R.string.register_invoice) + ": " + invoices[position]);
			  // An empty buyer hides the line, and a buyer shows it again on a recycled view.
			  if (buyers[position].equals(""))
			  {
				  returnHolder.buyer.setVisibility(View.GONE);
			  }
			  else
			  {
				  returnHolder.buyer.setVisibility(View.VISIBLE);
				  returnHolder.buyer.setText(getString(R.string.register_buyer) + ": " + buyers[position]);
			  }

		  }
		  return convertView;
	    }
	  }

	/**
	 * View holder for a sales row, stored as the row view's tag.
	 */
	public final class SalesHolder {
	    public TextView title;
	    public TextView cost;
	    public TextView sellingPrice;
	    public TextView inventory;
	    public TextView safetyQuantity;
	    public TextView date;
	    public TextView category;
	}

	/**
	 * View holder for a register row in return mode, stored as the row view's tag.
	 */
	public final class ReturnHolder {
		public TextView title;
		public TextView price;
		public TextView quantity;
		public TextView date;
		public TextView invoice;
		public TextView buyer;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If return mode was checked, this change also fires typeChangeListener, which loads sales
		// as well. The explicit load covers the case where sales was already checked and no change
		// fires.
		salesRadio.setChecked(true);
		this.loadSales("search");
	}

	  @Override
	  protected void onDestroy() {
	  // Closes the connection opened in onCreate before the activity is torn down.
	  database.close();
	
	    super.onDestroy();
	    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode:
				// Only the first result is checked, since this code requests only the camera
				// permission.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					scanButton.setEnabled(true);
				} else {
					Toast.makeText(this, "Access Camera Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
