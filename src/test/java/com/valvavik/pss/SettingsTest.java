/*
 * Drives the settings, category browser and help, about and donation screens under Robolectric,
 * checking both what the screen shows and what lands in shared preferences or the database. The
 * currency test saves a choice and then reopens screens to confirm it is read back. The discount
 * and category tests build rows through each screen's own buttons and dialogs, then query the
 * tables directly. The page test changes the default locale around each screen start so that the
 * screen picks the matching asset.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings, categories, and the help, about and donation pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Types the value into the discount field and presses its add button; callers read the outcome
     * from the last toast or the addinfo table.
     */
    static void addDiscount(Settings settings, String value) {
        type(settings, R.id.discount, value);
        press(settings, R.id.btn_discount);
    }

    @Test
    public void currencyIsSavedAndUsedAndDiscountsAreOffered() {
        Settings settings = start(Settings.class);
        // The index comes from the screen's own currency list, so the test does not depend on
        // where GBP sits in it.
        int gbp = settings.currencies.indexOf("GBP");
        choose(settings, R.id.currency, gbp);
        press(settings, R.id.save);
        assertEquals("GBP", app().getSharedPreferences("Preference", 0).getString("currency", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // A fresh Home screen must format its purchase cost with the pound sign, which shows that
        // other screens read the saved currency, not only Settings.
        assertTrue(ReportTest.homePage(start(Home.class)).contains("Purchase Cost: £0.00\n"));
        // Reopening Settings checks that the spinner restores the saved choice.
        assertEquals(gbp, ((Spinner) start(Settings.class).findViewById(R.id.currency)).getSelectedItemPosition());

        settings = start(Settings.class);
        addDiscount(settings, "10");
        assertEquals(settings.getString(R.string.toast_successfully), lastToast());
        addDiscount(settings, "15");
        // Adding 10 a second time adds no row, so the concatenation still lists only 10 and 15.
        addDiscount(settings, "10");
        assertEquals("discount:10,discount:15", row("select group_concat(type||':'||value) from addinfo"));
        // These three inputs are each refused with the same toast: 150 lies above 100, -5 below 0,
        // and "." has no digits.
        addDiscount(settings, "150");
        assertEquals(settings.getString(R.string.toast_invaild_discount), lastToast());
        addDiscount(settings, "-5");
        assertEquals(settings.getString(R.string.toast_invaild_discount), lastToast());
        addDiscount(settings, ".");
        assertEquals(settings.getString(R.string.toast_invaild_discount), lastToast());
        // An empty value leaves the screen open and adds nothing, so the table still holds exactly
        // the two discounts.
        addDiscount(settings, "");
        assertFalse(settings.isFinishing());
        assertEquals("2", row("select count(*) from addinfo"));

        // A purchased pen gives the sales screen a product to sell, and its discount spinner then
        // offers 0 first, followed by the saved 10 and 15.
        buy("Acme", PurchaseTest.PEN);
        Spinner discounts = start(Sales_New.class, "id", "1", "unit_price", "3.00", "soldAndReturn", "0")
                .findViewById(R.id.discount);
        assertEquals(3, discounts.getCount());
        assertEquals("0 10 15", discounts.getItemAtPosition(0) + " " + discounts.getItemAtPosition(1) + " "
                + discounts.getItemAtPosition(2));
    }

    /** Adds a category through the screen's add dialog. */
    static void addCategory(Category_Browser browser, String name) {
        press(browser, R.id.newProduct);
        // The add button opens a dialog whose view is the single text field, so the name is typed
        // straight into it.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(add).getView()).setText(name);
        click(add, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void categoriesAreAddedRenamedAndDeletedWhenUnused() {
        Category_Browser browser = start(Category_Browser.class);
        addCategory(browser, "Office");
        addCategory(browser, "Toys");
        // A name made only of a space is not added, which is why two rows remain.
        addCategory(browser, " ");
        assertEquals(2, rowCount(browser));
        assertEquals("Office\n", rowText(browser, 0));
        assertEquals("Toys\n", rowText(browser, 1));
        addCategory(browser, "Office");
        assertEquals(browser.getString(R.string.toast_duplicate_category), lastToast());
        assertEquals(2, rowCount(browser));

        // The kite is filed under both categories, so the rename and delete that follow act on
        // categories in use.
        buy("Acme", new String[] {"2001", "Kite", "2", "5", "9", "Office,Toys"});
        // Context item 3 on row 1 opens the rename dialog, prefilled with the old name Toys.
        contextItem(browser, 1, 3);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Toys", ((EditText) edit.findViewById(R.id.oldCat)).getText().toString());
        ((EditText) edit.findViewById(R.id.newCat)).setText("Games");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Games\n", rowText(browser, 1));
        // Renaming also rewrites the product's category list, turning Office,Toys into
        // Office,Games.
        assertEquals("Office,Games", row("select categories from products"));

        // Item 2 deletes, but Games is still used by the kite, so only a toast results.
        contextItem(browser, 1, 2);
        assertEquals(browser.getString(R.string.toast_delete_category), lastToast());
        // Spare has no products, so deleting it at row 2 succeeds and the cats table drops back to
        // Office and Games.
        addCategory(browser, "Spare");
        contextItem(browser, 2, 2);
        assertEquals("Office,Games", row("select group_concat(category_name) from cats"));
        assertEquals(2, rowCount(browser));
        // With every product removed, neither category is in use and both deletes go through; row
        // 1 goes before row 0 so the second index still points at a row.
        db().database.delete("products", null, null);
        contextItem(browser, 1, 2);
        contextItem(browser, 0, 2);
        assertEquals(0, rowCount(browser));
    }

    /**
     * Starts the screen under the given default locale and returns the URL its web view last
     * loaded; the finally block restores the old locale so later tests are unaffected.
     */
    static String page(Class<? extends Activity> screen, Locale locale) {
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            return shadowOf((WebView) start(screen).findViewById(R.id.webView1)).getLastLoadedUrl();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void helpAboutAndDonationLoadTheirPages() throws Exception {
        // Each pair holds the asset a locale must load and the URL actually loaded: US and UK get
        // the English pages, Taiwan and China their own.
        String[][] pages = {
            {"POS_help_ENG.html", page(Helps.class, Locale.US)},
            {"POS_help_ZH_TW.html", page(Helps.class, Locale.TAIWAN)},
            {"POS_help_ZH_CN.html", page(Helps.class, Locale.CHINA)},
            {"POS_About_ENG.html", page(About.class, Locale.UK)},
            {"POS_About_ZH_TW.html", page(About.class, Locale.TAIWAN)},
            {"POS_About_ZH_CN.html", page(About.class, Locale.CHINA)}};
        for (String[] page : pages) {
            assertEquals("file:///android_asset/" + page[0], page[1]);
            // Opening the asset proves the file exists, and the h1 check shows it holds a page
            // rather than nothing.
            try (InputStream in = app().getAssets().open(page[0])) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
            }
        }
        // The donation screen is checked against a web address rather than a packaged asset.
        assertEquals("https://www.donation-site.example/index.php?a=donation", page(Donation.class, Locale.US));
    }
}
