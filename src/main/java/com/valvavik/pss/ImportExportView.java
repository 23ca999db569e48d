/*
 * Shows buttons for database and CSV import and export, inventory and sales export, and data
 * clearing. Each button is mapped in targetActivities to the activity it opens and gets an
 * ImportExportClickListener. Without write access to external storage, every button except clear
 * data starts disabled. The permission is then requested either at once or through a dialog whose
 * OK runs PermissionRetryListener. onRequestPermissionsResult re-enables those buttons when the
 * request with permissionRequestCode is granted.
 */
package com.valvavik.pss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.Toast;

import com.valvavik.pss.io.input.CSVView;
import com.valvavik.pss.io.input.DBView;
import com.valvavik.pss.io.output.InventoryView;
import com.valvavik.pss.io.output.PurchaseView;
import com.valvavik.pss.io.output.SalesView;

import java.util.HashMap;
import java.util.Map;

public class ImportExportView extends Activity {
	Button importDbButton;
	Button exportDbButton;
	Button importCsvButton;
	Button exportCsvButton;
	Button clearDataButton;
	Button exportCsvExample;
	Button exportInventoryButton;
	Button exportSalesButton;    
	/**
	 * Shared with PermissionRetryListener so that both requests are recognised in
	 * onRequestPermissionsResult. As a final int with a constant value, it can serve as a case
	 * label there.
	 */
	final int permissionRequestCode = 123;

	/**
	 * Keyed by the button objects, so the click listener can look up the clicked view directly.
	 * Both CSV export buttons open PurchaseView and are told apart by a type extra.
	 */
	Map<Button, Class<?>> targetActivities = new HashMap<Button, Class<?>>();

	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importexport);
		extras = getIntent().getExtras();
		importDbButton = (Button) findViewById(R.id.import_db_btn);
		exportDbButton = (Button) findViewById(R.id.export_db_btn);
		importCsvButton = (Button) findViewById(R.id.import_csv_btn);
		exportCsvButton = (Button) findViewById(R.id.export_csv_btn);      
		exportCsvExample = (Button) findViewById(R.id.export_csv_example);
		exportInventoryButton = (Button) findViewById(R.id.export_inventory_btn);
		exportSalesButton = (Button) findViewById(R.id.export_sales_btn);
		clearDataButton = (Button) findViewById(R.id.clear_data);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			importDbButton.setEnabled(false);
			exportDbButton.setEnabled(false);
			importCsvButton.setEnabled(false);
			exportCsvButton.setEnabled(false);
			exportCsvExample.setEnabled(false);
			exportInventoryButton.setEnabled(false);
			exportSalesButton.setEnabled(false);

			// When no rationale is due, the dialog offers a retry; otherwise the permission is
			// asked for straight away.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionRetryListener retryListener = new PermissionRetryListener(this);
				new AlertDialog.Builder(this)
				.setMessage("You need to allow access to Camera")
				.setPositiveButton("OK", retryListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}

		targetActivities.put(importDbButton, DBView.class);
		// Import and export each have a class named DBView, so the export one is written out in
		// full.
		targetActivities.put(exportDbButton, com.valvavik.pss.io.output.DBView.class);
		targetActivities.put(importCsvButton, CSVView.class);
		targetActivities.put(exportCsvButton, PurchaseView.class);
		targetActivities.put(exportCsvExample, PurchaseView.class);
		targetActivities.put(exportInventoryButton, InventoryView.class);
		targetActivities.put(exportSalesButton, SalesView.class);
		targetActivities.put(clearDataButton,ClearDataActivity.class);

		// Only buttons in the map get a listener, each its own instance holding this activity.
		for (Button theButton : targetActivities.keySet()) {
			theButton.setOnClickListener(new ImportExportClickListener(this));
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case permissionRequestCode: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				importDbButton.setEnabled(true);
				exportDbButton.setEnabled(true);
				importCsvButton.setEnabled(true);
				exportCsvButton.setEnabled(true);
				exportCsvExample.setEnabled(true);
				exportInventoryButton.setEnabled(true);
				exportSalesButton.setEnabled(true);

			} else {
				// On denial or cancellation the buttons stay disabled until a later grant.
				Toast.makeText(this, "Read Contact Denied", Toast.LENGTH_SHORT).show();
			}
		}
		break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
	}
}
