/*
 * Shows the line items of one purchase order, taken from the "invoice" extra, newest first.
 * onCreate runs a single join over items, products and supplier, turns each row into a map, and
 * copies the maps into parallel arrays. DetailListAdapter reads those arrays by position. Each row
 * shows a kind label (purchase, return or cancelled), product number and name, category, quantity,
 * unit cost, line total, supplier with phone, note and date.
 */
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

public class Report_Purchase_Order_Detail extends ListActivity {
	
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private DbAdapter database;
	
	/**
	 * Keeps this default when the activity is started without extras.
	 */
	private String invoiceNumber = "";
	
	/**
	 * Parallel arrays where index i of each describes the same item line. They are allocated only
	 * when the query returned rows, and the adapter takes its count from name.length.
	 */
	private String[] name;
    private String[] number;
    private String[] quantity;
    private String[] cost;
    private String[] total;
    private String[] createdDate;
    private String[] category;
    private String[] note;
    private String[] invoice;
    private String[] buyer;
    private String[] type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Vector<HashMap<String, String>> list = null;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		setTitle(getResources().getString(R.string.report_main_sales));
		
		this.database = new DbAdapter(this);
		this.database.open();
		
		Bundle extras = getIntent().getExtras();
        if (extras!=null) {
        	invoiceNumber = extras.getString("invoice");
        }
        
        /*
         * Retrieve the order items from SQLite based on the invoice number
         */
        
        Vector<HashMap<String, String>> results = new Vector<HashMap<String, String>>();
        // The line total is computed in SQL as quantity times unit_cost, for example 3 × 2.5 =
        // 7.5. Columns are read below by index 0 to 12, so the select order must match the map
        // puts. The order number is bound to the ? placeholder.
        Cursor cursor = this.database.database.rawQuery("Select products.name,products.number,"
            +"items.quantity,items.unit_cost,items.quantity*items.unit_cost as total,items.date_added,"
            +"products.categories,items.note,items.orderNo,supplier.supplier,supplier.tel,items.cancelled,"
            +"items.type from items,products,supplier where items.number = products.number and "
            +"items.orderNo = supplier.orderNo and items.orderNo=? order by items.date_added desc",
            new String[] {String.valueOf(invoiceNumber)});
        // The loop runs exactly numRows times and advances the cursor on every pass, including
        // skipped rows.
        int numRows = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < numRows; i++){
          // Rows with a null product name are skipped, so results can be shorter than numRows.
          if (cursor.getString(0) == null){
              cursor.moveToNext();
              continue;
          }
          HashMap<String, String> map = new HashMap<String, String>();
          // Double quotes in product names become single quotes.
          map.put("name", cursor.getString(0).replaceAll("\"","'"));
          map.put("number", cursor.getString(1));
          map.put("quantity", cursor.getString(2));
          map.put("price", cursor.getString(3));
          map.put("total", cursor.getString(4));          
          map.put("createdDate", cursor.getString(5));
          map.put("category", cursor.getString(6));
          map.put("note", cursor.getString(7));
          map.put("invoice", cursor.getString(8));
          // Joins supplier name and phone: "Name" with "123" gives "Name (123)", a blank name with
          // "123" gives " (123)", and both blank give "".
          map.put("buyer", (FormatUtils.isBlank(cursor.getString(9)) ? "" : cursor.getString(9))+
              (FormatUtils.isBlank(cursor.getString(10)) ? "" : " ("+cursor.getString(10)+")"));
          // cancelled items are shown as type "2"; a return's type is the id of the line it
          // returns, shown as type "1"
          if(cursor.getString(11).equals("1")){
            map.put("type", "2");
          }else{
            // For example, cancelled "0" with type "0" gives "0", while cancelled "0" with type
            // "17" gives "1".
            map.put("type", cursor.getString(12).equals("0") ? "0" : "1");
          }
          results.add(map);
          cursor.moveToNext();
        }
        cursor.close();
        // If the query returned no rows, list stays null, so no arrays or adapter are created. If
        // every row was skipped, list is empty and the adapter shows zero rows.
        if (numRows != 0) {
        	list = results;
        }
		/*
		 * Populate arrays and set the list adapter
		 */
		if (list!=null) {
			name = new String[list.size()];
			number = new String[list.size()];
			quantity = new String[list.size()];
			cost = new String[list.size()];
			total = new String[list.size()];
			createdDate = new String[list.size()];
			category = new String[list.size()];
			note = new String[list.size()];
			invoice = new String[list.size()];
			buyer = new String[list.size()];
			type = new String[list.size()];
			
			for (int i=0;i<list.size();i++) {
				HashMap<String, String> map = list.get(i);
				
				name[i] = map.get("name").toString();
				number[i] = map.get("number").toString();
				cost[i] = map.get("price").toString();
				quantity[i] = map.get("quantity").toString();
				total[i] = map.get("total").toString();
				createdDate[i] = map.get("createdDate").toString();
				category[i] = map.get("category").toString();
				note[i] = map.get("note").toString();
				invoice[i] = map.get("invoice").toString();
				buyer[i] = map.get("buyer").toString();
				type[i] = map.get("type").toString();
			}
			
			// Built only after the arrays are filled, because getCount reads name.length.
			setListAdapter(new DetailListAdapter(this));
			
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
		}
	}
	
	@Override
	protected void onDestroy() {
		this.database.close();
		super.onDestroy();
	}
	
	/**
	 * Caches a row's views. profitText is looked up but always hidden in this report.
	 */
	public final class DetailViewHolder {
		public TextView titleText;
		public TextView quantityText;
		public TextView priceText;
		public TextView totalText;
		public TextView profitText;
		public TextView categoryText;
		public TextView dateText;
		public TextView noteText;
		public TextView invoiceText;
		public TextView buyerText;
	}
	
	private final class DetailListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public DetailListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context); 
		}
		
		public final int getCount() {
			return name.length;
		}
		
		public final Object getItem(int position) {
			return position;
		}
		
		public final long getItemId(int position) {			
			return position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {
			DetailViewHolder holder;
			
			SharedPreferences preferences;
			String currencyCode;
			// The preferred currency is read again on every getView call, so each row is formatted
			// with the setting current at draw time.
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			
			preferences = getSharedPreferences("Preference", MODE_PRIVATE);
			currencyCode = preferences.getString("currency","");
			if (!currencyCode.equals("")) {
				Currency currency = Currency.getInstance(currencyCode);
				currencyFormat.setCurrency(currency);
			}
			
			if (convertView == null) {
				holder = new DetailViewHolder();
				convertView = this.inflater.inflate(R.layout.report_sales_innerlist, null);
				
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
				holder = (DetailViewHolder)convertView.getTag();
			}
			
			// Visibility is set in both branches because recycled rows may come from an item with
			// the opposite case.
			if (buyer[position].equals("")) {
				holder.buyerText.setVisibility(View.GONE);
			} else {
				holder.buyerText.setVisibility(View.VISIBLE);
				holder.buyerText.setText(getString(R.string.purchase_supplier)+": "+buyer[position]);
			}
			
			holder.invoiceText.setText(getResources().getString(R.string.register_invoice)+": "+invoice[position]);
			
			// Type "0" gets the purchased label and "1" the return label; any other value, such as
			// the "2" given to cancelled items, gets the delete label.
			if (type[position].equals("0")) {
				holder.titleText.setText("["+getString(R.string.purchase_inner_purchased_qty)+"] "+number[position]+" - "+name[position]);
			} else if(type[position].equals("1")){
				holder.titleText.setText("["+getString(R.string.register_return_short)+"] "+number[position]+" - "+name[position]);
			}else{
				holder.titleText.setText("["+getString(R.string.delete_short)+"] "+number[position]+" - "+name[position]);
			}
			
			holder.categoryText.setText(getResources().getString(R.string.purchase_inner_cat)+": "+category[position]);
			holder.quantityText.setText(getString(R.string.purchase_quantity)+": "+quantity[position]);						
			
			// Total and unit cost are stored as strings and parsed before currency formatting.
			holder.totalText.setText(getString(R.string.register_total)+": "+currencyFormat.format(Double.parseDouble(total[position])));
			holder.priceText.setText(getString(R.string.purchase_unit_cost)+": "+currencyFormat.format(Double.parseDouble(cost[position])));
			
			// The shared row layout has a profit field that this purchase report always hides.
			holder.profitText.setVisibility(View.GONE);
			
			// An empty note hides the line. Visibility is reset in both branches because views are
			// recycled.
			if (note[position].equals("")) {
				holder.noteText.setVisibility(View.GONE);
			} else {
				holder.noteText.setVisibility(View.VISIBLE);
				holder.noteText.setText(getString(R.string.note)+": "+note[position]);
			}
			
			holder.dateText.setText(createdDate[position]);
			
			return convertView;
		}
	}
}
