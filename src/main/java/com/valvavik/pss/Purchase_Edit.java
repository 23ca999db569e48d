/*
 * Edits an existing purchase line and the product record behind it. onCreate binds the form views,
 * opens the DbAdapter, asks for camera and storage permissions, and calls loadProductData, which
 * fills the category spinner from the database and the fields from the launching intent's extras.
 * Picked categories build up in selectedCategories and the category text field together. Pictures
 * come from the gallery (request 0) or the camera (request 1) and are turned into a file path that
 * loadPicture decodes. Posting runs saveProduct, which validates the form and joins the categories
 * before storeProduct writes through the adapter.
 */
package com.valvavik.pss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Handles clicks for the image, gallery, camera and post buttons itself through onClick; the
 * clear-categories button and the spinner use their own listeners.
 */
public class Purchase_Edit extends Activity implements OnClickListener {

	// Form views
	TextView idView, oldSkuView;
	EditText nameField, priceField, quantityField, categoryField,
			salePriceField, safetyQuantityField;
	private EditText numberField, poField, noteField;
	private Button addPictureButton, clearCategoriesButton, takePictureButton,
			postButton;
	private ImageView imageView;
	Spinner categorySpinner;
	/**
	 * Categories picked for the item, in pick order; kept in step with the text in categoryField
	 * and joined with commas into categoriesText when saving.
	 */
	Vector<String> selectedCategories = new Vector<String>();
	public ArrayList<CharSequence> categoryNames;
	private Bitmap pictureBitmap;
	/**
	 * picturePath holds the file path of the current picture, empty when there is none;
	 * returnedQuantity and soldQuantity come from the extras and decide in storeProduct whether
	 * the line itself may still change.
	 */
	String picturePath = "", categoriesText,returnedQuantity="",soldQuantity="";
	DbAdapter database;
	private Bundle extras;

	/**
	 * Lets the spinner listener ignore its first onItemSelected call and then clears itself, so
	 * only later selections add categories.
	 */
	public Boolean skipInitialSelection = true;


	/**
	 * Load the current item's data to the UI
	 */
	private void loadProductData() {
		// Populate categories
		Cursor cursor = database.getCategories();

		// Hands the cursor to the activity's lifecycle management; no close call follows here.
		startManagingCursor(cursor);
		// With no categories the spinner gets no adapter and categoryNames stays null.
		if (cursor==null||cursor.getCount() <= 0) {
		} else {
			categoryNames = new ArrayList<CharSequence>();
			// Position 0 is a placeholder: the spinner listener never adds it, and the clear
			// button returns the spinner to it.
			categoryNames.add("Select Category");
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				categoryNames.add(cursor.getString(cursor
						.getColumnIndex("category_name")));
				cursor.moveToNext();
			}
			// Create an ArrayAdapter from the category names
			ArrayAdapter<CharSequence> categoriesAdapter = new ArrayAdapter<CharSequence>(
					this, R.layout.spinner_textview, categoryNames);

			// Specify the layout to use when the list of choices appears
			categoriesAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			categorySpinner.setAdapter(categoriesAdapter);
		}

		// Form values arrive as strings in the extras. The number goes both to the editable field
		// and to oldSkuView, so storeProduct can tell whether it was changed.
		extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(getResources().getString(R.string.purchase_edit) + " - "
					+ extras.getString("name"));
			idView.setText(extras.getString("id"));
			numberField.setText(extras.getString("number"));
			oldSkuView.setText(extras.getString("number"));
			nameField.setText(extras.getString("name"));
			priceField.setText(extras.getString("unit_cost"));
			salePriceField.setText(extras.getString("unit_price"));
			quantityField.setText(extras.getString("quantity"));
			safetyQuantityField.setText(extras.getString("safetyQuantity"));
			poField.setText(extras.getString("order"));
			noteField.setText(extras.getString("note"));
			// Load categories
			categoriesText = extras.getString("categories");
			// The categories extra is a comma-separated list, for example "Food,Drinks" gives two
			// entries in selectedCategories and the same text in categoryField.
			if (!categoriesText.equals("")) {
				String[] categories = categoriesText.split(",");
				for (int x = 0; x < categories.length; x++) {
					selectedCategories.add(categories[x]);
				}
				categoryField.setText(categoriesText);
			}
			// Load picture
			picturePath = extras.getString("picture");
			if (picturePath != null && !picturePath.equals("")) {
				loadPicture(picturePath);
			}
			// Kept for storeProduct, which parses both as numbers.
			returnedQuantity = extras.getString("returned");
			soldQuantity = extras.getString("sold");
		}
	}

	/**
	 * Load a picture to the image view
	 */
	private void loadPicture(String path) {
		// A null or empty path clears the image; a path to a file that does not exist leaves the
		// current image as it is.
		if (path != null && !path.equals("")) {
			File src = new File(path);
			if (src.exists()) {
				// Releases the previous bitmap before replacing it, so repeated picks do not hold
				// old bitmaps in memory.
				if (pictureBitmap != null && !pictureBitmap.isRecycled()) {
					pictureBitmap.recycle();
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, so a 4000x3000 photo becomes
				// 1000x750, one sixteenth of the pixels.
				options.inSampleSize = 4;
				pictureBitmap = BitmapFactory.decodeFile(path, options);
				imageView.setImageBitmap(pictureBitmap);
			}
		} else {
			// Empty the Image View
			imageView.setImageBitmap(null);
		}
	}

	/**
	 * Save the product
	 *
	 */
	private boolean saveProduct() {
		// Reads every field trimmed, and strips commas from the prices so "1,250.50" parses as
		// 1250.5. title is the item id from idView, not a display title.
		String title = idView.getText().toString(), name = nameField.getText()
				.toString().trim(), number = numberField.getText().toString()
				.trim(), price = priceField.getText().toString().trim()
				.replaceAll(",", ""), salePrice = salePriceField.getText()
				.toString().trim().replaceAll(",", ""), quantity = quantityField
				.getText().toString().trim(), note = noteField.getText().toString().trim(),safetyQuantity =safetyQuantityField
				.getText().toString().trim();
		boolean result = false;
		// Save categories
		categoriesText = "";
		// Name, number and quantity are rejected when FormatUtils.isZeroValue says so, the two
		// prices and the safety quantity only when blank, and at least one category is required.
		if (FormatUtils.isZeroValue(name) || FormatUtils.isZeroValue(number)
				|| FormatUtils.isBlank(salePrice) || FormatUtils.isBlank(safetyQuantity)
				|| FormatUtils.isBlank(price) || FormatUtils.isZeroValue(quantity)
				|| selectedCategories.size() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.toast_required_field_notice), Toast.LENGTH_SHORT).show();
		} else if (Double.parseDouble(quantity) < 0 || Double.parseDouble(safetyQuantity) < 0 || Double.parseDouble(salePrice) <= 0
				|| Double.parseDouble(price) <= 0) {
			// Reached when a quantity is negative or either price is zero or less; this check lets
			// a quantity of exactly 0 through.
			Toast.makeText(this, getResources().getString(R.string.toast_blank_priceAndQty), Toast.LENGTH_SHORT).show();
		} else {
			// Joins the categories in pick order with commas and no spaces, so [Food, Drinks]
			// gives "Food,Drinks". The leading-comma test works because categoriesText was reset
			// to empty above.
			for (int i = 0; i < selectedCategories.size(); i++) {
				categoriesText += (!categoriesText.equals("") ? ","
						: "")
						+ selectedCategories.get(i).toString();
			}
			result = storeProduct(title, name, number, price, salePrice, quantity, note, safetyQuantity);
		}
		// False when validation fails; otherwise the result that storeProduct reports.
		return result;
	}

	/**
	 * Stores the checked form: only the product details once the line has sales or returns,
	 * otherwise the line and its product; a number that another product uses is refused.
	 */
	boolean storeProduct(String title, String name, String number, String price, String salePrice,
			String quantity, String note, String safetyQuantity) {
		boolean result = false;
			// Save the product
			if (Double.parseDouble(returnedQuantity)>0||Double.parseDouble(soldQuantity)>0){
				// Once any unit has been sold or returned, quantity, prices and note are not
				// written. updateProduct receives only the number now in the field with name,
				// categories, picture and safety stock, and discount and profit as "0".
				result= database.updateProduct(number,name,categoriesText,picturePath,"0","0",safetyQuantity);
				// The activity finishes whether or not the update succeeded; the same holds in the
				// next two branches.
				finish();
			}else
			if (oldSkuView.getText().toString().equals(number)) {
				// Number unchanged: the line is updated first, and the product only if that
				// succeeded. The product update's own result is not used.
				result = database.updateItem(title, number, quantity, price,
						note, salePrice);
				if(result){
					database.updateProduct(number,name,categoriesText,picturePath,"0","0",safetyQuantity);
				}
				finish();
			}else if(!database.productExists(number)){
				// New number that no product uses yet: the line moves to it, and the product row
				// still stored under the old number is rewritten in place with the new number.
				result = database.updateItem(title, number, quantity, price,
						note, salePrice);
				if(result){
					// Update the product stored under the old number
					ContentValues values = new ContentValues();
					values.put("number", number);
					// Single quotes in the name are stored as double quotes.
					values.put("name", name.replaceAll("'", "\""));
					values.put("categories", categoriesText);
					values.put("picPath", picturePath);
					values.put("discount", "0");
					values.put("profit", "0");
					values.put("safetyStock", safetyQuantity);
					// Updates directly through the adapter's database field, matching the row by
					// the old number taken from oldSkuView.
					database.database.update("products", values, "number=?",
							new String[] { oldSkuView.getText().toString() });
				}
				finish();
			} else {
				// The number belongs to another product: nothing is written, and the activity
				// stays open so the user can change it.
				Toast.makeText(this, getResources().getString(R.string.toast_duplicate_purchase), Toast.LENGTH_LONG).show();}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Request code 0 is the gallery pick and 1 the camera capture started in onClick. Both
		// resolve a content URI to a file path through the MediaStore DATA column.
		super.onActivityResult(requestCode, resultCode, intent);
		// Column holding the image file path
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = intent.getData();
					if (selectedImage != null) {
						Cursor cursor = getContentResolver().query(selectedImage,
								filePathColumn, null, null, null);
						// Reset first so a failed query leaves no path, which makes loadPicture
						// clear the image.
						picturePath = "";
						if (cursor != null) {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							picturePath = cursor.getString(columnIndex);
							cursor.close();
						}
						loadPicture(picturePath);
						break;
					}
				}
			case 1:
				if (resultCode == RESULT_OK) {
					// imageUri is the MediaStore entry created in onClick before the camera
					// launched, where the camera was asked to write the photo through
					// EXTRA_OUTPUT.
					if(imageUri!=null) {
						Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
						if (cursor != null) {
							// Fetch the image data from cursor
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							picturePath = cursor.getString(columnIndex);
							cursor.close();
							loadPicture(picturePath);
						}


					}
				}
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
			// Tapping the image opens Picture_View with the current path, which may be empty.
			case R.id.imageViewObj:
				i = new Intent(this, Picture_View.class);
				i.putExtra("picture", picturePath);
				startActivity(i);
				break;

			case R.id.addPictureButton:
				// Gallery pick; the result returns to onActivityResult with request code 0.
				i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				startActivityForResult(i, 0);
				break;

			case R.id.takePicture:
				i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Launches only when some app can handle the capture intent; otherwise the tap
				// does nothing.
				if (i.resolveActivity(getPackageManager()) != null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
				// Creates an empty external image entry titled temp.jpg first, so the photo lands
				// at a known URI that is kept in imageUri.
				imageUri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(i, 1);
				}
				break;

			case R.id.post:
				// Save the product
				saveProduct();
				break;
		}
	}

	/**
	 * Set on each camera launch and read back when the capture result arrives.
	 */
	protected Uri imageUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_edit);

		// The adapter stays open for the activity's whole life and is closed in onDestroy.
		database = new DbAdapter(this);
		database.open();
		idView = (TextView) findViewById(R.id.id);
		nameField = (EditText) findViewById(R.id.name);
		numberField = (EditText) findViewById(R.id.number);
		poField = (EditText) findViewById(R.id.po);
		oldSkuView = (TextView) findViewById(R.id.old_sku);
		priceField = (EditText) findViewById(R.id.price);
		salePriceField = (EditText) findViewById(R.id.saleprice);
		quantityField = (EditText) findViewById(R.id.quantity);
		safetyQuantityField = (EditText) findViewById(R.id.safetyquantity);
		categoryField = (EditText) findViewById(R.id.category);
		categorySpinner = (Spinner) findViewById(R.id.categories);
		noteField = (EditText) findViewById(R.id.note);
		imageView = (ImageView) findViewById(R.id.imageViewObj);
		postButton = (Button) findViewById(R.id.post);
		addPictureButton = (Button) findViewById(R.id.addPictureButton);
		takePictureButton = (Button) findViewById(R.id.takePicture);
		clearCategoriesButton = (Button) findViewById(R.id.clearCategories);
		if (ContextCompat.checkSelfPermission(Purchase_Edit.this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// The camera button stays disabled until onRequestPermissionsResult reports both
			// camera and storage permission granted.
			takePictureButton.setEnabled(false);
			// The explanation dialog appears only when the system would not show a rationale,
			// which covers both the first request and a permanent denial; after a plain denial
			// the permission is asked for straight away.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(
					Purchase_Edit.this, Manifest.permission.CAMERA)) {
				new AlertDialog.Builder(this)
						.setMessage("You need to allow access to Camera")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityCompat
												.requestPermissions(
														Purchase_Edit.this,
														new String[] {Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE},cameraPermissionRequestCode);
									}
								})
						.setNegativeButton("Cancel", null)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(Purchase_Edit.this, new String[] {Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, cameraPermissionRequestCode);
			}
		}

		// Load the categories and the item's data
		loadProductData();
		// Enter on each field moves focus to the next one: number, name, quantity, safety
		// quantity, price, sale price, then the category spinner. Other keys return false and get
		// normal handling.
		numberField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							nameField.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		nameField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							quantityField.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		quantityField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							safetyQuantityField.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		safetyQuantityField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							priceField.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		priceField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							salePriceField.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		salePriceField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							categorySpinner.requestFocus();
							return true;
					}
				}
				return false;
			}
		});
		categorySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
						if (!skipInitialSelection) {
							String itemSelected = parent.getItemAtPosition(
									position).toString();
							// Adds a category only once and never the placeholder, so choosing
							// Food twice leaves a single Food in both the list and the text field.
							if (!selectedCategories.contains(itemSelected)
									&& !itemSelected
									.equals("Select Category")) {
								categoryField
										.setText(categoryField.getText()
												.toString()
												+ (categoryField.getText()
												.toString().equals("") ? ""
												: ",") + itemSelected);
								selectedCategories.add(itemSelected);
							}
						} else {
							skipInitialSelection = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		clearCategoriesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the text and the list together so they stay in step; position 0 shows the
				// placeholder, which the listener ignores.
				categoryField.setText("");
				selectedCategories.clear();
				categorySpinner.setSelection(0);
			}
		});
		addPictureButton.setOnClickListener(this);
		takePictureButton.setOnClickListener(this);
		imageView.setOnClickListener(this);
		postButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter opened in onCreate before the activity goes away.
		database.close();
		super.onDestroy();
	}

    /**
     * Request code used by both permission request paths in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private final int cameraPermissionRequestCode = 123;
 

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            case cameraPermissionRequestCode:
                // Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE, the order they were
                // requested in; the button is enabled only when both are granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED&&grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Camera and storage permissions granted
                    takePictureButton.setEnabled(true);
                } else {
                    // A permission was denied
                    Toast.makeText(this, "Access Camera Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
