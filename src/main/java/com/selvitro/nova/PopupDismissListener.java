/*
 * Closes the status popup when its cancel button is tapped, leaving the point's status unchanged.
 */
package com.selvitro.nova;

import android.view.View;
import android.widget.PopupWindow;

class PopupDismissListener implements View.OnClickListener {
    final PoiStatusClickListener owner;
    final PopupWindow popupWindow;

    PopupDismissListener(PoiStatusClickListener owner, PopupWindow popupWindow) {
        this.owner = owner;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
    }
}
