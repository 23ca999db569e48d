/*
 * Exports the inventory report to a CSV file at the root of external storage, named by
 * getFilename. exportTask writes a header row of localized titles plus the literal picPath and
 * safetyStock. It then writes one row per map from inventoryReport and reports success, or the
 * IOException message, to messageHandler on that handler's thread. The rows field keeps the rows
 * written last.
 */
package com.valvavik.pss.io.output;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.valvavik.pss.R;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class InventoryView extends CsvExportActivity {
   public static final String TAG = InventoryView.class.getSimpleName();
   ArrayList<String[]> rows = new ArrayList();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.setupExport(savedInstanceState, "posInventory", "csv");
      titleView = (TextView) findViewById(R.id.title);
      startButton = (Button) findViewById(R.id.start);
      titleView.setText(R.string.export_inventory);
      startButton.setText(R.string.export_inventory);
      exportTask = new Runnable() {
         @Override
         public final void run() {
            try {
               // The output file is opened first, so a path that cannot be written fails before
               // the database is opened.
               au.com.bytecode.opencsv.CSVWriter csvWriter = new au.com.bytecode.opencsv.CSVWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/" + getFilename()));
               ProductExporter exporter = new ProductExporter(InventoryView.this);
               exporter.database.open();
               ArrayList<String[]> datarows = new ArrayList();
               // Ten headers match the ten values of each data row. The fourth and sixth headers
               // both use the register_return title, for the returned and soldReturned columns.
               datarows.add(new String[]{exporter.resources.getString(R.string.purchase_number), exporter.resources.getString(R.string.purchase_name), exporter.resources.getString(R.string.purchase_inner_purchased_qty), exporter.resources.getString(R.string.register_return), exporter.resources.getString(R.string.register_sold), exporter.resources.getString(R.string.register_return), exporter.resources.getString(R.string.inventory), exporter.resources.getString(R.string.register_cost), "picPath", "safetyStock"});
               Vector<HashMap<String, String>> data = exporter.database.inventoryReport(null, false, null);
               // With a null report only the header row is written.
               if (data != null) {
                  for(int i = 0; i < data.size(); ++i) {
                     HashMap<String, String> map = data.get(i);
                     // Every map must hold all ten keys with non-null values, since each value is
                     // read through toString().
                     datarows.add(new String[]{map.get("number").toString(), map.get("name").toString(), map.get("purchased").toString(), map.get("returned").toString(), map.get("sold").toString(), map.get("soldReturned").toString(), map.get("inventory").toString(), map.get("total_cost").toString(), map.get("picPath").toString(), map.get("safetyStock").toString()});
                  }
               }

               exporter.database.close();
               // The field is replaced by a fresh list rather than appended to, so a second run
               // writes the same rows again instead of doubling them.
               rows = datarows;

               for(int i = 0; i < rows.size(); ++i) {
                  csvWriter.writeNext(rows.get(i));
               }

               csvWriter.close();
               // Posting moves the result to the handler's thread, where handleMessage is called
               // directly. The success message puts the file name on its own line after the
               // finished text.
               messageHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Bundle msgBundle = new Bundle();
                     msgBundle.putString("msg", getString(R.string.export_finished_msg) + "\n" + getFilename());
                     msgBundle.putString("title", getString(R.string.success));
                     msgBundle.putBoolean("success", true);
                     Message result = new Message();
                     result.setData(msgBundle);
                     messageHandler.handleMessage(result);
                  }
               });
            } catch (IOException e1) {
               // The error dialog shows the exception text, for example the reason the file could
               // not be opened.
               e1.printStackTrace();
               messageHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Bundle msgBundle = new Bundle();
                     msgBundle.putString("msg", e1.getMessage());
                     msgBundle.putString("title", getString(R.string.error));
                     msgBundle.putBoolean("success", false);
                     Message result = new Message();
                     result.setData(msgBundle);
                     messageHandler.handleMessage(result);
                  }
               });
            }

         }
      };
   }
}
