/*
 * Shows a list of purchase records read through DbAdapter, filtered by a date range, a category, a
 * checkbox flag and a search word, and lets the user act on each row. Each call to loadItems
 * queries the database, copies every returned row into a set of parallel string arrays, and
 * installs a PurchaseAdapter that draws rows from those arrays. Taps and context-menu choices read
 * the same arrays at the chosen position and pass the values as extras to other purchase
 * activities. The one exception is the delete choice, which marks the row cancelled in the
 * database. loadCategories must run before loadItems, because the query reads the spinner's
 * selected item.
 */
package com.valvavik.pss;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Vector;

/**
 * The database is opened in onCreate and closed in onDestroy. onRestart refreshes the categories
 * and the list, so changes made in the activities this screen launches appear when the user comes
 * back.
 */
public class Purchase_Browser extends ListActivity {

	private Spinner categorySpinner;
	private Button poListButton;
	private Button newProductButton;
	private Button scanButton;
	private Button editOrderButton;
	private CheckBox filterCheckBox;
	private EditText searchEditText;
	private Button searchButton;
	private TextView skuView;
	private TextView nameView;
	private TextView inventoryView;

	private DbAdapter database;
	/**
	 * These arrays are filled together by loadItems and always have the same length. Index i in
	 * every array describes the same query row, which is also list position i. They are replaced
	 * on every load, so a position saved earlier points at the row now in that place.
	 */
	private String[] numbers;
	private String[] names;
	private String[] ids, quantities, safetyQuantities, unitCosts,
			unitPrices, dates, categories, returnedQuantities, soldQuantities,
			pictures, notes, orders,inventories,suppliers;

	private SharedPreferences preferences;
	private String currencyCode;
	private Calendar calendar;
	Button fromButton;
	Button toButton;
	/**
	 * Backs the category spinner. Index 0 is always the literal "All", followed by each distinct
	 * category_name from the database.
	 */
	public ArrayList<CharSequence> categoryNames = new ArrayList<CharSequence>();
	/**
	 * Each header has its own flag, and the flag decides whether its next tap sorts ascending or
	 * descending. Reloads from the search button or the spinner use the default order but leave
	 * these flags as they are.
	 */
	boolean sortByNumberAscending = false;
	boolean sortByNameAscending = false;
	boolean sortByQuantityAscending = false;
	/**
	 * Written when a context menu is built and read when one of its items is chosen, so both
	 * handlers refer to the same row.
	 */
	int selectedPosition = 0;
	/**
	 * Uses the device locale's currency unless a currency code is stored in preferences; see
	 * onCreate.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	
	/**
	 * This is a constant expression, so it can serve as a case label in
	 * onRequestPermissionsResult.
	 */
	private final int cameraPermissionRequestCode = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_browser);
		database = new DbAdapter(this);
		database.open();
		fromButton = (Button) findViewById(R.id.from);
		toButton = (Button) findViewById(R.id.to);
		filterCheckBox = (CheckBox) findViewById(R.id.check);
		inventoryView = (TextView) findViewById(R.id.inventory);
		skuView = (TextView) findViewById(R.id.sku);
		nameView = (TextView) findViewById(R.id.name);
		searchEditText = (EditText) findViewById(R.id.searchWord);
		categorySpinner = (Spinner) findViewById(R.id.spinner1);
		poListButton = (Button) findViewById(R.id.POList);
		editOrderButton = (Button) findViewById(R.id.editOrder);
		newProductButton = (Button) findViewById(R.id.newProduct);
		scanButton = (Button) findViewById(R.id.scan);
		searchButton = (Button) findViewById(R.id.search);
		// Scanning stays disabled until the camera permission is granted.
		// onRequestPermissionsResult enables the button when the grant arrives.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Purchase_Browser.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			scanButton.setEnabled(false);
			// The dialog asks for camera access unless a rationale is due; then it is asked at once
	        if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Purchase_Browser.this,
	                Manifest.permission.CAMERA)) {
	        	new AlertDialog.Builder(Purchase_Browser.this)
	            .setMessage("You need to allow access to Camera")
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    android.support.v4.app.ActivityCompat.requestPermissions(
	                            Purchase_Browser.this,
	                            new String[]{
	                                    Manifest.permission.CAMERA
	                                       }, cameraPermissionRequestCode);
	                }
	            })
	            .setNegativeButton("Cancel", null)
	            .create()
	            .show();
	        } else {
	            android.support.v4.app.ActivityCompat.requestPermissions(Purchase_Browser.this,
	                    new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
	        }
		}
		calendar = Calendar.getInstance();

		// Calendar.MONTH is zero-based. When the current month index is above MARCH (index 2), the
		// month part is the index minus one; otherwise it is the index plus one. With MONTH at 5,
		// for example, the string handed to normalizeDate is "4/01/" followed by the year. The to
		// button always shows today's date.
		if (calendar.get(Calendar.MONTH) > Calendar.MARCH) {
			fromButton.setText(FormatUtils.normalizeDate((calendar
					.get(Calendar.MONTH) - 1)
					+ "/01/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
		} else {
			fromButton.setText(FormatUtils.normalizeDate((calendar
					.get(Calendar.MONTH) + 1)
					+ "/01/" + calendar.get(Calendar.YEAR), "MM/dd/yyyy"));
		}
		toButton.setText(FormatUtils.formatDate(calendar.getTime(),
				"MM/dd/yyyy"));

		// Get all necessary Preferences
		preferences = getSharedPreferences("Preference", MODE_PRIVATE);
		// An empty code keeps the locale's default currency. Currency.getInstance throws
		// IllegalArgumentException for a code it does not recognise.
		currencyCode = preferences.getString("currency", "");
		if (!currencyCode.equals("")) {
			Currency currency = Currency.getInstance(currencyCode);
			currencyFormat.setCurrency(currency);
		}
		// Categories load first so the spinner already has "All" selected when loadItems reads
		// getSelectedItem.
		loadCategories();
		loadItems("");
		// Choosing any category, including the selection made by loadCategories, reloads the list
		// in the default order.
		categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int pos, final long id) {
						loadItems("");
					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
					}
				});
		inventoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The quantity header sorts by purchased quantity minus sold. The first tap sorts
				// ascending and the next one descending, alternating from then on.
				if (sortByQuantityAscending == false) {
					loadItems(" order by items.quantity-items.sold asc");
					sortByQuantityAscending = true;
				} else {
					loadItems(" order by items.quantity-items.sold desc");
					sortByQuantityAscending = false;
				}
			}
		});
		skuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (sortByNumberAscending == false) {
					loadItems(" order by products.number asc");
					sortByNumberAscending = true;
				} else {
					loadItems(" order by products.number desc");
					sortByNumberAscending = false;
				}
			}
		});
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (sortByNameAscending == false) {
					loadItems(" order by products.name asc");
					sortByNameAscending = true;
				} else {
					loadItems(" order by products.name desc");
					sortByNameAscending = false;
				}
			}
		});

		fromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// showDialog builds each dialog once through onCreateDialog and then reuses it.
				// Both pickers therefore open on the date held in calendar when the activity was
				// created.
				showDialog(DATE_DIALOG_ID);
			}
		});
		toButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDialog(DATE_DIALOG_ID2);
			}
		});

		// The search button only reloads the list. loadItems reads the search text itself.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				loadItems("");
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The scanner's answer arrives in onActivityResult, which puts it into the search
				// box.
				new com.google.zxing.integration.android.IntentIntegrator(Purchase_Browser.this).initiateScan();
			}
		});

		newProductButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(Purchase_Browser.this,
						Purchase_New.class);
				startActivity(intent);
			}
		});

		editOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				Intent intent = new Intent(Purchase_Browser.this,
						Purchase_Order.class);
				startActivity(intent);
			}
		});

		poListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent();
				intent.putExtra("page", "Purchase_Browser");
				// Both dates are passed as the text shown on the buttons, in MM/dd/yyyy form.
				intent.putExtra("from", fromButton.getText().toString());
				intent.putExtra("to", toButton.getText().toString());
				intent.setClass(Purchase_Browser.this,
						Report_Purchase_Order.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Identify the from and to date pickers for showDialog and onCreateDialog.
	 */
	private final static int DATE_DIALOG_ID = 0;
	private final static int DATE_DIALOG_ID2 = 1;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(Purchase_Browser.this,
					fromDateListener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
			break;
		case DATE_DIALOG_ID2:
			dialog = new DatePickerDialog(Purchase_Browser.this, toDateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view, final int year,
				final int month, final int day) {
			// DatePicker months are zero-based, so one is added before the date is built as
			// M/d/yyyy text.
			fromButton.setText(FormatUtils.normalizeDate(
					(month + 1) + "/" + day + "/" + year, "MM/dd/yyyy"));
			// Both dates are rewritten as yyyyMMdd. Their digits then run from year to day at a
			// fixed width, so string order matches date order. A result above zero means the from
			// date is after the to date, and the to date is then set equal to it, which keeps the
			// range from being inverted.
			if (FormatUtils.reformatDate(fromButton.getText().toString(),
					"MM/dd/yyyy", "yyyyMMdd").compareTo(
						FormatUtils.reformatDate(
								toButton.getText().toString(),
								"MM/dd/yyyy", "yyyyMMdd")) > 0) {
				toButton.setText(fromButton.getText().toString());
			}
		}
	};
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view, final int year,
				final int month, final int day) {
			toButton.setText(FormatUtils.normalizeDate((month + 1) + "/" + day
					+ "/" + year, "MM/dd/yyyy"));
			// This mirrors the from listener. If the new to date falls before the from date, the
			// from date is pulled back to match it.
			if (FormatUtils.reformatDate(fromButton.getText().toString(),
					"MM/dd/yyyy", "yyyyMMdd").compareTo(
						FormatUtils.reformatDate(
								toButton.getText().toString(),
								"MM/dd/yyyy", "yyyyMMdd")) > 0) {
				fromButton.setText(toButton.getText().toString());
			}
		}
	};

	/**
	 * Rebuilds categoryNames and the spinner adapter from the database and resets the selection to
	 * "All". Resetting the selection also drops any category the user had picked before a reload.
	 */
	private void loadCategories() {
		Cursor cur = database.getCategories();
		// The activity manages this cursor's lifecycle, so it is not closed here.
		startManagingCursor(cur);
		// "All" always sits at index 0 and is selected by default. The contains check keeps names
		// repeated in the cursor from being added twice; a reload starts from an empty list.
		categoryNames.clear();
		categoryNames.add("All");
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if (!categoryNames.contains(cur.getString(cur
							.getColumnIndex("category_name")))) {
						categoryNames.add(cur.getString(cur
								.getColumnIndex("category_name")));
					}
					cur.moveToNext();
				}
			}
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.spinner_textview, categoryNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setSelection(0);
	}

	/**
	 * sortString is an ORDER BY fragment, or empty to use the default order. The date range,
	 * category, checkbox state, sort fragment and search clause are passed to
	 * DbAdapter.purchaseBrowser. A null result clears the list and leaves the arrays from the last
	 * successful load in place.
	 */
	final void loadItems(final String sortString) {
		StringBuffer whereClauseBuffer = new StringBuffer();
		if (searchEditText.getText().toString().length() > 0) {
			// Quotes are doubled so the search text stays inside the SQL literals
			String searchWord = searchEditText.getText().toString().replace("'", "''");
			// For the search word o'k, the clause becomes " and (products.number like '%o''k%' or
			// products.name like '%o''k%' or items.note like '%o''k%')". This matches the word
			// anywhere in the product number, the product name or the item note.
			whereClauseBuffer.append(" and (").append("products.number like '%")
					.append(searchWord)
					.append("%'").append(" or ").append(
							"products.name like '%").append(
							searchWord).append("%'")
					.append(" or ").append("items.note like '%").append(
							searchWord).append("%')");
		}
		String selectedSort = sortString;
		if (selectedSort.length() <= 0) {
			// With no sort requested, rows are grouped by order number and then by product name.
			selectedSort = " order by items.orderNo,products.name asc";
		}
		Vector<HashMap<String, String>> vector = database.purchaseBrowser(
				fromButton.getText().toString(), toButton.getText().toString(),
				categorySpinner.getSelectedItem().toString(), filterCheckBox
						.isChecked(), selectedSort, whereClauseBuffer
						.toString());
		if (vector == null) {
			setListAdapter(null);
		} else {
			numbers = new String[vector.size()];
			names = new String[vector.size()];
			ids = new String[vector.size()];
			unitCosts = new String[vector.size()];
			unitPrices = new String[vector.size()];
			quantities = new String[vector.size()];
			safetyQuantities = new String[vector.size()];
			dates = new String[vector.size()];
			categories = new String[vector.size()];
			returnedQuantities = new String[vector.size()];
			soldQuantities = new String[vector.size()];
			pictures = new String[vector.size()];
			notes = new String[vector.size()];
			orders = new String[vector.size()];
			inventories=new String[vector.size()];
			suppliers=new String[vector.size()];
			// Each map must contain every key read below. A missing key makes get return null, and
			// the toString call then throws a NullPointerException.
			for (int i = 0; i < vector.size(); i++) {
				HashMap<String, String> hashMap = vector.get(i);
				names[i] = hashMap.get("name").toString();
				numbers[i] = hashMap.get("number").toString();
				ids[i] = hashMap.get("id").toString();
				unitCosts[i] = hashMap.get("unit_cost").toString();
				unitPrices[i] = hashMap.get("unit_price").toString();
				quantities[i] = hashMap.get("quantity").toString();
				safetyQuantities[i] = hashMap.get("safety_quantity").toString();
				dates[i] = hashMap.get("date_added").toString();
				categories[i] = hashMap.get("categories").toString();
				// Minus signs are removed, so a stored "-3" is shown and passed on as "3".
				returnedQuantities[i] = hashMap.get("returned").toString()
						.replace("-", "");
				soldQuantities[i] = hashMap.get("sold").toString();
				pictures[i] = hashMap.get("picture").toString();
				notes[i] = hashMap.get("note").toString();
				orders[i] = hashMap.get("order").toString();
				inventories[i]=hashMap.get("inventory").toString();
				suppliers[i]=hashMap.get("supplier").toString();
			}
			// The adapter reads the arrays just filled. Item-click and context-menu listeners are
			// attached again on every load and replace the earlier ones.
			setListAdapter(new PurchaseAdapter(this));
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setSelector(R.drawable.list_selector);
			listView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								final AdapterView<?> parentView, final View view,
								final int position, final long id) {
							// A tap opens Purchase_New in buyAgain mode with the row's own
							// quantity. The context-menu version of this action sends a quantity
							// of 1 instead.
							Intent intent = new Intent();
							intent.setClass(Purchase_Browser.this,
									Purchase_New.class);
							intent.putExtra("action", "buyAgain");
							intent.putExtra("name", names[position]);
							intent.putExtra("number", numbers[position]);
							intent.putExtra("quantity", quantities[position]);
							intent.putExtra("safetyQuantity",
									safetyQuantities[position]);
							intent.putExtra("unit_cost", unitCosts[position]);
							intent.putExtra("unit_price", unitPrices[position]);
							intent.putExtra("categories", categories[position]);
							intent.putExtra("picture", pictures[position]);
							intent.putExtra("note", notes[position]);
							startActivity(intent);
						}
					});
			listView
					.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(final ContextMenu menu,
								final View v,
								final ContextMenu.ContextMenuInfo menuInfo) {
							AdapterView.AdapterContextMenuInfo info;
							try {
								// If the menu info is not adapter info, no menu is built.
								info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							} catch (ClassCastException e) {
								return;
							}
							selectedPosition = info.position;
							menu.setHeaderTitle(getResources().getString(
									R.string.purchase_context_menu_title));
							// The item ids 0 to 5 given here are the case values handled in
							// onContextItemSelected.
							menu.add(0, 0, 0, getString(R.string.purchase_view));
							menu.add(0, 1, 0, getString(R.string.purchase_edit));
							menu.add(0, 2, 0, getString(R.string.purchase_delete));
							menu.add(0, 3, 0, getString(R.string.purchase_return));
							menu.add(0, 4, 0, getString(R.string.purchase_saveas));
							menu.add(0, 5, 0, getString(R.string.purchase_buyer_again));
						}
					});
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 0 only triggers a reload. Any other code is handed to the barcode
		// integrator, which returns null for results that are not its own.
		switch (requestCode) {
		case 0:
			loadItems("");
			break;
		default:
			com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanResult != null) {
				// The scanned text becomes the search word, so the reload shows the rows that
				// match it.
				searchEditText.setText(scanResult.getContents());
				loadItems("");
			}
			break;
		}
	}

	/**
	 * Every case reads its row at selectedPosition. View, edit, return, save-as and buy-again only
	 * start another activity with extras, while delete changes the database directly. Any unknown
	 * item id returns false.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:
			intent.setClass(Purchase_Browser.this, Purchase_View.class);
			intent.putExtra("id", ids[selectedPosition]);
			intent.putExtra("number", numbers[selectedPosition]);
			intent.putExtra("name", names[selectedPosition]);
			intent.putExtra("unit_cost", unitCosts[selectedPosition]);
			intent.putExtra("unit_price", unitPrices[selectedPosition]);
			intent.putExtra("quantity", quantities[selectedPosition]);
			intent.putExtra("safetyQuantity", safetyQuantities[selectedPosition]);
			intent.putExtra("categories", categories[selectedPosition]);
			intent.putExtra("picture", pictures[selectedPosition]);
			intent.putExtra("note", notes[selectedPosition]);
			intent.putExtra("order", orders[selectedPosition]);
			startActivity(intent);
			return true;
		case 1:
			intent.setClass(Purchase_Browser.this, Purchase_Edit.class);
			intent.putExtra("id", ids[selectedPosition]);
			intent.putExtra("number", numbers[selectedPosition]);
			intent.putExtra("name", names[selectedPosition]);
			intent.putExtra("unit_cost", unitCosts[selectedPosition]);
			intent.putExtra("unit_price", unitPrices[selectedPosition]);
			intent.putExtra("quantity", quantities[selectedPosition]);
			intent.putExtra("safetyQuantity", safetyQuantities[selectedPosition]);
			intent.putExtra("categories", categories[selectedPosition]);
			intent.putExtra("returned", returnedQuantities[selectedPosition]);
			intent.putExtra("sold", soldQuantities[selectedPosition]);
			intent.putExtra("picture", pictures[selectedPosition]);
			intent.putExtra("note", notes[selectedPosition]);
			intent.putExtra("order", orders[selectedPosition]);
			// The sold and returned strings must parse as numbers or parseDouble throws
			// NumberFormatException. If either value is above zero, the user is warned with
			// msg_not_editable and can still continue to the edit screen.
			if ((Double.parseDouble(soldQuantities[selectedPosition]) > 0.0)
					|| (Double.parseDouble(returnedQuantities[selectedPosition]) > 0.0)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Purchase_Browser.this);
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.purchase_edit));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.msg_not_editable));
				alertDialogBuilder.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								startActivity(intent);
							}
						});
				alertDialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
				alertDialogBuilder.setCancelable(false);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				startActivity(intent);
			}
			return true;
		// Delete does not remove the row. On confirmation it sets cancelled to 1, and only when
		// the checks below pass.
		case 2:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					Purchase_Browser.this);
			alertDialogBuilder.setTitle(getString(R.string.alertdialog_title));
			alertDialogBuilder.setMessage(getResources().getString(
					R.string.alertdialog_message));
			alertDialogBuilder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							// The purchase is cancelled only while none of it has been sold
							boolean sold = true;
							// A row whose inventory text is exactly "0" skips the check and goes
							// straight to the sold notice toast.
							if (!inventories[selectedPosition].equals("0")) {
								// Reads the sold value for this id among rows with type '0'. The
								// purchase counts as unsold only if that value is null or "0".
								database.cursor = database.database.query(true, "items",
										new String[] { "sold" }, "type='0' and id="
												+ ids[selectedPosition], null, null,
										null, null, null);
								if (database.cursor != null) {
									database.cursor.moveToFirst();
									String soldValue = database.cursor.getString(database.cursor
											.getColumnIndex("sold"));
									database.cursor.close();
									if (soldValue == null || soldValue.equals("0")) {
										sold = false;
									}
								} else {
									database.cursor.close();
									sold = false;
								}
								if (!sold) {
									ContentValues values = new ContentValues();
									values.put("cancelled", "1");
									database.database.update("items", values, "id="
											+ ids[selectedPosition], null);
									// After the update, the list reloads, and the early return
									// skips the sold notice.
									loadItems("");
									return;
								}
							}
							Toast.makeText(Purchase_Browser.this,getResources().getString(R.string.toast_sold_notice),Toast.LENGTH_SHORT).show();
						}
					});
			alertDialogBuilder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
						}
					});
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return true;
		case 3:
			intent.setClass(Purchase_Browser.this, Purchase_Return.class);
			intent.putExtra("id", ids[selectedPosition]);
			intent.putExtra("number", numbers[selectedPosition]);
			intent.putExtra("name", names[selectedPosition]);
			intent.putExtra("unit_cost", unitCosts[selectedPosition]);
			intent.putExtra("inventory", inventories[selectedPosition]);
			intent.putExtra("safetyQuantity", safetyQuantities[selectedPosition]);
			intent.putExtra("categories", categories[selectedPosition]);
			intent.putExtra("sold", soldQuantities[selectedPosition]);
			intent.putExtra("picture", pictures[selectedPosition]);
			intent.putExtra("note", notes[selectedPosition]);
			intent.putExtra("order", orders[selectedPosition]);
			intent.putExtra("unit_price", unitPrices[selectedPosition]);
			startActivity(intent);
			return true;
		// Save-as opens Purchase_New in copyAs mode without the product number, so the copy does
		// not carry the original's number.
		case 4:
			intent.setClass(Purchase_Browser.this, Purchase_New.class);
			intent.putExtra("action", "copyAs");
			intent.putExtra("name", names[selectedPosition]);
			intent.putExtra("unit_cost", unitCosts[selectedPosition]);
			intent.putExtra("unit_price", unitPrices[selectedPosition]);
			intent.putExtra("quantity", quantities[selectedPosition]);
			intent.putExtra("safetyQuantity", safetyQuantities[selectedPosition]);
			intent.putExtra("categories", categories[selectedPosition]);
			intent.putExtra("picture", pictures[selectedPosition]);
			intent.putExtra("note", notes[selectedPosition]);
			startActivity(intent);
			return true;
		case 5:
			intent.setClass(Purchase_Browser.this, Purchase_New.class);
			intent.putExtra("action", "buyAgain");
			intent.putExtra("name", names[selectedPosition]);
			intent.putExtra("number", numbers[selectedPosition]);
			// Buy again from the menu always starts with a quantity of 1.
			intent.putExtra("quantity", "1");
			intent.putExtra("safetyQuantity", safetyQuantities[selectedPosition]);
			intent.putExtra("unit_cost", unitCosts[selectedPosition]);
			intent.putExtra("unit_price", unitPrices[selectedPosition]);
			intent.putExtra("categories", categories[selectedPosition]);
			intent.putExtra("picture", pictures[selectedPosition]);
			intent.putExtra("note", notes[selectedPosition]);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loadCategories();
		loadItems("");
	}

	/**
	 * Holds one row's child views and is stored as the row view's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView titleView;
		public TextView categoryView;
		public TextView costView;
		public TextView sellingPriceView;
		public TextView purchasedQuantityView;
		public TextView returnQuantityView;
		public TextView safetyQuantityView;
		public TextView dateView;
		public TextView orderView;
		public TextView inventoryView;
		public TextView supplierView;
	}

	/**
	 * Draws rows from the activity's parallel arrays at the list position. It has no data of its
	 * own, so it must only be installed after those arrays are filled.
	 */
	private final class PurchaseAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public PurchaseAdapter(final Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows ids, which has the same length as every other array.
			return ids.length;
		}

		@Override
		public Object getItem(final int position) {
			// Returns the position itself rather than a row object. Callers use the position to
			// index the arrays.
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to reuse. Otherwise the holder
			// saved in the tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.purchase_browser_innerlist,
						null);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.orderView = (TextView) convertView.findViewById(R.id.po);
				holder.categoryView = (TextView) convertView
						.findViewById(R.id.category);
				holder.costView = (TextView) convertView.findViewById(R.id.cost);
				holder.sellingPriceView = (TextView) convertView
						.findViewById(R.id.sellingPrice);
				holder.purchasedQuantityView = (TextView) convertView
						.findViewById(R.id.purchasedQuantity);
				holder.returnQuantityView = (TextView) convertView
						.findViewById(R.id.returnQuantity);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.inventoryView=(TextView) convertView.findViewById(R.id.inventory);
				holder.safetyQuantityView = (TextView) convertView
						.findViewById(R.id.safetyquantity);
				holder.supplierView = (TextView) convertView.findViewById(R.id.supplier);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText("(" + numbers[position] + ") "
					+ names[position]);
			holder.orderView.setText(getString(R.string.purchase_order)
					+ ": " + orders[position]);
			holder.categoryView.setText(getResources().getString(
					R.string.purchase_inner_cat)
					+ ": " + categories[position]);
			// Cost and price strings are parsed and then formatted with currencyFormat. For
			// example, 12.5 formatted for US dollars in a US locale reads $12.50. A value that
			// does not parse throws NumberFormatException.
			holder.costView.setText(getString(R.string.purchase_unit_cost)
					+ ": "
					+ currencyFormat.format(Double
							.parseDouble(unitCosts[position])));
			holder.sellingPriceView.setText(getString(R.string.purchase_unit_price)
					+ ": "
					+ currencyFormat.format(Double
							.parseDouble(unitPrices[position])));
			holder.purchasedQuantityView.setText(getString(R.string.purchase_inner_purchased_qty)
					+ ": " + quantities[position]);
			holder.returnQuantityView.setText(getString(R.string.register_return_short)
					+ ": " + returnedQuantities[position]);
			holder.inventoryView.setText(getString(R.string.purchase_available_qty)
					+ ": " + inventories[position]);
			holder.safetyQuantityView.setText(getString(R.string.purchase_safetyQuantity)
					+ ": " + safetyQuantities[position]);
			holder.dateView.setText(dates[position]);
			// An empty supplier hides the line. The other branch sets the line visible again,
			// because a recycled row may have been hidden for an earlier supplier.
			if(suppliers[position].equals(""))
			{
				holder.supplierView.setVisibility(View.GONE);
			}
			else
			{
			holder.supplierView.setVisibility(View.VISIBLE);
			holder.supplierView.setText(getString(R.string.purchase_supplier)
					+ ": " + suppliers[position]);
			}
			return convertView;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	       
	        // The button is enabled only when the first result is a grant. Any other outcome,
	        // including an empty result array, leaves scanning disabled and shows a toast.
	        case cameraPermissionRequestCode: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                scanButton.setEnabled(true);
	            } else {
	                Toast.makeText(Purchase_Browser.this, "Access Camera Denied", Toast.LENGTH_SHORT).show();
	            }
	            return;
	        }

	    	default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate before the activity is torn down.
		database.close();
		super.onDestroy();
	}
}
