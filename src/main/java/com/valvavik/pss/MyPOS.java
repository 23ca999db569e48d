/*
 * Entry screen that gates the app on license acceptance stored in the eula table. If an accepted
 * row exists, it opens TabView at once. Otherwise a dialog offers Accept, which inserts row id 0
 * with read 1 and opens TabView, or Decline, which finishes the activity. The DbAdapter opened in
 * onCreate stays open for that insert until onDestroy closes it.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import com.valvavik.pss.database.DbAdapter;

public class MyPOS extends Activity {
	

	private Button exitButton;
	private Button backButton;

	
	private Intent tabIntent;

	private DbAdapter dbHelper;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		exitButton = (Button) findViewById(R.id.exit);
		backButton = (Button) findViewById(R.id.back);
		dbHelper = new DbAdapter(this);
		dbHelper.open();

		// the agreement counts as accepted only when its row exists with read != 0
		boolean eulaRead = true;
		// A distinct query for row id 0, with the cursor kept in dbHelper.cursor.
		dbHelper.cursor = dbHelper.database.query(true, "eula", new String[] {"read"}, "id=0", null, null, null, null, null);
		if (dbHelper.cursor != null && dbHelper.cursor.getCount() > 0) {
			dbHelper.cursor.moveToFirst();
			if (dbHelper.cursor.getShort(dbHelper.cursor.getColumnIndex("read")) == 0) {
				eulaRead = false;
			}
		} else {
			dbHelper.cursor.close();
			eulaRead = false;
		}

		if (eulaRead) {
			tabIntent = new Intent(this, TabView.class);
			startActivity(tabIntent);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("End User License Agreement");
			builder.setMessage(R.string.eula);
			builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ContentValues values = new ContentValues();
					values.put("id", 0);
					values.put("read", 1);
					dbHelper.database.insert("eula", null, values);
					tabIntent = new Intent(MyPOS.this, TabView.class);

					startActivity(tabIntent);
				}
			});

			builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			// Without cancel, the only ways out of the dialog are Accept and Decline.
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Back reopens TabView; exit finishes this activity and ends the process.
		backButton.setOnClickListener(new TabLaunchListener(MyPOS.this));
		exitButton.setOnClickListener(new ExitClickListener(MyPOS.this));

	}
	 

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home both ask for confirmation. "No" opens the tab screen again; the key is
		// used here, so the screen stays while the dialog shows.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Quit Point of Sale (POS)?");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// Ends the whole process at once, without finishing this or any other activity
					// first.
					System.exit(0);

				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Choosing No leaves this screen in place and opens TabView over it.
					tabIntent = new Intent(MyPOS.this, TabView.class);
					startActivity(tabIntent);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
