/*
 * Shows one route and its points. onCreate reads the local and external route ids and the route
 * type from the intent, loads the route and its points, fills a header with the route's plan data
 * and inflates one row per point. Tapping a row opens PackagesListActivity for that point. Tapping
 * the status area of a point with no real stop opens the status popup through
 * PoiStatusClickListener, which uses the grouped status lists built by prepareListData. A
 * broadcast receiver on the app action recreates the screen on redrawRoutesPoi and hides the
 * spinner on hideProgressPoi; it is registered in onCreate and unregistered in onDestroy.
 */
package com.selvitro.nova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.dao.StatusDataSource;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;
import com.selvitro.nova.sql.models.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PoiListActivity extends AppCompatActivity {
    /**
     * Replaced by PoiStatusClickListener each time the status popup opens.
     */
    ExpandableListAdapter listAdapter;
    /**
     * Group names in first-seen order; each name keys listDataChild and listDataChildId, whose
     * lists hold status names and status values at matching indexes.
     */
    List<String> listDataHeader = new ArrayList<>();
    HashMap<String, List<String>> listDataChild = new HashMap<>();
    HashMap<String, List<String>> listDataChildId = new HashMap<>();
    public View mProgressView;
    String route_external_id =  "";
    /**
     * Overwritten in onCreate by the intent extra, which is null when the extra is absent.
     */
    String route_type = "NORMAL";

    /**
     * Filled from the imsi setting in onCreate.
     */
    String imsi = "";

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contexta, Intent intent) {
            String typ = intent.getStringExtra("typ");
            Log.e("brocast recv", "poi list typ " + typ);
            // Every broadcast on this action needs a typ extra, since typ is compared here without
            // a null check.
            if(typ.equals("redrawRoutesPoi"))
            {
                // recreate rebuilds the activity, so onCreate reloads the route, points and
                // statuses from the database.
                PoiListActivity.this.recreate();
            }
            if(typ.equals("hideProgressPoi"))
            {
                showProgress2(false);
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    /**
     * Called by PoiStatusConfirmListener before it sends a status change; returns true only when
     * an active network is reported and it is connected.
     */
    final boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();

        final String route_id_local= intent.getStringExtra("route_id_local");
        route_external_id= intent.getStringExtra("route_external_id");
        route_type= intent.getStringExtra("route_type");

        setContentView(R.layout.activity_poi_list);

        SettingsDataSource sd = new SettingsDataSource(PoiListActivity.this.getBaseContext());
        sd.open();
        Settings username = sd.getByName("username");
        Settings car_name = sd.getByName("car_name");
        sd.close();

        // These lines need settings rows named username and car_name to exist, since both are
        // dereferenced.
        Log.e("username ",username.getValue());
        Log.e("car_name ",car_name.getValue());

        Window window = PoiListActivity.this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        RoutesDataSource rds = new RoutesDataSource(this.getBaseContext());
        rds.open();
        // The route's point order string is handed to getByRoute together with the local route id
        // to load the points.
        Routes main_route = rds.getByExternalId(route_external_id, route_type);
        String poid_ids = main_route.getPoi_order();
        RoutePointDataSource rpds = new RoutePointDataSource(PoiListActivity.this.getBaseContext());
        rpds.open();
        List<RoutePoint> pois_list = rpds.getByRoute(route_id_local, poid_ids);
        rpds.close();

        TextView plan_czas = (TextView)findViewById(R.id.nrtrasy3);
        TextView data_otrzymania = (TextView)findViewById(R.id.nrtrasy5);
        TextView ostatni_status = (TextView)findViewById(R.id.nrtrasy4);
        TextView plan_odleglosc = (TextView)findViewById(R.id.nrtrasy2);
        TextView ilosc_punktow = (TextView)findViewById(R.id.nrtrasy1);

        Log.e("string","plan czas "+ main_route.getRoute_time());

        plan_czas.setText("Planowany czas realizacji: "+main_route.getRoute_time());
        data_otrzymania.setText("Data otrzymania: "+main_route.getStart_date());
        ostatni_status.setText("Ostatnio wysłany status: "+main_route.getStatus());
        plan_odleglosc.setText("Planowana odległość: "+main_route.getRoute_km());
        // The point count is the size of the loaded list, not a stored route field.
        ilosc_punktow.setText("Ilość punktów na trasie: "+pois_list.size());

        rds.close();

        Intent inte = new Intent();
        inte.setAction("com.callfreedom.novaapp");
        // Tells listeners on the app action that this screen is built; the receiver in this class
        // reacts only to hideProgressPoi and redrawRoutesPoi.
        inte.putExtra("typ","hideProgress");
        PoiListActivity.this.sendBroadcast(inte);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.callfreedom.novaapp");
        // Registered with a broadcast permission, so only senders that hold
        // Manifest.permission.BROADCAST reach this receiver.
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);


        // The settings source closed above is reopened for one more read, and an imsi row must
        // exist for im.getValue() below.
        sd.open();
        Settings im = sd.getByName("imsi");
        sd.close();
        imsi = im.getValue();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(main_route.getRoute_name());

        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent srvIntent = new Intent(PoiListActivity.this.getBaseContext(), ChatActivity.class);
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PoiListActivity.this.getBaseContext().startActivity(srvIntent);
            }
        });
        ArrayList<String> Status_list = new ArrayList<String>();
        ArrayList<String> Status_list_id = new ArrayList<String>();
        StatusDataSource statda = new StatusDataSource(PoiListActivity.this.getBaseContext());
        statda.open();
        for (Status st : statda.getAll(""))
        {
            Status_list.add(st.getName());
            Status_list_id.add(st.getValue());
        }
        statda.close();
        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_poi_cont);

        // Must run before any status popup can open, since the popup adapter reads the lists it
        // fills.
        prepareListData();
        Integer numer = 1;
        for (final RoutePoint poi : pois_list)
        {
            View view2 = getLayoutInflater().inflate(R.layout.poi_list_element, mainLayout, false);
            TextView name = (TextView) view2.findViewById(R.id.textView3);
            TextView status = (TextView) view2.findViewById(R.id.textView8);
            TextView dzien = (TextView) view2.findViewById(R.id.textView12);
            TextView czas = (TextView) view2.findViewById(R.id.textView13);
            TextView km = (TextView) view2.findViewById(R.id.textView11);
            TextView wyjazd = (TextView) view2.findViewById(R.id.textView7);
            TextView numer_na_trasie = (TextView) view2.findViewById(R.id.textView35aaa);
            numer_na_trasie.setText(""+numer);
            // Incremented before the km check, so the first point is tested with numer equal to 2
            // and shows 0 km, while the second shows its own km value.
            numer ++;
            // Planned times are split on a space: tmp[0] becomes the day text, and tmp[1], when
            // present, is cut to its first five characters, so 08:30:00 gives 08:30. The time part
            // must be at least five characters long.
            String tmp[] = poi.getPlanned_arrival().split(" ");
            String tmp1[] = poi.getPlanned_departure().split(" ");
                name.setText(poi.getPoint_name());
                // the first point on the route has no distance
                if(numer == 2)
                    km.setText("0" +" km");
                else
                km.setText(poi.getKm() + " km");
                czas.setText(poi.getStop_time());
                // The status source is opened and closed around one lookup per point; a value with
                // no matching status leaves the row's status text as the layout has it.
                statda.open();
                Status stat_tmp = statda.getByValue(poi.getStatus());
                statda.close();
                if(stat_tmp !=null)
                    status.setText(stat_tmp.getName());
                // arrival window: hh:mm of planned arrival and departure
                String dowoz = "Przyjazd ";
                dowoz += "Od ";
                if(tmp.length>1)
                dowoz += tmp[1].substring(0,5);
                else
                dowoz += "-";
                dowoz += " Do ";
                if(tmp1.length>1)
                dowoz += ""+tmp1[1].substring(0,5);
                else
                dowoz += "-";
                // For example, an arrival with time 08:30:00 and a departure with no space give
                // the text Przyjazd Od 08:30 Do -.
                wyjazd.setText(dowoz);

                dzien.setText(tmp[0]);
            mainLayout.addView(view2);
            // The whole row opens the packages screen; poi is final, so each listener keeps its
            // own point.
            LinearLayout waitingjob = (LinearLayout) view2.findViewById(R.id.parentla);
            waitingjob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner shown here is hidden by the hideProgressPoi broadcast that
                    // PackagesListActivity sends at the end of its onCreate.
                    showProgress2(true);
                    Intent srvIntent = new Intent(PoiListActivity.this.getBaseContext(), PackagesListActivity.class);

                    srvIntent.putExtra("poi_id_local", "" + poi.getId());
                    srvIntent.putExtra("poi_id_external", "" + poi.getExternal_id());

                    srvIntent.putExtra("route_id_local", route_id_local);
                    srvIntent.putExtra("route_external_id", route_external_id);
                    // The activity is started from the base context rather than from the activity,
                    // which is why FLAG_ACTIVITY_NEW_TASK is added.
                    srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PoiListActivity.this.getBaseContext().startActivity(srvIntent);
                }
            });

            LinearLayout layout = (LinearLayout) view2.findViewById(R.id.layoutstatus);
            // Only points with no real stop get a status listener, and finished points ignore taps
            // on their status area. The listener checks this again on each click, since the stop
            // can be set after the list is built.
            if(poi.getReal_stop().equals(""))
            {
                // statda and rds are handed over already closed; the listener and its confirm step
                // reopen them around each use.
                layout.setOnClickListener(new PoiStatusClickListener(PoiListActivity.this, poi, status, statda, rds, route_id_local, layout));
            }
        }
    }

    // Groups the statuses by their group name for the expandable status list
    private void prepareListData() {
        StatusDataSource statda = new StatusDataSource(this.getBaseContext());
        statda.open();
        // One query feeds both passes: first collecting the distinct groups, then filtering by
        // group. For example, statuses (A,x), (B,y), (A,z) as (group, name) give headers A and B,
        // with A mapped to [x, z] and B to [y].
        final List<Status> all_status = statda.getAll("");

        ArrayList<String> statu_gr = new ArrayList<String>();
        for (Status st : all_status)
        {
            if(!statu_gr.contains(st.getGrupa()))
            statu_gr.add(st.getGrupa());
        }

        statda.close();
        for (String grupa: statu_gr)
        {
            // Headers are appended to the field lists, which start empty; onCreate calls this
            // method once per activity instance.
            listDataHeader.add(grupa);
            final List<String> tmp_list = new ArrayList<>();
            final List<String> tmp_listid = new ArrayList<>();
            for (Status st : all_status)
            {
                if(st.getGrupa().equals(grupa))
                {
                    tmp_list.add(st.getName());
                    tmp_listid.add(st.getValue());
                }
            }
            listDataChildId.put(grupa, tmp_listid);
            listDataChild.put(grupa, tmp_list);
        }
    }
    /**
     * Looks the progress view up on each call, so login_progressooo must exist in the current
     * layout; it is called from the receiver and from the row click.
     */
    public void showProgress2(final Boolean show) {
        Log.e("showProgress2", "showProgress2 " + show);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mProgressView = findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        else {

            mProgressView = findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
