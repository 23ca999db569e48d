/*
 * Click handler shared by ImportExportView's buttons. It looks up the clicked view in the
 * activity's targetActivities map and starts the mapped activity. For the two CSV export buttons,
 * which both map to PurchaseView, it adds a "type" extra of "example" or "purchase". A view with
 * no entry in the map does nothing.
 */
package com.valvavik.pss;

import android.content.Intent;
import android.view.View;

final class ImportExportClickListener implements View.OnClickListener {
    final ImportExportView importExportView;

    ImportExportClickListener(ImportExportView importExportView) {
        this.importExportView = importExportView;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        Class<?> targetActivity = importExportView.targetActivities.get(v);
        if (targetActivity != null) {
            intent.setClass(importExportView, targetActivity);
            switch (v.getId()) {
                case R.id.export_csv_example:
                    {
                        intent.putExtra("type", "example");
                        break;
                    }

                case R.id.export_csv_btn:
                    {
                        intent.putExtra("type", "purchase");
                        break;
                    }

                default:
                    break;
            }
            importExportView.startActivity(intent);
        }
    }
}
