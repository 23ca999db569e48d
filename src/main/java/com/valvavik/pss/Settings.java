/*
 * Lets the user pick a currency and add discount values. The currently saved currency is read from
 * the "Preference" shared preferences and preselected in a spinner that lists a fixed set of
 * three-letter codes. The save button writes the chosen code back under the same key and finishes
 * with RESULT_OK. Separately, the discount field is checked against the range 0 to 100, and any
 * new value is inserted as a 'discount' row in the addinfo table. The database is opened in
 * onCreate and closed in onDestroy, so the discount handler only runs while it is open.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;

import java.util.ArrayList;

public class Settings extends Activity {
    /**
     * Updated by the spinner listener each time an entry is chosen; the save button writes exactly
     * this value to preferences.
     */
    private String selectedCurrency;
    private Button saveButton;
    /**
     * Code read from preferences on start, used only to find the spinner's initial position.
     */
    private String savedCurrency;
    EditText discountInput;
    private Button discountButton;
    /**
     * The list order defines the spinner positions, so the index found for savedCurrency and the
     * adapter rely on the same sequence.
     */
    public ArrayList<CharSequence> currencies = new ArrayList<CharSequence>();
    /**
     * Opened in onCreate and closed in onDestroy; the discount click handler queries and inserts
     * through it in between.
     */
    DbAdapter database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the save listener below can reach it; reads and writes use the same
        // file name and "currency" key.
        final SharedPreferences prefs = getSharedPreferences("Preference",
                MODE_PRIVATE);
        // An empty default never equals any list entry, so a first run falls through to index 0.
        savedCurrency = prefs.getString("currency", "");

        setContentView(R.layout.settings);

        database = new DbAdapter(this);
        // Must be open before the discount button can be used; the matching close is in onDestroy.
        database.open();

        // create the currencies array
        currencies.add("AFA");
        currencies.add("ALL");
        currencies.add("ARP");
        currencies.add("ATS");
        currencies.add("AUD");
        currencies.add("BBD");
        currencies.add("BEF");
        currencies.add("BGL");
        currencies.add("BHD");
        currencies.add("BIF");
        currencies.add("BOP");
        currencies.add("BRC");
        currencies.add("BSD");
        currencies.add("BUK");
        currencies.add("CAD");
        currencies.add("CHF");
        currencies.add("CLP");
        currencies.add("CNY");
        currencies.add("COP");
        currencies.add("CRC");
        currencies.add("CSK");
        currencies.add("CUP");
        currencies.add("CYP");
        currencies.add("DEM");
        currencies.add("DJF");
        currencies.add("DKK");
        currencies.add("DOP");
        currencies.add("DZD");
        currencies.add("ECS");
        currencies.add("EGP");
        currencies.add("ESP");
        currencies.add("FIM");
        currencies.add("FJD");
        currencies.add("FRF");
        currencies.add("GBP");
        currencies.add("GHC");
        currencies.add("GMD");
        currencies.add("GNS");
        currencies.add("GQE");
        currencies.add("GRD");
        currencies.add("GTQ");
        currencies.add("GWP");
        currencies.add("GYD");
        currencies.add("HKD");
        currencies.add("HNL");
        currencies.add("HTG");
        currencies.add("HUF");
        currencies.add("IDR");
        currencies.add("IEP");
        currencies.add("INR");
        currencies.add("IQD");
        currencies.add("IRR");
        currencies.add("ISK");
        currencies.add("ITL");
        currencies.add("JMD");
        currencies.add("JOD");
        currencies.add("JPY");
        currencies.add("KES");
        currencies.add("KHR");
        currencies.add("KMF");
        currencies.add("KRW");
        currencies.add("KWD");
        currencies.add("LAK");
        currencies.add("LBP");
        currencies.add("LKR");
        currencies.add("LRD");
        currencies.add("LUF");
        currencies.add("LYD");
        currencies.add("MAD");
        currencies.add("MCF");
        currencies.add("MOP");
        currencies.add("MRO");
        currencies.add("MTP");
        currencies.add("MUR");
        currencies.add("MVR");
        currencies.add("MXP");
        currencies.add("MYR");
        currencies.add("NGN");
        currencies.add("NIC");
        currencies.add("NLG");
        currencies.add("NOK");
        currencies.add("NPR");
        currencies.add("NZD");
        currencies.add("OMR");
        currencies.add("PAB");
        currencies.add("PES");
        currencies.add("PHP");
        currencies.add("PLZ");
        currencies.add("PRK");
        currencies.add("PTE");
        currencies.add("PYG");
        currencies.add("QAR");
        currencies.add("ROL");
        currencies.add("RWF");
        currencies.add("SAR");
        currencies.add("SBD");
        currencies.add("SCR");
        currencies.add("SDP");
        currencies.add("SEK");
        currencies.add("SGD");
        currencies.add("SLL");
        currencies.add("SOS");
        currencies.add("SRG");
        currencies.add("SUR");
        currencies.add("SVC");
        currencies.add("SYP");
        currencies.add("THP");
        currencies.add("TND");
        currencies.add("TRL");
        currencies.add("TTD");
        currencies.add("TWD");
        currencies.add("TZS");
        currencies.add("UGS");
        currencies.add("USD");
        currencies.add("UYP");
        currencies.add("VEB");
        currencies.add("VND");
        currencies.add("XAF");
        currencies.add("XOF");
        currencies.add("YDD");
        currencies.add("YER");
        currencies.add("YUD");
        currencies.add("ZAR");
        currencies.add("ZMK");
        currencies.add("ZRZ");
        currencies.add("ZWD");

        // Stays 0 when nothing matches, so an unsaved or unknown code selects the first entry. A
        // saved "CAD", for example, stops the loop at that entry's position.
        int index = 0;
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).equals(savedCurrency)) { // exit when found one
                index = i;
                break;
            }
        }

        Spinner spinner = (Spinner) findViewById(R.id.currency);

        // Backed by the same currencies list, so spinner positions match list indexes; the custom
        // layout is for the closed spinner and the platform resource is for its dropdown rows.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, R.layout.spinner_textview, currencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(index);

        discountInput = (EditText) findViewById(R.id.discount);
        // Looks up the same view id as the spinner above, so the listener attaches to that same
        // spinner.
        final Spinner itemspinner = (Spinner) findViewById(R.id.currency);
        itemspinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {

                        // Keeps the text of the chosen entry, which is one of the codes from
                        // currencies.
                        selectedCurrency = parent.getItemAtPosition(pos)
                                .toString();

                    }

                    // Leaves selectedCurrency unchanged when the selection is cleared.
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        saveButton = (Button) findViewById(R.id.save);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // save settings
                prefs.edit().putString("currency", selectedCurrency).apply();

                // An empty result intent; RESULT_OK alone tells the caller that settings were
                // saved.
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                // Finishing leads to onDestroy, which closes the database.
                finish();

            }
        });

        // bind with Action button
        discountButton = (Button) findViewById(R.id.btn_discount);

        // Add Enter event listener
        discountInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only the D-pad centre key is consumed; it moves focus to the discount button so
                // the next press triggers it. Every other key returns false and keeps its normal
                // effect in the text field.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    discountButton.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        // Add click event for action button
        discountButton.setOnClickListener(new View.OnClickListener() {

            // Non-empty input is rejected when it fails the pattern or is outside 0 to 100. The
            // pattern accepts forms like "12", "12.", "12.5" and ".5", but not signs or letters.
            // Because of short-circuit evaluation, Double.valueOf runs only on text that matched,
            // so it cannot throw. For example, "150" matches but is over 100 and is rejected,
            // while empty text goes to the else branch.
            @Override
            public void onClick(View v) {

                // Check if Discount in range [0 - 100]
                if (!discountInput.getText().toString().trim().equals("")
                        && (!discountInput.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+")
                        || Double.valueOf(discountInput.getText().toString().trim()) < 0
                        || Double.valueOf(discountInput.getText().toString()
                        .trim()) > 100)) {

                    // On rejection the input is left in place so the user can correct it.
                    Toast
                            .makeText(
                                    Settings.this,
                                    Settings.this
                                            .getResources()
                                            .getString(
                                                    R.string.toast_invaild_discount),
                                    Toast.LENGTH_LONG).show();
                } else {
                    // Becomes true only when a new row is inserted, and that is what decides
                    // whether the success toast is shown.
                    boolean result = false;

                    // The trimmed text is used both for the duplicate lookup and for the stored
                    // value.
                    String discountValue = discountInput.getText().toString().trim();

                    // Empty text and zero are skipped, so neither is ever stored.
                    if (!discountValue.equals("") && !discountValue.equals("0")) {
                        // Duplicates are found by exact string equality on value, so "5" and "5.0"
                        // count as different discounts.
                        Cursor cursor = database.database.rawQuery(
                                "select * from addinfo where type='discount' and value=?",
                                new String[]{discountValue.replaceAll("'", "\"")});

                        // Inserts only when no 'discount' row with this value exists; the cursor
                        // is closed on both branches.
                        if (cursor.getCount() == 0) {
                            // close the cursor
                            cursor.close();

                            // insert value
                            ContentValues values = new ContentValues();
                            values.put("type", "discount");
                            values.put("value", discountValue);
                            // insert returns the new row id, or -1 on error, so a positive id
                            // means the row was stored.
                            result = database.database.insert("addinfo", null, values) > 0L;
                        } else {

                            // For an existing value nothing is stored and no toast is shown, but
                            // the input is still cleared below.
                            cursor.close();
                        }
                    }

                    // Shown only after a new row was inserted; empty, "0" and duplicate input end
                    // silently.
                    if (result == true) {
                        // discount success
                        Toast
                                .makeText(
                                        Settings.this,
                                        Settings.this
                                                .getResources()
                                                .getString(
                                                        R.string.toast_successfully),
                                        Toast.LENGTH_SHORT).show();
                    }

                    // clear old input
                    discountInput.setText("");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter opened in onCreate before the activity is torn down.
        database.close();
        super.onDestroy();
    }
}
