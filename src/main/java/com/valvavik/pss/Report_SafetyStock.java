/*
 * Shows a safety-stock report: a list of item rows filtered by a category spinner, with a record
 * count and a summed total cost above the list. onCreate opens the DbAdapter and applies a saved
 * currency code to the shared formatter. It then fills the spinner with "All" followed by the
 * database's category names, and calls loadReport. loadReport copies each returned row into
 * parallel String arrays indexed by row position, and the inner adapter reads those arrays to
 * build each list row. Each category selection reruns loadReport, which replaces the arrays and
 * installs a new adapter; the database connection stays open until onDestroy.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import java.util.Currency;
import java.util.HashMap;
import java.util.Vector;

public class Report_SafetyStock extends ListActivity
{
    /**
     * Parallel arrays filled by loadReport; index i in every array holds one field of the same
     * report row, and their shared length is the adapter's row count.
     */
    private String[] numbers, names, unitCosts, totalCosts, inventories, safetyStocks, categories, 
    suppliers;
    private Spinner categorySpinner;
    private TextView recordQtyText, totalText;
    private DbAdapter database; 
    private SharedPreferences preferences;
    private String currencyCode;
    private AdView adView;
    /**
     * Spinner entries, with "All" added first and then the category names in cursor order; the
     * selected entry's text goes unchanged into the report query.
     */
    public ArrayList<CharSequence> categoryNames = new ArrayList<>();
    /**
     * Formats every money value on screen; onCreate switches its currency to the saved one when a
     * code is stored, otherwise it keeps the default locale's currency.
     */
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        
    /**
     * Loads report data.
     */
    final void loadReport()
    {
        double total = 0;
        int count = 0;
        
        // The labels are reset to a zero count and a zero total before querying, so they still
        // read zero when the query returns null.
        recordQtyText.setText(getString(R.string.sub_title) + " 0");
        totalText.setText(getString(R.string.static_total_cost) + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
        // The selected spinner text, "All" included, is the category filter; a null result is
        // treated as no matching rows.
        Vector<HashMap<String, String>> v = database.safetyStockReport(categorySpinner.getSelectedItem().toString());
        
        if (v != null)
        {            
            //Set arrays size
            names = new String[v.size()];
            numbers = new String[v.size()];
            unitCosts = new String[v.size()];
            totalCosts = new String[v.size()];
            inventories = new String[v.size()];
            safetyStocks = new String[v.size()];
            categories = new String[v.size()];
            suppliers = new String [v.size()];
            
            for (int i = 0; i < v.size(); i++)
            {
                HashMap<String, String> row = v.get(i);
                // Each value is read with toString(), so every key read here must be present in
                // every row map, or a NullPointerException ends the load.
                names[i] = row.get("name").toString();
                numbers[i] = row.get("number").toString();
                unitCosts[i] = row.get("unit_cost").toString();
                totalCosts[i] = row.get("total_cost").toString();
                inventories[i] = row.get("inventory").toString();
                safetyStocks[i] = row.get("safetyStock").toString();
                categories[i] = row.get("category").toString();
                suppliers[i] = row.get("supplier").toString();
                // Example: two rows with total_cost 12.5 and 7.25 give total 19.75 and count 2,
                // which are shown through roundCurrency and the currency formatter.
                total += Double.parseDouble(totalCosts[i]);
                count++;
            }
            recordQtyText.setText(getString(R.string.sub_title) + " " + count);
            totalText.setText(getString(R.string.static_total_cost) + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(total))));
            // A new adapter is installed only after all arrays are rebuilt, so the list reads the
            // arrays of the current query and their new length.
            setListAdapter(new SafetyStockAdapter(this));
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setSelector(R.drawable.list_selector);
        }
        else
        {
            // Clearing the adapter removes rows left from a previous category when the new
            // selection has no records.
            setListAdapter(null);
            Toast toast = Toast.makeText(this, getString(R.string.toast_no_record), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_safety_stock);
        
        //Open database
        database = new DbAdapter(this);
        database.open();
        
        //AdView
        adView = (AdView)findViewById(R.id.adView);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        //Initialize variables
        categorySpinner = (Spinner) findViewById(R.id.spinner1);
        totalText = (TextView) findViewById(R.id.total);
        recordQtyText = (TextView) findViewById(R.id.recordQty);
        
        //Get settings data
        preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        currencyCode = preferences.getString("currency", "");
        
        // An empty saved code keeps the locale default; a non-empty code must be a valid ISO 4217
        // code, because Currency.getInstance throws IllegalArgumentException otherwise.
        if (!currencyCode.equals(""))
        {
            Currency currency = Currency.getInstance(currencyCode);
            currencyFormat.setCurrency(currency);
        }
        
        //Load categories
        Cursor crs = database.getCategories();
        categoryNames.add("All");
        startManagingCursor(crs);
        if (crs != null && crs.getCount() > 0)
        {
            for (crs.moveToFirst(); !crs.isAfterLast(); crs.moveToNext())
            {
                String name = crs.getString(crs.getColumnIndex("category_name"));
                categoryNames.add(name);
            }
        }
        
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this, R.layout.myspinner, categoryNames);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner);
        categorySpinner.setAdapter(spinnerAdapter);
        categorySpinner.setSelection(0);
        
        // Builds the first report for the "All" entry selected just above.
        loadReport();
        
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public final void onItemSelected(AdapterView<?> parent, View view, int location, long id)
            {
                // Every selection reruns the full query and rebuilds the arrays and the adapter.
                loadReport();
            }

            public final void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
    }
    
    /**
     * Adapter over the activity's parallel arrays; getItem and getItemId both return the position
     * because rows are looked up only by index into those arrays.
     */
    private final class SafetyStockAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public SafetyStockAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public final int getCount()
        {
            return names.length;
        }

        public final Object getItem(int position)
        {
            return position;
        }

        public final long getItemId(int position)
        {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent)
        {
            SafetyStockViewHolder holder;
            //Layout views
            if (convertView == null)
            {
                holder = new SafetyStockViewHolder();
                convertView = mInflater.inflate(R.layout.report_safety_stock_innerlist, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.availableText = (TextView) convertView.findViewById(R.id.available);
                holder.safetyStockText = (TextView) convertView.findViewById(R.id.safetyStock);
                holder.totalText = (TextView) convertView.findViewById(R.id.total);
                holder.costText = (TextView) convertView.findViewById(R.id.cost);
                holder.categoryText = (TextView) convertView.findViewById(R.id.category);
                holder.supplierText = (TextView) convertView.findViewById(R.id.supplier);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SafetyStockViewHolder) convertView.getTag();
            }
            
            holder.titleText.setText(numbers[position] + " - " + names[position]);
            holder.categoryText.setText(getString(R.string.purchase_inner_cat) + ": " 
                + categories[position]);
            holder.availableText.setText(getString(R.string.purchase_available_qty) + ": " + inventories[position]);
            holder.safetyStockText.setText(getString(R.string.purchase_safetyQuantity) + ": " + safetyStocks[position]);
            // unitCosts and totalCosts must parse as doubles here; a non-numeric value throws
            // NumberFormatException while the row is drawn.
            holder.costText.setText(getString(R.string.purchase_unit_cost) + ": " + currencyFormat.format(Double.parseDouble(unitCosts[position])));
            holder.totalText.setText(getString(R.string.register_total) + ": " + currencyFormat.format(Double.parseDouble(totalCosts[position])));
            
            // An empty supplier hides the line; visibility is set in both branches because a
            // recycled row may still carry the state of the row it showed before.
            if (suppliers[position].equals(""))
            {
                holder.supplierText.setVisibility(View.GONE);
            }
            else
            {
                holder.supplierText.setVisibility(View.VISIBLE);
                holder.supplierText.setText(getString(R.string.purchase_supplier) + ": " + suppliers[position]);
            }
            
            return convertView;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Closes the connection opened in onCreate before the activity is torn down.
        database.close();
        super.onDestroy();
    }
    
    /**
     * Holds the child TextViews of one inflated row so getView avoids repeated findViewById calls
     * on recycled rows.
     */
    public final class SafetyStockViewHolder
    {
        public TextView titleText, availableText, safetyStockText, totalText, costText, 
        categoryText, supplierText;
    }
    
}
