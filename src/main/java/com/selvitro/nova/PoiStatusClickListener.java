/*
 * Opens the status picker for one route point. On a click it reads the point again from the
 * database and, only if the point has no real stop yet, shows a full-screen popup with an
 * expandable list of status groups built from the activity's prepared lists. A child click goes to
 * PoiChildClickListener, which asks for confirmation and hands off to PoiStatusConfirmListener,
 * while the cancel button uses PopupDismissListener. Those listeners later read the data sources
 * and views kept here through their owner field.
 */
package com.selvitro.nova;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.StatusDataSource;
import com.selvitro.nova.sql.models.RoutePoint;

class PoiStatusClickListener implements View.OnClickListener {
    final PoiListActivity activity;
    final TextView statusView;
    final RoutePoint poi;
    final StatusDataSource statusDataSource;
    final RoutesDataSource routesDataSource;
    final String routeIdLocal;
    final LinearLayout btnOpenPopup;

    PoiStatusClickListener(PoiListActivity activity, RoutePoint poi, TextView statusView, StatusDataSource statusDataSource, RoutesDataSource routesDataSource, String routeIdLocal, LinearLayout btnOpenPopup) {
        this.activity = activity;
        this.statusView = statusView;
        this.poi = poi;
        this.statusDataSource = statusDataSource;
        this.routesDataSource = routesDataSource;
        this.routeIdLocal = routeIdLocal;
        this.btnOpenPopup = btnOpenPopup;
    }

    @Override
    public void onClick(View clickedView) {
        final RoutePointDataSource rpds = new RoutePointDataSource(activity.getBaseContext());
        rpds.open();
        // A fresh read by inner id means a stop set since the row was built is seen here; this
        // snapshot is also what the confirm step checks for start and stop.
        RoutePoint poi_tmp = rpds.getByInnerId(""+poi.getId());
        rpds.close();
        // the status can only be changed while the point is not finished
        if(poi_tmp.getReal_stop().equals("")) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View popupView = inflater.inflate(R.layout.popup_status, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            final Button btnDismiss = (Button) popupView.findViewById(R.id.cancelbtutton);
            ExpandableListView expListView = (ExpandableListView) popupView.findViewById(R.id.lvExp);
            // A new adapter is built on each click, over the lists that prepareListData filled
            // once and the activity stores for reuse.
            activity.listAdapter = new ExpandableListAdapter(activity.getBaseContext(), activity.listDataHeader, activity.listDataChild, activity.listDataChildId);

            expListView.setAdapter(activity.listAdapter);
            // rpds is already closed here; the confirm listener opens it before it writes.
            expListView.setOnChildClickListener(new PoiChildClickListener(this, rpds, poi_tmp, popupWindow));
            btnDismiss.setOnClickListener(new PopupDismissListener(this, popupWindow));
            popupWindow.showAsDropDown(btnOpenPopup, 50, -30);
        }
    }
}
