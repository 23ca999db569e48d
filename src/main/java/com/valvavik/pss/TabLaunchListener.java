/*
 * Click handler that starts TabView from the MyPOS activity it holds, leaving MyPOS in place.
 */
package com.valvavik.pss;

import android.content.Intent;
import android.view.View;

final class TabLaunchListener implements View.OnClickListener {
    final MyPOS myPos;

    TabLaunchListener(MyPOS myPos) {
        this.myPos = myPos;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(myPos, TabView.class);
        myPos.startActivity(intent);
    }
}
