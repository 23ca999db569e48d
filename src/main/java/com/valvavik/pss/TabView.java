/*
 * Hosts the app's four main screens as tabs, each running its own activity from an intent. The tab
 * that opens first comes from an optional "currentTab" extra in the launching intent. An options
 * menu launches the other screens; the settings screen is started for a result.
 */
package com.valvavik.pss;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class TabView extends TabActivity {
    /**
     * Index into the tabs in the order they are added: 0 home, 1 purchase, 2 sale, 3 report.
     */
    private int currentTab;
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabview);

        currentTab = 0;

        // This is null when the activity was started without any extras, which is why it is
        // checked before reading.
        extras = getIntent().getExtras();

        if (extras != null) {

            // Bundle.getInt returns 0 when the key is absent, so extras without "currentTab" still
            // open the home tab.
            currentTab = extras.getInt("currentTab");
        }

        // The home tab's intent carries FLAG_ACTIVITY_CLEAR_TOP; the other three intents carry no
        // flags.
        Intent intent_one = new Intent(this, Home.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intent_two = new Intent(this, Purchase_Browser.class);
        Intent intent_three = new Intent(this, Sales_Main.class);
        Intent intent_four = new Intent(this, Report_Main.class);

        TabHost tabHost = getTabHost();

        // Tab for Home
        TabSpec homeSpec = tabHost.newTabSpec("one");
        // setting Title for the Tab
        homeSpec.setIndicator(getResources().getString(R.string.tab_home));
        homeSpec.setContent(intent_one);

        // Tab for Purchases
        TabSpec purchaseSpec = tabHost.newTabSpec("two");
        purchaseSpec
                .setIndicator(getResources().getString(R.string.tab_purchase));
        purchaseSpec.setContent(intent_two);

        // Tab for Sales
        TabSpec saleSpec = tabHost.newTabSpec("three");
        saleSpec.setIndicator(getResources().getString(R.string.tab_sale));
        saleSpec.setContent(intent_three);

        // Tab for Reports
        TabSpec reportSpec = tabHost.newTabSpec("four");
        reportSpec.setIndicator(getResources().getString(R.string.tab_report));
        reportSpec.setContent(intent_four);

        // Adding all TabSpec to TabHost
        tabHost.addTab(homeSpec); // Adding home tab
        tabHost.addTab(purchaseSpec); // Adding purchase tab
        tabHost.addTab(saleSpec); // Adding sale tab
        tabHost.addTab(reportSpec); // Adding report tab
        // Called after all four tabs exist, because the index refers to their position. For
        // example, currentTab 2 opens the sales tab.
        tabHost.setCurrentTab(currentTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflate = getMenuInflater();
        menuInflate.inflate(R.menu.homemenu, menu);

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for each handled menu id; unknown ids take the superclass result instead.
        boolean result = true;
        Intent intent = new Intent();
        switch (item.getItemId()) {

            case R.id.menu_help:
                intent.setClass(this, Helps.class);
                startActivity(intent);
                break;
            case R.id.menu_about:
                intent.setClass(this, About.class);
                startActivity(intent);
                break;
            case R.id.menu_category:
                intent.setClass(this, Category_Browser.class);
                startActivity(intent);
                break;
            case R.id.menu_db:
                intent.setClass(this, ImportExportView.class);
                // Passes the same "currentTab" key that this activity reads, with the value 1.
                intent.putExtra("currentTab", 1);
                startActivity(intent);
                break;
            case R.id.menu_donation:
                intent.setClass(this, Donation.class);
                startActivity(intent);
                break;
            case R.id.menu_setting:
                intent.setClass(this, Settings.class);
                // Request code 0; Settings answers with RESULT_OK when the user saves.
                startActivityForResult(intent, 0);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

}
