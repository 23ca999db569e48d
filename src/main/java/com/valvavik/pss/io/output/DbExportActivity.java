/*
 * Base screen for a database-file export, built on the export_db layout. A subclass's onCreate
 * calls setupActivity with the file extension. onResume then fills the filename field with a fixed
 * base name plus the lowest free numeric suffix among files with that extension in external
 * storage. Start shows the progress dialog and runs exportTask on its own thread. messageHandler
 * later replaces that dialog with a result dialog whose OK closes the activity.
 */
package com.valvavik.pss.io.output;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvavik.pss.R;

import java.io.File;
import java.io.FilenameFilter;

public abstract class DbExportActivity extends Activity {

	protected Button startButton;
	protected EditText filenameField;
	protected TextView titleView;

	protected String extension = "";

	protected Runnable exportTask = null;

	protected final String getFilename(){
		return this.filenameField.getText().toString().trim();
	}

	/**
	 * Performs Activity.onCreate and sets the layout, so it stands in for super.onCreate in a
	 * subclass. It must run before onResume reads extension.
	 */
	public final void setupActivity(Bundle savedInstanceState, String extension){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.export_db);
		this.extension= extension;
	}

	protected final void startExport(){
		this.showDialog(2);
		// Runs the subclass-supplied task off the UI thread while the progress dialog (id 2) stays
		// up until messageHandler dismisses it.
		new Thread(this.exportTask).start();
	}

	/**
	 * Compares the part after the last dot with extension, case-insensitively. Names without a dot
	 * are rejected.
	 */
	protected FilenameFilter extensionFilter = new FilenameFilter(){
		public boolean accept(File dir, String name) {
			boolean isMatch = false;

			int idx = name.lastIndexOf(".");
			if(idx >= 0){
				String ext = name.substring(idx + 1);
				isMatch = ext.equalsIgnoreCase(extension);
			}
			return isMatch;
		}
	};

	// dialog ids: 1 shows the result message, 2 shows export progress
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		ProgressDialog progDialog = null;
		AlertDialog.Builder builder = null;
		switch(id){
			case 2:
				progDialog = new ProgressDialog(this);
				progDialog.setTitle(R.string.exporting_title);
				progDialog.setMessage(getString(R.string.exporting));
				dialog = progDialog;
				break;

			case 1:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(getString(android.R.string.ok), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(1);
						finish();
					}});
				dialog = builder.create();
				break;
		}

		return dialog;
	}

	/**
	 * Shared across all instances of this class. They carry the result text from handleMessage
	 * into onCreateDialog(1).
	 */
	protected static String title = "";
	protected static String message = "";

	/**
	 * Expects the message's data bundle to hold title and msg strings. It closes the progress
	 * dialog before opening the result dialog.
	 */
	protected Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			dismissDialog(2);

			Bundle b = message.getData();
			DbExportActivity.title = b.getString("title");
			DbExportActivity.message = b.getString("msg");

			showDialog(1);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		this.titleView = (TextView)findViewById(R.id.title);
		this.startButton = (Button)findViewById(R.id.start);
		this.filenameField = (EditText)findViewById(R.id.filename);

		//auto-generate a sane default filename, but avoid clobbering
		boolean found = false;
		String sdcardPath  = Environment.getExternalStorageDirectory().toString();
		String[] existingFiles = new File(sdcardPath).list(this.extensionFilter);
		// A null listing (unreadable storage) becomes an empty array, so the unsuffixed name is
		// proposed.
		if(existingFiles == null){
			existingFiles = new String[0];
		}
		String result = "";
		int i = 0;
		// The suffix grows until no listed name matches ignoring case. For example, if the
		// unsuffixed name and .1 exist, .2 is chosen.
		do{
			result = "POSPro_DB" + (i > 0 ? "." + String.valueOf(i) : "") + "." + this.extension;

			found = false;
			for(int j=0; j<existingFiles.length; j++){
				String currFilename = existingFiles[j];
				if(currFilename.equalsIgnoreCase(result)){
					found = true;
					break;
				}
			}
			i++;
		}
		while(found);
		this.filenameField.setText(result);

		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startExport();
			}});
	}
}
