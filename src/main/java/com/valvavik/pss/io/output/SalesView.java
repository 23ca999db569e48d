/*
 * Exports sales records to a CSV file at the root of external storage under getFilename.
 * exportTask joins register lines with their invoice and product and turns each one into an
 * 11-field row under a localized header. It writes the rows in invoice order and reports success,
 * or the IOException message, to messageHandler on that handler's thread.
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

public class SalesView extends CsvExportActivity {
   public static final String TAG = SalesView.class.getSimpleName();
   ArrayList<String[]> rows = new ArrayList();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.setupExport(savedInstanceState, "posSales", "csv");
      titleView = (TextView) findViewById(R.id.title);
      startButton = (Button) findViewById(R.id.start);
      titleView.setText(R.string.export_sales);
      startButton.setText(R.string.export_sales);
      exportTask = new Runnable() {
         @Override
         public final void run() {
            try {
               // The file is opened before the database, so a path that cannot be written fails
               // first.
               au.com.bytecode.opencsv.CSVWriter csvWriter = new au.com.bytecode.opencsv.CSVWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/" + getFilename()));
               ProductExporter exporter = new ProductExporter(SalesView.this);
               exporter.database.open();
               StringBuffer query = new StringBuffer();
               // Twelve columns are selected, index 0 to 11: invoice, name, number, categories,
               // type, unit price, quantity, the computed line total, buyer, tel, created date and
               // note. The inner joins leave out register lines without a matching invoice or
               // product.
               query.append("select s.invoice,p.name,p.number,p.categories,i.type,i.unit_price,i.quantity,i.unit_price*i.quantity,s.buyer,s.").append("tel,i.createdDate,i.note from register i, InvoiceInfo s, products p ").append(" where ").append(" i.invoice=s.invoice and ").append(" i.number=p.number order by ").append(" i.invoice");
               ArrayList<String[]> r = new ArrayList();
               // Eleven headers, one fewer than the selected columns, because buyer and tel share
               // the buyer field.
               r.add(new String[]{exporter.resources.getString(R.string.register_invoice), exporter.resources.getString(R.string.purchase_name), exporter.resources.getString(R.string.purchase_number), exporter.resources.getString(R.string.purchase_inner_cat), exporter.resources.getString(R.string.register_deal), exporter.resources.getString(R.string.purchase_unit_price), exporter.resources.getString(R.string.purchase_quantity), exporter.resources.getString(R.string.register_total), exporter.resources.getString(R.string.register_buyer), exporter.resources.getString(R.string.purchase_Date_Created), exporter.resources.getString(R.string.note)});
               Cursor c = exporter.database.query(query.toString());
               String[] cols;
               // An empty result writes only the header.
               if (c.moveToFirst()) {
                  do {
                     // Type "1" marks a sale. Any other type is written as a return and its total
                     // gets a leading minus, so a return of 3 at 5 each, whose total is 15, is
                     // written as -15. A non-empty tel is added in brackets after the buyer, as
                     // "Shop A (555)", while an empty tel leaves just "Shop A". Tel must not be
                     // null, since equals is called on it.
                     cols = new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4).equals("1") ? exporter.resources.getString(R.string.register_sold) : exporter.resources.getString(R.string.register_return), c.getString(5), c.getString(6), c.getString(4).equals("1") ? c.getString(7) : "-" + c.getString(7), c.getString(8) + (!c.getString(9).equals("") ? " (" + c.getString(9) + ")" : ""), c.getString(10), c.getString(11)};
                     r.add(cols);
                  } while(c.moveToNext());
               }

               c.close();
               exporter.database.close();
               rows = r;

               for(int i = 0; i < rows.size(); ++i) {
                  cols = rows.get(i);
                  csvWriter.writeNext(cols);
               }

               csvWriter.close();
               // The success message names the file on a second line.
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
