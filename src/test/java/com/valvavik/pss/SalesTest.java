/*
 * Robolectric tests of selling: the stock list, the sale form with its discount, the open invoice
 * with cash settlement and cancel, customer returns, and a comma-decimal locale. tap, sell and
 * invoice walk the stock list and sale form as a user does, and invoice leaves 2 pens and 1 ink
 * open for 18.00. Most tests then settle, cancel or return against those lines. Stock is read as
 * quantity minus sold on items, so each sale, deletion, cancel or return shows up there.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Selling from stock, the invoice, and customer returns. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest extends AppTest {

    /** Opens Sales_New for the row of Sales_Main, as a tap on it does. */
    static Sales_New tap(Sales_Main main, int position) {
        // The tap starts Sales_New for a result; Robolectric only records the intent, so the form
        // is started by hand from it.
        shadowOf(main.getListView()).performItemClick(position);
        return start(shadowOf(main).getNextStartedActivityForResult().intent, Sales_New.class);
    }

    /** Sells the quantity of the row's item at its price, with the discount at the spinner position. */
    static Sales_New sell(Sales_Main main, int position, String quantity, int discount, int button) {
        // The discount is a spinner position: 0 is none, and 1 is the first discount added in
        // Settings.
        Sales_New form = tap(main, position);
        type(form, R.id.quantity, quantity);
        choose(form, R.id.discount, discount);
        press(form, button);
        return form;
    }

    /** Buys pens and inks and puts open sale lines of 2 pens and 1 ink in the app's invoice. */
    Sales_Order openInvoice() {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        return invoice();
    }

    static Sales_Order invoice() {
        Sales_Main main = start(Sales_Main.class);
        // Row 1 is the pen and row 0 the ink, so this sells 2 pens and 1 ink at full price, 18.00.
        sell(main, 1, "2", 0, R.id.post);
        sell(main, 0, "1", 0, R.id.post);
        return start(Sales_Order.class);
    }

    @Test
    public void sellComputesTheDiscountAndStoresAnOpenLine() {
        app().getSharedPreferences("Preference", 0).edit().putString("currency", "GBP").commit();
        Settings settings = start(Settings.class);
        // A 10 % discount is added so that the sale form's discount spinner has it at position 1.
        type(settings, R.id.discount, "10");
        press(settings, R.id.btn_discount);
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        Sales_Main main = start(Sales_Main.class);
        assertEquals(2, rowCount(main));
        assertTrue(rowText(main, 1).startsWith("(1001) Pen\nCategory: Office\nUnit Cost: £1.50\nUnit Price: £3.00\n"
                + "Available: 10\nSafety Stock: 0\n"));

        Sales_New form = tap(main, 1);
        assertEquals("3.00|Pen", text(form, R.id.price, R.id.name));
        // Quantity 0 and a blank quantity are both refused, by post and by add-and-settle, and
        // nothing reaches register.
        type(form, R.id.quantity, "0");
        press(form, R.id.post);
        assertEquals(form.getString(R.string.toast_blank_priceAndQty), lastToast());
        type(form, R.id.quantity, "");
        press(form, R.id.addsettle);
        assertEquals(form.getString(R.string.toast_blank_priceAndQty), lastToast());
        assertEquals("0", row("select count(*) from register"));

        type(form, R.id.quantity, "2");
        choose(form, R.id.discount, 1);
        // 10 % off 3.00 is 2.70, and twice that is 5.40.
        assertEquals("2.70|5.40", text(form, R.id.discountPrice, R.id.total));
        press(form, R.id.post);
        assertTrue(form.isFinishing());
        // The line is open, with type 1, no invoice and no date, and the chosen discount is
        // remembered on the product.
        assertEquals("1001|2|2.70|1||", row("select number,quantity,unit_price,type,invoice,createdDate from register"));
        assertEquals("10", row("select discount from products where number='1001'"));
        // The result is handed back by hand, after which main reloads and shows 10 − 2 = 8 left.
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        assertTrue(rowText(main, 1).contains("Available: 8\n"));

        // Add-and-settle stores a line and opens the invoice, while settle on a blank form opens
        // it without storing anything, so register holds 2 lines.
        form = sell(main, 1, "1", 0, R.id.addsettle);
        assertEquals(Sales_Order.class.getName(), nextStarted(form).getComponent().getClassName());
        form = tap(main, 1);
        press(form, R.id.settle);
        assertEquals(Sales_Order.class.getName(), nextStarted(form).getComponent().getClassName());
        assertEquals("2", row("select count(*) from register"));
    }

    @Test
    public void stockListFiltersByCategorySearchDateAndScan() {
        db().insertRow("cats", "category_name", "Office");
        db().insertRow("cats", "category_name", "Toys");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK, PurchaseTest.TOY);
        installScanner();
        Sales_Main main = start(Sales_Main.class);
        assertEquals(3, rowCount(main));
        // Position 2 is Toys; a typed "1002" finds the ink, and "i" finds Ink and Kite.
        choose(main, R.id.spinner1, 2);
        assertEquals(1, rowCount(main));
        choose(main, R.id.spinner1, 0);
        type(main, R.id.name, "1002");
        press(main, R.id.search);
        assertEquals(1, rowCount(main));
        type(main, R.id.name, "i");
        press(main, R.id.search);
        assertEquals(2, rowCount(main));

        press(main, R.id.scan);
        // A scanned "100" matches nothing even though two numbers start with it, while "1001"
        // finds the pen.
        answer(main, scanned("100"));
        assertEquals(0, rowCount(main));
        press(main, R.id.scan);
        answer(main, scanned("1001"));
        assertEquals(1, rowCount(main));

        type(main, R.id.name, "");
        ((CheckBox) main.findViewById(R.id.check)).setChecked(true);
        ((TextView) main.findViewById(R.id.to)).setText("01/31/2020");
        // With the date box checked, an end date of 01/31/2020 is before every purchase.
        press(main, R.id.search);
        assertEquals(0, rowCount(main));
    }

    @Test
    public void invoiceDeletesALinePicksTheBuyerAndSettles() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Sales_Order invoice = openInvoice();
        assertEquals(2, rowCount(invoice));
        // 2 × 3 + 12 = 18.00, with the newest line first.
        assertEquals("Total: 18.00", text(invoice, R.id.total));
        assertTrue(rowText(invoice, 1).startsWith("(1001) Pen\n"));

        // Deleting the ink line puts its unit back in stock (4 left) and leaves 6.00.
        contextItem(invoice, 0, android.view.Menu.FIRST + 1);
        assertEquals("4", row("select quantity-sold from items where number='1002'"));
        assertEquals("Total: 6.00", text(invoice, R.id.total));

        press(invoice, R.id.pick);
        pickContact(invoice, "Bob Buyer", "555-0199");
        assertEquals("Bob Buyer|555-0199", text(invoice, R.id.billto, R.id.tel));
        // Settling numbers the invoice, stores the buyer in InvoiceInfo and dates the line with 16
        // characters, after which the invoice screen starts empty.
        press(invoice, R.id.settle);
        assertTrue(invoice.isFinishing());
        assertEquals("Saved successfully. INVOICE: 0000000000001", lastToast());
        assertEquals("0000000000001|Bob Buyer|555-0199", row("select invoice,buyer,tel from InvoiceInfo"));
        assertEquals("0000000000001|1", row("select invoice,length(createdDate)=16 from register"));
        assertEquals(0, rowCount(start(Sales_Order.class)));

        // A second invoice with both lines deleted has a blank total, so cancel has nothing to
        // cancel; the pens went back on deletion, leaving the 8 after the settled sale of 2.
        invoice = invoice();
        contextItem(invoice, 0, android.view.Menu.FIRST + 1);
        contextItem(invoice, 0, android.view.Menu.FIRST + 1);
        assertEquals("", text(invoice, R.id.total));
        press(invoice, R.id.cancel);
        assertEquals(invoice.getString(R.string.toast_no_record), lastToast());
        assertEquals("8", row("select quantity-sold from items where number='1001'"));
    }

    @Test
    public void settleWithCashNeedsTheTotalAndCancelRestoresTheStock() {
        Sales_Order invoice = openInvoice();
        press(invoice, R.id.settle_with_cash);
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.cash)).setText(".");
        assertEquals("", ((EditText) cash.findViewById(R.id.change)).getText().toString());
        ((EditText) cash.findViewById(R.id.cash)).setText("17.99");
        // 17.99 is short of 18.00, so settling is refused and no invoice is stored.
        click(cash, DialogInterface.BUTTON_POSITIVE);
        assertEquals(invoice.getString(R.string.warning_cash_payment), lastToast());
        assertEquals("0", row("select count(*) from InvoiceInfo"));

        // Once confirmed, cancel deletes the open lines and puts their units back, so sold is 0 on
        // both items.
        press(invoice, R.id.cancel);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(invoice.isFinishing());
        assertEquals("0", row("select count(*) from register"));
        assertEquals("0.0|0.0", row("select group_concat(sold, '|') from items"));

        invoice = invoice();
        press(invoice, R.id.settle_with_cash);
        cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.cash)).setText("20");
        // 20 − 18 = 2.00 change, and confirming gives both lines invoice 0000000000001.
        assertEquals("2.00", ((EditText) cash.findViewById(R.id.change)).getText().toString());
        click(cash, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0000000000001|2", row("select invoice, count(*) from register"));
    }

    /**
     * The German locale writes decimals with a comma, yet stored prices, the discount price and
     * the total still use points.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaLocaleSellsAtTheDiscountAndTakesCash() {
        SettingsTest.addDiscount(start(Settings.class), "10");
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        assertEquals("1.50|3.00", row("select unit_cost, sale_price from items where number='1001'"));
        assertFalse(start(Home.class).isFinishing());
        Sales_New form = sell(start(Sales_Main.class), 1, "2", 1, R.id.post);
        // 10 % off 3.00 gives 2.70, and 2 of them give 5.40.
        assertEquals("2.70|5.40", text(form, R.id.discountPrice, R.id.total));
        Sales_Order invoice = start(Sales_Order.class);
        press(invoice, R.id.settle_with_cash);
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.cash)).setText("6");
        // 6 − 5.40 shows as .60, with no leading zero.
        assertEquals(".60", ((EditText) cash.findViewById(R.id.change)).getText().toString());
    }

    @Test
    public void customerReturnsTakeNoMoreThanWasSold() {
        openInvoice();
        // The buyer comes from the buyer preference, so the settled invoice shows Bob.
        app().getSharedPreferences("buyer", 0).edit().putString("name", "Bob").commit();
        press(start(Sales_Order.class), R.id.settle);
        Sales_Main main = start(Sales_Main.class);
        ((RadioButton) main.findViewById(R.id.sales_return)).setChecked(true);
        // Return mode lists each sold line with its invoice and buyer, priced here in the default
        // dollar currency.
        idle();
        assertEquals(2, rowCount(main));
        // Rows are located by their text rather than by position.
        int pen = rowStarting(main, "(1001) Pen\n");
        assertTrue(rowText(main, pen).startsWith("(1001) Pen\nInvoice: 0000000000001\nBuyer: Bob\nUnit Price: $3.00\nSold: 2\n"));

        shadowOf(main.getListView()).performItemClick(pen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the sold quantity, 2, as the ceiling, and a blank quantity is refused.
        assertEquals("/ 2", ((TextView) dialog.findViewById(R.id.soldQty)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.toast_blankQty), lastToast());

        shadowOf(main.getListView()).performItemClick(pen);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qty)).setText("3");
        // 3 is more than the 2 sold, so it is refused.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.toast_invalid_return_qty), lastToast());

        shadowOf(main.getListView()).performItemClick(pen);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qty)).setText("1");
        // Returning 1 adds a register row of type -1 with the invoice and a date, puts the pen
        // back in stock (8 + 1 = 9) and cuts Sold to 1.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1|-1|0000000000001|1", row("select quantity,type,invoice,length(createdDate)=16 from register where type='-1'"));
        assertEquals("9", row("select quantity-sold from items where number='1001'"));
        assertTrue(rowText(main, rowStarting(main, "(1001) Pen\n")).contains("Sold: 1\n"));
    }
}
