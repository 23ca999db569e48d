package com.valvavik.pss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valvavik.pss.database.DbAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: opening screens as Android does, pressing dialog buttons, reading lists. */
abstract class AppTest {
    private DbAdapter database;

    /** The app's own database adapter, opened on first use. */
    DbAdapter db() {
        if (database == null) {
            database = new DbAdapter(app()).open();
        }
        return database;
    }

    @After
    public void closeDatabase() {
        if (database != null) {
            database.close();
        }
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
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            } else {
                bundle.putString((String) extras[i], (String) extras[i + 1]);
            }
        }
        if (extras.length > 0) {
            intent.putExtras(bundle);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextStarted(from);
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(next, screen);
    }

    static Intent nextStarted(Activity activity) {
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
        shadowOf(list).populateItems();
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    static int rowCount(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
