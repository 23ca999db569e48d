/*
 * Shows one purchase record, passed in through the launching Intent's extras, in the fields of the
 * purchase_view layout, and opens its picture full screen when tapped. onCreate finds each field,
 * copies the matching extra string into it, and decodes the picture file path into a reduced
 * bitmap. The same path is kept in image so that onClick can hand it to Picture_View under the
 * "picture" extra. Taps reach onClick only because onCreate registers this activity as the image
 * view's click listener.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

 // VIEW PURCHASE TRANSACTION
public class Purchase_View extends Activity implements View.OnClickListener {

	private EditText productName;
	private EditText itemNumber;
	private EditText purchaseOrder;
	private EditText itemCost;
	private EditText itemPrice;
	private EditText purchaseQuantity;
	private EditText safetyStockQuantity;
	private EditText purchaseCategories;
	private ImageView imageView;
	private Bitmap bitmap;
	/**
	 * Starts empty, so a tap when the activity was started without extras passes an empty path.
	 */
	private String image = "";
	private EditText comment;

	/**
	 * Only the image view is handled; clicks from any other view fall through the switch and do
	 * nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewObj:
			Intent intent = new Intent(Purchase_View.this, Picture_View.class);
			intent.putExtra("picture", image);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// INITIALIZE COMPONENTS
		setContentView(R.layout.purchase_view);
		Bundle extras = getIntent().getExtras();

		// GET OBJECT'S ID
		productName = (EditText) findViewById(R.id.name);
		itemNumber = (EditText) findViewById(R.id.number);
		purchaseOrder = (EditText) findViewById(R.id.po);
		itemCost = (EditText) findViewById(R.id.price);
		itemPrice = (EditText) findViewById(R.id.saleprice);
		purchaseQuantity = (EditText) findViewById(R.id.quantity);
		safetyStockQuantity = (EditText) findViewById(R.id.safetyquantity);
		purchaseCategories = (EditText) findViewById(R.id.selectedCategories);
		imageView = (ImageView) findViewById(R.id.imageViewObj);
		comment = (EditText) findViewById(R.id.note);

		// ASSIGN INTENT VALUES TO EDITTEXT
		if (extras != null) {
			itemNumber.setText(extras.getString("number"));
			purchaseOrder.setText(extras.getString("order"));
			productName.setText(extras.getString("name"));
			itemCost.setText(extras.getString("unit_cost"));
			itemPrice.setText(extras.getString("unit_price"));
			purchaseQuantity.setText(extras.getString("quantity"));
			safetyStockQuantity.setText(extras.getString("safetyQuantity"));
			purchaseCategories.setText(extras.getString("categories"));
			// Holds a file path, not image data; decodeFile below reads the picture from it.
			image = extras.getString("picture");
			comment.setText(extras.getString("note"));

			// SET IMAGE TO IMAGEVIEW
			if ((image != null) && (!image.equals(""))) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, a sixteenth of the pixels, e.g. a
				// 2000x1600 file becomes 500x400.
				options.inSampleSize = 4;
				// decodeFile returns null when the file cannot be read or decoded, and
				// setImageBitmap(null) then leaves the view empty.
				bitmap = BitmapFactory.decodeFile(image, options);
				imageView.setImageBitmap(bitmap);
			}
		}

		setTitle(getResources().getString(R.string.purchase_view));

		// HANDLE EVENTS
		imageView.setOnClickListener(this);
	}
}
