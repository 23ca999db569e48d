/*
 * Base screen for a CSV-style export. A subclass's onCreate calls setupExport with a base name and
 * extension. On each resume the screen proposes a filename in external storage that no existing
 * file with that extension already uses. Pressing start shows the progress dialog (id 2) and runs
 * exportTask on a new thread. messageHandler then copies the title and text from the message data
 * into the shared static fields and swaps the progress dialog for the result dialog (id 1), whose
 * OK button finishes the activity.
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

public abstract class CsvExportActivity extends Activity {

	protected Button startButton;
	protected EditText filenameField;
	protected TextView titleView;

	protected String extension = "";
	protected String baseName = "";

	protected Runnable exportTask = null;

	/**
	 * Trimmed so spaces the user types around the name are not kept. filenameField is only
	 * assigned once onResume has run.
	 */
	protected final String getFilename(){
		return this.filenameField.getText().toString().trim();
	}

	/**
	 * This calls Activity.onCreate itself, so a subclass's onCreate calls this instead of
	 * super.onCreate. baseName and extension are set here, before onResume uses them to build the
	 * default name.
	 */
	public final void setupExport(Bundle savedInstanceState, String filename, String ext){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.export_csv);

		this.extension= ext;
		this.baseName= filename;
	}

	protected final void startExport(){
		// exportTask is expected to be assigned by a subclass before start is pressed; the
		// progress dialog appears before the worker thread begins.
		this.showDialog(2);
		new Thread(this.exportTask).start();
	}

	/**
	 * Matches only names whose text after the last dot equals extension, ignoring case. So
	 * report.CSV counts for csv, and a name with no dot never matches.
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
	 * Static, so every instance shares them. The handler writes them just before showDialog(1)
	 * reads them in onCreateDialog.
	 */
	protected static String title = "";
	protected static String message = "";

	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread's looper and
	 * can touch dialogs even when the message is posted from the export thread.
	 */
	protected Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			dismissDialog(2);

			Bundle b = message.getData();
			CsvExportActivity.title = b.getString("title");
			CsvExportActivity.message = b.getString("msg");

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
		// File.list returns null when the directory cannot be listed. That case is treated as no
		// existing files, so the first candidate is taken.
		if(existingFiles == null){
			existingFiles = new String[0];
		}
		String result = "";
		int i = 0;
		// Example with base products, extension csv, and existing files products.csv and
		// PRODUCTS.1.csv: i=0 gives products.csv (taken), i=1 gives products.1.csv (taken,
		// ignoring case), and i=2 gives products.2.csv, which is used.
		do{
			result = this.baseName + (i > 0 ? "." + String.valueOf(i) : "") + "." + this.extension;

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
