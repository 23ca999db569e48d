/*
 * Writes purchase data to a CSV file at the root of external storage under getFilename. The intent
 * extra "type" picks the content. "example" gives a header plus three fixed sample rows; any other
 * value gives a header plus one row per purchased item, joined with its supplier and product. Both
 * modes use ProductExporter.COLUMN_NAMES as the header, and the outcome reaches messageHandler as
 * a Bundle with "msg", "title" and "success".
 */
package com.valvavik.pss.io.output;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.valvavik.pss.R;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class PurchaseView extends CsvExportActivity {
   public static final String TAG = PurchaseView.class.getSimpleName();
   ArrayList<String[]> rows = new ArrayList();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.setupExport(savedInstanceState, "posAndroid", "csv");
      titleView = (TextView) findViewById(R.id.title);
      startButton = (Button) findViewById(R.id.start);
      // The intent must carry extras with a non-null "type". The same value sets the labels here
      // and chooses the rows in exportTask, which captures extras.
      final Bundle extras = getIntent().getExtras();
      if (extras.getString("type").equals("example")) {
         titleView.setText(R.string.exporting);
         startButton.setText(R.string.exporting);
      } else {
         titleView.setText(R.string.export_header);
         startButton.setText(R.string.export_header);
      }

      exportTask = new Runnable() {
         @Override
         public final void run() {
            try {
               au.com.bytecode.opencsv.CSVWriter csvWriter = new au.com.bytecode.opencsv.CSVWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/" + getFilename()));
               String[] columns;
               if (extras.getString("type").equals("example")) {
                  // Sample rows are added to the rows field, which starts as an empty list for
                  // each new activity; each sample row holds 14 fields.
                  rows.add(ProductExporter.COLUMN_NAMES);
                  columns = new String[]{"0000000000001", "Beanie Baby", "641397", "15.5", "20.5", "50", "0", "0", "Toys", "Lonely Planet", "+1 (555) 0123 4567", "08/12/2010", "red", "20"};
                  rows.add(columns);
                  columns = new String[]{"0000000000002", "6 Asst. Doggie Bags", "310022", "25", "65", "20", "25", "5", "Toys", "National Geographic Press", "+852 1234 9876", "09/23/2010", "discount off 5%", "10"};
                  rows.add(columns);
                  columns = new String[]{"0000000000003", "Big Eyed Turtle Peek A Boo Pillow", "429045", "19.9", "34.5", "50", "0", "0", "Toys", "", "", "10/05/2010", "suit", "20"};
                  rows.add(columns);
               } else {
                  ProductExporter exporter = new ProductExporter(PurchaseView.this);
                  exporter.database.open();
                  StringBuffer query = new StringBuffer();
                  // The pieces join into one statement, with "s." and "tel" forming s.tel. It
                  // inner-joins items to supplier on orderNo and to products on number, so an item
                  // missing either match is left out, and it sorts by order number. The 15
                  // selected columns are read below by index 0 to 14, in this order.
                  query.append("select s.orderNo,p.name,p.number,i.unit_cost,i.sale_price,i.quantity,p.profit,p.discount,p.categories,s.supplier,s.").append("tel,i.date_added,i.note,p.picPath,p.safetyStock from items i, supplier s, products p ").append(" where ").append(" i.orderNo=s.orderNo and ").append(" i.number=p.number ").append(" order by ").append(" i.orderNo");
                  ArrayList<String[]> r = new ArrayList();
                  r.add(ProductExporter.COLUMN_NAMES);
                  Cursor c = exporter.database.query(query.toString());
                  // An empty result leaves only the header row.
                  if (c.moveToFirst()) {
                     do {
                        String[] cols = new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14)};
                        r.add(cols);
                     } while(c.moveToNext());
                  }

                  c.close();
                  exporter.database.close();
                  // The query branch replaces the field with its fresh list.
                  rows = r;
               }

               // Both branches end here and write each row in order, header first.
               for(int i = 0; i < rows.size(); ++i) {
                  csvWriter.writeNext(rows.get(i));
               }

               csvWriter.close();
               // Posting moves the Bundle work to the handler's thread, where handleMessage is
               // called directly with a new Message.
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
