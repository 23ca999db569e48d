/*
 * Lets the user record a sale of one product, then writes it to the local database. The product's
 * details arrive as intent extras. The discount spinner and the quantity and price fields all feed
 * one calculation. The discounted unit price is price times (1 - discount/100), rounded to two
 * places, and the total is quantity times that rounded unit price. The database adapter is opened
 * in onCreate, shared by discount loading and saving, and closed in onDestroy. Saving inserts a
 * register row and, only if that succeeds, stores the chosen discount on the product and raises
 * its sold count.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class Sales_New extends Activity {	
	/**
	 * Pattern "##.00" always gives two decimals after a dot and rounds half-even, so 17 becomes
	 * "17.00" and 12.345 becomes "12.34". Values below one have no leading zero: 0.5 becomes ".50".
	 */
	private static String formatDecimal(Double val) {
		DecimalFormat df = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));
		return df.format(val);
	}
	
	private EditText quantity;
	private EditText price;
	private EditText discountPrice;
	private EditText productNumber;
	private EditText productName;
	private EditText productId;
	private EditText selectedCategories;
	private EditText inventory;
	private EditText inventoryVisible;
	private EditText soldVisible;
	private EditText soldAndReturnVisible;
	private EditText note;	
	private EditText total;
	private Spinner discountSpinner;	
	private Button postButton;
	private Button settleButton;
	private Button addSettleButton;
	private ImageView imageView;	
	private TextView changeableLabel;
	/**
	 * Decoded thumbnail shown in imageView; owned here and recycled before another picture is
	 * decoded into it.
	 */
	private Bitmap bitmap;	
	/**
	 * Starts empty so the image click handler always has a path to pass; the extras may replace it
	 * with null, which the load check guards against.
	 */
	private String picturePath = "";
	/**
	 * Taken from the extras and sent back unchanged in the result when the post button saves.
	 */
	private String type;
	private DbAdapter database;
	/**
	 * Discount percentages as text, always starting with "0"; backs the spinner adapter, and each
	 * entry must parse as a number because the handlers call Double.parseDouble on the selection.
	 */
	public ArrayList<CharSequence> discounts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sales_sell);
		setTitle(this.getResources().getString(R.string.register_title));
		
		// Opened once here and closed in onDestroy; loadDiscounts and saveSale both rely on it
		// being open.
		this.database = new DbAdapter(this);
		this.database.open();
		
		Bundle extras = getIntent().getExtras();
						
		productId = (EditText) findViewById(R.id.productID);
		productName = (EditText) findViewById(R.id.name);
		productNumber = (EditText) findViewById(R.id.number);
		quantity = (EditText) findViewById(R.id.quantity);
		price = (EditText) findViewById(R.id.price);
		discountPrice = (EditText) findViewById(R.id.discountPrice);		
		selectedCategories=(EditText) findViewById(R.id.selectedCatories);
		inventory = (EditText) findViewById(R.id.inventory);
		inventoryVisible = (EditText) findViewById(R.id.inventory_visible);
		soldVisible = (EditText) findViewById(R.id.sold_visisble);
		soldAndReturnVisible = (EditText) findViewById(R.id.soldAndReturn_visisble);
		imageView = (ImageView) findViewById(R.id.imageViewObj);
		changeableLabel = (TextView) findViewById(R.id.l_changeable);
		note = (EditText) findViewById(R.id.note);
		discountSpinner = (Spinner) findViewById(R.id.discount);
		total = (EditText) findViewById(R.id.total);
		postButton = (Button) findViewById(R.id.post);
		settleButton = (Button) findViewById(R.id.settle);
		addSettleButton = (Button) findViewById(R.id.addsettle);
		
		// Without extras the fields keep their layout contents and type stays null.
		if (extras != null) {
			productId.setText(extras.getString("id"));
			productName.setText(extras.getString("name"));	
			productNumber.setText(extras.getString("number"));
			price.setText(extras.getString("unit_price"));
			selectedCategories.setText(extras.getString("categories"));	
			inventory.setText(extras.getString("inventory"));
			inventoryVisible.setText(extras.getString("inventory"));
			soldVisible.setText(extras.getString("sold"));
			soldAndReturnVisible.setText(extras.getString("soldAndReturn"));
			picturePath = extras.getString("picture");
			note.setText(extras.getString("note"));
			type = extras.getString("type");
			
			// Only a non-empty path is decoded; otherwise the image view keeps what the layout
			// gave it.
			if (picturePath != null && !picturePath.equals("")) {
				loadPicture(picturePath);
			}
		}

		// Must run after the views are bound, since it fills the discount spinner found by id.
		loadDiscounts();
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Sales_New.this, Picture_View.class);
				intent.putExtra("picture", picturePath);
				startActivity(intent);
			}
		});
		
		this.discountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Worked example: price 10 with discount 15 gives 10 * 0.85 = 8.5, shown as
				// "8.50", and quantity 3 then gives a total of 3 * 8.50 = "25.50".
				if (validatePriceAndQuantity()) {
					double discount = Double.parseDouble(discountSpinner.getSelectedItem().toString());
					discountPrice.setText(formatDecimal(Double.parseDouble(price.getText().toString()) * (1 - discount / 100)));
					// The total is computed from the rounded discount price text, so it matches
					// the unit price that gets saved; Double.parseDouble also accepts a leading
					// dot such as ".50".
					total.setText(formatDecimal(Double.parseDouble(quantity.getText().toString()) * Double.parseDouble(discountPrice.getText().toString())));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			};
		});
		
		
		this.quantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs both when the field gains and when it loses focus, since hasFocus is not
				// checked; commas are stripped first, so "1,000" passes this check.
				try {
					Double.parseDouble(quantity.getText().toString().replaceAll(",", ""));
				} catch (NumberFormatException e) {
					Toast.makeText(Sales_New.this,R.string.toast_blank_priceAndQty, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		this.quantity.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes the center key so it only moves focus and recalculates; every other key
				// is passed on by returning false.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					//Move the focus to the discount spinner.
					discountSpinner.requestFocus();
					if (validatePriceAndQuantity()) {
						double discount = Double.parseDouble(discountSpinner.getSelectedItem().toString());
						discountPrice.setText(formatDecimal(Double.parseDouble(price.getText().toString()) * (1 - discount / 100)));
						total.setText(formatDecimal(Double.parseDouble(quantity.getText().toString()) * Double.parseDouble(discountPrice.getText().toString())));
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		this.price.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String ps = s.toString();
				// When FormatUtils.isZeroValue reports the text, only a warning is shown and the
				// text is left as typed.
				if (FormatUtils.isZeroValue(ps)) {
					Toast.makeText(Sales_New.this,R.string.toast_blank_priceAndQty, Toast.LENGTH_SHORT).show();					
				} else {
					int index = ps.indexOf(".");
					
					// Keep at most two decimal places.
					if (index > 0 && ps.length() - index - 1 > 2) {
						s.delete(index + 3, index + 4);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}			
		});				
		
		this.price.setOnFocusChangeListener(new View.OnFocusChangeListener() {					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same warning as the quantity field, plus a recalculation once the price parses,
				// so leaving or entering the price refreshes the discount price and total.
				if (FormatUtils.isZeroValue(price.getText().toString())) {
					Toast.makeText(Sales_New.this,R.string.toast_blank_priceAndQty, Toast.LENGTH_SHORT).show();
				} else {
					try {
						Double.parseDouble(price.getText().toString().replaceAll(",", ""));
						if (validatePriceAndQuantity()) {
							double discount = Double.parseDouble(discountSpinner.getSelectedItem().toString());
							discountPrice.setText(formatDecimal(Double.parseDouble(price.getText().toString()) * (1 - discount / 100)));
							total.setText(formatDecimal(Double.parseDouble(quantity.getText().toString()) * Double.parseDouble(discountPrice.getText().toString())));
						}
					} catch (NumberFormatException e) {
						Toast.makeText(Sales_New.this,R.string.toast_blank_priceAndQty, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		this.price.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {					
					// The center key jumps to the post button without recalculating; the post
					// handler recalculates before saving.
					postButton.requestFocus();					
					return true;
				} else {
					return false;
				}
			}
		});				
				
		this.postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Recalculation must come before saveSale, which reads the discount price field as
				// the unit price to store.
				if (validatePriceAndQuantity()) {
					double discount = Double.parseDouble(discountSpinner.getSelectedItem().toString());
					discountPrice.setText(formatDecimal(Double.parseDouble(price.getText().toString()) * (1 - discount / 100)));
					total.setText(formatDecimal(Double.parseDouble(quantity.getText().toString()) * Double.parseDouble(discountPrice.getText().toString())));
					
					if (saveSale()){
						Toast.makeText(Sales_New.this, Sales_New.this.getResources().getString(R.string.toast_successfully),Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("type", type);
						// Hands the type from the extras back to the caller along with RESULT_OK.
						setResult(RESULT_OK, intent);						
						finish();
					}
				}
			}
		});
		
		this.addSettleButton.setOnClickListener(new View.OnClickListener() {
			Intent intent;
			
			@Override
			public void onClick(View v) {
				if (validatePriceAndQuantity()) {
					double discount = Double.parseDouble(discountSpinner.getSelectedItem().toString());
					discountPrice.setText(formatDecimal(Double.parseDouble(price.getText().toString()) * (1 - discount / 100)));
					total.setText(formatDecimal(Double.parseDouble(quantity.getText().toString()) * Double.parseDouble(discountPrice.getText().toString())));
					if (saveSale()){
						// After a successful save this opens the order screen and closes this one
						// instead of returning a result.
						intent = new Intent(Sales_New.this, Sales_Order.class);
						startActivity(intent);
						finish();
					}
				}
			}
        });

		this.settleButton.setOnClickListener(new View.OnClickListener() {
			Intent intent;
			
			@Override
			public void onClick(View v) {
	        	// Goes to the order screen without validating or saving anything entered here.
	        	intent = new Intent(Sales_New.this, Sales_Order.class);
	        	startActivity(intent);
	        	finish();
			}
		});
	}

	/**
	 * Returns false and shows a toast when either trimmed field is reported by isZeroValue or does
	 * not parse as a double; the handlers use it as a guard before their own Double.parseDouble
	 * calls on these fields.
	 */
	private boolean validatePriceAndQuantity() {
		boolean result = true;
		
		String p = price.getText().toString().trim();
		String q = quantity.getText().toString().trim();
		if (FormatUtils.isZeroValue(p) || FormatUtils.isZeroValue(q)) {
			Toast.makeText(this,R.string.toast_blank_priceAndQty, Toast.LENGTH_SHORT).show();					
			result = false;
		} else {
			try {
				Double.parseDouble(p);
				Double.parseDouble(q);
			} catch (NumberFormatException e) {
				Toast.makeText(this,R.string.toast_blank_priceAndQty, Toast.LENGTH_LONG).show();
				result = false;
			}
		}
		
		return result;
	}
		
	private void loadDiscounts() {
		//Initial the discounts list.
		this.discounts = new ArrayList<CharSequence>();
		// The zero entry is always first and selected, so a sale starts with no discount, and a
		// "0" from the database is not added a second time.
		this.discounts.add("0");
		
		// Get the names of discount from db.
		String query = "Select * from addinfo order by type, value";
		// Reads through the adapter's underlying SQLiteDatabase; startManagingCursor ties the
		// cursor's lifecycle to this activity.
		Cursor discountCursor = this.database.database.rawQuery(query, null);        
		this.startManagingCursor(discountCursor);
		
    	if (discountCursor != null && discountCursor.getCount() > 0) {
    		discountCursor.moveToFirst();
    		
    		while (!discountCursor.isAfterLast()) {
    			String itemType = discountCursor.getString(discountCursor.getColumnIndex("type"));
    			// Only rows typed "discount" are taken, and the contains check keeps each value
    			// once.
    			if (itemType.equals("discount")) {
    				String itemValue = discountCursor.getString(discountCursor.getColumnIndex("value"));
    				if (!this.discounts.contains(itemValue)) {
    					this.discounts.add(itemValue);
    				}
    			}
    			
    			discountCursor.moveToNext();
    		}
    	}
    	
		// Same view as discountSpinner, looked up again by id.
		Spinner spinner = (Spinner) findViewById(R.id.discount);
        ArrayAdapter<CharSequence> discountAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview, this.discounts);
        discountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(discountAdapter);
        spinner.setSelection(0);
	}
	
	private void loadPicture(String path){		
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, a sixteenth of the pixels, to keep the
		// thumbnail small in memory.
		options.inSampleSize = 4;
		// decodeFile returns null for a file it cannot decode, and setting a null bitmap leaves
		// the view empty.
		bitmap = BitmapFactory.decodeFile(path, options);				
		imageView.setImageBitmap(bitmap);					
	}
		
	/**
	 * Callers must recalculate the discount price field first, since its text is stored as the
	 * unit price.
	 */
	public final boolean saveSale() {
		String number = productNumber.getText().toString();
		String unitPrice = discountPrice.getText().toString();
		String qty = quantity.getText().toString();
		String itemId = productId.getText().toString();
		String noteText = note.getText().toString();
		// The new sold count is the shown sold-and-return value plus this quantity: "5" and "2"
		// give "7.0", because String.valueOf writes a double.
		String sold = soldAndReturnVisible.getText() == null ? "0" : soldAndReturnVisible.getText().toString();
		sold = String.valueOf(Double.parseDouble(sold) + Double.parseDouble(qty));

		// The stored unit price is the discounted one, not the list price from the extras.
		boolean result = this.database.insertRegister(itemId, number, qty, unitPrice, "1", noteText, "");
		
		// The product updates run only after a successful insert; the discount is matched by
		// product number, while the sold count is updated by id.
		if (result) {		
			ContentValues values = new ContentValues();
			values.put("discount", discountSpinner.getSelectedItem().toString());
			this.database.database.update("products", values, "number=?", new String[] { number });
			
			this.database.updateSold(itemId,sold);
		}
		
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Closes the adapter opened in onCreate before the activity is torn down.
		this.database.close();
		super.onDestroy();
	}
}
