/*
 * Shows a sales report of sale and return rows for a date range, category and type, with a record
 * count, total income and total profit above the list. onCreate opens the DbAdapter, applies a
 * saved currency and writes default From and To dates onto two buttons. It then fills the category
 * spinner and runs loadSalesReport. The button texts in MM/dd/yyyy form, the spinner text and the
 * checked radio are the query inputs, so a spinner selection, radio change, picked date or Search
 * press each call loadSalesReport again. loadSalesReport stores each row in parallel String arrays
 * that the inner SalesAdapter reads by position.
 */
package com.valvavik.pss;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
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
import android.widget.RadioGroup;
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

public class Report_Sales extends ListActivity
{
    /**
     * Parallel arrays filled by loadSalesReport; index i in every array holds one field of the
     * same report row, and their shared length is the adapter's row count.
     */
    private String[] numbers, names, totalIncomes, totalCosts, totalProfits,
    quantities, categories, createdDates, invoices, buyers, notes, types;
    private Bundle intentExtras;
    private AdView adView;
    private Button fromButton, toButton, searchButton;
    private RadioGroup typeGroup;
    private RadioButton salesRadio, salesReturnRadio;
    private Spinner categorySpinner;
    private TextView quantityText, totalText, profitText;
    private DbAdapter database;
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    private SharedPreferences preferences;
    private Calendar calendar;
    private String currencyCode;
    /**
     * Spinner entries built by loadCategories; the selected entry's text is passed unchanged into
     * the report query.
     */
    public ArrayList<CharSequence> categoryNames = new ArrayList<>();
    
    /**
     * Shared listener for the type radio group; a check change clears the list first and then
     * reruns the query with the new type.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
    {
        public final void onCheckedChanged(RadioGroup radioGroup, int id)
        {
            //Reset, and reload report
            setListAdapter(null);
            loadSalesReport();
        }
    };
    
    /**
     * Loads categories to category spinner.
     */
    private void loadCategories()
    {
        // Appends to categoryNames rather than replacing it, so calling this again would add "All"
        // and each category a second time.
        Cursor crs = database.getCategories();
        startManagingCursor(crs);
        categoryNames.add("All");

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
    }
    
    /**
     * Loads report data.
     */
    final boolean loadSalesReport()
    {
        // The type filter is "0" when neither radio is checked, "1" for the sales radio and
        // "-1" for the sales return radio.
        String type = "0";
        int count = 0;
        double totalIncome = 0, totalProfit = 0;
        boolean blnRecord = false;
        
        if (salesRadio.isChecked())
        {
            type = "1";
        }
        else if (salesReturnRadio.isChecked())
        {
            type = "-1";
        }
        
        // Labels are reset to zero before querying, so they still read zero when the query returns
        // null.
        quantityText.setText(getString(R.string.sub_title) + " 0");
        totalText.setText(getString(R.string.static_total) + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
        profitText.setText(getString(R.string.static_profit) + currencyFormat.format(FormatUtils.roundCurrency("0.0")));
        // The dates are the button texts in MM/dd/yyyy form, the category is the spinner text
        // ("All" included) and the type is the string chosen above; a null result means no rows.
        Vector<HashMap<String, String>> v = database.registerReport(fromButton.getText()
            .toString(), toButton.getText().toString(), categorySpinner.getSelectedItem()
            .toString(), type);

        if (v != null)
        {
            //Set arrays size
            names = new String[v.size()];
            numbers = new String[v.size()];
            totalIncomes = new String[v.size()];
            totalCosts = new String[v.size()];
            totalProfits = new String[v.size()];
            categories = new String[v.size()];
            quantities = new String[v.size()];
            createdDates = new String[v.size()];
            invoices = new String[v.size()];
            buyers = new String[v.size()];
            notes = new String[v.size()];
            types = new String[v.size()];
            
            for (int i = 0; i < v.size(); i++)
            {
                HashMap<String, String> row = v.get(i);
                // Every key read here must exist in each row map, since toString() on a missing
                // value throws a NullPointerException.
                names[i] = row.get("name").toString();
                numbers[i] = row.get("number").toString();
                totalIncomes[i] = row.get("total_income").toString();
                totalCosts[i] = row.get("total_cost").toString();
                totalProfits[i] = row.get("total_profit").toString();
                categories[i] = row.get("category").toString();
                quantities[i] = row.get("total_qty").toString();
                createdDates[i] = row.get("createdDate").toString();
                invoices[i] = row.get("invoice").toString();
                buyers[i] = row.get("buyer").toString();
                notes[i] = row.get("note").toString();
                types[i] = row.get("type").toString();
                
                // Example: rows with total_income 100 and 40 and total_profit 30 and -10 give
                // totalIncome 140 and totalProfit 20, shown with count 2 after roundCurrency.
                totalIncome += Double.parseDouble(totalIncomes[i]);
                totalProfit += Double.parseDouble(totalProfits[i]);
                count++;
            }
            
            quantityText.setText(getString(R.string.sub_title) + " " + count);
            totalText.setText(getString(R.string.static_total) + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(totalIncome))));
            profitText.setText(getString(R.string.static_profit) + currencyFormat.format(FormatUtils.roundCurrency(String.valueOf(totalProfit))));
            // A new adapter is installed only after all arrays are rebuilt, so the list reads the
            // current query's arrays and length.
            setListAdapter(new SalesAdapter(this));
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setSelector(R.drawable.list_selector);
            // The flag is true only when the query returned rows; the calls in this class ignore
            // it.
            blnRecord = true;
        }
        else
        {
            //Reset, and toast to prompt no record found
            setListAdapter(null);
            Resources resources = getResources();
            Toast toast = Toast.makeText(this, resources.getString(R.string.toast_no_record),
                Toast.LENGTH_SHORT);
            toast.show();
        }
        
        return blnRecord;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_sales);
        
        Resources resources = getResources();
        setTitle(resources.getString(R.string.report_main_sales));
        
        //AdView
        adView = (AdView)findViewById(R.id.adView);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        //Open database
        database = new DbAdapter(this);
        database.open();
        
        fromButton = (Button) findViewById(R.id.from);
        toButton = (Button) findViewById(R.id.to);
        typeGroup = (RadioGroup) findViewById(R.id.type);
        salesRadio = (RadioButton) findViewById(R.id.purchase);
        salesReturnRadio = (RadioButton) findViewById(R.id.purchase_return);
        categorySpinner = (Spinner) findViewById(R.id.spinner1);
        totalText = (TextView) findViewById(R.id.total);
        profitText = (TextView) findViewById(R.id.profit);
        quantityText = (TextView) findViewById(R.id.totalQuantity);
        searchButton = (Button) findViewById(R.id.search);
        
        //Get settings data
        preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        currencyCode = preferences.getString("currency", "");
        
        if (!currencyCode.equals(""))
        {
            Currency currency = Currency.getInstance(currencyCode);
            currencyFormat.setCurrency(currency);
        }
        
        intentExtras = getIntent().getExtras();
        calendar = Calendar.getInstance();
        
        // Bundle.getInt returns 0 for a missing key, so extras without currentMonth select
        // January; only a negative value falls back to the default range.
        if (intentExtras != null && intentExtras.getInt("currentMonth") >= 0)
        {
            // The day is set to 1 before the month so that, for example, a current day of 31 does
            // not roll the calendar into the next month when the target month is shorter.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, intentExtras.getInt("currentMonth"));
            // Calendar months are zero-based, hence +1. Example: currentMonth 1 in a non-leap year
            // gives From 02/01 and To 02/28, the last day coming from getActualMaximum.
            fromButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH) + 1)
                + "/01/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
            toButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH) + 1)
                + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + "/"
                + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
        }
        else
        {
            // Without a month extra, To is today; From is the first day of a month whose number
            // depends on whether the current month comes after March.
            if (calendar.get(Calendar.MONTH) > Calendar.MARCH)
            {
                fromButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH) - 1)
                    + "/01/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
            }
            else
            {
                fromButton.setText(FormatUtils.normalizeDate((calendar.get(Calendar.MONTH) + 1)
                    + "/01/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
            }
            
            toButton.setText(FormatUtils.formatDate(calendar.getTime(), "MM/dd/yyyy"));
        }
        
        // Categories must be loaded before the first report, because loadSalesReport reads the
        // spinner's selected item.
        loadCategories();
        loadSalesReport();
        
        // Each category selection reruns the query with the current dates and type.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public final void onItemSelected(AdapterView<?> parent, View view, int location, long id)
            {
                loadSalesReport();
            }

            public final void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
        typeGroup.setOnCheckedChangeListener(radioListener);
        
        fromButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Dialog ids 0 and 1 map to the From and To pickers in onCreateDialog; showDialog
                // creates each dialog once and reuses it on later calls.
                showDialog(0);
            }
        });
        
        toButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                showDialog(1);
            }
        });
        
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                loadSalesReport();
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogCase)
    {
        // An id other than 0 or 1 returns null.
        DatePickerDialog dpd = null;

        switch (dialogCase)
        {
            case 0:
                // Both pickers start on the date held in calendar, not on the date shown on the
                // button.
                dpd = new DatePickerDialog(this, fromDateListener, (calendar.get(Calendar.YEAR)),
                    (calendar.get(Calendar.MONTH)), (calendar.get(Calendar.DAY_OF_MONTH)));
            break;

            case 1:
                dpd = new DatePickerDialog(this, toDateListener, (calendar.get(Calendar.YEAR)),
                    (calendar.get(Calendar.MONTH)), (calendar.get(Calendar.DAY_OF_MONTH)));
            break;
        }
        
        return dpd;
    }

    /**
     * Listens to date changes in "From" date dialog.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener()
    {
        public final void onDateSet(DatePicker view, int year, int month, int day)
        {
            // The picker's month is zero-based, hence +1; normalizeDate turns the result into
            // MM/dd/yyyy text.
            fromButton.setText(FormatUtils.normalizeDate((month + 1) + "/" + day + "/" + year,
                "MM/dd/yyyy"));
            
            //If "From" date is more than "To" date, sync "To" date to "From" date
            if (FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")
                .compareTo(FormatUtils.reformatDate(toButton.getText().toString(),
                "MM/dd/yyyy", "yyyyMMdd")) > 0)
            {
                // Dates are compared as yyyyMMdd strings, whose text order matches date order, so
                // picking a From later than To collapses the range to that single day.
                toButton.setText(fromButton.getText().toString());
            }
            
            loadSalesReport();
        }
    };

    /**
     * Listens to date changes in "To" date dialog.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener()
    {
        public final void onDateSet(DatePicker view, int year, int month, int day)
        {
            toButton.setText(FormatUtils.normalizeDate((month + 1) + "/" + day + "/" + year,
                "MM/dd/yyyy"));
            
            //If "To" date is less than "From" date, sync "From" date to "To" date
            if (FormatUtils.reformatDate(fromButton.getText().toString(), "MM/dd/yyyy", "yyyyMMdd")
                .compareTo(FormatUtils.reformatDate(toButton.getText().toString(),
                "MM/dd/yyyy", "yyyyMMdd")) > 0)
            {
                // Same yyyyMMdd comparison as the From listener: a To earlier than From collapses
                // the range onto the new To date.
                fromButton.setText(toButton.getText().toString());
            }
            
            loadSalesReport();
        }
    };
    
    /**
     * Adapter over the activity's parallel arrays; getItem and getItemId both return the position
     * because rows are looked up only by index.
     */
    private final class SalesAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public SalesAdapter(Context context)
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
            SalesViewHolder holder;
            Resources resources = getResources();
            
            //Layout views
            if (convertView == null)
            {
                holder = new SalesViewHolder();
                convertView = mInflater.inflate(R.layout.report_sales_innerlist, null);
                holder.buyerText = (TextView) convertView.findViewById(R.id.buyer);
                holder.invoiceText = (TextView) convertView.findViewById(R.id.invoice);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.categoryText = (TextView) convertView.findViewById(R.id.category);
                holder.priceText = (TextView) convertView.findViewById(R.id.price);
                holder.quantityText = (TextView) convertView.findViewById(R.id.quantity);
                holder.totalText = (TextView) convertView.findViewById(R.id.total);
                holder.profitText = (TextView) convertView.findViewById(R.id.profit);
                holder.noteText = (TextView) convertView.findViewById(R.id.note);
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            }
            else
            {
                holder = (SalesViewHolder) convertView.getTag();
            }
            
            //Hide buyer line when no buyer is recorded
            if (buyers[position].equals(""))
            {
                holder.buyerText.setVisibility(View.GONE);;
            }
            else
            {
                holder.buyerText.setVisibility(View.VISIBLE);
                holder.buyerText.setText(getString(R.string.register_buyer) + ": " + buyers[position]);
            }
            
            holder.invoiceText.setText(resources.getString(R.string.register_invoice) + ": "
                + invoices[position]);
            
            // Type "1" gets the sold label in square brackets.
            if (types[position].equals("1"))
            {
                holder.titleText.setText("[" + getString(R.string.register_sold) + "] "
                    + numbers[position] + " - " + names[position]);
            }
            //Otherwise it is a return
            else
            {
                holder.titleText.setText("(" + getString(R.string.register_return_short) + ") "
                    + numbers[position] + " - " + names[position]);
            }
            
            holder.categoryText.setText(resources.getString(R.string.purchase_inner_cat) + ": "
                + categories[position]);
            holder.quantityText.setText(getString(R.string.purchase_quantity) + ": "
                + quantities[position]);
            holder.totalText.setText(resources.getString(R.string.register_total) + ": "
                + currencyFormat.format(Double.parseDouble(totalIncomes[position])));
            holder.priceText.setText(getString(R.string.purchase_unit_price) + ": "
                + currencyFormat.format(Double.parseDouble(totalCosts[position])));
            holder.profitText.setText(resources.getString(R.string.register_profit) + ": "
                + currencyFormat.format(Double.parseDouble(totalProfits[position])));
            
            // An empty note hides the line; visibility is set in both branches because a recycled
            // row may keep the state of the row it showed before.
            if (notes[position].equals(""))
            {
                holder.noteText.setVisibility(View.GONE);
            }
            else
            {
                holder.noteText.setVisibility(View.VISIBLE);
                holder.noteText.setText(getString(R.string.note) + ": " + notes[position]);
            }
            
            holder.dateText.setText(createdDates[position]);
            return convertView;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Null checks let teardown proceed when these fields were never assigned.
        if (adView != null)
        {
            adView.destroy();
        }
        
        if (database != null)
        {
            database.close();
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean pressBack = false;
        
        // Only the first Back press (repeat count 0) closes the database and finishes the
        // activity; key repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            database.close();
            finish();
            pressBack = true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        
        return pressBack;
    }
    
    @Override
    public void onPause()
    {
        // Pauses the ad with the activity and resumes it in onResume.
        if (adView != null)
        {
            adView.pause();
        }
            
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if (adView != null)
        {
            adView.resume(); 
        }
    }
    
    /**
     * Holds the child TextViews of one inflated row so getView avoids repeated findViewById calls.
     */
    public final class SalesViewHolder
    {
        public TextView buyerText, invoiceText, titleText, profitText, categoryText,
        priceText, quantityText, dateText, totalText, noteText;
    }
    
}
