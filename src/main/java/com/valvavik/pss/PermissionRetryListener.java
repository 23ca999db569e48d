/*
 * Dialog OK handler that asks again for write access to external storage for ImportExportView,
 * using that activity's permissionRequestCode so its onRequestPermissionsResult handles the
 * answer.
 */
package com.valvavik.pss;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionRetryListener implements DialogInterface.OnClickListener {
    final ImportExportView importExportView;

    PermissionRetryListener(ImportExportView importExportView) {
        this.importExportView = importExportView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(
                importExportView,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                importExportView.permissionRequestCode);
    }
}
