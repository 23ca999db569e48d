package com.valvavik.pss;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.FormatUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Lists the product categories and lets the user add, rename or delete them.
 */
public class Category_Browser extends ListActivity {

  private Button newCategoryButton;
  DbAdapter dbHelper;
  String[] categories;
  private int selectedPosition;

  /** Load the category list view and make it selectable */
  final void loadCategories() {
    // Read all category names
    Cursor cursor = dbHelper.database.rawQuery("Select category_name from cats",
            null);
    // The array length is fixed from the row count before the loop, so the loop walks exactly
    // count rows.
    String[] DataList = new String[cursor.getCount()];
    int count = cursor.getCount();
    // load cursor
    cursor.moveToFirst();
    for (int i = 0; i < DataList.length; i++) {
      // A NULL category_name leaves that slot null in the array rather than skipping it, so
      // positions still match rows.
      if (null != cursor.getString(0)) {
        DataList[i] = cursor.getString(0);

      }
      cursor.moveToNext();
    }
    cursor.close();
    // An empty table sets categories to null, so later code indexing categories[selectedPosition]
    // assumes a list item was shown and picked.
    if (count == 0) {
      DataList = null;
    }
    categories = DataList;

    if (DataList != null) {
      setListAdapter(new ArrayAdapter<String>(this, R.layout.category_innerlist,
              categories));
      ListView category_selector = (ListView) (this
              .findViewById(android.R.id.list));
      category_selector.setSelector(R.drawable.list_selector);
      category_selector
              .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                  AdapterView.AdapterContextMenuInfo info;
                  try {
                    // Context menus not raised from a list row carry other info types; those get
                    // no menu.
                    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                  } catch (ClassCastException e) {
                    return;
                  }
                  // The row position is saved here because onContextItemSelected reads it later
                  // instead of taking it from the MenuItem.
                  selectedPosition = info.position;
                  menu.setHeaderTitle(getResources().getString(
                          R.string.purchase_context_menu_title));
                  // add(groupId, itemId, order, title)
                  menu.add(0, 2, Menu.NONE, R.string.delete_short);
                  menu.add(0, 3, Menu.NONE, R.string.edit);
                }

              });
    } else {
      setListAdapter(null);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent = new Intent();

    switch (item.getItemId()) {
      case 2:
        // Delete the selected category.
        boolean isMatched = false;
        // First to check if there are some product records use this category
        Vector<HashMap<String, String>> allProducts = dbHelper
                .getProductCategories();
        // Second to check all of categoris from each product record, if find
        // the category to delete, alert user to
        // Delete that category in edit page
        if (null != allProducts) {
          for (int i = 0; i < allProducts.size(); i++) {
            // A product's category field holds a comma-separated list, so membership is tested per
            // item rather than by equality.
            if (FormatUtils.containsItem(allProducts.get(i).get("category")
                    .toString(), categories[selectedPosition])) {
              isMatched = true;
              break;
            }
          }
        }
        // Deletion is refused while any product still lists the category, so no product is left
        // naming a missing category.
        if (isMatched == true) {
          // If any product uses this category, alert user to edit product list
          // first to delete this category manually
          Toast.makeText(this,
                  getResources().getString(R.string.toast_delete_category),
                  Toast.LENGTH_SHORT).show();
        } else {
          // Delete the category from category list
          dbHelper.database.delete("cats", "category_name=?",
                  new String[] { categories[selectedPosition] });
          loadCategories();
        }
        break;
      case 3:
        // The position is copied now because the dialog's save button runs later, after
        // selectedPosition may have changed.
        final int position = selectedPosition;
        // Edit the selected category.
        LayoutInflater factory = LayoutInflater.from(Category_Browser.this);
        // Produce a dialog, allowing the user to enter a new category
        View myView = factory.inflate(R.layout.category_edit_input, null);

        // Show the dialog
        AlertDialog.Builder myAlert = new AlertDialog.Builder(
                Category_Browser.this);
        myAlert.setTitle(getResources().getString(R.string.edit));
        myAlert.setView(myView);
        final EditText oldCat = (EditText) myView.findViewById(R.id.oldCat);
        oldCat.setText(categories[position]);
        final EditText newCat = (EditText) myView.findViewById(R.id.newCat);

        myAlert.setPositiveButton(
                getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {

                    // Blank or whitespace-only names are ignored silently with no message.
                    if (!newCat.getText().toString().trim().equals("")) // if they didn't leave it blank
                    { // if the category doesn't already exist
                      // Single quotes are doubled because the name is placed inside a quoted SQL
                      // literal; the update itself uses a bound argument.
                      if (!dbHelper.rowExists("cats", "category_name='"
                              + newCat.getText().toString().replace("'", "''") + "'")) {
                        ContentValues values = new ContentValues();
                        values.put("category_name", newCat.getText().toString());
                        // The category row is renamed first, and products are then rewritten to
                        // the new name.
                        dbHelper.database.update("cats", values, "category_name=?",
                                new String[] { categories[position] });

                        // Now all products that previously had this category should categorize into new category
                        // Load all of products from product list, and compare all of the categories with
                        // the category that user edit just now
                        // If a product contains the edited category, replace it with the new name
                        Vector<HashMap<String, String>> allProducts = dbHelper
                                .getProductCategories();
                        if (null != allProducts) {
                          for (int i = 0; i < allProducts.size(); i++) {
                            HashMap<String, String> eachProduct = allProducts.get(i);
                            if (FormatUtils.containsItem(eachProduct.get("category")
                                    .toString(), categories[position])) {

                              // The split list is rejoined with the old name swapped for the new
                              // one; for example "a,b" with b renamed to c gives "a,c".
                              String modifiedCategories = FormatUtils
                                      .replaceAndJoin(
                                              eachProduct.get("category")
                                                      .toString().split(","),
                                              categories[position], newCat
                                              .getText().toString());
                              // Products whose joined text comes back unchanged are not written to
                              // the database.
                              if (!modifiedCategories.equals(eachProduct
                                      .get("category").toString())) {
                                String number = eachProduct.get("number").toString();
                                ContentValues productValues = new ContentValues();
                                productValues.put("categories", modifiedCategories);
                                dbHelper.database.update("products", productValues,
                                        "number=?", new String[] { number });
                              }
                            }

                          }
                        }
                        // The list is reloaded so categories holds the new name before any later
                        // edit or delete uses a position.
                        loadCategories();
                      } else {
                        Toast.makeText(
                                Category_Browser.this,
                                getResources().getString(
                                        R.string.toast_duplicate_category),
                                Toast.LENGTH_SHORT).show();
                      }
                    }

                  }
                });

        myAlert.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // When the user pushes cancel, do nothing
                  }
                });
        myAlert.show();
        break;
      default:
        break;
    }

    return true;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.category_browser);
    this.setTitle(getResources().getString(R.string.category));
    // Open the database
    dbHelper = new DbAdapter(this);
    dbHelper.open();
    // Read the categories from the category database
    loadCategories();

    // Deal with create category button being pushed (create new category)
    newCategoryButton = (Button) this.findViewById(R.id.newProduct);
    newCategoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                Category_Browser.this);

        builder.setTitle(getResources().getString(R.string.category_add));

        // Set an EditText view to get user input
        final EditText input = new EditText(Category_Browser.this);
        builder.setView(input);

        builder.setPositiveButton(
                getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // Same rules as renaming: blank input is dropped and an existing name is
                    // refused with a toast.
                    if (!value.trim().equals("")) {
                      if (!dbHelper.rowExists("cats", "category_name='" + value.replace("'", "''") + "'")) {
                        dbHelper.insertRow("cats", "category_name", value);
                        loadCategories();
                      } else {
                        Toast.makeText(
                                Category_Browser.this,
                                getResources().getString(
                                        R.string.toast_duplicate_category),
                                Toast.LENGTH_SHORT).show();
                      }
                    }
                  }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                  }
                });

        builder.show();
      }
    });
  }

  @Override
  protected void onDestroy() {
    dbHelper.close();
    super.onDestroy();
  }
}
