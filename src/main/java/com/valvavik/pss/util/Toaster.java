package com.valvavik.pss.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavik.pss.R;

public final class Toaster {

    /**
     * Shows the message in the custom toast_layout view. The layout must contain a TextView with
     * id text.
     */
    public static void showToast(Context context, String message) {
        // Create layout inflater object to inflate the toast layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom toast layout
        View toastRoot = inflater.inflate(R.layout.toast_layout, null);

        TextView toastText = (TextView) toastRoot.findViewById(R.id.text);

        Toast toast = new Toast(context);

        toastText.setText(message);
        // CLIP_VERTICAL is added to the toast's own gravity and offsets, so the toast keeps its
        // usual placement.
        toast.setGravity(toast.getGravity() | Gravity.CLIP_VERTICAL, toast.getXOffset(), toast.getYOffset());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }

}
