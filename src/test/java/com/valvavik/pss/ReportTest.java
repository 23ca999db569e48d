/*
 * Robolectric tests of the home page and the report screens against one shop history built by
 * shop: two settled purchase orders, one invoice, one customer return and one return to a
 * supplier, priced in pounds. Every expected total is worked out by hand from those figures, so
 * changing shop changes each expectation. homePage flattens the visible home page into text, and
 * fling drives its page flipper with synthetic touch events.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home and the reports, checked against figures worked out from the data. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTest {
    /**
     * Path of the kite's picture, set by shop, which the purchase report must open.
     */
    String picture;

    /**
     * Two settled purchase orders (Acme: 10 pens at 1.50, 4 inks at 7; Toyland: 2 kites at 5 with
     * safety stock 2), an invoice to Bob (2 pens at 3, 1 ink at 12), Bob bringing 1 pen back and
     * 1 ink going back to Acme; amounts in pounds.
     */
    void shop() throws Exception {
        app().getSharedPreferences("Preference", 0).edit().putString("currency", "GBP").commit();
        db().insertRow("cats", "category_name", "Office");
        db().insertRow("cats", "category_name", "Toys");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        buy("Toyland", PurchaseTest.TOY);
        picture = picture("kite.png");
        db().updateProduct("2001", "Kite", "Toys", picture, "0", "0", "2");
        sell("Bob", new String[] {"1001", "2", "3"}, new String[] {"1002", "1", "12"});
        String pen = row("select id from items where number='1001'");
        // Bob brings 1 pen back as a register row of type -1 under invoice 0000000000001, and sold
        // drops from 2 to 1, leaving 10 − 1 = 9 pens.
        db().insertRegister(pen, "1001", "1", "3", "-1", "", "0000000000001");
        db().updateSold(pen, "1");
        String ink = row("select id from items where number='1002'");
        // One ink goes back to Acme as an items row of -1 that points at the ink line; sold
        // becomes 2, for 1 sold and 1 returned, so 4 − 2 = 2 inks remain.
        db().insertItem("1002", "-1", "7", ink, "", "0000000000001", "12");
        db().updateSold(ink, "2");
    }

    static String homePage(Home home) {
        // Builds every row of the flipper's current page through its adapter and joins each row's
        // title and total into one line, so a whole page compares as one string.
        ListView page = ((ViewFlipper) home.findViewById(R.id.flippersss)).getCurrentView().findViewById(R.id.list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            android.view.View row = page.getAdapter().getView(i, null, page);
            text.append(((android.widget.TextView) row.findViewById(R.id.title)).getText())
                    .append(((android.widget.TextView) row.findViewById(R.id.total)).getText()).append('\n');
        }
        return text.toString();
    }

    static void fling(Home home, float fromX, float toX) {
        // Down, move and up events 40 ms apart at a fixed height form a horizontal fling from
        // fromX to toX, and idle then runs the queued page switch.
        long down = SystemClock.uptimeMillis();
        home.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        home.onTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        home.onTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        idle();
    }

    @Test
    public void homeShowsTheMonthsFiguresFlingsAndOpensReports() throws Exception {
        shop();
        Home home = start(Home.class);
        String month = android.text.format.DateUtils.getMonthString(Calendar.getInstance().get(Calendar.MONTH), 0);
        // Purchases 15 + 28 + 10 less the 7 ink returned make 46.00; sales 6 + 12 less the 3 pen
        // returned make 15.00; profit is 3 + 5 − 1.50 = 6.50; stock at cost is 9 × 1.50 + 2 × 7 +
        // 2 × 5 = 37.50.
        String figures = month + " Purchase Cost: £46.00\n" + month + " Sales: £15.00\n" + month
                + " Profit: £6.50\nInventory: £37.50\n";
        assertEquals(figures, homePage(home));

        // A rightward fling shows the previous month, which has no activity; in January the page
        // stays put, so the check below still holds without flinging back.
        fling(home, 100, 500);
        if (Calendar.getInstance().get(Calendar.MONTH) > Calendar.JANUARY) {
            String before = android.text.format.DateUtils.getMonthString(Calendar.getInstance().get(Calendar.MONTH) - 1, 0);
            assertEquals(before + " Purchase Cost: £0.00\n" + before + " Sales: £0.00\n" + before
                    + " Profit: £0.00\nInventory: £0.00\n", homePage(home));
            fling(home, 500, 100);
        }
        assertEquals(figures, homePage(home));

        ListView page = ((ViewFlipper) home.findViewById(R.id.flippersss)).getCurrentView().findViewById(R.id.list);
        // Rows 0 to 3 open these reports in order, each given the zero-based current month.
        Class<?>[] reports = {Report_Purchase.class, Report_Sales.class, Report_Sales_Order.class, Report_Inventory.class};
        for (int i = 0; i < 4; i++) {
            shadowOf(page).performItemClick(i);
            Intent report = nextStarted(home);
            assertEquals(reports[i].getName(), report.getComponent().getClassName());
            assertEquals(Calendar.getInstance().get(Calendar.MONTH), report.getIntExtra("currentMonth", -1));
        }
    }

    @Test
    public void purchaseReportFiltersByTypeAndCategoryAndShowsPictures() throws Exception {
        shop();
        Report_Main main = start(Report_Main.class);
        press(main, R.id.purchase);
        Report_Purchase report = follow(main, Report_Purchase.class);
        // There are 4 records: three purchases of 15 + 28 + 10 and the ink return counted as 7,
        // giving 60.00.
        assertEquals("Records: 4|Total Cost: £60.00", text(report, R.id.totalProfit, R.id.total));
        assertTrue(rowText(report, 0).startsWith("[Purchased] 1001 - Pen\nPurchase Order: 0000000000001\nSupplier: Acme\n"));
        assertTrue(rowText(report, 2).startsWith("(Returned) 1002 - Ink\nPurchase Order: 0000000000001\nSupplier: Acme\n"
                + "Category: Office\nQuantity: -1\nUnit Cost: £7.00\nUnit Price: £12.00\nTotal: £7.00\n"));

        ((RadioButton) report.findViewById(R.id.purchase_return)).setChecked(true);
        // Only the supplier return is left; Toys, at spinner position 2, has none, which toasts no
        // record.
        press(report, R.id.search);
        assertEquals("Records: 1|Total Cost: £7.00", text(report, R.id.totalProfit, R.id.total));
        choose(report, R.id.spinner1, 2);
        assertEquals(0, rowCount(report));
        assertEquals(report.getString(R.string.toast_no_record), lastToast());
        ((RadioButton) report.findViewById(R.id.purchase)).setChecked(true);
        // Purchases in Toys leave only the kite, at 2 × 5 = 10.00, and tapping it opens its
        // picture.
        press(report, R.id.search);
        assertEquals("Records: 1|Total Cost: £10.00", text(report, R.id.totalProfit, R.id.total));

        shadowOf(report.getListView()).performItemClick(0);
        assertEquals(picture, nextStarted(report).getStringExtra("picture"));
    }

    @Test
    public void purchaseOrderReportFiltersAndOpensTheOrder() throws Exception {
        shop();
        Report_Purchase_Order report = start(Report_Purchase_Order.class);
        // Order 1 is 15 + 28 − 7 = 36.00 and order 2 is 10.00, 46.00 together.
        assertEquals("Records: 2|Total Cost: £46.00", text(report, R.id.totalQuantity, R.id.total));
        assertTrue(rowText(report, 0).startsWith("Purchase Order:0000000000001\nSupplier: Acme\nTotal: £36.00\n"));
        // Buyer position 2 is Toyland.
        choose(report, R.id.buyer, 2);
        press(report, R.id.search);
        assertEquals(1, rowCount(report));
        assertTrue(rowText(report, 0).startsWith("Purchase Order:0000000000002\nSupplier: Toyland\nTotal: £10.00\n"));
        choose(report, R.id.buyer, 0);
        ((AutoCompleteTextView) report.findViewById(R.id.invoice)).setText("0000000000001");
        // Filtering by order number keeps order 1, whose detail lists the pen, the ink and the
        // ink's return.
        press(report, R.id.search);
        assertEquals(1, rowCount(report));

        shadowOf(report.getListView()).performItemClick(0);
        Report_Purchase_Order_Detail detail = follow(report, Report_Purchase_Order_Detail.class);
        assertEquals(3, rowCount(detail));
        String lines = rowText(detail, 0) + rowText(detail, 1) + rowText(detail, 2);
        assertTrue(lines, lines.contains("[Purchased] 1001 - Pen\n") && lines.contains("[Returned] 1002 - Ink\n"));

        // Add closes the report and opens a new purchase order.
        press(report, R.id.add);
        assertTrue(report.isFinishing());
        assertEquals(Purchase_Order.class.getName(), nextStarted(report).getComponent().getClassName());
    }

    @Test
    public void salesReportTotalsSoldAndReturnedLines() throws Exception {
        shop();
        Report_Sales report = start(Report_Sales.class);
        // Sales of 2 × 3 + 12 and Bob's return of 3 total 21.00, and profit is price minus cost
        // per unit: 2 × 1.50 + 5 + 1.50 = 9.50; sold lines alone give 18.00 and 8.00, returns
        // alone 3.00 and 1.50.
        assertEquals("Records: 3|Total: £21.00|Profit: £9.50", text(report, R.id.totalQuantity, R.id.total, R.id.profit));
        assertTrue(rowText(report, 0).startsWith("[Sold] 1001 - Pen\nInvoice: 0000000000001\nBuyer: Bob\n"));
        ((RadioButton) report.findViewById(R.id.purchase)).setChecked(true);
        // Checking a radio refilters the list, and idle lets the update land before reading
        // totals.
        idle();
        assertEquals("Records: 2|Total: £18.00|Profit: £8.00", text(report, R.id.totalQuantity, R.id.total, R.id.profit));
        ((RadioButton) report.findViewById(R.id.purchase_return)).setChecked(true);
        idle();
        assertEquals("Records: 1|Total: £3.00|Profit: £1.50", text(report, R.id.totalQuantity, R.id.total, R.id.profit));
        assertTrue(rowText(report, 0).startsWith("(Returned) 1001 - Pen\n"));
        // Toys holds no sale lines, so the list is empty and no record is toasted.
        choose(report, R.id.spinner1, 2);
        assertEquals(0, rowCount(report));
        assertEquals(report.getString(R.string.toast_no_record), lastToast());
    }

    @Test
    public void invoiceReportFiltersAndOpensTheInvoice() throws Exception {
        shop();
        Report_Sales_Order report = start(Report_Sales_Order.class);
        // Totals are net of the pen return: 18 − 3 = 15.00 and 8 − 1.50 = 6.50.
        assertEquals("Records: 1|Total: £15.00|Profit: £6.50", text(report, R.id.totalQuantity, R.id.total, R.id.profit));
        assertTrue(rowText(report, 0).startsWith("Invoice:0000000000001\nBuyer: Bob\nTotal: £15.00\nProfit: £6.50\n"));
        ((AutoCompleteTextView) report.findViewById(R.id.invoice)).setText("0000000000002");
        // No invoice 0000000000002 exists; clearing the field and choosing buyer 1 brings Bob's
        // invoice back without pressing search.
        press(report, R.id.search);
        assertEquals(0, rowCount(report));
        ((AutoCompleteTextView) report.findViewById(R.id.invoice)).setText("");
        choose(report, R.id.buyer, 1);
        assertEquals(1, rowCount(report));

        shadowOf(report.getListView()).performItemClick(0);
        Report_Sales_Order_Detail detail = follow(report, Report_Sales_Order_Detail.class);
        // The detail of invoice 1 has two sold lines and the returned pen.
        assertEquals(3, rowCount(detail));
        press(report, R.id.add);
        assertEquals(Sales_Order.class.getName(), nextStarted(report).getComponent().getClassName());
    }

    @Test
    public void inventoryReportCountsStockAsOfTheDate() throws Exception {
        shop();
        Report_Inventory report = start(Report_Inventory.class);
        // Stock at cost is ink 2 × 7 = 14, kite 2 × 5 = 10 and pen 9 × 1.50 = 13.50, so 37.50; the
        // first Returned counts supplier returns and the second customer returns.
        assertEquals("Records: 3|Total Cost: £37.50", text(report, R.id.available, R.id.total));
        assertEquals("1002 - Ink\nCategory: Office\nPurchased: 4\nReturned: -1\nSold: 1\nReturned: 0\nAvailable: 2\n"
                + "Safety Stock: 0\nUnit Cost: £7.00\nTotal: £14.00\nSupplier: Acme\n", rowText(report, 0));
        assertTrue(rowText(report, 2).startsWith("1001 - Pen\nCategory: Office\nPurchased: 10\nReturned: 0\nSold: 2\n"
                + "Returned: 1\nAvailable: 9\n"));

        // Toys holds only the kite; after Ann buys both kites, the unfiltered list drops to 2 and
        // leaves the empty kite out until the date box is checked, which lists it with Available
        // 0.
        choose(report, R.id.spinner1, 2);
        assertEquals(1, rowCount(report));
        sell("Ann", new String[] {"2001", "2", "9"});
        report = start(Report_Inventory.class);
        assertEquals(2, rowCount(report));
        ((CheckBox) report.findViewById(R.id.check)).setChecked(true);
        idle();
        assertTrue(rowText(report, 1).startsWith("2001 - Kite\n"));
        assertTrue(rowText(report, 1).contains("Available: 0\n"));

        // An end date of 2020-01-31 is before every purchase, so nothing was in stock then.
        pickDate(report, R.id.to, 2020, 0, 31);
        assertEquals(0, rowCount(report));
        assertEquals(report.getString(R.string.toast_no_record), lastToast());
    }

    @Test
    public void aProductWithoutANameIsLeftOutOfTheReports() throws Exception {
        shop();
        // With the pen's name nulled, its rows drop from every report: the order detail loses the
        // pen (3 → 2), the invoice detail the sold and returned pen (3 → 1), the purchase report
        // one of 4, inventory one of 3, and sales two of 3.
        db().database.execSQL("update products set name=null where number='1001'");
        assertEquals(2, rowCount(start(Report_Purchase_Order_Detail.class, "invoice", "0000000000001")));
        assertEquals(1, rowCount(start(Report_Sales_Order_Detail.class, "invoice", "0000000000001")));
        assertEquals(3, rowCount(start(Report_Purchase.class)));
        assertEquals(2, rowCount(start(Report_Inventory.class)));
        assertEquals(1, rowCount(start(Report_Sales.class)));
    }

    @Test
    public void reusedRowsShowTheirOwnBuyerNoteAndColour() throws Exception {
        shop();
        // A sale with no buyer and a note on the ink give rows whose buyer and note differ from
        // the rows around them.
        sell("", new String[] {"2001", "1", "9"});
        db().database.execSQL("update register set note='gift' where number='1002'");
        assertRowsRecycle(start(Report_Sales_Order.class));
        assertRowsRecycle(start(Report_Sales_Order_Detail.class, "invoice", "0000000000001"));
        Report_Inventory inventory = start(Report_Inventory.class);
        assertRowsRecycle(inventory);
        ListView list = inventory.findViewById(android.R.id.list);
        // Row 2, the pen, drawn into row 1's view must get the same text colour as when drawn
        // fresh, so nothing of the earlier row's styling carries over.
        android.widget.TextView pen = list.getAdapter().getView(2, null, list).findViewById(R.id.inventory);
        android.widget.TextView penOnKite = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list)
                .findViewById(R.id.inventory);
        assertEquals(pen.getCurrentTextColor(), penOnKite.getCurrentTextColor());
    }

    @Test
    public void safetyStockReportListsOnlyProductsAtOrBelowIt() throws Exception {
        shop();
        Report_SafetyStock report = start(Report_SafetyStock.class);
        // Only the kite is at or below its safety stock, with 2 available against 2, costing 2 × 5
        // = 10.00; Office, at position 1, has none.
        assertEquals(1, rowCount(report));
        assertEquals("2001 - Kite\nCategory: Toys\nAvailable: 2\nSafety Stock: 2\nUnit Cost: £5.00\nTotal: £10.00\n"
                + "Supplier: Toyland\n", rowText(report, 0));
        assertEquals("Records: 1|Total Cost: £10.00", text(report, R.id.recordQty, R.id.total));
        choose(report, R.id.spinner1, 1);
        assertEquals(0, rowCount(report));
    }
}
