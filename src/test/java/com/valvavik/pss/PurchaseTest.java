/*
 * Robolectric tests of the purchasing screens: the new-line form, the open purchase order, the
 * purchase browser with its context menu, and the edit, view and supplier-return screens. Tests
 * seed categories, products and lines through db() or buy, start an activity, act on it with type,
 * press, choose and contextItem, and pick up the next screen with follow or nextStarted. They
 * check the outcome both on screen and in SQL through row and rowCount. An open line has no order
 * number or date until its order is settled, and several checks rest on that. PEN, INK and TOY are
 * shared with the report and sales tests.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Purchases, from the new line to the order, browsing, editing, viewing and returns. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {
    /**
     * Product fields in the order number, name, quantity, unit cost, sale price and category; the
     * browser shows PEN once bought as Purchased 10, Unit Cost 1.50 and Unit Price 3.00.
     */
    static final String[] PEN = {"1001", "Pen", "10", "1.5", "3", "Office"};
    static final String[] INK = {"1002", "Ink", "4", "7", "12", "Office"};
    static final String[] TOY = {"2001", "Kite", "2", "5", "9", "Toys"};

    /** Fills the purchase form and posts it; category 1 is the first one in the spinner. */
    static void post(Purchase_Edit form, String number, String name, String quantity, String cost,
            String price, int category) {
        type(form, R.id.number, number);
        type(form, R.id.name, name);
        type(form, R.id.quantity, quantity);
        type(form, R.id.price, cost);
        type(form, R.id.saleprice, price);
        // A category of 0 leaves the spinner as it is, which the edit tests use to keep the line's
        // stored category.
        if (category > 0) {
            choose(form, R.id.categories, category);
        }
        press(form, R.id.post);
    }

    @Test
    public void newProductAddsAnOpenLineToThePurchaseOrder() {
        // The category must exist before the form opens, so that post can choose spinner position
        // 1.
        db().insertRow("cats", "category_name", "Office");
        Purchase_Browser browser = start(Purchase_Browser.class);
        press(browser, R.id.newProduct);
        Purchase_New form = follow(browser, Purchase_New.class);
        assertEquals("New Purchase", form.getTitle().toString());

        // A blank quantity is caught before anything is written, so no product row appears.
        post(form, "1001", "Pen's", "", "1.5", "3", 1);
        assertEquals(form.getString(R.string.toast_required_field_notice), lastToast());
        assertFalse(db().productExists("1001"));

        type(form, R.id.quantity, "10");
        // Safety stock is required as well: blank is refused, while 0 is accepted.
        type(form, R.id.safetyquantity, "");
        press(form, R.id.post);
        assertEquals(form.getString(R.string.toast_required_field_notice), lastToast());
        type(form, R.id.safetyquantity, "0");
        press(form, R.id.post);
        assertTrue(form.isFinishing());
        // The apostrophe in the name is stored as a double quote, yet the order list shows it as
        // an apostrophe again; the new line is open, with no order number or date and nothing
        // sold, and its amounts are kept to two decimals.
        assertEquals("Pen\"s|Office||0|0|0", row("select name,categories,picPath,discount,profit,safetyStock from products"));
        assertEquals("1001|10|1.50|3.00|0|||0", row("select number,quantity,unit_cost,sale_price,type,orderNo,date_added,sold from items"));

        // Posting hands over to the purchase order, whose add button closes the order and opens a
        // fresh form for the next line.
        Purchase_Order order = follow(form, Purchase_Order.class);
        press(order, R.id.additem);
        assertTrue(order.isFinishing());
        form = follow(order, Purchase_New.class);
        post(form, "1002", "Ink", "4", "7", "12", 1);
        order = follow(form, Purchase_Order.class);
        // Lines are listed newest first, and the total sums quantity times unit cost: 4 × 7 + 10 ×
        // 1.50 = 43.00.
        assertEquals(2, rowCount(order));
        assertTrue(rowText(order, 0).startsWith("(1002) Ink\n"));
        assertTrue(rowText(order, 1).contains("(1001) Pen's\n"));
        assertEquals("Total: 43.00", text(order, R.id.total));
    }

    @Test
    public void aNumberThatAnotherProductUsesIsRefused() {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PEN);
        Purchase_New form = start(Purchase_New.class);
        // The number 1001 already belongs to the bought pen, so the post is refused and the form
        // stays open.
        post(form, "1001", "Other pen", "5", "1", "2", 1);
        assertEquals(form.getString(R.string.toast_duplicate_purchase), lastToast());
        assertFalse(form.isFinishing());
        // There is still one line for 1001, and the pen keeps its name.
        assertEquals("Pen|1", row("select name, count(*) from items, products where items.number=products.number"));
    }

    @Test
    public void orderListsDeletesPicksTheSupplierAndSettles() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Products and open lines are seeded directly; an empty order number and date mark them as
        // not yet settled.
        db().insertRow("products", "number", "1001");
        db().insertRow("products", "number", "1002");
        db().updateProduct("1001", "Pen", "Office", "", "0", "0", "0");
        db().updateProduct("1002", "Ink", "Office", "", "0", "0", "0");
        db().insertItem("1001", "10", "1.5", "0", "", "", "3");
        db().insertItem("1002", "4", "7", "0", "", "", "12");
        Purchase_Order order = start(Purchase_Order.class);
        assertEquals("Total: 43.00", text(order, R.id.total));

        // Menu item 2 deletes the newest line, the ink, leaving 10 × 1.50 = 15.00.
        contextItem(order, 0, 2);
        assertEquals(1, rowCount(order));
        assertEquals("Total: 15.00", text(order, R.id.total));

        // The contacts permission granted above lets the picker fill in the supplier's name and
        // phone.
        press(order, R.id.pick);
        pickContact(order, "Acme Supplies", "555-0100");
        assertEquals("Acme Supplies", text(order, R.id.billto));
        assertEquals("555-0100", text(order, R.id.tel));

        // Settling numbers the order with 13 zero-padded digits, finishes, and opens TabView on
        // tab 1.
        press(order, R.id.settle);
        assertEquals("Saved successfully. ORDER: 0000000000001", lastToast());
        assertTrue(order.isFinishing());
        Intent tabs = nextStarted(order);
        assertEquals(TabView.class.getName(), tabs.getComponent().getClassName());
        assertEquals(1, tabs.getIntExtra("currentTab", 0));
        assertEquals("0000000000001|Acme Supplies|555-0100", row("select orderNo,supplier,tel from supplier"));
        // The settled pen line carries the order number and a 16-character date, while the deleted
        // ink line is gone from items.
        assertEquals("1001|0000000000001|1", row("select number,orderNo,length(date_added)=16 from items"));
        // A fresh order screen shows no lines, since settled ones no longer count as open.
        assertEquals(0, rowCount(start(Purchase_Order.class)));

        db().insertItem("1002", "2", "2.1", "0", "", "", "3");
        order = start(Purchase_Order.class);
        // With its only line deleted the total is blank and settling is refused, so no second
        // supplier row is written.
        contextItem(order, 0, 2);
        assertEquals("", text(order, R.id.total));
        press(order, R.id.settle);
        assertEquals(order.getString(R.string.toast_no_record), lastToast());
        assertEquals("1", row("select count(*) from supplier"));
    }

    @Test
    public void settleWithCashNeedsTheTotalAndCancelDeletesTheOrder() {
        db().insertRow("products", "number", "1001");
        db().updateProduct("1001", "Pen", "Office", "", "0", "0", "0");
        db().insertItem("1001", "10", "1.5", "0", "", "", "3");
        Purchase_Order order = start(Purchase_Order.class);
        // The cash dialog opens with the order total, and change is recomputed as cash minus total
        // while typing.
        press(order, R.id.settle_with_cash);
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("15.00", ((android.widget.EditText) cash.findViewById(R.id.total)).getText().toString());
        ((android.widget.EditText) cash.findViewById(R.id.cash)).setText(".");
        // A lone point is not a number, so the change stays blank.
        assertEquals("", ((android.widget.EditText) cash.findViewById(R.id.change)).getText().toString());
        ((android.widget.EditText) cash.findViewById(R.id.cash)).setText("10");
        assertEquals("-5.00", ((android.widget.EditText) cash.findViewById(R.id.change)).getText().toString());
        // Cash 10 against 15.00 gives change -5.00; confirming is refused with a warning, and the
        // line gets no order number.
        click(cash, DialogInterface.BUTTON_POSITIVE);
        assertEquals(order.getString(R.string.warning_cash_payment), lastToast());
        assertEquals("", row("select orderNo from items where orderNo<>''"));

        press(order, R.id.settle_with_cash);
        cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) cash.findViewById(R.id.cash)).setText("20");
        // Cash 20 gives change 5.00, and confirming settles the line under order 0000000000001.
        assertEquals("5.00", ((android.widget.EditText) cash.findViewById(R.id.change)).getText().toString());
        click(cash, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0000000000001", row("select orderNo from items"));

        // Cancelling a new open line of 2 pens and confirming deletes it but keeps the settled
        // line, so one row remains.
        db().insertItem("1001", "2", "1.5", "0", "", "", "3");
        order = start(Purchase_Order.class);
        press(order, R.id.cancel);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        assertEquals("1", row("select count(*) from items"));
    }

    @Test
    public void browserListsFiltersSortsAndScans() {
        // The GBP currency setting makes prices show with the pound sign.
        app().getSharedPreferences("Preference", 0).edit().putString("currency", "GBP").commit();
        db().insertRow("cats", "category_name", "Office");
        db().insertRow("cats", "category_name", "Toys");
        buy("Acme", PEN, INK);
        // The kite is bought with a blank supplier, so its row later has no Supplier line.
        buy("", TOY);
        installScanner();
        org.robolectric.android.controller.ActivityController<Purchase_Browser> shown =
                org.robolectric.Robolectric.buildActivity(Purchase_Browser.class).setup();
        // Cycling the activity through pause, stop, restart and resume must leave the list as it
        // was.
        shown.pause().stop().restart().start().resume();
        Purchase_Browser browser = shown.get();
        // There are three spinner entries for two categories: position 0 lists every category, and
        // 1 and 2 each pick one.
        assertEquals(3, ((android.widget.Spinner) browser.findViewById(R.id.spinner1)).getCount());
        assertEquals(3, rowCount(browser));
        String pen = rowText(browser, 1);
        assertTrue(pen, pen.startsWith("(1001) Pen\nPurchase Order: 0000000000001\nCategory: Office\nUnit Cost: £1.50\n"
                + "Unit Price: £3.00\nPurchased: 10\nReturned: 0\nAvailable: 10\nSafety Stock: 0\nSupplier: Acme\n"));
        assertFalse(rowText(browser, 2).contains("Supplier"));

        // Position 2 is Toys, which holds only the kite.
        choose(browser, R.id.spinner1, 2);
        assertEquals(1, rowCount(browser));
        assertTrue(rowText(browser, 0).startsWith("(2001) Kite"));
        choose(browser, R.id.spinner1, 0);
        // Search keeps names that contain the word: "i" keeps Ink and Kite but not Pen.
        type(browser, R.id.searchWord, "i");
        press(browser, R.id.search);
        assertEquals(2, rowCount(browser));
        type(browser, R.id.searchWord, "");

        // Pressing name sorts ascending (Ink, Kite, Pen), and pressing it again reverses the
        // order.
        press(browser, R.id.name);
        assertTrue(rowText(browser, 0).startsWith("(1002) Ink"));
        press(browser, R.id.name);
        assertTrue(rowText(browser, 0).startsWith("(1001) Pen"));
        // Sku sorts by number, so 2001 comes last; inventory puts the kite, with only 2 bought,
        // first.
        press(browser, R.id.sku);
        assertTrue(rowText(browser, 2).startsWith("(2001) Kite"));
        press(browser, R.id.inventory);
        assertTrue(rowText(browser, 0).startsWith("(2001) Kite"));

        ((CheckBox) browser.findViewById(R.id.check)).setChecked(true);
        // With the date filter on, picking 2020-01-31 as the end date also sets the start date to
        // that day; every line here is dated when bought during the test, so none falls inside.
        pickDate(browser, R.id.to, 2020, 0, 31);
        assertEquals("01/31/2020", text(browser, R.id.from));
        press(browser, R.id.search);
        assertEquals(0, rowCount(browser));
        ((CheckBox) browser.findViewById(R.id.check)).setChecked(false);

        // A scanned number is copied into the search word and narrows the list to that product.
        press(browser, R.id.scan);
        answer(browser, scanned("1002"));
        assertEquals("1002", text(browser, R.id.searchWord));
        assertEquals(1, rowCount(browser));
    }

    @Test
    public void contextMenuDeletesBuysAgainCopiesAndOpensTheOrders() {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PEN, INK);
        Purchase_Browser browser = start(Purchase_Browser.class);
        // Marking 2 inks as sold makes the ink line undeletable, so menu item 2 on it is refused
        // with the sold notice.
        db().updateSold(row("select id from items where number='1002'"), "2");
        contextItem(browser, 0, 2);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(browser.getString(R.string.toast_sold_notice), lastToast());
        // The unsold pen line is not removed but flagged cancelled, and it drops out of the list.
        contextItem(browser, 1, 2);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1001|1", row("select number,cancelled from items where cancelled='1'"));
        assertEquals(1, rowCount(browser));

        // Menu item 5 buys again: the form is filled from the ink line with quantity 1, and
        // posting adds a second line under the same number while renaming the product.
        contextItem(browser, 0, 5);
        Purchase_New again = follow(browser, Purchase_New.class);
        assertEquals("1002|Ink|1|7.00|12.00|Office", text(again, R.id.number, R.id.name,
                R.id.quantity, R.id.price, R.id.saleprice, R.id.category));
        type(again, R.id.name, "Black Ink");
        press(again, R.id.post);
        assertEquals("Black Ink|2", row("select name, count(*) from items, products where items.number=products.number and products.number='1002'"));

        // Menu item 4 copies the product with a blank number; given 1003, it creates a new product
        // with the same name and category and a quantity of 4.
        contextItem(browser, 0, 4);
        Purchase_New copy = follow(browser, Purchase_New.class);
        assertEquals("|Ink", text(copy, R.id.number, R.id.name));
        type(copy, R.id.number, "1003");
        press(copy, R.id.post);
        assertEquals("Ink|Office|4", row("select name,categories,quantity from items, products where items.number=products.number and products.number='1003'"));

        // A plain tap on a row starts the buy-again screen, passing the row's quantity as a string
        // extra.
        shadowOf(browser.getListView()).performItemClick(0);
        Intent tap = nextStarted(browser);
        assertEquals("buyAgain|4", tap.getStringExtra("action") + "|" + tap.getStringExtra("quantity"));

        // The order list button opens the purchase order report and tells it which page called it.
        press(browser, R.id.POList);
        Intent orders = nextStarted(browser);
        assertEquals(Report_Purchase_Order.class.getName(), orders.getComponent().getClassName());
        assertEquals("Purchase_Browser", orders.getStringExtra("page"));
    }

    @Test
    public void editChangesTheLineRefusesAUsedNumberAndTakesAPicture() throws Exception {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PEN, INK);
        Purchase_Browser browser = start(Purchase_Browser.class);
        // Menu item 1 on the pen, the second row, opens the edit form titled with the product's
        // name.
        contextItem(browser, 1, 1);
        Purchase_Edit edit = follow(browser, Purchase_Edit.class);
        assertEquals("Edit Purchase - Pen", edit.getTitle().toString());
        // Changing the number to one that another product holds is refused, as on the new form.
        type(edit, R.id.number, "1002");
        press(edit, R.id.post);
        assertEquals(edit.getString(R.string.toast_duplicate_purchase), lastToast());

        // The chosen picture is shown on the form, and its path is stored on the product when
        // posted.
        String path = picture("pen.png");
        press(edit, R.id.addPictureButton);
        pickPicture(edit, path);
        assertNotNull(((ImageView) edit.findViewById(R.id.imageViewObj)).getDrawable());
        // Category 0 keeps the stored category, while name, quantity, cost and price are rewritten
        // on the same line.
        post(edit, "1001", "Blue Pen", "12", "2", "4", 0);
        assertTrue(edit.isFinishing());
        assertEquals("Blue Pen|" + path + "|12|2.00|4.00", row("select name,picPath,quantity,unit_cost,sale_price "
                + "from items, products where items.number=products.number and products.number='1001'"));
        browser = start(Purchase_Browser.class);
        assertTrue(rowText(browser, 0).startsWith("(1001) Blue Pen\n"));

        // Once 1 unit is sold, edit first warns that the line is not editable; after confirming,
        // posting still renames the product but keeps the quantity at 12 instead of 99.
        db().updateSold(row("select id from items where number='1001'"), "1");
        browser = start(Purchase_Browser.class);
        contextItem(browser, 0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.msg_not_editable), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        edit = follow(browser, Purchase_Edit.class);
        post(edit, "1001", "Red Pen", "99", "2", "4", 0);
        assertEquals("Red Pen|12", row("select name,quantity from items, products where items.number=products.number and products.number='1001'"));
    }

    @Test
    public void viewShowsTheLineAndItsPicture() throws Exception {
        buy("Acme", PEN);
        String path = picture("pen.png");
        // The product gets the picture path and a safety stock of 5, which the view shows.
        db().updateProduct("1001", "Pen", "Office", path, "0", "0", "5");
        Purchase_Browser browser = start(Purchase_Browser.class);
        // Menu item 0 opens the read-only view.
        contextItem(browser, 0, 0);
        Purchase_View view = follow(browser, Purchase_View.class);
        assertEquals("Pen|1001|0000000000001|1.50|3.00|10|5|Office", text(view, R.id.name, R.id.number,
                R.id.po, R.id.price, R.id.saleprice, R.id.quantity, R.id.safetyquantity, R.id.selectedCategories));
        // Tapping the image opens Picture_View with the path, which must decode the file into a
        // drawable.
        press(view, R.id.imageViewObj);
        Picture_View picture = follow(view, Picture_View.class);
        assertEquals(path, picture.getIntent().getStringExtra("picture"));
        assertEquals(40, ((ImageView) picture.findViewById(R.id.imageview)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void returnToSupplierTakesNoMoreThanTheInventory() {
        buy("Acme", PEN);
        Purchase_Browser browser = start(Purchase_Browser.class);
        // Menu item 3 opens the return form prefilled with the 10 units still available.
        contextItem(browser, 0, 3);
        Purchase_Return back = follow(browser, Purchase_Return.class);
        assertEquals("10", text(back, R.id.quantity));
        // Returning more than is in stock is refused.
        type(back, R.id.quantity, "11");
        press(back, R.id.post);
        assertEquals(back.getString(R.string.toast_invaild_qty), lastToast());
        type(back, R.id.quantity, "3");
        press(back, R.id.post);
        assertTrue(back.isFinishing());
        // The return is stored as a new items row with a negated quantity, the same order number
        // and the purchased line's id in type, which the browser uses to show Returned 3 and
        // Available 10 − 3 = 7.
        String id = row("select id from items where type='0'");
        assertEquals("-3|0000000000001|" + id, row("select quantity,orderNo,type from items where type<>'0'"));
        assertTrue(rowText(start(Purchase_Browser.class), 0).contains("Returned: 3\nAvailable: 7\n"));
    }
}
