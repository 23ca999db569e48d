/*
 * Drives the Import/Export screen end to end under Robolectric: a test opens a tool screen from
 * its button, presses Start, and polls the main looper until the work thread's result dialog
 * shows. The written files are then read back from external storage with CSVReader, and imports,
 * restores and clears are checked by querying the database through the shared helpers. The storage
 * permission has to be granted before the buttons do anything, so open grants it first. After a
 * restore the test closes its own database handle, so the next query opens the replaced file.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Database backup and restore, CSV import and exports, and clearing data. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest extends AppTest {

    /** Opens the Import/Export screen with storage granted and presses one of its buttons. */
    static <T extends Activity> T open(int button, Class<T> screen) {
        // The buttons stay disabled until storage is granted, as
        // buttonsWaitForTheStoragePermission shows, so granting has to come before the screen
        // starts.
        grantStorage();
        // The tab number is passed as an Integer, so start puts it into the extras with putInt.
        ImportExportView view = start(ImportExportView.class, "currentTab", 1);
        press(view, button);
        // follow fails the test unless the button started this exact class, then runs that intent
        // to the resumed state.
        return follow(view, screen);
    }

    /** Presses Start and waits for the work thread's result dialog, whose message it returns. */
    static String run(Activity screen) throws InterruptedException {
        press(screen, R.id.start);
        // The result dialog's message is what the tests match, for example a text ending with the
        // written file's name.
        return shadowOf((AlertDialog) waitForDialog(AlertDialog.class)).getMessage().toString();
    }

    /** Waits for the work thread to show a dialog of the given class, and returns it. */
    static Dialog waitForDialog(Class<? extends Dialog> kind) throws InterruptedException {
        // There are at most 500 rounds of a 10 ms sleep, so the wait gives up after about five
        // seconds.
        for (int i = 0; i < 500; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The class must match exactly, so a dialog of a subclass does not count, and an older
            // dialog that is no longer showing is passed over.
            if (latest != null && latest.getClass() == kind && latest.isShowing()) {
                return latest;
            }
            Thread.sleep(10);
            // Draining the main looper each round lets a dialog that the work thread posted
            // actually be shown.
            idle();
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    static File storage(String name) {
        // Every file the tests read or write sits in the external storage directory, which
        // unmountedStorageListsNoFileAndImportShowsTheError points somewhere else.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static List<String[]> csv(String name) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(storage(name)))) {
            // readAll returns the header row as well, so a file with three data lines has four
            // rows.
            return reader.readAll();
        }
    }

    /** Imports the CSV file through Import CSV and the import options dialog. */
    static String importCsv(String name) throws Exception {
        com.valvavik.pss.io.input.CSVView view = open(R.id.import_csv_btn, com.valvavik.pss.io.input.CSVView.class);
        Spinner files = view.findViewById(R.id.filename);
        shadowOf(files).selectItemWithText(name);
        press(view, R.id.start);
        // Start on the CSV screen only opens the options dialog; the import runs after that
        // dialog's own Start, and its result arrives as an AlertDialog.
        waitForDialog(com.valvavik.pss.io.input.ImportOptionsDialog.class).findViewById(R.id.start).performClick();
        return shadowOf((AlertDialog) waitForDialog(AlertDialog.class)).getMessage().toString();
    }

    @Test
    public void buttonsWaitForTheStoragePermission() {
        // Storage is not granted here, so the screen must ask for it before it enables its
        // buttons.
        ImportExportView view = start(ImportExportView.class, "currentTab", 1);
        assertFalse(view.findViewById(R.id.export_csv_btn).isEnabled());
        // The newest dialog is the screen's request for storage, and its positive button triggers
        // the permission request whose code is checked next.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(view.permissionRequestCode,
                shadowOf(view).getLastRequestedPermission().requestCode);
        // A grant result of 0 is PERMISSION_GRANTED; calling the callback directly plays the
        // user's answer.
        view.onRequestPermissionsResult(view.permissionRequestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertTrue(view.findViewById(R.id.export_csv_btn).isEnabled());
        press(view, R.id.export_csv_btn);
        assertEquals(com.valvavik.pss.io.output.PurchaseView.class.getName(), nextStarted(view).getComponent().getClassName());
    }

    @Test
    public void exampleCsvIsWrittenAndImported() throws Exception {
        com.valvavik.pss.io.output.PurchaseView example = open(R.id.export_csv_example, com.valvavik.pss.io.output.PurchaseView.class);
        assertEquals("posAndroid.csv", text(example, R.id.filename));
        assertTrue(run(example).endsWith("posAndroid.csv"));
        List<String[]> rows = csv("posAndroid.csv");
        // The file holds one header row and three data rows.
        assertEquals(4, rows.size());
        assertEquals(String.join(",", com.valvavik.pss.io.output.ProductExporter.COLUMN_NAMES), String.join(",", rows.get(0)));
        // The first column of the second data row holds that product's order number.
        assertEquals("0000000000002", rows.get(2)[0]);
        example = open(R.id.export_csv_example, com.valvavik.pss.io.output.PurchaseView.class);
        // The first file now exists, so the next proposed name has ".1" before the extension.
        assertEquals("posAndroid.1.csv", text(example, R.id.filename));

        String message = importCsv("posAndroid.csv");
        assertTrue(message, message.endsWith("posAndroid.csv"));
        assertEquals("Toys", row("select group_concat(category_name) from cats"));
        // Each example row becomes its own product, supplier row and item, so all three counts are
        // 3.
        assertEquals("3|3|3", row("select (select count(*) from products),(select count(*) from supplier),count(*) from items"));
        // The item is joined to its product by number and to its supplier by orderNo; printf fixes
        // the unit cost to two decimals, so it reads 15.50.
        assertEquals("Beanie Baby|Toys|50|15.50|20.5|0000000000001|Lonely Planet", row("select name,categories,quantity,"
                + "printf('%.2f',unit_cost),sale_price,items.orderNo,supplier from items,products,supplier "
                + "where items.number=products.number and items.orderNo=supplier.orderNo and products.number='641397'"));
        Purchase_Browser browser = start(Purchase_Browser.class);
        // The purchase browser lists the three imported orders.
        assertEquals(3, rowCount(browser));
    }

    @Test
    public void aCsvWithFewerThanThirteenColumnsIsRefused() throws Exception {
        // Three columns is fewer than thirteen, so the import must refuse this file.
        try (FileWriter out = new FileWriter(storage("short.csv"))) {
            out.write("orderNo,name,number\n1,Pen,1001\n");
        }
        try (FileWriter out = new FileWriter(storage("header.csv"))) {
            // This file has the full header but no data line, and it gets the same warning.
            out.write(String.join(",", com.valvavik.pss.io.output.ProductExporter.COLUMN_NAMES) + "\n");
        }
        com.valvavik.pss.io.input.CSVView view = open(R.id.import_csv_btn, com.valvavik.pss.io.input.CSVView.class);
        shadowOf((Spinner) view.findViewById(R.id.filename)).selectItemWithText("header.csv");
        press(view, R.id.start);
        assertEquals(view.getString(R.string.toast_import_purchase_data_warning), lastToast());
        shadowOf((Spinner) view.findViewById(R.id.filename)).selectItemWithText("short.csv");
        press(view, R.id.start);
        assertEquals(view.getString(R.string.toast_import_purchase_data_warning), lastToast());
        // Neither refused file added a product.
        assertEquals("0", row("select count(*) from products"));
    }

    @Test
    public void purchasesCsvComesBackIntoAnEmptiedDatabase() throws Exception {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        // The fingerprint joins each line's product, quantity, cost, sale price, order number,
        // date and supplier, ordered by product number, so the round trip must restore every one
        // of them.
        String before = row("select group_concat(p.number||p.name||p.categories||i.quantity||i.unit_cost||i.sale_price||i.orderNo||i.date_added||s.supplier) "
                + "from items i, products p, supplier s where i.number=p.number and i.orderNo=s.orderNo order by p.number");
        com.valvavik.pss.io.output.PurchaseView export = open(R.id.export_csv_btn, com.valvavik.pss.io.output.PurchaseView.class);
        run(export);
        List<String[]> rows = csv("posAndroid.csv");
        assertEquals(3, rows.size());
        // Each exported data row has 15 columns.
        assertEquals(15, rows.get(1).length);
        assertTrue(String.join("|", rows.get(1)), String.join("|", rows.get(1)).startsWith("0000000000001|Pen|1001|1.50|3.00|10|0|0|Office|Acme||"));

        // The comparison below can only pass if the import rebuilds the same lines, order numbers
        // and dates from the file.
        db().clearData(true, true, false);
        importCsv("posAndroid.csv");
        assertEquals(before, row("select group_concat(p.number||p.name||p.categories||i.quantity||i.unit_cost||i.sale_price||i.orderNo||i.date_added||s.supplier) "
                + "from items i, products p, supplier s where i.number=p.number and i.orderNo=s.orderNo order by p.number"));
    }

    @Test
    public void inventoryAndSalesCsvHoldTheStockAndEveryLine() throws Exception {
        buy("Acme", PurchaseTest.PEN, PurchaseTest.INK);
        sell("Bob", new String[] {"1001", "2", "3"});
        String pen = row("select id from items where number='1001'");
        // A register row of type "-1" is a return of one pen at 3; it shows in the sales CSV as
        // Returned with amount -3, that is 1 times 3 negated.
        db().insertRegister(pen, "1001", "1", "3", "-1", "", "0000000000001");
        db().updateSold(pen, "1");

        run(open(R.id.export_inventory_btn, com.valvavik.pss.io.output.InventoryView.class));
        List<String[]> stock = csv("posInventory.csv");
        assertEquals("Number,Name,Purchased,Returned,Sold,Returned,Inventory,Cost,picPath,safetyStock", String.join(",", stock.get(0)));
        assertEquals(3, stock.size());
        // Pen: 10 bought, 2 sold, 1 returned, so the inventory is 10 - 2 + 1 = 9, and 13.5 is 9
        // units at a cost of 1.50. Ink: 4 units costing 28.
        assertEquals("1002,Ink,4,0,0,0,4,28,,0|1001,Pen,10,0,2,1,9,13.5,,0", String.join(",", stock.get(1)) + "|" + String.join(",", stock.get(2)));

        run(open(R.id.export_sales_btn, com.valvavik.pss.io.output.SalesView.class));
        List<String[]> sales = csv("posSales.csv");
        assertEquals(3, sales.size());
        // replaceAll blanks the 16-character date and time column, so the check does not depend on
        // the clock.
        assertEquals("0000000000001|Pen|1001|Office|Sold|3.00|2|6|Bob||\n0000000000001|Pen|1001|Office|Returned|3.00|1|-3|Bob||",
                String.join("|", sales.get(1)).replaceAll("\\|[0-9/: ]{16}\\|", "||") + "\n" + String.join("|", sales.get(2)).replaceAll("\\|[0-9/: ]{16}\\|", "||"));
    }

    @Test
    public void backupIsRestoredAndAnOlderBackupIsUpgraded() throws Exception {
        buy("Acme", PurchaseTest.PEN);
        com.valvavik.pss.io.output.DBView backup = open(R.id.export_db_btn, com.valvavik.pss.io.output.DBView.class);
        assertEquals("POSPro_DB.db", text(backup, R.id.filename));
        assertTrue(run(backup).endsWith("POSPro_DB.db"));
        buy("Acme", PurchaseTest.INK);
        // The second purchase is in the live database but not in the backup.
        assertEquals("2", row("select count(*) from items"));

        com.valvavik.pss.io.input.DBView restore = open(R.id.import_db_btn, com.valvavik.pss.io.input.DBView.class);
        shadowOf((Spinner) restore.findViewById(R.id.filename)).selectItemWithText("POSPro_DB.db");
        assertTrue(run(restore).endsWith("POSPro_DB.db " + restore.getString(R.string.import_done_msg)));
        // Closing drops the test's handle on the old file, so the next query reads the restored
        // one.
        closeDatabase();
        // Only the pen line of the backup is left, so the ink line bought after it is gone.
        assertEquals("1001|1", row("select number, count(*) from items"));

        // The file is built with the old schema, which has no safetyStock, sale_price or orderNo
        // column, and is marked as version 5.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(storage("old.db"), null);
        old.execSQL("CREATE TABLE products (number TEXT PRIMARY KEY,name TEXT,categories TEXT,picPath TEXT DEFAULT '',discount TEXT,profit TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY,number TEXT,quantity TEXT,unit_cost TEXT,date_added TEXT,"
                + "type TEXT DEFAULT '0',cancelled TEXT DEFAULT '0',sold TEXT DEFAULT '0',note TEXT DEFAULT '')");
        old.execSQL("INSERT INTO products (number,name,categories) VALUES ('9','Old','Toys')");
        old.execSQL("INSERT INTO items (number,quantity,unit_cost) VALUES ('9','1','2')");
        old.setVersion(5);
        old.close();
        restore = open(R.id.import_db_btn, com.valvavik.pss.io.input.DBView.class);
        shadowOf((Spinner) restore.findViewById(R.id.filename)).selectItemWithText("old.db");
        run(restore);
        closeDatabase();
        // The restore upgrades the file: user_version reads 8, safetyStock is 0, and sale_price
        // and orderNo are empty for the old item.
        assertEquals("Old|0||8", row("select name, safetyStock, (select sale_price||orderNo from items),"
                + " (select user_version from pragma_user_version) from products"));
    }

    @Test
    public void unmountedStorageListsNoFileAndImportShowsTheError() throws Exception {
        // The external storage directory now points at a directory that does not exist.
        ShadowEnvironment.setExternalStorageDirectory(storage("unmounted").toPath());
        com.valvavik.pss.io.input.CSVView view = open(R.id.import_csv_btn, com.valvavik.pss.io.input.CSVView.class);
        // The missing directory gives an empty file list.
        assertEquals(0, ((Spinner) view.findViewById(R.id.filename)).getCount());
        String message = run(view);
        // No file is selected, so the error names the directory followed by null.
        assertTrue(message, message.contains("unmounted/null"));
        assertEquals(view.getString(R.string.error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void clearDataEmptiesTheTicked() throws Exception {
        db().insertRow("cats", "category_name", "Office");
        buy("Acme", PurchaseTest.PEN);
        sell("Bob", new String[] {"1001", "1", "3"});
        ClearDataActivity clear = open(R.id.clear_data, ClearDataActivity.class);
        CheckBox purchases = clear.findViewById(R.id.clear_purchase);
        CheckBox sales = clear.findViewById(R.id.clear_sales);
        CheckBox categories = clear.findViewById(R.id.clear_category);
        categories.setChecked(true);
        // Both purchase and sales boxes start ticked.
        assertTrue(purchases.isChecked() && sales.isChecked());
        purchases.setChecked(false);
        sales.setChecked(false);
        press(clear, R.id.save);
        // The toast uses a custom view, so its text is read from the view's text child.
        assertEquals(clear.getString(R.string.warning_clear_data),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        categories.setChecked(false);
        sales.setChecked(true);
        assertTrue(purchases.isChecked());
        press(clear, R.id.save);
        assertTrue(clear.isFinishing());
        // Purchases and sales empty every table except the categories, which keep their one row.
        assertEquals("0|0|0|0|0|0|1", row("select (select count(*) from items),(select count(*) from register),"
                + "(select count(*) from InvoiceInfo),(select count(*) from supplier),(select count(*) from products),"
                + "(select count(*) from addinfo),(select count(*) from cats)"));

        // A new screen starts with its default boxes again; ticking categories as well empties
        // them.
        clear = open(R.id.clear_data, ClearDataActivity.class);
        ((CheckBox) clear.findViewById(R.id.clear_category)).setChecked(true);
        press(clear, R.id.save);
        assertEquals("0", row("select count(*) from cats"));
    }
}
