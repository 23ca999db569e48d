/*
 * Covers the launch flow and navigation: the agreement dialog on first start, the buttons and back
 * key that lead into the tabs, the tab and menu targets, runtime permission requests, and a run
 * that opens each screen on an empty database. Accepting the agreement records it in the eula
 * table, and a later start then goes straight to the tab screen. Permission tests start each
 * screen with its button disabled, answer the request the screen makes and check that the button
 * comes on. Screens that need extras are started with a full product row or with specific keys.
 */
package com.valvavik.pss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The start and the tabs, and every screen opening on an empty database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void acceptStoresTheAgreementAndLaterRunsSkipIt() {
        // On an empty database the first start shows the agreement dialog, whose message must be
        // the eula string.
        MyPOS first = start(MyPOS.class);
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.eula), shadowOf(eula).getMessage().toString());
        // Accepting moves on to the tab screen and stores read=1 in the eula row with id 0.
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertEquals(TabView.class.getName(), nextStarted(first).getComponent().getClassName());
        Cursor cursor = db().database.rawQuery("select read from eula where id=0", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        cursor.close();

        // The dialog record is cleared so the assertNull below passes only if the second start
        // shows no dialog at all.
        ShadowDialog.reset();
        MyPOS second = start(MyPOS.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(TabView.class.getName(), nextStarted(second).getComponent().getClassName());
    }

    @Test
    public void declineClosesAndTheButtonsAndBackKeyLeadOn() {
        MyPOS pos = start(MyPOS.class);
        // Declining finishes the start screen and writes nothing, so the eula table stays empty.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pos.isFinishing());
        assertFalse(db().database.rawQuery("select * from eula", null).moveToFirst());

        pos = start(MyPOS.class);
        // This screen's back button leads forward into the tabs rather than closing it.
        pos.findViewById(R.id.back).performClick();
        assertEquals(TabView.class.getName(), nextStarted(pos).getComponent().getClassName());
        // The back key is sent as a down and an up event; it does not finish the screen but opens
        // a quit dialog instead.
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(pos.isFinishing());
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit Point of Sale (POS)?", shadowOf(quit).getMessage().toString());
        // Answering no to quitting carries on into the tabs.
        click(quit, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TabView.class.getName(), nextStarted(pos).getComponent().getClassName());

        // Exit ends the process: the exit is stopped here so that the test can see it asked for.
        System.setSecurityManager(new SecurityManager() {
            // Turns the exit call into an exception carrying its status, which the catch below
            // expects to read exit 0.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check is allowed, so installing this manager blocks nothing
            // else the test does.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            pos.findViewById(R.id.exit).performClick();
            // Reaching this line means exit returned normally, which the test counts as a failure.
            fail("Exit did not end the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The manager is removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        // The screen is also left finishing after the exit attempt.
        assertTrue(pos.isFinishing());
    }

    @Test
    public void tabsAndMenuOpenTheirScreens() {
        // Starting with currentTab 2 must open the tab screen on its third tab, Sales.
        TabView tabs = start(TabView.class, "currentTab", 2);
        TabHost host = tabs.getTabHost();
        assertEquals(2, host.getCurrentTab());
        String[] tags = {"one", "two", "three", "four"};
        String[] labels = {"Home", "Purchases", "Sales", "Reports"};
        Class<?>[] screens = {Home.class, Purchase_Browser.class, Sales_Main.class, Report_Main.class};
        for (int i = 0; i < 4; i++) {
            // Each tab is looked up by its tag, then its label and the activity its intent starts
            // are checked at the same index.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag(tags[i]));
            assertEquals(labels[i], spec.getIndicatorLabel());
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }

        int[] items = {R.id.menu_help, R.id.menu_about, R.id.menu_category, R.id.menu_db, R.id.menu_donation};
        Class<?>[] targets = {Helps.class, About.class, Category_Browser.class, ImportExportView.class, Donation.class};
        for (int i = 0; i < items.length; i++) {
            // Each of these menu items starts its screen with a plain start; only settings is
            // started for a result, so it is checked separately.
            assertTrue(shadowOf(tabs).clickMenuItem(items[i]));
            assertEquals(targets[i].getName(), nextStarted(tabs).getComponent().getClassName());
        }
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_setting));
        assertEquals(Settings.class.getName(),
                shadowOf(tabs).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void permissionAnswersComeBackToTheScreenThatAsked() {
        // Each screen is paired with the button its permission guards at the same index in the two
        // arrays.
        Class<?>[] screens = {Purchase_Browser.class, Sales_Main.class, Purchase_Order.class, Sales_Order.class,
                Purchase_Edit.class};
        int[] buttons = {R.id.scan, R.id.scan, R.id.pick, R.id.pick, R.id.takePicture};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = start(screens[i].asSubclass(Activity.class));
            // The button starts disabled while permission is missing, and the screen shows a
            // dialog whose positive button leads to the request.
            assertFalse(screen.findViewById(buttons[i]).isEnabled());
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // A zero-filled result array means every permission was granted, since
            // PERMISSION_GRANTED is 0; the screen must then enable its button.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            // The class name in the message tells which screen failed.
            assertTrue(screens[i].getSimpleName(), screen.findViewById(buttons[i]).isEnabled());
        }

        // Once the user has said no, a rationale is due, and each screen asks again at once.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        for (Class<?> screen : new Class<?>[] {Purchase_Browser.class, Sales_Main.class, Purchase_Order.class,
                Sales_Order.class, Purchase_Edit.class, ImportExportView.class}) {
            // The screen name in the message identifies which start made no request.
            assertNotNull(screen.getSimpleName(),
                    shadowOf(start(screen.asSubclass(Activity.class))).getLastRequestedPermission());
        }
    }

    @Test
    public void everyScreenOpensOnAnEmptyDatabase() {
        // None of these screens need extras, and each must stay open after starting, showing it
        // copes with empty tables.
        Class<?>[] plain = {MyPOS.class, TabView.class, Home.class, Purchase_Browser.class, Purchase_New.class,
                Purchase_Order.class, Sales_Main.class, Sales_Order.class, Report_Main.class, Report_Purchase.class,
                Report_Purchase_Order.class, Report_Sales.class, Report_Sales_Order.class, Report_Inventory.class,
                Report_SafetyStock.class, Category_Browser.class, Settings.class, Helps.class, About.class,
                Donation.class, ImportExportView.class, ClearDataActivity.class,
                com.valvavik.pss.io.output.DBView.class, com.valvavik.pss.io.output.InventoryView.class,
                com.valvavik.pss.io.output.SalesView.class};
        for (Class<?> screen : plain) {
            assertFalse(start(screen.asSubclass(Activity.class)).isFinishing());
        }
        // Keys and values alternate to give one full product row: quantity 10 with none sold or
        // returned, so inventory is 10.
        String[] row = {"id", "1", "number", "1001", "name", "Pen", "unit_cost", "1.5", "unit_price", "3",
                "quantity", "10", "safetyQuantity", "0", "categories", "Office", "picture", "", "note", "",
                "order", "0000000000001", "returned", "0", "sold", "0", "inventory", "10"};
        // The product screens read their fields from these extras, so one row serves edit, view,
        // return and sale.
        start(Purchase_Edit.class, (Object[]) row);
        start(Purchase_View.class, (Object[]) row);
        start(Purchase_Return.class, (Object[]) row);
        start(Purchase_New.class, "action", "copyAs", "name", "Pen", "categories", "Office", "picture", "");
        start(Sales_New.class, (Object[]) row);
        start(Picture_View.class, "picture", "");
        // The order reports take their source page and either a date range or a month as extras.
        start(Report_Purchase_Order.class, "page", "Purchase_Browser", "from", "01/01/2026", "to", "12/31/2026");
        start(Report_Sales_Order.class, "page", "Home", "currentMonth", 0);
        start(Report_Purchase_Order_Detail.class, "invoice", "0000000000001");
        start(Report_Sales_Order_Detail.class, "invoice", "0000000000001");
        start(com.valvavik.pss.io.output.PurchaseView.class, "type", "example");
        // Storage access is granted first so that the import screens start with it already held.
        grantStorage();
        start(com.valvavik.pss.io.input.DBView.class);
        start(com.valvavik.pss.io.input.CSVView.class);
    }
}
