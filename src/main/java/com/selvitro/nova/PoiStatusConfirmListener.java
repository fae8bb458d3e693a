/*
 * Applies a confirmed status choice to one route point. With a network it broadcasts a
 * changePoiStatus request, updates the row's status text, records real start and stop times
 * according to the status type and stores the status. It then recomputes the route status from all
 * the route's points and broadcasts redrawRoutes; without a network it shows a connection toast.
 * The popup is dismissed in both cases, and the activity, point and data sources are reached
 * through owner.owner.
 */
package com.selvitro.nova;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class PoiStatusConfirmListener implements DialogInterface.OnClickListener {
    final PoiChildClickListener owner;
    final View view;

    PoiStatusConfirmListener(PoiChildClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        if (owner.owner.activity.isNetworkAvailable()) {
            // In the clicked child row, listid holds the status value and lblListItem holds its
            // name.
            final TextView txtListChild = (TextView) view.findViewById(R.id.listid);
            final TextView lblListItem = (TextView) view.findViewById(R.id.lblListItem);

            Intent intent2 = new Intent();
            intent2.setAction("com.callfreedom.servicenovaapp.rec");
            intent2.putExtra("keyvalue", "changePoiStatus");
            intent2.putExtra("route_id", owner.owner.activity.route_external_id);
            intent2.putExtra("poi_id", ""+ owner.owner.poi.getExternal_id());
            intent2.putExtra("status_id", ""+txtListChild.getText());
            intent2.putExtra("route_type", owner.owner.activity.route_type);
            intent2.putExtra("poi_number", ""+ owner.owner.poi.getPoint_number());
            owner.owner.activity.sendBroadcast(intent2);

            owner.owner.statusView.setText(lblListItem.getText());
            owner.owner.statusDataSource.open();
            // selected_stat is used below without a null check, so the chosen value must exist in
            // the status table.
            Status selected_stat = owner.owner.statusDataSource.getByValue((String) txtListChild.getText());
            owner.owner.statusDataSource.close();
            Date cDate = new Date();
            // This is the same yyyy-MM-dd HH:mm:ss layout that PoiListActivity splits on the space
            // for its day and hh:mm display.
            String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
            owner.rpds.open();
            // type "1" sets start, then stop; type "2" closes the point at once
            if(selected_stat.getTypes().equals("1"))
            {
                // poiTmp is the snapshot read when the popup opened. With type 1, the first
                // confirm sets only the start and a later one sets the stop; for example, an empty
                // start and stop give a set start and a still-empty stop.
                if(owner.poiTmp.getReal_start().equals(""))
                {
                    owner.rpds.setRealStart( "" + owner.owner.poi.getId(), fDate);
                } else
                if(owner.poiTmp.getReal_stop().equals(""))
                {
                    owner.rpds.setRealStop( "" + owner.owner.poi.getId(), fDate);
                }
            } else
            if(selected_stat.getTypes().equals("2"))
            {
                if(owner.poiTmp.getReal_start().equals(""))
                {
                    owner.rpds.setRealStart( "" + owner.owner.poi.getId(), fDate);
                }
                if(owner.poiTmp.getReal_stop().equals(""))
                {
                    owner.rpds.setRealStop( "" + owner.owner.poi.getId(), fDate);
                }
            }
            // Every chosen status is stored whatever its type; types other than 1 and 2 change no
            // times.
            owner.rpds.setStatus( "" + owner.owner.poi.getId(), selected_stat.getValue());

            owner.owner.routesDataSource.open();
            Routes main_route = owner.owner.routesDataSource.getByExternalId(owner.owner.activity.route_external_id, owner.owner.activity.route_type);
            String poid_ids = main_route.getPoi_order();
            owner.owner.routesDataSource.close();

            // The list is reloaded after the writes above, so a point stopped just now counts as
            // stopped.
            List<RoutePoint> pois_list_tmp = owner.rpds.getByRoute(owner.owner.routeIdLocal, poid_ids);
            owner.rpds.close();

            String status_name = "Zakończono";

            // the route stays in progress while any point is not stopped
            for (RoutePoint poi_t : pois_list_tmp)
            {
                // For example, three points with two stopped and one not give W realizacji, while
                // all three stopped keep Zakończono.
                if(poi_t.getReal_stop().equals(""))
                {
                    status_name = "W realizacji";
                }
            }
            owner.owner.routesDataSource.open();
            owner.owner.routesDataSource.updateStatus(owner.owner.routeIdLocal, status_name);
            owner.owner.routesDataSource.close();

            // intent2 is reused, so this second broadcast still carries the changePoiStatus extras
            // along with typ.
            intent2.setAction("com.callfreedom.novaapp");
            intent2.putExtra("typ","redrawRoutes");
            owner.owner.activity.sendBroadcast(intent2);

        } else {
            Toast.makeText(owner.owner.activity.getApplicationContext(), "Błąd połączenia z internetem.", Toast.LENGTH_SHORT).show();
        }
        owner.popupWindow.dismiss();
    }
}
