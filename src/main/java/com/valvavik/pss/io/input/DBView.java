/*
 * Restores the app database from a chosen file. importTask closes this activity's adapter,
 * overwrites posAndroid.db with a byte copy of the file, reopens the adapter, and upgrades schema
 * versions other than 0 and 8 to 8. The outcome is posted to resultHandler, and leaving the
 * activity always reports RESULT_OK.
 */
package com.valvavik.pss.io.input;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.valvavik.pss.R;
import com.valvavik.pss.database.DbAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBView extends ImportActivity {

	private DbAdapter database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, "db");
		
		titleView = (TextView) this.findViewById(R.id.title);
		startButton = (Button) this.findViewById(R.id.start);
		titleView.setText(R.string.restore_db);
		startButton.setText(R.string.restore_db);
		
		database = new DbAdapter(this);
		database.open();

		importTask = new Runnable() {
			public void run() {
				final String path = getSelectedFilePath(); 
				
				try {
					// Opening the source first means a missing file fails before the database is
					// touched.
					FileInputStream fromFile = new FileInputStream(path);
					// This activity's own adapter is closed before the live database file is
					// overwritten.
					database.close();
					// FileOutputStream truncates the existing database file, and transferFrom
					// copies src.size() bytes into it from position 0.
					FileOutputStream toFile = new FileOutputStream(getDatabasePath("posAndroid.db"));
					FileChannel src = fromFile.getChannel();
					FileChannel dest = toFile.getChannel();
					dest.transferFrom(src, 0, src.size());
					src.close();
					dest.close();
					fromFile.close();
					toFile.close();
					// Opened again, the adapter reads the restored file, and its helper upgrades it.
					database.open();
					// update database to current version
					int oldVersion = database.database.getVersion();
					// Versions 0 and 8 are left as they are; for example, version 6 goes through
					// upgradeTables(db, 6, 8).
					if(oldVersion > 0 && oldVersion != 8)
						DbAdapter.upgradeTables(database.database, oldVersion, 8);
				} catch (final IOException e) {
					resultHandler.post(new Runnable() {
						public void run() {
							Bundle data = new Bundle();
							data.putString("msg", e.getMessage());
							data.putBoolean("success", false);
							Message msg = new Message();
							msg.setData(data);
							resultHandler.handleMessage(msg);
						}
					});
					// stop if exception occurred
					return;
				}

				resultHandler.post(new Runnable() {
					public void run() {
						Bundle data = new Bundle();
						// The success message starts with the restored file's path.
						data.putString("msg", path + " " + getString(R.string.import_done_msg));
						data.putBoolean("success", true);
						Message msg = new Message();
						msg.setData(data);
						resultHandler.handleMessage(msg);
					}
				});
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
		// The caller gets RESULT_OK with an empty intent whether or not the restore succeeded.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
