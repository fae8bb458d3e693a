/*
 * Handles a tap on a status in the popup's expandable list by asking for confirmation in an
 * AlertDialog that quotes the tapped label. Only the positive button continues, through
 * PoiStatusConfirmListener, which reads the data source, point snapshot and popup kept here. The
 * negative button just closes the dialog and leaves the popup open.
 */
package com.selvitro.nova;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.models.RoutePoint;

class PoiChildClickListener implements ExpandableListView.OnChildClickListener {
    final PoiStatusClickListener owner;
    final RoutePointDataSource rpds;
    final RoutePoint poiTmp;
    final PopupWindow popupWindow;

    PoiChildClickListener(PoiStatusClickListener owner, RoutePointDataSource rpds, RoutePoint poiTmp, PopupWindow popupWindow) {
        this.owner = owner;
        this.rpds = rpds;
        this.poiTmp = poiTmp;
        this.popupWindow = popupWindow;
    }

    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        final TextView lblListItem = (TextView) view.findViewById(R.id.lblListItem);
        new AlertDialog.Builder(owner.activity)
                .setTitle("Zmienic status?")
                .setMessage("Czy napewno chcesz zmienić status na '" + lblListItem.getText() + "' ?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new PoiStatusConfirmListener(this, view)).create().show();
        // Returning false reports the child click as not handled.
        return false;
    }
}
