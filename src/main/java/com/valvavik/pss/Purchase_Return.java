/*
 * Records the return of a purchased product. Fields are filled from intent extras, the user edits
 * the quantity, and posting inserts an items row with the quantity negated, then adds that
 * quantity to the sold count. The quantity must be nonzero and no larger than the inventory shown.
 * The database is opened in onCreate and closed in onDestroy.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

public class Purchase_Return extends Activity {
    
    DbAdapter db;
    
    private Button postButton;
    
    private ImageView pictureView;
    
    private Bitmap picture;
    private String picturePath = "";
    private EditText nameField;
    EditText numberField;
    EditText poField;
    EditText quantityField;
    private EditText safetyQuantityField;
    EditText priceField;
    private EditText categoriesField;
    private EditText inventoryField;
    EditText noteField;
    TextView soldView;
    TextView purchaseIdView;
    /**
     * The unit price from the extras. It has no field on screen and is passed straight to
     * insertItem.
     */
    String unitPrice;
 
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  
  setContentView(R.layout.purchase_return);
  setTitle(getResources().getString(R.string.purchase_return));
  db = new DbAdapter(this);
  db.open();
  
  Bundle bundle = this.getIntent().getExtras();
  nameField = (EditText) findViewById(R.id.name);
  numberField = (EditText) findViewById(R.id.number);
  poField = (EditText) findViewById(R.id.po);
  quantityField = (EditText) findViewById(R.id.quantity);
  safetyQuantityField = (EditText) findViewById(R.id.safetyquantity);
  priceField = (EditText) findViewById(R.id.price);
  categoriesField = (EditText) findViewById(R.id.selectedCatories);
  purchaseIdView = (TextView) findViewById(R.id.purchase_id);
  inventoryField = (EditText) findViewById(R.id.inventory);
  soldView = (TextView) findViewById(R.id.sold);
  pictureView = (ImageView) findViewById(R.id.imageViewObj);
  noteField = (EditText) findViewById(R.id.note);
  
  quantityField.requestFocus();
  
  if (bundle != null) {
   nameField.setText(bundle.getString("name"));
   numberField.setText(bundle.getString("number"));
   poField.setText(bundle.getString("order"));
   // The quantity starts at the full inventory, so returning all stock needs no typing.
   quantityField.setText(bundle.getString("inventory")); 
   inventoryField.setText(bundle.getString("inventory"));
   safetyQuantityField.setText(bundle.getString("safetyQuantity"));
   priceField.setText(bundle.getString("unit_cost"));
   unitPrice = bundle.getString("unit_price");
   categoriesField.setText(bundle.getString("categories"));
   purchaseIdView.setText(bundle.getString("id"));
   soldView.setText(bundle.getString("sold"));
   picturePath = bundle.getString("picture");
   noteField.setText(bundle.getString("note"));
   
   if (picturePath != null && !picturePath.equals("")) {
    // Any earlier bitmap is recycled before a new one is decoded into the same field.
    if (picture != null) {
        if (!picture.isRecycled()) {
         picture.recycle();
        }
       }        
       BitmapFactory.Options options=new BitmapFactory.Options();
       // A sample size of 4 decodes at a quarter of the width and height. A 2000×1600 image loads
       // as 500×400, one sixteenth of the pixels.
       options.inSampleSize = 4;
       picture = BitmapFactory.decodeFile(picturePath,options);
       pictureView.setImageBitmap(picture);   
   }
  }
  
  postButton = (Button) findViewById(R.id.post);
  
  quantityField.setOnKeyListener(new View.OnKeyListener() {
   
   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Enter on key-down moves focus to the post button and is consumed. All other keys keep their
    // default handling.
    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
        switch (keyCode) {
         case KeyEvent.KEYCODE_ENTER:
         postButton.requestFocus();  
         return true;
        }
       }
       return false;
   }
  });
  
  postButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
  if (FormatUtils.isZeroValue(quantityField.getText().toString())) {
   Toast.makeText(Purchase_Return.this, getResources().getString(R.string.toast_blankQty), Toast.LENGTH_SHORT).show();
   return;
  }
  else if (Double.parseDouble(inventoryField.getText().toString()) < Double.parseDouble(quantityField.getText().toString())) {
   Toast.makeText(Purchase_Return.this, getResources().getString(R.string.toast_invaild_qty), Toast.LENGTH_SHORT).show();
   return;
  }
  
  String id = purchaseIdView.getText().toString();
  String number = numberField.getText().toString();
  String price = priceField.getText().toString();
  String quantity = quantityField.getText().toString();
  String note = noteField.getText().toString();
  String orderNo = poField.getText().toString();
  // The new sold value is the old one plus the returned quantity. Sold "3" and quantity "2" give
  // "5.0", since the sum is formatted as a double.
  String sold = String.valueOf(Double.parseDouble(soldView.getText().toString()) + Double.parseDouble(quantity));
  
  // The quantity is stored with a leading minus, so "2" becomes "-2". The sold count is updated
  // only if this insert succeeds; on failure the screen stays open with no message.
  boolean insertItem = db.insertItem(number, "-" + quantity, price, id, note, orderNo, unitPrice);
  if (insertItem) {
   db.updateSold(id, sold);
  }
  if (insertItem) {
   Toast.makeText(Purchase_Return.this, getResources().getString(R.string.toast_successfully), Toast.LENGTH_SHORT).show();
   finish();    
  }
   }
  });
  
 }
 
 @Override
protected void onDestroy() {
  db.close();
  super.onDestroy();
 }

}
