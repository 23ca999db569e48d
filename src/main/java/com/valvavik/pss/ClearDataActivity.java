/*
 * Lets the user choose which of purchase, sales and category data to wipe, then passes the three
 * checkbox states to DbAdapter.clearData when Save is pressed. The database is opened in onCreate
 * and closed in onDestroy, so the Save listener relies on dbHelper staying open for the activity's
 * whole life. Checkbox listeners cascade checks only: checking a box can turn others on, but
 * unchecking one never turns others off.
 */
package com.valvavik.pss;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.view.View;

import com.valvavik.pss.database.DbAdapter;
import com.valvavik.pss.util.Toaster;

/*
 *  class description: make an activity which enable user to check so many
 *    sub-modules -- purchase list, sales list, category to clear
 * */

public class ClearDataActivity extends Activity {

  DbAdapter dbHelper;
  CheckBox purchaseCheckBox;
  CheckBox salesCheckBox;
  CheckBox categoryCheckBox;
  private Button saveButton;
  private Button cancelButton;

  /**
   * Called when the activity is first created. add necessary varies such as --add listener to save button --add listener
   * to cancel button
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.custom_dialog);

    // Open the database
    dbHelper = new DbAdapter(this);
    dbHelper.open();
    this.saveButton = (Button) findViewById(R.id.save);
    cancelButton = (Button) findViewById(R.id.cancel);
    purchaseCheckBox = (CheckBox) findViewById(R.id.clear_purchase);
    salesCheckBox = (CheckBox) findViewById(R.id.clear_sales);
    categoryCheckBox = (CheckBox) findViewById(R.id.clear_category);

    // Purchases and sales are tied, so checking either box also checks the other.
    purchaseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        if (purchaseCheckBox.isChecked())
          salesCheckBox.setChecked(true);
      }
    });
    salesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        if (salesCheckBox.isChecked())
          purchaseCheckBox.setChecked(true);
      }
    });
    // Checking category checks purchase and sales too; checking purchase then fires its own
    // listener, which checks sales again with no further effect.
    categoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (categoryCheckBox.isChecked()) {
          purchaseCheckBox.setChecked(true);
          salesCheckBox.setChecked(true);
        }
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Category alone is refused with a warning. The cascading listeners make this state
        // reachable only by checking category and then unchecking both purchase and sales.
        if (!(purchaseCheckBox.isChecked()) && !(salesCheckBox.isChecked()) && categoryCheckBox.isChecked()) {
          Toaster.showToast(ClearDataActivity.this,
                  getString(R.string.warning_clear_data));
        } else {
          // The activity closes only when clearData returns true; on false it stays open and shows
          // no message.
          if (dbHelper.clearData(purchaseCheckBox.isChecked(), salesCheckBox.isChecked(),
                  categoryCheckBox.isChecked())) {
            Toaster.showToast(ClearDataActivity.this, getString(R.string.success));
            finish();
          }
        }
      }

    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

  }

  @Override
  protected void onDestroy() {
    dbHelper.close();
    super.onDestroy();
  }

}
