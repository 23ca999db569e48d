package com.valvavik.pss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Adds a product line to the open purchase order. It is Purchase_Edit's form, opened empty or
 * filled from the "buyAgain" and "copyAs" extras; Post checks the form as Purchase_Edit does, then
 * stores the product and the line and opens the purchase order.
 */
public class Purchase_New extends Purchase_Edit {

	/**
	 * setTitle runs after super.onCreate, so this title replaces the one Purchase_Edit sets up for
	 * the same form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.purchase_new));
	}

	@Override
	boolean storeProduct(String title, String name, String number, String price, String salePrice,
			String quantity, String note, String safetyQuantity) {
		// A new number adds its product; Buy again keeps the number it came with, whose product
		// details are updated; any other product's number is refused.
		if (!database.productExists(number)) {
			database.insertRow("products", "number", number);
		} else if (!oldSkuView.getText().toString().equals(number)) {
			Toast.makeText(this, getResources().getString(R.string.toast_duplicate_purchase), Toast.LENGTH_LONG).show();
			return false;
		}
		// This runs for a freshly inserted number too, so the bare row added above gets its name,
		// categories, picture and safety quantity before the line is stored.
		database.updateProduct(number, name, categoriesText, picturePath, "0", "0", safetyQuantity);
		// Type "0" leaves orderNo and date_added empty, which makes it a line of the open order.
		boolean result = database.insertItem(number, quantity, price, "0", note, "", salePrice);
		// The purchase order opens and this form closes even when insertItem fails; only the
		// caller sees the result.
		startActivity(new Intent(this, Purchase_Order.class));
		finish();
		return result;
	}
}
