/*
 * Reads the chosen CSV file and turns each data row into up to five column maps: items, products,
 * categories, extra pricing values and suppliers. The maps are kept in lists that
 * ImportOptionsDialog later reads by reference. The first line names the columns, and each
 * recognised header decides which maps a column's values go to. Numeric columns are test-parsed
 * before a row's values are kept. importTask reports through resultHandler, and dialog 3, built in
 * onCreateDialog, writes the lists into the database through the adapter opened here.
 */
package com.valvavik.pss.io.input;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.valvavik.pss.R;
import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import au.com.bytecode.opencsv.CSVReader;

public class CSVView extends ImportActivity {
	/**
	 * Every CSV line as read; once the header line is removed it holds only data rows.
	 */
	private List<String[]> rows;
	/**
	 * One map per accepted row, keyed by the trimmed header name; the five lists are only appended
	 * to in this class, never cleared, and the options dialog uses the same list objects.
	 */
	List<Map<String, String>> itemRows = new ArrayList<Map<String, String>>();
	List<Map<String, String>> productRows = new ArrayList<Map<String, String>>();
	List<Map<String, String>> categoryRows = new ArrayList<Map<String, String>>();
	List<Map<String, String>> addInfoRows = new ArrayList<Map<String, String>>();
	List<Map<String, String>> supplierRows = new ArrayList<Map<String, String>>();
	/**
	 * Opened in onCreate and closed in onDestroy; ImportOptionsDialog takes this same adapter.
	 */
	DbAdapter database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, "csv");

		setContentView(R.layout.import_csv);
    	database = new DbAdapter(this);
		database.open();

		titleView = (TextView) this.findViewById(R.id.title);
		startButton = (Button) this.findViewById(R.id.start);
		titleView.setText(R.string.import_header);
		startButton.setText(R.string.import_header);

		importTask = new Runnable() {
			public void run() {
				String path = getSelectedFilePath(); 
				
				try {
					CSVReader csvReader = new CSVReader(new FileReader(path));
					rows = csvReader.readAll(); // all rows, the first one holds the headers
					csvReader.close();
					// The file must have at least a header line; its trimmed names become the map
					// keys for every row.
					String[] headers = rows.get(0);

					// Dropping the header leaves only data rows for the loop below.
					rows.remove(0);
					// CSV data field index
					int date = -1, unit = -1, price=-1, quantity = -1, safetyStock = -1, category = -1,
						name = -1, number = -1, profit = -1, discount = -1, 
						orderno = -1, supplier = -1, tel = -1, picpath = -1;
					Map<String, String> sMap;
					Map<String, String> iMap;
					Map<String, String> pMap;
					Map<String, String> cMap;
					Map<String, String> aMap;
					// h is the column position; a column whose header matches no name sets no
					// index, and a repeated name keeps its later position.
					int h = 0;
					for (String hString : headers) {
						// Writing the trimmed name back into headers makes later headers[i] keys
						// trimmed too, so ' name ' is stored as 'name'.
						headers[h] = hString = hString.trim(); // remove   space
						if (hString.equalsIgnoreCase("date_added"))
							date = h;
						else if (hString.equalsIgnoreCase("unit_cost"))
							unit = h;
						else if (hString.equalsIgnoreCase("sale_price"))
							price = h;
						else if (hString.equalsIgnoreCase("quantity"))
							quantity = h;
						else if (hString.equalsIgnoreCase("safetyStock"))
							safetyStock = h;
						else if (hString.equalsIgnoreCase("profit%"))
							profit = h;
						else if (hString.equalsIgnoreCase("discount%"))
							discount = h;
						else if (hString.equalsIgnoreCase("categories"))
							category = h;
						else if (hString.equalsIgnoreCase("name"))
							name = h;
						else if (hString.equalsIgnoreCase("number"))
							number = h;
						else if (hString.equalsIgnoreCase("orderNo"))
							orderno = h;
						else if (hString.equalsIgnoreCase("supplier"))
							supplier = h;
						else if (hString.equalsIgnoreCase("tel"))
							tel = h;
						else if (hString.equalsIgnoreCase("picPath"))
							picpath = h;

						h++;
					}

					// Each data row starts with five fresh maps, and only the non-empty ones are
					// kept after the row is read.
					for (String[] row : rows) {
						iMap = new HashMap<String, String>();
						pMap = new HashMap<String, String>();
						cMap = new HashMap<String, String>();
						aMap = new HashMap<String, String>();
						sMap = new HashMap<String, String>();
						int i = 0;
						for (String v : row) {
							// unit_cost and sale_price may carry thousands separators: '1,250.50'
							// is tested as '1250.50', but the value stored keeps its commas.
							if (i == unit) {
								try {
									@SuppressWarnings("unused")
									double testConvert = Double
											.parseDouble(v.replaceAll(",", ""));
								} catch (NumberFormatException e) {
									// A value that fails to parse empties the item map, and the
									// break stops reading the row. No item is kept, but maps
									// filled from earlier columns keep their entries.
									iMap = new HashMap<String, String>();
									break;
								}
							} else if (i == price) {
								try {
									@SuppressWarnings("unused")
									double testConvert = Double
											.parseDouble(v.replaceAll(",", ""));
								} catch (NumberFormatException e) {
									iMap = new HashMap<String, String>();
									break;
								}
							} else if (i == quantity) {
								try {
									@SuppressWarnings("unused")
									double testConvert = Double.parseDouble(v);
								} catch (NumberFormatException e) {
									iMap = new HashMap<String, String>();
									break;
								}
							} else if (i == safetyStock) {
								try {
									@SuppressWarnings("unused")
									double testConvert = Double.parseDouble(v);
								} catch (NumberFormatException e) {
									// A bad safetyStock empties the product map instead of the
									// item map.
									pMap = new HashMap<String, String>();
									break;
								}
							} else if (i == profit) {
								try {
									// An empty profit% is taken as 0.0, and that replaced text is
									// the value stored.
									if (v.equals("")) {
										v = "0.0";
									}
									@SuppressWarnings("unused")
									double testConvert = Double.parseDouble(v);
								} catch (NumberFormatException e) {
									pMap = new HashMap<String, String>();
									break;
								}
							} else if (i == discount) {
								try {
									if (v.equals("")) {
										v = "0.0";
									}
									@SuppressWarnings("unused")
									double testConvert = Double.parseDouble(v);
								} catch (NumberFormatException e) {
									pMap = new HashMap<String, String>();
									break;
								}
							} else if (i == date) {
								// A 10-character value is read as MM/dd/yyyy and a longer one as
								// MM/dd/yyyy HH:mm; a null or shorter value becomes the current
								// time in the longer form.
								if (v != null && v.length() >= 10) {
									if (v.length() > 10)
										v = FormatUtils.normalizeDate(v,
												"MM/dd/yyyy HH:mm");
									else
										v = FormatUtils.normalizeDate(v,
												"MM/dd/yyyy");
								} else {
									Date today = new Date();
									v = FormatUtils.formatDate(today,
											"MM/dd/yyyy HH:mm");
								}
							} else if (i == number && v.equals("")) {
								break;
							} else if (i == category && v.equals("")) {
								break;
							}
							// picPath is never stored. categories goes to the category and product
							// maps, orderNo to supplier and item, and number to product and item.
							// name, safetyStock, profit% and discount% go to products, the last
							// two also to extra info. supplier and tel go only to suppliers, and
							// every other column, unrecognised ones included, goes to items.
							if (i != picpath) {
								if (i == category) {
									cMap.put(headers[i], v);
									pMap.put(headers[i], v);
								} else if (i == name || i == safetyStock) {
									pMap.put(headers[i], v);
								} else if (i == profit || i == discount
										|| i == -1) {
									aMap.put(headers[i], v);
									pMap.put(headers[i], v);
								} else if (i == orderno) {
									sMap.put(headers[i], v);
									iMap.put(headers[i], v);
								} else if (i == supplier || i == tel) {
									sMap.put(headers[i], v);
								} else if (i == number){
									pMap.put(headers[i], v);
									iMap.put(headers[i], v);
								} else
									iMap.put(headers[i], v);
							}
							i++;
						}

						// A row rejected for an item value can still add product, category or
						// supplier entries read before the break.
						if (iMap.keySet().size() > 0)
							itemRows.add(iMap);
						
						if (pMap.keySet().size() > 0)
							productRows.add(pMap);

						if (cMap.keySet().size() > 0)
							categoryRows.add(cMap);

						if (aMap.keySet().size() > 0)
							addInfoRows.add(aMap);

						if (sMap.keySet().size() > 0)
							supplierRows.add(sMap);
					}

					// post queues this on the handler's looper thread, where handleMessage is then
					// called directly.
					resultHandler.post(new Runnable() {
						public void run() {
							Bundle data = new Bundle();
							data.putString("msg", getString(R.string.data_parsed));
							data.putBoolean("success", true);
							Message msg = new Message();
							msg.setData(data);
							resultHandler.handleMessage(msg);
						}
					});
				} catch (final FileNotFoundException e) {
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
				}
			}
		};

		// Success opens the import options; a failure goes to the shared handler, which closes
		// dialog 2 and shows the message.
		final Handler failureHandler = resultHandler;
		// The field is replaced after importTask is built; the task reads the field when it runs,
		// so it reports through this wrapper.
		resultHandler = new Handler() {
			public void handleMessage(Message msg) {
				boolean success = msg.getData().getBoolean("success", false);
				if (success) {
					// close progress dialog, open import options
					dismissDialog(2);
					// The dialog's onCreate copies the list references, and this point is reached
					// only after parsing has filled them.
					showDialog(3);
				} else {
					failureHandler.handleMessage(msg);
				}
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 3 is the options dialog; any other id, such as progress dialog 2, is left to
		// ImportActivity.
		case 3:
			dialog = new ImportOptionsDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter opened in onCreate, which the options dialog also uses.
		database.close();
		super.onDestroy();
	}
}
