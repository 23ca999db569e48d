package com.valvavik.pss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;

import com.valvavik.pss.database.DbAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: opening screens as Android does, pressing dialog buttons, reading lists. */
abstract class AppTest {
    /**
     * Opened lazily by db() and closed after each test, so every test gets its own adapter.
     */
    private DbAdapter database;

    /** The app's own database adapter, opened on first use. */
    DbAdapter db() {
        if (database == null) {
            database = new DbAdapter(app()).open();
        }
        return database;
    }

    /**
     * Tests that replace the database file call this themselves, so the next db() opens the new
     * file instead of the old handle.
     */
    @After
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** The first row of a query on the app's database, its columns joined by "|". */
    String row(String sql, String... args) {
        // Returns "" when the query has no row; a NULL column is appended as "null".
        Cursor cursor = db().database.rawQuery(sql, args);
        StringBuilder text = new StringBuilder();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
        }
        cursor.close();
        return text.toString();
    }

    /**
     * Buys products from the supplier: their lines go into the app's open purchase order, which
     * Purchase_Order then settles. Each product is number, name, quantity, unit cost, sale price
     * and categories.
     */
    void buy(String supplier, String[]... products) {
        for (String[] product : products) {
            // Inserted only when the number is new, so buying a number again updates its product
            // instead of failing on a second row.
            if (!db().productExists(product[0])) {
                db().insertRow("products", "number", product[0]);
            }
            // Same argument order as Purchase_New: categories, an empty picture, "0", "0" and a
            // safety quantity of "0".
            db().updateProduct(product[0], product[1], product[5], "", "0", "0", "0");
            // Type "0" with no orderNo or date puts the line in the open purchase order.
            db().insertItem(product[0], product[2], product[3], "0", "", "", product[4]);
        }
        // commit() writes synchronously, so the name is stored before the order screen starts.
        app().getSharedPreferences("user", 0).edit().putString("name", supplier).commit();
        press(start(Purchase_Order.class), R.id.settle);
    }

    /**
     * Sells bought lines (item number, quantity, unit price) to the buyer: they go into the app's
     * open invoice, which Sales_Order then settles.
     */
    void sell(String buyer, String[]... lines) {
        for (String[] line : lines) {
            // Picks the first bought line with this number; gives "" when there is none.
            String item = row("select id from items where type='0' and number=?", line[0]);
            // Type "1" marks a sale; the inventory test writes "-1" for a return.
            db().insertRegister(item, line[0], line[1], line[2], "1", "", "");
            // Adds the quantity to the sold count as doubles: "0" plus "2" is stored as "2.0".
            // getSold must return a number or this throws.
            db().updateSold(item, String.valueOf(Double.parseDouble(db().getSold(item)) + Double.parseDouble(line[1])));
        }
        app().getSharedPreferences("buyer", 0).edit().putString("name", buyer).commit();
        press(start(Sales_Order.class), R.id.settle);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a screen with extras given as name, value pairs, and runs it to the resumed state. */
    static <T extends Activity> T start(Class<T> screen, Object... extras) {
        return start(new Intent(app(), screen), screen, extras);
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen, Object... extras) {
        Bundle bundle = new Bundle();
        // Extras must come in name, value pairs; an odd count throws. Integer values go in as int,
        // every other value is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            } else {
                bundle.putString((String) extras[i], (String) extras[i + 1]);
            }
        }
        // With no extras the intent keeps a null extras bundle, as a screen started without extras
        // would see.
        if (extras.length > 0) {
            intent.putExtras(bundle);
        }
        // setup() takes the screen through create, start, resume and visible; idle() then runs
        // what it posted to the main looper.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextStarted(from);
        // Starts the very intent the screen sent, so the extras it put there reach the new screen.
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(next, screen);
    }

    static Intent nextStarted(Activity activity) {
        // Taking the intent removes it from the queue, so a second call returns the next screen
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no screen was started", intent);
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Lays the list out and returns the texts of the row at the given position. */
    static String rowText(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Without this the list has laid out no rows and getView has nothing to measure against.
        shadowOf(list).populateItems();
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    /** Checks that each row of the screen's list shows the same on every other row's reused view. */
    static void assertRowsRecycle(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int from = 0; from < adapter.getCount(); from++) {
            for (int to = 0; to < adapter.getCount(); to++) {
                StringBuilder reused = new StringBuilder();
                // The view built for row "from" is handed back as the reused view for row "to";
                // its texts must equal a fresh view's, so no text of the earlier row may stay
                // visible. This builds count² views.
                collect(adapter.getView(to, adapter.getView(from, null, list), list), reused);
                org.junit.Assert.assertEquals(rowText(activity, to), reused.toString());
            }
        }
    }

    /** The position of the first row of the screen's list whose texts start so. */
    static int rowStarting(Activity activity, String start) {
        for (int i = 0; i < rowCount(activity); i++) {
            if (rowText(activity, i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError("no row starts with " + start);
    }

    static int rowCount(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // A list with no adapter counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Sets the text of the screen's field with the given id. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses the screen's date button and sets the date in the dialog it opens. */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        press(activity, id);
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        click(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the item at the position in the screen's spinner with the given id. */
    static void choose(Activity activity, int id, int position) {
        ((android.widget.Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    /** The texts of the screen's views with the given ids, joined by "|". */
    static String text(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            text.append(i > 0 ? "|" : "").append(((TextView) activity.findViewById(ids[i])).getText());
        }
        return text.toString();
    }

    /** Long-presses a row of the screen's list and picks the context menu item with the given id. */
    static void contextItem(Activity activity, int position, int itemId) {
        ListView list = activity.findViewById(android.R.id.list);
        android.view.View row = list.getAdapter().getView(position, null, list);
        // The list reads this private field as the long-pressed row when it builds its context
        // menu; set here since no real long press happens.
        ReflectionHelpers.setField(list, "mContextMenuInfo",
                new AdapterView.AdapterContextMenuInfo(row, position, position));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.createContextMenu(menu);
        // FEATURE_CONTEXT_MENU routes the item to the screen's context item handler, as picking it
        // from the menu would.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
        idle();
    }

    /** The user picks the given item in the app that the screen opened for a result. */
    static void answer(Activity activity, Intent data) {
        // Takes the most recent request for a result and removes it from the queue.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertNotNull("no app was asked", request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Stands in for the Contacts app's data: one contact, id 7, with one phone number. */
    public static final class ContactsApp extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric builds reads the values pickContact set.
         */
        static String name = "Acme Supplies";
        static String phone = "555-0100";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Only contact id "7" has a phone; any other id gets an empty cursor.
                if (args != null && "7".equals(args[0])) {
                    phones.addRow(new Object[] {phone});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[] {"7", name, "1"});
            return contact;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks the contact of the Contacts stand-in on a screen that asked for one. */
    static void pickContact(Activity activity, String name, String phone) {
        ContactsApp.name = name;
        ContactsApp.phone = phone;
        // Registered on each pick so the screen's queries reach this provider under the Contacts
        // authority.
        Robolectric.setupContentProvider(ContactsApp.class, ContactsContract.AUTHORITY);
        answer(activity, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
    }

    /** Stands in for the gallery's media store: every image row is the file at {@link #path}. */
    public static final class GalleryApp extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor image = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // One row for every query, whatever the uri or selection.
            image.addRow(new Object[] {path});
            return image;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Writes a small PNG picture and returns its path. */
    static String picture(String name) throws java.io.IOException {
        java.io.File file = new java.io.File(app().getFilesDir(), name);
        // A 40 by 30 red picture; the content only has to be a readable PNG.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Picks the given picture in the gallery stand-in on a screen that asked for one. */
    static void pickPicture(Activity activity, String path) {
        GalleryApp.path = path;
        Robolectric.setupContentProvider(GalleryApp.class, MediaStore.AUTHORITY);
        answer(activity, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    /** Installs a scanner app for the SCAN intent; the test answers its scan with answer(). */
    static void installScanner() {
        // The activity and its SCAN filter with the default category must both be registered for
        // the intent to resolve; the camera permission is granted with them.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    static Intent scanned(String code) {
        return new Intent().putExtra("SCAN_RESULT", code);
    }

    private static void collect(android.view.View view, StringBuilder text) {
        // Only visible texts count; each ends with a newline, so a row's text ends in "\n" and
        // rowStarting can match on a prefix.
        if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
