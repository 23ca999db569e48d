package com.valvavik.pss;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Vector;

/**
 * Invoice detail
 *
 */
public class Report_Sales_Order_Detail extends ListActivity {
	private DbAdapter database;
	private String[] productNumbers, productNames, quantities, prices, totals, profits, createdDates, categories, notes, invoices, buyers, types;		
	/**
	 * This stays an empty string when no extras arrive, so the query matches no invoice.
	 */
	private String invoiceNumber = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
				
		setTitle(getResources().getString(R.string.report_main_sales));
		
		this.database = new DbAdapter(this);
		this.database.open();	
		
		Bundle extras = getIntent().getExtras();		

		if (extras != null) 
			this.invoiceNumber = extras.getString("invoice");
			
		// load the lines of the invoice
		Vector<HashMap<String, String>> v = null;
		Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
		// The joins keep only lines whose item, product and invoice rows all exist. Profit per
		// line is (unit_price - unit_cost) * quantity, for example (5.00 - 3.00) * 4 = 8.00.
		// Newest lines come first.
		String sql = "Select products.name,products.number, register.quantity, register.unit_price,register.quantity*register.unit_price,register.createdDate,products.categories,register.note,register.invoice,InvoiceInfo.buyer,InvoiceInfo.tel,register.type,((register.unit_price-items.unit_cost)*register.quantity) as profit from register,products,InvoiceInfo,items where register.item_id = items.id and register.number = products.number and register.invoice = InvoiceInfo.invoice and  register.invoice=? order by register.createdDate desc";
		Cursor cursor = this.database.database.rawQuery(sql, new String[] { String.valueOf(this.invoiceNumber) });
		int count = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			// Rows with a null product name are skipped, and later rows close the gap.
			if (cursor.getString(0) != null) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Double quotes in the name are turned into single quotes.
				map.put("name", cursor.getString(0).replaceAll("\"", "'"));
				map.put("number", cursor.getString(1));
				map.put("quantity", cursor.getString(2));
				// Commas are stripped from the price so Double.parseDouble can read it later.
				map.put("price", cursor.getString(3).replaceAll(",", ""));
				map.put("total", cursor.getString(4));
				map.put("createdDate", cursor.getString(5));
				map.put("category", cursor.getString(6));
				map.put("note", cursor.getString(7));
				map.put("invoice", cursor.getString(8));
				// Buyer and phone are joined with one space, and an empty part is left out. For
				// example, "Ann" and "555" give "Ann 555", and a phone alone gives " 555".
				map.put("buyer", (FormatUtils.isBlank(cursor.getString(9)) ? "" : cursor.getString(9))
						+ (FormatUtils.isBlank(cursor.getString(10)) ? "" : " " + cursor.getString(10)));
				map.put("type", cursor.getString(11));
				map.put("total_profit", cursor.getString(12));
				rows.add(map);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// v stays null when the invoice has no lines, so no adapter is set and the list stays
		// empty.
		if (count != 0)
			v = rows;

		if (v != null) {			
			this.productNumbers = new String[v.size()];
			this.productNames = new String[v.size()];
			this.quantities = new String[v.size()];
			this.prices = new String[v.size()];
			this.totals = new String[v.size()];
			this.profits = new String[v.size()];
			this.createdDates = new String[v.size()];
			this.categories = new String[v.size()];
			this.notes = new String[v.size()];
			this.invoices = new String[v.size()];
			this.buyers = new String[v.size()];
			this.types = new String[v.size()];
			
			for (int i = 0; i < v.size(); i++) {
				HashMap<String, String> map = v.get(i);
				// Every mapped value must be non-null here, or toString throws.
				this.productNames[i] = map.get("name").toString();
				this.productNumbers[i] = map.get("number").toString();
				this.prices[i] = map.get("price").toString();
				this.quantities[i] = map.get("quantity").toString();
				this.totals[i] = map.get("total").toString();
				this.profits[i] = map.get("total_profit").toString();
				this.createdDates[i] = map.get("createdDate").toString();
				this.categories[i] = map.get("category").toString();
				this.notes[i] = map.get("note").toString();
				this.invoices[i] = map.get("invoice").toString();
				this.buyers[i] = map.get("buyer").toString();
				this.types[i] = map.get("type").toString();
			}

			setListAdapter(new DetailListAdapter(this));
			
			ListView lv = (ListView)findViewById(android.R.id.list);
			lv.setSelector(R.drawable.list_selector);
		}
	}
	

	private final class DetailListAdapter extends BaseAdapter {
		 
		private LayoutInflater mInflater;

		public DetailListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			this.mInflater = LayoutInflater.from(context);
		}


		/**
		 * The number of items in the list is the number of invoice lines.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public final int getCount() {
			return productNames.length;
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
			DetailRowHolder holder;
			// Currency settings are read again for every row drawn. An empty preference keeps the
			// locale default.
			SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
	    	String currency = preferences.getString("currency", "");
	    	
	    	NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	    	
	        if (!currency.equals("")) {	        	
	        	Currency c = Currency.getInstance(currency);	        	
	        	currencyFormat.setCurrency(c);
	        }
	        
			// When convertView is not null, we can reuse it directly, there is no need to reinflate it.
			// We only inflate a new View when the convertView supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.report_sales_innerlist, null);

				// Creates a ViewHolder and store references to the row's text views.
				holder = new DetailRowHolder();
				holder.buyerText = (TextView)convertView.findViewById(R.id.buyer);
				holder.invoiceText = (TextView)convertView.findViewById(R.id.invoice);
				holder.titleText = (TextView)convertView.findViewById(R.id.title);
				holder.categoryText = (TextView)convertView.findViewById(R.id.category);				
				holder.priceText = (TextView)convertView.findViewById(R.id.price);
				holder.quantityText = (TextView)convertView.findViewById(R.id.quantity);
				holder.totalText = (TextView)convertView.findViewById(R.id.total);
				holder.profitText = (TextView)convertView.findViewById(R.id.profit);
				holder.noteText = (TextView)convertView.findViewById(R.id.note);
				holder.dateText = (TextView)convertView.findViewById(R.id.date);										

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the text views.
				holder = (DetailRowHolder) convertView.getTag();
			}

			// A hidden buyer view is never made visible again, so a reused row stays hidden.
			if (buyers[position].equals("")) 
				holder.buyerText.setVisibility(View.GONE);
			else
				holder.buyerText.setText(getString(R.string.register_buyer) + ": " + buyers[position]);						
			
			holder.invoiceText.setText(getResources().getString(R.string.register_invoice) +  ": " + invoices[position]);
			
			// A type of "1" is shown as a sale, and any other value as a return.
			if (types[position].equals("1")) {				
				holder.titleText.setText("[" + getString(R.string.register_sold) + "] " + productNumbers[position] + " - " + productNames[position]);
			} else {				
				holder.titleText.setText("[" + getString(R.string.register_return_short) + "] "  + productNumbers[position] + " - " + productNames[position]);
			}
			
			holder.categoryText.setText(getResources().getString(R.string.purchase_inner_cat) +  ": " + categories[position]);
			holder.quantityText.setText(getString(R.string.purchase_quantity) + ": " + quantities[position]);
			holder.totalText.setText(getString(R.string.register_total) + ": " + currencyFormat.format(Double.parseDouble(totals[position])));
			holder.priceText.setText(getString(R.string.purchase_unit_price) + ": " + currencyFormat.format(Double.parseDouble(prices[position])));
			holder.profitText.setText(getResources().getString(R.string.register_profit) +  ": " + currencyFormat.format(Double.parseDouble(profits[position])));
			
			// Rows are reused, so a row with a note shows the note view that an earlier row hid.
			if (notes[position].equals("")) 
				holder.noteText.setVisibility(View.GONE);
			else {
				holder.noteText.setVisibility(View.VISIBLE);
				holder.noteText.setText(getString(R.string.note) + ": " + notes[position]);
			}

			holder.dateText.setText(createdDates[position]);

			return convertView;
		}
	}

	/**
	 * The holder for each row.
	 *
	 */
	public final class DetailRowHolder {
		public TextView buyerText, invoiceText, titleText, categoryText, priceText, quantityText, totalText, profitText, noteText, dateText;
	}
	
   
   protected void onDestroy() {
		this.database.close();
		
		super.onDestroy();				
	} 
}
