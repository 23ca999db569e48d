/*
 * Button click handler that finishes the MyPOS activity it holds and then ends the whole process.
 */
package com.valvavik.pss;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
    final MyPOS myPos;

    ExitClickListener(MyPOS myPos) {
        this.myPos = myPos;
    }

    @Override
    public final void onClick(View v) {
        myPos.finish();
        System.exit(0);
    }
}
