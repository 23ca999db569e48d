/*
 * Confirms the CSV import and writes the parsed rows into the database. onCreate takes the five
 * row lists and the adapter from a CSVView. The start button opens a horizontal progress dialog,
 * starts a worker thread and closes this dialog. The worker writes categories, extra pricing
 * values, products, suppliers and then items, skipping entries already present except for items,
 * and steps the bar through progressHandler. The final result reaches resultHandler, which shows
 * an alert and, on success, opens ImportExportView when OK is pressed.
 */
package com.valvavik.pss.io.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvavik.pss.ImportExportView;
import com.valvavik.pss.R;
import com.valvavik.pss.database.DbAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ImportOptionsDialog extends Dialog {
	List<Map<String, String>> itemRows;
	List<Map<String, String>> productRows;
	List<Map<String, String>> categoryRows;
	List<Map<String, String>> addInfoRows;
	List<Map<String, String>> supplierRows;
	/**
	 * Rebuilt empty before the product and item phases, so statement i always belongs to row i of
	 * the list being imported.
	 */
	List<String> sqlStatements;
	DbAdapter database;
	Activity activity;
	ProgressDialog progressDialog;
	private Button startButton;
	// finish from another Thread
	protected Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismiss();
		}
	};
	//for progress dialog
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.setProgress(progressDialog.getProgress()+1);
		}
	};
	// alert final result
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// progressDialog is set only when the start button is clicked, hence the null check.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Bundle data = msg.getData();
			AlertDialog alert = new AlertDialog.Builder(activity).create();
			final boolean success = data.getBoolean("success", false);
			if (success)
				alert.setTitle(R.string.success);
			else
				alert.setTitle(R.string.error);
			// The cast expects the owning activity to be a CSVView; the selected path is appended
			// straight after the message text.
			alert.setMessage(data.getString("msg")+((CSVView)activity).getSelectedFilePath());
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (success) {
						Intent intent = new Intent(activity, ImportExportView.class);
						activity.startActivity(intent);
					}
				}
			};
			alert.setButton(activity.getString(android.R.string.ok), listener);
			alert.show();
		}
	};

	public ImportOptionsDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// Defaults for a non-CSVView owner, which leaves the other lists and the adapter null.
		itemRows = new ArrayList<Map<String, String>>();
		sqlStatements = new ArrayList<String>();
		if (activity instanceof CSVView) {
			itemRows = ((CSVView) activity).itemRows;
			productRows = ((CSVView) activity).productRows;
			categoryRows = ((CSVView) activity).categoryRows;
			addInfoRows = ((CSVView) activity).addInfoRows;
			supplierRows = ((CSVView) activity).supplierRows;
			database = ((CSVView) activity).database;
		}
		setContentView(R.layout.import_csv_confirm);
		startButton = (Button) this.findViewById(R.id.start);

		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// start progress
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(R.string.importing_title);
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				// The maximum allows two steps for each row of all five lists; for example, 2
				// category rows and 3 product rows give (2+3)*2 = 10. Product and item rows send
				// two steps each (build, then run), while category, extra-info and supplier rows
				// send one.
				progressDialog.setMax((
						  itemRows.size()		// importing item rows progress icrements
						+ productRows.size()	// importing product rows progress icrements
						+ categoryRows.size()	// importing category rows progress icrements
						+ addInfoRows.size()	// importing additional info rows progress icrements
						+ supplierRows.size())	// importing supplier rows progress icrements 
						* 2);
				progressDialog.show();		        
		        
				// imports rows from CSV to DB
				Thread thread = new Thread(new Runnable() {
					public void run() {
						int i;
						sqlStatements = new ArrayList<String>();
						/**
						 * Categories
						 */
						for (Map<String, String> category : categoryRows) {
							// Single quotes are doubled so a name like Kid's stays inside the SQL
							// literal; String.valueOf turns a missing value into the text null.
							if (!database.rowExists(
									"cats",
									"category_name='"
											+ String.valueOf(category.get("categories")).replace("'", "''") + "'"))
								database.insertRow("cats","category_name",
										category.get("categories"));
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						/**
						 * Additional Info
						 */
						for (i = 0; i < addInfoRows.size(); i++) {
							// get the row array 
							Map<String, String> info = addInfoRows.get(i);
							// convert keys set to array
							String[] fields = new String[info.keySet().size()];
							// The keys are profit% and discount%, which set the type stored with
							// each value.
							fields = info.keySet().toArray(fields);
							int j;
							String type = "";
							for (j = 0; j < fields.length; j++) {
								if (fields[j].equals("profit%"))
									type = "profit";
								else if (fields[j].equals("discount%"))
									type = "discount";
								
								// check if value already exists
								Double value = Double.parseDouble(info.get(fields[j]));
								database.cursor = database.database.rawQuery("Select * from addinfo where type='" + type + "' and value='" + value + "'", null);
								boolean exists;
								if (database.cursor != null && database.cursor.getCount() > 0) {
									database.cursor.close();
									exists = true;
								} else {
									database.cursor.close();
									exists = false;
								}
								// Each type and value pair is inserted once, so rows that repeat a
								// percentage share one addinfo row.
								if (!exists) {
									// add value if it does not exist
									ContentValues infoValues = new ContentValues();
									infoValues.put("type", type);
									infoValues.put("value", Double.parseDouble(info.get(fields[j])));
									database.database.insert("addinfo", null, infoValues);
								}

							}
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						/**
						 * Products
						 */
						sqlStatements = new ArrayList<String>();
						// generate sql to import products
						for (Map<String, String> product : productRows) {
							StringBuilder sqlInsert = new StringBuilder(); // create sql statement
							sqlInsert.append("INSERT INTO products (");
							String[] fields = new String[product.keySet().size()];
							fields = product.keySet().toArray(fields);
							// Attach field names to first half of statement
							for (i = 0; i < fields.length; i++) {
								// '%' is removed from the column name, so profit% becomes the
								// products column profit; quoteIdentifier wraps names taken from
								// the CSV header.
								sqlInsert.append(quoteIdentifier(fields[i].replaceAll("%","")));
								if (i < fields.length - 1)
									sqlInsert.append(", ");
							}
							sqlInsert.append(") VALUES (");

							// Attach "?" for each value in the statement
							for (i = 0; i < fields.length; i++) {
								sqlInsert.append("?");
								if (i < fields.length - 1)
									sqlInsert.append(", ");
							}
							sqlInsert.append(")");

							sqlStatements.add(sqlInsert.toString()); // add sql statement to list of sql statements 
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						
						// import products
						for (i = 0; i < sqlStatements.size(); i++) {
							Log.d("insert product",sqlStatements.get(i));
							Map<String, String> product = productRows.get(i);
							String productNumber = "";
							// convert keys set to array
							String[] values = new String[product.keySet().size()];
							String[] fields = new String[product.keySet().size()];
							fields = product.keySet().toArray(fields);
							int j = 0;						
							// fetch the the values for each field
							for (j = 0; j < fields.length; j++) {
								Log.d("insert product - value",product.get(fields[j]));
								values[j] = product.get(fields[j]);
								// Without a number column productNumber stays empty, and that
								// empty number is what productExists checks before inserting.
								if(fields[j].equals("number"))
									productNumber = product.get(fields[j]);
								// Percent values are rewritten through Double, so '7' is bound as
								// '7.0'.
								if(fields[j].equals("discount%"))
									values[j] = Double.toString(Double.parseDouble(product.get(fields[j])));
								if(fields[j].equals("profit%"))
									values[j] = Double.toString(Double.parseDouble(product.get(fields[j])));
									
							}
							// check if product already exists
							if(!database.productExists(productNumber))
								// execute sql to import product
								database.execSql(sqlStatements.get(i), values);
							
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						
						/**
						 * Suppliers
						 */
						for(Map<String, String> supplier : supplierRows){
							// A row with an empty orderNo is skipped but still counts a step; the
							// lookup binds orderNo as a parameter.
							if(!supplier.get("orderNo").equals("")) {
								database.cursor = database.database.rawQuery("Select * from supplier where orderNo=?", new String[] { supplier.get("orderNo") });
								boolean exists;
								if (database.cursor != null && database.cursor.getCount() > 0) {
									database.cursor.close();
									exists = true;
								} else {
									database.cursor.close();
									exists = false;
								}
								// An existing orderNo keeps its stored supplier and tel; only new
								// order numbers are inserted.
								if(!exists)
									database.insertSupplier(supplier.get("orderNo"), supplier.get("supplier"),supplier.get("tel"));
							}
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						
						/**
						 * Items
						 */
						sqlStatements = new ArrayList<String>();
						// generate sql to import items
						for (Map<String, String> item : itemRows) {
							StringBuilder sqlInsert = new StringBuilder(); // create sql statement
							sqlInsert.append("INSERT INTO items (");
							String[] fields = new String[item.keySet().size()];
							fields = item.keySet().toArray(fields);
							// Attach field names to first half of statement
							for (i = 0; i < fields.length; i++) {
								// Item columns keep their header names unchanged, unlike product
								// columns.
								sqlInsert.append(quoteIdentifier(fields[i]));
								if (i < fields.length - 1)
									sqlInsert.append(", ");
							}
							sqlInsert.append(") VALUES (");

							// Attach "?" for each value in the statement
							for (i = 0; i < fields.length; i++) {
								sqlInsert.append("?");
								if (i < fields.length - 1)
									sqlInsert.append(", ");
							}
							sqlInsert.append(")");

							sqlStatements.add(sqlInsert.toString()); // add sql statement to list of sql statements 
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}
						
						// import items
						for (i = 0; i < sqlStatements.size(); i++) {
							Map<String, String> item = itemRows.get(i);
							// convert keys set to array
							String[] values = new String[item.keySet().size()];
							String[] fields = new String[item.keySet().size()];
							fields = item.keySet().toArray(fields);
							int j = 0;						
							// fetch the the values for each field
							for (j = 0; j < fields.length; j++) {
								values[j] = item.get(fields[j]);
							}

							// execute sql to import item
							database.execSql(sqlStatements.get(i), values);
							progressHandler.post(new Runnable(){
								public void run() {
									progressHandler.sendEmptyMessage(1);
								}
							});
						}						
	
						// notify user when finished
						dismissHandler.post(new Runnable(){
							public void run() {
								Bundle data = new Bundle();
								data.putString("msg", activity.getString(R.string.import_done_msg));
								data.putBoolean("success", true);
								Message msg = new Message();
								msg.setData(data);
								resultHandler.handleMessage(msg);
							}
						});
					}
				});
				thread.start();
				// This dialog closes at once while the thread keeps running; the progress dialog
				// stays until resultHandler dismisses it.
				dismiss();
			}
		});
		setTitle(R.string.import_options);
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside, so unit_cost becomes
	 * "unit_cost" and a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
