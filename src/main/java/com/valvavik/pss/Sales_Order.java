/*
 * Shows the sale that is still open as a list with a total. The open sale is the set of register
 * rows whose invoice and createdDate are both empty, joined to products. From this screen the user
 * can pick a buyer from contacts, delete one line, cancel the whole bill, or settle it, with or
 * without a cash-change dialog. loadItems fills parallel arrays indexed by list position. The
 * adapter, the delete menu, cancel and settle all read those arrays by that same index, so
 * loadItems must run again after any change to register rows. Buyer name and phone persist in the
 * "buyer" preferences until an invoice is saved.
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
import android.view.View.OnClickListener;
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

/**
 * List of displaying sub_total and total
 */

public class Sales_Order extends ListActivity {

    /**
     * Request code passed with the READ_CONTACTS request and matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode =123;

    DbAdapter database;
    /**
     * Set by onCreateContextMenu from the long-pressed row and read by the delete handler in
     * onContextItemSelected.
     */
    private int selectedPosition = 0;
    /**
     * Null when the open sale has no lines; the cancel and both settle buttons use that as their
     * "no record" test.
     */
    String[] names;
    private String[] numbers;
    /**
     * Register row ids, used by deleteRegister; the adapter takes its row count from the length of
     * this array.
     */
    String[] ids;
    private String[] prices;
    String[] quantities;
    private String[] subtotals;
    /**
     * Product ids passed to getSold and updateSold when a line's quantity is given back.
     */
    String[] itemIds;
    /**
     * Locale.US keeps a dot separator whatever the device locale, so the text parses back with
     * Double.parseDouble; 12.5 gives "12.50" and 0.5 gives ".50".
     */
    DecimalFormat decimalFormat = new DecimalFormat("####.00", new DecimalFormatSymbols(Locale.US));
    private TextView totalView;
    private TextView billTo;
    private TextView tel;
    /**
     * Holds the "buyer" preferences file with keys "name" and "tel".
     */
    SharedPreferences preferences;
    private Button pick, addItem, cancel, settle, back, settleWithCash;



    private void loadItems() {
        Vector<HashMap<String, Object>> data = new Vector<>();
        // Columns come back as 0 id, 1 name, 2 number, 3 unit_price, 4 quantity, 5 subtotal
        // computed as price times quantity, 6 item_id, 7 invoice, 8 picPath. Only rows with both
        // invoice and createdDate empty match, and saveInvoice fills both, so settled lines drop
        // out. List order is by product name, not by entry order.
        StringBuffer sql = new StringBuffer("")
                .append("Select register.id,products.name,products.number, register.unit_price,register.quantity,register.unit_price*register.quantity as subtotal, register.item_id,register.invoice,products.picPath from register,products where register.number = products.number and register.invoice='' and register.createdDate=''")
                .append(" order by products.name");
        Cursor cursor = database.database.rawQuery(sql.toString(), null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            // Rows whose register id is null are skipped.
            if (cursor.getString(0) != null) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("id", cursor.getString(0));
                // Double quotes in product names are turned into single quotes.
                row.put("name", cursor.getString(1).replaceAll("\"", "'"));
                row.put("number", cursor.getString(2));
                // Commas are stripped so the adapter's Double.parseDouble accepts the price, e.g.
                // "1,200.00" becomes "1200.00".
                row.put("price", cursor.getString(3).replaceAll(",", ""));
                row.put("quantity", cursor.getString(4));
                row.put("subtotal", cursor.getString(5));
                row.put("item_id", cursor.getString(6));
                row.put("picPath", cursor.getString(8));
                data.add(i, row);
            }
            cursor.moveToNext();
        }
        cursor.close();
        // With no rows the adapter, names and total are cleared, so the null/length checks on
        // names elsewhere see an empty invoice after the last line is deleted.
        if (count == 0) {
            data = null;
        }

        if (data != null) {
            Double total = 0.0;
            // All seven arrays are sized alike and filled at the same index, which is the list
            // position used everywhere else.
            numbers = new String[data.size()];
            names = new String[data.size()];
            ids = new String[data.size()];
            prices = new String[data.size()];
            quantities = new String[data.size()];
            subtotals = new String[data.size()];
            itemIds = new String[data.size()];

            for (int i = 0; i < data.size(); i++) {
                HashMap<String, Object> productList = data.get(i);
                names[i] = productList.get("name").toString();
                numbers[i] = productList.get("number").toString();
                ids[i] = productList.get("id").toString();
                prices[i] = productList.get("price").toString();
                quantities[i] = productList.get("quantity").toString();
                subtotals[i] = productList.get("subtotal").toString();
                itemIds[i] = productList.get("item_id").toString();
                total = total + Double.parseDouble(subtotals[i]);

            }
            totalView = (TextView) findViewById(R.id.total);
            // The label is prepended here, and the cash dialog strips the same label back out to
            // recover the number.
            totalView.setText(getString(R.string.static_total) + decimalFormat.format(total));
            // A fresh adapter is set on each reload so the list reads the arrays just rebuilt.
            setListAdapter(new LineItemAdapter(this));
        } else {
            names = null;
            ((TextView) findViewById(R.id.total)).setText("");
            setListAdapter(null);
        }
    }

    /**
     * Takes the invoice on the row with the highest id, adds one and zero-pads to 13 digits. For
     * example, "0000000000041" becomes "0000000000042", and an empty table starts at
     * "0000000000001". The stored value must parse as an int.
     */
    private void saveInvoice() {
        /* Get the latest invoice number */
        database.cursor = database.database.rawQuery("Select invoice from InvoiceInfo order by id desc limit 0,1", null);
        int count = database.cursor.getCount();
        database.cursor.moveToFirst();
        String lastInvoice;
        if (count > 0) {
            lastInvoice = database.cursor.getString(0);
        } else {
            lastInvoice = "0";
        }
        database.cursor.close();

        String invoice = String.format("%013d", Integer.parseInt(lastInvoice) + 1);
        String name = billTo.getText().toString();
        String phone = tel.getText().toString();

        /* insert invoice. */
        boolean result = false;
        // The insert happens only when no InvoiceInfo row already has this number; otherwise
        // result stays false and the open lines, the toast and the buyer fields are all left as
        // they were.
        if (database.database.rawQuery("select * from InvoiceInfo where invoice='" + invoice + "'", null).getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("invoice", invoice);
            values.put("buyer", name);
            values.put("tel", phone);
            // insert returns the new row id, or -1 on failure, so only a positive id counts as
            // success.
            result = database.database.insert("InvoiceInfo", null, values) > 0L;
        }
        if (result) {
            Date date = new Date();
            ContentValues values = new ContentValues();
            values.put("invoice", invoice);
            values.put("createdDate", FormatUtils.formatDate(date, "MM/dd/yyyy HH:mm"));
            // One update stamps every open line with the invoice and the time, using the same
            // condition as loadItems, which closes the sale.
            database.database.update("register", values, "invoice='' and createdDate=''", null);
            Toast.makeText(Sales_Order.this, getResources().getString(R.string.toast_successfully) + " INVOICE: " + invoice, Toast.LENGTH_SHORT).show();
            // Buyer fields are cleared so the next sale starts blank.
            preferences.edit().putString("name", "").apply();
            preferences.edit().putString("tel", "").apply();
        }
    }

    /**
     * Handles the contact picked by the pick button, which starts the picker with request code 3.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (3): {
                if (resultCode == Activity.RESULT_OK) {
                    // Both fields are emptied first so a contact without a phone does not keep the
                    // previous buyer's number.
                    billTo.setText("");
                    tel.setText("");
                    Uri contactData = data.getData();
                    Cursor cur = managedQuery(contactData, null, null, null, null);

                    if (cur.moveToFirst()) {
                        String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        billTo.setText(name);

                        String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        // Phones live in a separate table, so it is queried by contact id only
                        // when the contact reports at least one number; the first row's number is
                        // used.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                            Cursor pCur = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);

                            if (pCur.moveToFirst()) {

                                String number = pCur.getString(pCur.getColumnIndexOrThrow(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));

                                tel.setText(number);
                            }
                            // The cursor is released from activity management before it is closed
                            // here.
                            stopManagingCursor(pCur);
                            pCur.close();
                        }
                    }

                    // Whatever now shows, even empty text, is saved so onCreate restores it next
                    // time.
                    preferences.edit().putString("name", billTo.getText().toString()).apply();
                    preferences.edit().putString("tel", tel.getText().toString()).apply();
                }
            }
            break;
        }


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Matches the single delete item added in onCreateContextMenu; it acts on the row
            // stored in selectedPosition.
            case Menu.FIRST + 1: {
                if (itemIds != null) {
                    /* restore stock Qty to original level first*/
                    String tmpStock = String.valueOf(Double.parseDouble(database.getSold(itemIds[selectedPosition])) - Double.parseDouble(quantities[selectedPosition]));
                    database.updateSold(itemIds[selectedPosition], tmpStock);
                    /* after restoring qty, delete the line item */
                    database.deleteRegister(Integer.parseInt(ids[selectedPosition]));
                    loadItems();
                }
            }
            break;
            default: {
                result = false;
            }
        }
        // Items this screen does not handle go to the superclass.
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_order);
        setTitle(getString(R.string.tab_sale) + " - " + getString(R.string.register_invoice));
        database = new DbAdapter(this);
        // The database must be open before loadItems runs its query.
        database.open();
        // A long press on a row opens the delete menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        loadItems();

        billTo = (TextView) findViewById(R.id.billto);
        tel = (TextView) findViewById(R.id.tel);
        preferences = getSharedPreferences("buyer", MODE_PRIVATE);

        // Restores the buyer saved by onActivityResult, or blanks after a settled invoice.
        billTo.setText(preferences.getString("name", ""));
        tel.setText(preferences.getString("tel", ""));

        pick = (Button) findViewById(R.id.pick);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 3);
            }
        });

        addItem = (Button) findViewById(R.id.additem);
        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to TabView on tab index 2 to add products; the open lines remain because
                // they are stored register rows.
                Intent intent = new Intent(Sales_Order.this, TabView.class);
                intent.putExtra("currentTab", 2);
                startActivity(intent);
                finish();
            }
        });

        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (names == null || names.length <= 0) {
                    Toast.makeText(Sales_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Sales_Order.this);
                    builder.setMessage("Are you sure to cancel bill?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* after restoring qty, delete each line item from invoice */
                            for (int i = 0; i < names.length; i++) {
                                // Each line gets the same sold-count give-back and row delete as
                                // the single-line delete; the activity then closes without
                                // reloading.
                                String tmpStock = String.valueOf(Double.parseDouble(database.getSold(itemIds[i])) - Double.parseDouble(quantities[i]));
                                database.updateSold(itemIds[i], tmpStock);
                                database.deleteRegister(Integer.parseInt(ids[i]));
                            }
                            finish();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                }
            }
        });

        settleWithCash = (Button) findViewById(R.id.settle_with_cash);
        settleWithCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (names == null || names.length <= 0)
                    Toast.makeText(Sales_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
                else {
                    View view = LayoutInflater.from(Sales_Order.this).inflate(R.layout.cash_change, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Sales_Order.this);
                    builder.setView(view);

                    EditText total = (EditText) view.findViewById(R.id.total);
                    EditText cash = (EditText) view.findViewById(R.id.cash);
                    final EditText change = (EditText) view.findViewById(R.id.change);
                    // Fills the dialog's total with the total text minus its label, e.g. label
                    // plus "17.00" leaves "17.00".
                    total.setText(totalView.getText().toString().replaceAll(
                            Sales_Order.this.getString(R.string.static_total), ""));

                    cash.requestFocus();
                    cash.addTextChangedListener(new TextWatcher() {
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                            if (FormatUtils.isBlank(s.toString()))
                                change.setText("");
                            else try {
                                // Change is cash minus total, recomputed on every edit: cash "20"
                                // against "17.00" shows "3.00", and cash "15" shows "-2.00".
                                change.setText(decimalFormat.format(Double.parseDouble(s.toString()) - Double.parseDouble(total.getText().toString())));
                            } catch (NumberFormatException e) {
                                // Cash that is no number yet, such as ".", shows no change.
                                change.setText("");
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String temp = s.toString();
                            int posDot = temp.indexOf(".");
                            // Keeps at most two decimals. For "12.345", the dot is at 2 and 6 − 2
                            // − 1 = 3 > 2, so the character at index 5 is removed, giving "12.34".
                            // A leading dot (posDot 0) is not trimmed. The delete fires this
                            // watcher again on the shorter text.
                            if (posDot > 0 && temp.length() - posDot - 1 > 2) {
                                s.delete(posDot + 3, posDot + 4);
                            }

                        }
                    });

                    final EditText finalCash = cash;
                    builder.setPositiveButton(getResources().getString(R.string.settle),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A blank change means the cash did not parse, so it is
                                    // refused like a blank cash field.
                                    if (!FormatUtils.isBlank(finalCash.getText().toString())
                                            && !FormatUtils.isBlank(change.getText().toString())) {
                                        // Negative change means the cash falls short. Exact
                                        // payment of 17.00 shows ".00", which parses to 0 and
                                        // settles.
                                        if (Double.parseDouble(change.getText().toString()) >= 0) {
                                            saveInvoice();

                                            Intent intent = new Intent(Sales_Order.this, TabView.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("currentTab", 2);
                                            finish();
                                        } else
                                            Toast.makeText(Sales_Order.this, getString(R.string.warning_cash_payment), Toast.LENGTH_SHORT).show();

                                    } else
                                        Toast.makeText(Sales_Order.this, getString(R.string.warning_cash_payment), Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        });


        settle = (Button) findViewById(R.id.settle);
        settle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (names == null || names.length <= 0)
                    Toast.makeText(Sales_Order.this, getResources().getString(R.string.toast_no_record), Toast.LENGTH_SHORT).show();
                else {
                    // Settles at once, with no cash dialog, and then closes the screen.
                    saveInvoice();

                    Intent intent = new Intent(Sales_Order.this, TabView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("currentTab", 2);
                    finish();
                }

            }
        });

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to tab index 2 and leaves the open lines stored for later.
                Intent intent = new Intent(Sales_Order.this, TabView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("currentTab", 2);
                startActivity(intent);
                finish();
            }
        });

        // Picking a buyer stays disabled until READ_CONTACTS is granted;
        // onRequestPermissionsResult enables the button on a grant.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not currently granted.
            pick.setEnabled(false);

            // The explaining dialog is shown only when the platform does not ask for a rationale;
            // its OK button then starts the permission request. Otherwise it is requested at once.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)){
               // Choosing OK starts the request with permissionRequestCode; Cancel only closes the
               // dialog, so pick stays disabled.
               DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      ActivityCompat.requestPermissions(Sales_Order.this, new String[]{Manifest.permission.READ_CONTACTS}
                      ,permissionRequestCode);

                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to Contact")
                        .setPositiveButton("OK", listener)
                        .setNegativeButton("Cancel", null)
                        .create();
                dialog.show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, permissionRequestCode);
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        // Menus whose info is not an adapter position get no delete item.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        // The position is kept for onContextItemSelected, which receives only the menu item.
        selectedPosition = info.position;
        menu.add(0, Menu.FIRST + 1, 0, R.string.delete_short);

    }

    @Override
    protected void onDestroy() {
        // Closes the adapter opened in onCreate.
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only marks the tapped row checked; it opens nothing.
        l.setItemChecked(position, true);
    }


    /**
     * Shows one row per open line by reading the activity's parallel arrays by position. It is
     * created only by loadItems after the arrays are filled, and its count comes from ids.length.
     */
    private final class LineItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LineItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return ids.length;
        }

        public Object getItem(int position) {
            // Returns the position itself rather than a row object; the data lives in the
            // activity's arrays.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // The currency code is read from the "Preference" file on each call. An empty code
            // keeps the format's default currency; otherwise the stored code is applied.
            SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
            String cur = preferences.getString("currency", "");
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            if (!cur.equals("")) nf.setCurrency(Currency.getInstance(cur));

            // New rows are inflated once and their text views cached in a holder on the tag;
            // recycled rows reuse the holder.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.innerlist_purchase_sales_order, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.quantity = (TextView) convertView.findViewById(R.id.qty);
                holder.subtotal = (TextView) convertView.findViewById(R.id.subtotal);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // Title reads "(number) name"; price and subtotal use the currency format, while
            // quantity is shown as stored.
            holder.title.setText("(" + numbers[position] + ") " + names[position]);
            holder.price.setText(nf.format(Double.parseDouble(prices[position])));
            holder.quantity.setText(quantities[position]);
            holder.subtotal.setText(nf.format(Double.parseDouble(subtotals[position])));

            return convertView;
        }
    }

    /**
     * Holds the four text views of one row so a recycled row is filled without new lookups.
     */
    public final class ItemViewHolder {
        public TextView title;
        public TextView price;
        public TextView subtotal;
        public TextView quantity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Index 0 is read because only READ_CONTACTS is requested under this code; a
                // cancelled request gives no results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 如果使用者同意給予權限
                    pick.setEnabled(true);
                } else {
                    // 如果使用者拒絕給予權限
                    Toast.makeText(this,"Read Contact Denied",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
