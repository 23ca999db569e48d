/*
 * Shows the open purchase order as a list with prices, subtotals and a total, and lets the user
 * pick a supplier from contacts, delete lines, cancel the order or settle it. The open order is
 * every items row whose orderNo and date_added are both empty, joined to products. loadItems fills
 * parallel arrays that the adapter, the context menu and the buttons all read by the same list
 * position. settleOrder writes a supplier row under the next order number and stamps the open
 * items with that number and a date, so they drop out of the open order. The supplier's name and
 * phone are kept in the "user" preferences between visits and cleared after a successful settle.
 */
package com.valvavik.pss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class Purchase_Order extends ListActivity {

 /**
  * Product names per row. Set to null by loadItems when no open rows exist, and the cancel and
  * settle buttons treat null or empty as "nothing to act on".
  */
 String[] names;
 private String[] numbers;
 /**
  * Item row ids as strings, parsed to int for deletes. Index i matches list position i and the
  * other arrays.
  */
 String[] itemIds;
 private String[] prices;
 private String[] quantities;
 private String[] subtotals;
 /**
  * Assigned only in loadItems when rows exist. The cash dialog reads it, and that dialog opens
  * only when names is non-empty.
  */
 private  TextView totalView;

 DbAdapter db;

 private Button pickButton;
 private Button cancelButton;
 private Button settleButton;
 private Button settleCashButton;
 private Button backButton;
 private Button addItemButton;
 private Button chooseItemButton;
 private TextView billToView;
 private TextView telView;


 /**
  * List position of the row whose context menu is open. It is set in onCreateContextMenu and read
  * when the delete entry is chosen.
  */
 private int selectedPosition = 0;

 private final static int CONTACT_PICKER_RESULT = 3;

 /**
  * US symbols keep the decimal separator a dot, so the text parses back with Double.parseDouble.
  * The pattern always gives two decimals: 7.7 becomes "7.70", and 0.5 becomes ".50" because the
  * integer digits are optional.
  */
 DecimalFormat priceFormat = new DecimalFormat("####.00", new DecimalFormatSymbols(Locale.US));

 SharedPreferences prefs;
 /**
  * Matched in onRequestPermissionsResult to recognise the contacts permission answer.
  */
 private final int permissionRequestCode = 123;

 @Override
protected void onListItemClick(ListView l, View v, int position, long id) {
  l.setItemChecked(position, true);
 }
 
 @Override
protected void onDestroy() {
  // Closes the adapter opened in onCreate. Every handler that touches db relies on it staying open
  // until here.
  db.close();
  super.onDestroy();
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  
  setContentView(R.layout.purchase_order);
  setTitle(getString(R.string.tab_purchase) + " - " + getString(R.string.purchase_order));
  
  db = new DbAdapter(this);
  // Must be open before loadItems runs its query on the next line.
  db.open();
  loadItems();
  registerForContextMenu(getListView());
  
  billToView = (TextView) findViewById(R.id.billto);
  telView   = (TextView) findViewById(R.id.tel);
  // The supplier chosen earlier is restored from here. onActivityResult writes these keys and
  // settleOrder empties them.
  prefs = getSharedPreferences("user", Activity.MODE_PRIVATE);
  billToView.setText(prefs.getString("name", ""));
  telView.setText(prefs.getString("tel", ""));
  
  chooseItemButton = (Button) findViewById(R.id.chooseitem);
  chooseItemButton.setVisibility(View.VISIBLE);
  chooseItemButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
  // Returns to tab 1 of TabView and clears the activities stacked above it.
  Intent intent = new Intent(Purchase_Order.this, TabView.class);
  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  intent.putExtra("currentTab",1);
  startActivity(intent);
  finish();         
   }
  });
  
  pickButton = (Button) findViewById(R.id.pick);
  pickButton.setText(getResources().getString(R.string.purchase_supplier));
  pickButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    // The picked contact comes back in onActivityResult under CONTACT_PICKER_RESULT. This button
    // is disabled until READ_CONTACTS is granted.
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
              startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);   
   }
  });
  
  addItemButton = (Button) findViewById(R.id.additem);
  addItemButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
  // This screen finishes instead of waiting for a result from Purchase_New.
  Intent intent = new Intent(Purchase_Order.this, Purchase_New.class); 
  startActivity(intent);
  finish();           
   }
  });
  
  cancelButton = (Button) findViewById(R.id.cancel);
  cancelButton.setText(getResources().getString(R.string.cancel_order));
  cancelButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    if (names != null && names.length > 0) {
     AlertDialog.Builder builder = new AlertDialog.Builder(Purchase_Order.this);
     builder.setMessage("Are you sure to cancel this order?");
     builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
       // Deletes each open item row by its id, then closes the screen, leaving no open order
       // behind.
       for (int i = 0; i < names.length; i++) {
        db.deleteItem(Integer.parseInt(itemIds[i]));
       }
       finish();
      }
     });
     builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
     });
     AlertDialog alert = builder.create();
     alert.show();
    } 
    else {
     Toast.makeText(Purchase_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
    }
   }
  });
  
  settleCashButton = (Button) findViewById(R.id.settle_with_cash);
  settleCashButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    if (names != null && names.length > 0) {
     LayoutInflater factory = LayoutInflater.from(Purchase_Order.this);
     View view = factory.inflate(R.layout.cash_change, null);
     
     AlertDialog.Builder builder = new AlertDialog.Builder(Purchase_Order.this);
     builder.setView(view);
     
     final EditText total = (EditText) view.findViewById(R.id.total);
     final EditText cash = (EditText) view.findViewById(R.id.cash);
     final EditText change = (EditText) view.findViewById(R.id.change);
     // Fills the total field with the total label minus its R.string.static_total prefix, leaving
     // the bare number that the change calculation parses.
     total.setText(totalView.getText().toString().replaceAll(getString(R.string.static_total), ""));
     cash.requestFocus();
     cash.addTextChangedListener(new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
       if (FormatUtils.isBlank(s.toString())) {
        change.setText("");
       } else {
        // Change is cash minus total; e.g. cash 50 against total 42.30 shows 7.70, and short
        // payment gives a negative value. Cash that is no number yet, such as ".", shows none.
        try {
         double changeAmount = Double.parseDouble(s.toString()) - Double.parseDouble(total.getText().toString());
         change.setText(priceFormat.format(changeAmount));
        } catch (NumberFormatException e) {
         change.setText("");
        }
       }
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void afterTextChanged(Editable s) {
       // Limits cash to two decimals. For "12.345" the dot is at position 2 and three digits
       // follow, so the character at index 5 is deleted, leaving "12.34". Text that starts with a
       // dot (pos 0) is not trimmed.
       int pos;
       String temp = s.toString();
       pos = temp.indexOf(".");
       if (pos > 0) {
        if (temp.length() - pos - 1 > 2) {
         s.delete(pos+3, pos+4);
        }
       }
      }
     });
     
     builder.setPositiveButton(getResources().getString(R.string.settle), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
       // Refuses to settle when cash is blank, when change is blank because cash is not yet a
       // number, or when change is negative because cash is below the total.
       if (FormatUtils.isBlank(cash.getText().toString()) || 
         FormatUtils.isBlank(change.getText().toString()) || 
         Double.parseDouble(change.getText().toString()) < 0) {
        Toast.makeText(Purchase_Order.this, getString(R.string.warning_cash_payment), Toast.LENGTH_SHORT).show();
       } else {
        // settleOrder saves the order; the user is then returned to tab 1.
        settleOrder();
        Intent intent = new Intent(Purchase_Order.this, TabView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("currentTab", 1);
        startActivity(intent);
        finish();
       }
      }
     });
     
     builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
     });
     
     builder.show();
    }
    else {
     Toast.makeText(Purchase_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
    }
   }
  });
  
  settleButton = (Button) findViewById(R.id.settle);
  settleButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    // Settles without asking for cash, as long as at least one open item exists.
    if (names != null && names.length > 0) {
     settleOrder();
     Intent intent = new Intent(Purchase_Order.this, TabView.class);
  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  intent.putExtra("currentTab",1);
     startActivity(intent);
     finish();           
    } 
    else {
     Toast.makeText(Purchase_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
    }
   }
  });
  
  backButton = (Button) findViewById(R.id.back);
  backButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    Intent intent = new Intent(Purchase_Order.this, TabView.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("currentTab",1);
    startActivity(intent);
    finish();
   }
  });


    // Picking a supplier needs READ_CONTACTS. Without it the pick button stays disabled until
    // onRequestPermissionsResult reports a grant; if the permission is already held, the button
    // keeps its default enabled state.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

        pickButton.setEnabled(false);

        // The explanation dialog shows only when the platform gives no rationale hint; otherwise
        // the permission is asked for straight away.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Purchase_Order.this, new String[]{android.Manifest.permission.READ_CONTACTS}, permissionRequestCode);
                }
            };

            AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setMessage("You need to allow access to Contact")
                    .setPositiveButton("OK", listener)
                    .setNegativeButton("Cancel", null)
                    .create();

            alertDialog.show();


        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, permissionRequestCode);
        }

    }

 }
 
 // Stores the supplier under the next order number and moves the open items into that order
 private void settleOrder() {
  // Takes the order number of the newest supplier row by id.
  db.cursor = db.database.rawQuery("Select orderNo from supplier order by id desc limit 0,1", null);
  int count = db.cursor.getCount();
  db.cursor.moveToFirst();
  String lastOrderNo;
  if (count > 0) {
   lastOrderNo = db.cursor.getString(0);
  } else {
   db.cursor.close();
   lastOrderNo = "0";
  }
  // The next number is the last one plus one, zero-padded to 13 digits: "0000000000041" gives
  // "0000000000042", and an empty table gives "0000000000001".
  String orderNo = String.format("%013d", Integer.parseInt(lastOrderNo) + 1);
  boolean insertSupplier = db.insertSupplier(orderNo, billToView.getText().toString(), telView.getText().toString());
  if (insertSupplier) {
   Date date = new Date();
   ContentValues args = new ContentValues();
   args.put("orderNo", orderNo);
   args.put("date_added", FormatUtils.formatDate(date, "MM/dd/yyyy HH:mm"));
   // Uses the same empty-orderNo, empty-date filter as loadItems, so exactly the listed open items
   // move into the new order, stamped with the current time as MM/dd/yyyy HH:mm. If the supplier
   // insert fails, the items stay open.
   db.database.update("items", args, "orderNo=''" + " and " + "date_added=''", null);
   Toast.makeText(Purchase_Order.this, getResources().getString(R.string.toast_successfully) + " ORDER: " + orderNo, Toast.LENGTH_SHORT).show();
   // Clears the saved supplier so the next order starts blank.
   prefs.edit().putString("name", "").apply();
   prefs.edit().putString("tel", "").apply();
  }
  // Closes the screen whether or not the insert succeeded.
  finish();
 }


 @Override
 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  AdapterView.AdapterContextMenuInfo info;
  try {
   // Only list rows supply adapter menu info. Any other kind returns without adding items.
   info = (AdapterView.AdapterContextMenuInfo) menuInfo;
  } catch (ClassCastException e) {
   return;
  }
  selectedPosition = info.position;
  // Item id 2 is the one onContextItemSelected handles as delete.
  menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete_short);
 }
 
 @Override
 public boolean onContextItemSelected(MenuItem item) {
  boolean ret = false;
  switch (item.getItemId()) {
   case 2:
    // Deletes the row under the menu. loadItems then rebuilds the arrays, adapter and total so
    // positions line up again.
    db.deleteItem(Integer.parseInt(itemIds[selectedPosition]));
    loadItems();
    ret = true;
    break;
  }
  // Ids not handled here go to the superclass.
  return !ret ? super.onContextItemSelected(item) : ret;
 }
 
 /**
  * The list adapter. Its count is the length of itemIds, and each row reads the parallel arrays at
  * its position. getItem and getItemId both return the position itself.
  */
 private final class ItemAdapter extends BaseAdapter {
  
  private LayoutInflater inflater;
  
  public ItemAdapter(Context context) {
   inflater = LayoutInflater.from(context);
  }
  
  @Override
  public int getCount() {
   return itemIds.length;
  }
  
  @Override
  public Object getItem(int position) {
   return position;
  }
  
  @Override
  public long getItemId(int position) {
   return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
   ViewHolder holder;
   // New row views are inflated once and keep their subviews in a ViewHolder tag. Recycled views
   // reuse that tag and skip the lookups.
   if (convertView == null) {
    holder = new ViewHolder();     
    convertView = inflater.inflate(R.layout.innerlist_purchase_sales_order, null);
    holder.titleView = (TextView) convertView.findViewById(R.id.title);
    holder.qtyView = (TextView) convertView.findViewById(R.id.qty);
    holder.subtotalView = (TextView) convertView.findViewById(R.id.subtotal);
    holder.priceView = (TextView) convertView.findViewById(R.id.price);
    convertView.setTag(holder);
   } 
   else {
    holder = (ViewHolder) convertView.getTag();
   }
   
   // The currency is read for each row. An empty setting keeps the default locale's currency;
   // otherwise it must be a code Currency.getInstance accepts, or that call throws
   // IllegalArgumentException.
   SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
   String currency_unit = settings.getString("currency", "");
   NumberFormat formater = NumberFormat.getCurrencyInstance();
    if (!currency_unit.equals("")){
        Currency currency = Currency.getInstance(currency_unit);
        formater.setCurrency(currency);
    }
    
    // Row title has the form "(number) name".
    holder.titleView.setText("(" + numbers[position] + ") " + names[position]);
    holder.priceView.setText(formater.format(Double.parseDouble(prices[position])));
    holder.qtyView.setText(quantities[position]);
    holder.subtotalView.setText(formater.format(Double.parseDouble(subtotals[position])));
    
   return convertView;
  }
  
 }
 
 /**
  * Holds one row's text views, stored as the row view's tag.
  */
 public final class ViewHolder {
  public TextView titleView;
  public TextView qtyView;
  public TextView priceView;
  public TextView subtotalView;
 }
 
 /**
  * Loads the open order: items with an empty orderNo and date_added, joined to products by number
  * and sorted by product name. The subtotal is computed in SQL as unit_cost × quantity.
  */
 private void loadItems() {
  Vector<HashMap<String, String>> arrays = new Vector<HashMap<String, String>>();
  StringBuffer query = new StringBuffer("")
    .append("Select items.id,products.name,products.number, items.unit_cost,items.quantity,items.unit_cost*items.quantity as subtotal, items.orderNo,products.picPath from items,products where items.number = products.number and items.orderNo='' and items.date_added=''")
    .append(" order by products.name");
  Cursor cursor = db.database.rawQuery(query.toString(), null);
  int count = cursor.getCount();
  cursor.moveToFirst();
  for (int i = 0; i < count; i++) {
   if (cursor.getString(0) != null) {
    HashMap<String, String> row = new HashMap<String, String>();
    row.put("id", cursor.getString(0));
    // Double quotes in product names are shown as single quotes.
    row.put("name", cursor.getString(1).replaceAll("\"", "'"));
    row.put("number", cursor.getString(2));
    row.put("price", cursor.getString(3));
    row.put("quantity", cursor.getString(4));
    row.put("subtotal", cursor.getString(5));
    row.put("picPath", cursor.getString(7));
    arrays.add(i, row);
   }
   cursor.moveToNext();
  }
  cursor.close();
  // With no rows the adapter, names and total are cleared, so the cancel and settle checks see an
  // empty order.
  if (count == 0) {
   // With no rows, names and the total are cleared so the cancel and settle checks see an empty
   // order.
   arrays = null;
  }
  if (arrays != null) {
   double total = 0;
   numbers = new String[arrays.size()];
   names = new String[arrays.size()];
   itemIds = new String[arrays.size()];
   prices = new String[arrays.size()];
   quantities = new String[arrays.size()];
   subtotals = new String[arrays.size()];
   for (int i = 0; i < arrays.size(); i++) {
    HashMap<String, String> array = arrays.get(i);
    names[i] = (array.get("name")).toString();
    numbers[i] = (array.get("number")).toString();
    itemIds[i] = (array.get("id")).toString();
    prices[i] = (array.get("price")).toString();
    quantities[i] = (array.get("quantity")).toString();
    subtotals[i] = (array.get("subtotal")).toString();
    // The total is the sum of the row subtotals. Rows of 2 × 3.50 and 1 × 10 give 17, shown as
    // "17.00".
    total += Double.parseDouble(subtotals[i]);
   }
   
   totalView = (TextView) findViewById(R.id.total);
   totalView.setText(getString(R.string.static_total) + priceFormat.format(total));
   
   setListAdapter(new ItemAdapter(this));
  } else {
   names = null;
   ((TextView) findViewById(R.id.total)).setText("");
   setListAdapter(null);
  }
 }

 @Override
 public void onActivityResult(int reqCode, int resultCode, Intent data) {
     super.onActivityResult(reqCode, resultCode, data);

     switch (reqCode) {
     case (CONTACT_PICKER_RESULT) :
         if (resultCode == Activity.RESULT_OK) {
  
         // Clears the old supplier before reading the picked contact, so a contact without a phone
         // leaves the phone empty.
         billToView.setText("");
         telView.setText(""); 
          
          Cursor cursor = null;
          String name = "";
          String phoneNumber = "";

          Uri result = data.getData();
          cursor = managedQuery(result, null, null, null, null);

          if (cursor.moveToFirst()) {
           name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
           billToView.setText(name);
           String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

           // Looks up phones only when HAS_PHONE_NUMBER is above zero, and takes the first
           // matching phone row.
           if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
           {
            Cursor phoneCursor = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

            if (phoneCursor.moveToFirst()) {
             phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
             telView.setText(phoneNumber);
            }
            // Releases the phone cursor from activity management before closing it.
            stopManagingCursor(phoneCursor);
            phoneCursor.close();

           }

          }
         }
         // Runs for any result of this request, including a cancelled pick, saving whatever the
         // two views then show.
         prefs.edit().putString("name", billToView.getText().toString()).apply();
         prefs.edit().putString("tel", telView.getText().toString()).apply();
         break;
     }

 }


@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode){
        case permissionRequestCode: {
            // A grant enables the pick button. A denial or an empty result only shows a toast, and
            // the button stays disabled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickButton.setEnabled(true);
            } else {
                Toast.makeText(this, "Read Contact Denied", Toast.LENGTH_SHORT).show();
            }

            return;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}


}
