/*
 * Lets the user pick a file from the top of external storage whose extension matches the one
 * passed to setupActivity, then runs importTask on a worker thread behind a progress dialog. For
 * CSV files the start button first reads the first two lines and starts only when the second line
 * has at least 13 fields. Outcomes arrive through resultHandler as a Bundle with "success" and
 * "msg". The handler swaps the progress dialog for a result dialog, and that dialog's OK button
 * closes the activity. The result fields are static, so every instance shares them.
 */
package com.valvavik.pss.io.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public abstract class ImportActivity extends Activity {
   /**
    * These three static fields carry the outcome from resultHandler to the result dialog built in
    * onCreateDialog, and all instances of every subclass share them.
    */
   protected static String resultMessage;
   protected static boolean resultSuccess = false;
   protected static int resultTitleId;
   protected Spinner fileSpinner;
   protected String fileExtension = "";
   /**
    * Accepts a name when the text after its last dot equals fileExtension, ignoring case. With
    * "csv", "stock.CSV" passes, "stock.csv.bak" fails because only "bak" is compared, and "readme"
    * fails because it has no dot.
    */
   protected FilenameFilter fileFilter = new FilenameFilter() {
      @Override
      public final boolean accept(File dir, String filename) {
         boolean result = false;
         int index = filename.lastIndexOf(".");

         if (index >= 0) {
            result = filename.substring(index + 1).equalsIgnoreCase(fileExtension);
         }

         return result;
      }
   };
   protected Runnable importTask = null;
   /**
    * Created while the activity is constructed on the main thread, so posts land there and both
    * dialog calls run on the UI thread. A missing "success" key reads as false, which picks the
    * error title.
    */
   protected Handler resultHandler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
         // Posts from the button's error branches reach this point without a progress dialog, so
         // dialog 2 is removed, which needs no dialog shown first.
         removeDialog(2);
         Bundle data = msg.getData();
         boolean result = data.getBoolean("success", false);
         resultTitleId = result ? R.string.success : R.string.error;
         resultSuccess = result;
         resultMessage = data.getString("msg");
         showDialog(1);
      }
   };
   protected Button startButton;
   protected TextView titleView;

   /**
    * Joins the storage root and the selected spinner entry, which matches the directory that
    * onResume lists. With an empty spinner the selected item is null and the path ends in "null".
    */
   public final String getSelectedFilePath() {
      return Environment.getExternalStorageDirectory() + "/" + fileSpinner.getSelectedItem();
   }

   /**
    * Calls Activity.onCreate and sets the layout, so it must run before onResume looks up the
    * title, the start button and the spinner. The extension also drives fileFilter and the CSV
    * check.
    */
   public final void setupActivity(Bundle savedInstanceState, String extension) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.import_layout);
      fileExtension = extension;
   }

   /**
    * Clears the shared success flag and runs importTask on a new thread, which keeps the UI thread
    * free. It then shows progress dialog 2, which stays up until resultHandler removes it.
    */
   protected final void startImport() {
      ImportActivity.resultSuccess = false;
      new Thread(importTask).start();
      showDialog(2);
   }

   /**
    * The activity creates each dialog once per id and then reuses it, so the result dialog takes
    * the static title and message when it is first shown. Id 1 is the result dialog, id 2 is the
    * progress dialog, and any other id yields null.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      AlertDialog dialog = null;
      switch (id) {
         case 1: {
            dialog = new AlertDialog.Builder(this)
               .setTitle(resultTitleId)
               .setMessage(resultMessage)
               .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Dismissing and then finishing ends the activity once the user has read the
                     // outcome.
                     dismissDialog(1);
                     finish();
                  }
               })
               .create();
            break;
         }
         case 2: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.importing_title);
            progressDialog.setMessage(getString(R.string.importing));
            dialog = progressDialog;
            break;
         }
      }

      return dialog;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * Runs on every resume, so the views are looked up again, the click listener is replaced and
    * the file list is rebuilt. This picks up files added while the activity was paused.
    */
   @Override
   public void onResume() {
      super.onResume();
      titleView = (TextView) findViewById(R.id.title);
      startButton = (Button) findViewById(R.id.start);
      fileSpinner = (Spinner) findViewById(R.id.filename);
      startButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            String fileName = getSelectedFilePath();
            try {
               // Only CSV files are checked before import; any other extension starts at once.
               if (fileExtension.equalsIgnoreCase("csv")) {
                  au.com.bytecode.opencsv.CSVReader reader = new au.com.bytecode.opencsv.CSVReader(new FileReader(fileName));
                  // a purchase CSV needs a data line, after its header, of at least 13 columns
                  reader.readNext();
                  String[] dataLine = reader.readNext();
                  reader.close();
                  // A file with a header and a row of 14 fields starts the import. A file with
                  // only a header gives null here, and a row of 12 fields falls short; both show a
                  // centered warning toast instead.
                  if (dataLine != null && dataLine.length >= 13) {
                     startImport();
                  } else {
                     Toast toast = Toast.makeText(ImportActivity.this, getString(R.string.toast_import_purchase_data_warning), Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                  }
               } else {
                  startImport();
               }
            } catch (FileNotFoundException e) {
               // FileNotFoundException has to be caught before its parent IOException. Either
               // failure is posted to resultHandler as an unsuccessful result carrying the
               // exception message.
               resultHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Bundle resultBundle = new Bundle();
                     resultBundle.putString("msg", e.getMessage());
                     resultBundle.putBoolean("success", false);
                     Message result = new Message();
                     result.setData(resultBundle);
                     resultHandler.handleMessage(result);
                  }
               });
            } catch (IOException e) {
               resultHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Bundle resultBundle = new Bundle();
                     resultBundle.putString("msg", e.getMessage());
                     resultBundle.putBoolean("success", false);
                     Message result = new Message();
                     result.setData(resultBundle);
                     resultHandler.handleMessage(result);
                  }
               });
            }
         }
      });
      // Lists the storage root only, not subfolders. list() returns null if the directory cannot
      // be read, which is treated as no files.
      String[] files = Environment.getExternalStorageDirectory().list(fileFilter);
      if (files == null) {
         files = new String[0];
      }
      // Sorts in plain string order, which is case-sensitive, so "B.csv" is listed before "a.csv".
      Arrays.sort(files);
      // Each matching name becomes a spinner entry; with no files the spinner stays empty.
      ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      for (String file : files) {
         adapter.add(file);
      }

      fileSpinner.setAdapter(adapter);
   }
}
