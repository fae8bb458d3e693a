/*
 * Shows the routes stored for the device's "imsi" setting as a list of inflated rows, under counts
 * of routes received and finished today and overall. onCreate reads the imsi value and registers a
 * broadcast receiver on "com.callfreedom.novaapp". It then fills the layout from RoutesDataSource;
 * tapping a row opens PoiListActivity with the route's local id, type and external id. While the
 * activity lives, broadcasts with a "typ" extra can append one new route row, rebuild the whole
 * screen through recreate, or hide the progress view that a row tap shows. The receiver registered
 * in onCreate is unregistered in onDestroy.
 */
package com.selvitro.nova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.dao.StatusDataSource;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;
import com.selvitro.nova.sql.models.Status;

import java.util.ArrayList;
import java.util.List;

public class RouteListActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the "imsi" setting and passed to every route count and list query, so
     * it must be filled before those queries run.
     */
    String imsi = "";
    /**
     * Dispatches on the "typ" extra with three independent if checks, so a value matching none of
     * them is ignored; each broadcast is expected to carry "typ", since its value is used without
     * a null check.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context ctx, Intent intent) {

            String typ =  intent.getStringExtra("typ");

            Log.e("brocast recv", "route list typ "+typ);
            if (typ.equals("newRouteShow")) {

                String external =  intent.getStringExtra("jobid");
                Log.e("brocast recv", "new rute "+external);

                // Finds the route whose external id is the broadcast "jobid" among "NORMAL"
                // routes; the data source is closed before the null check, so it is released on
                // both paths.
                RoutesDataSource rdsds = new RoutesDataSource(RouteListActivity.super.getBaseContext());
                rdsds.open();

               final Routes newroute   = rdsds.getByExternalId(external,"NORMAL");

                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_route_cont);

                rdsds.close();
                // No matching route means no row is added.
                if (newroute == null) {
                    return;
                }
                // The empty-list placeholder added in onCreate holds textView15; its parent
                // container is removed so the new row does not sit beside the empty-list text.
                View empty = mainLayout.findViewById(R.id.textView15);
                if (empty != null) {
                    mainLayout.removeView((View) empty.getParent());
                }

                // Inflating with attachToRoot false takes layout params from mainLayout, and the
                // explicit addView appends the row after any existing ones.
                View view = getLayoutInflater().inflate(R.layout.route_list_element, mainLayout,false);
                mainLayout.addView(view);

                LinearLayout waitingjob       = (LinearLayout) view.findViewById(R.id.layoutinfo);
                TextView name                = (TextView) view.findViewById(R.id.textView3);
                TextView status              = (TextView) view.findViewById(R.id.textView8);

                TextView dzien               = (TextView) view.findViewById(R.id.textView12);
                TextView view1               = (TextView) view.findViewById(R.id.textView13);
                TextView km                  = (TextView) view.findViewById(R.id.textView11);
                TextView ilosc_punk          = (TextView) view.findViewById(R.id.textView7);



                // Shows only the text before the first space of the start date, e.g. a value "D T"
                // gives "D"; a value with no space is shown whole.
                dzien.setText(newroute.getStart_date().split(" ")[0]);
                km.setText(newroute.getRoute_km()+" km");

                status.setText(newroute.getStatus());
                ilosc_punk.setText(""+newroute.getAmount_points()+" Punktów na trasie");
                name.setText( newroute.getRoute_name() );


                // Unlike rows built in onCreate, this listener sits on the layoutinfo view and
                // starts PoiListActivity without showing the progress view.
                waitingjob.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from the
                        // base context rather than from the activity itself; id and type are sent
                        // as strings by concatenating with "".
                        Intent srvIntent = new Intent(  RouteListActivity .super.getBaseContext(), PoiListActivity.class);
                        srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        srvIntent.putExtra("route_id_local", "" + newroute.getId());
                        srvIntent.putExtra("route_type", newroute.getRoute_type()+"");
                        srvIntent.putExtra("route_external_id", newroute.getExternal_id());
                        RouteListActivity.super.getBaseContext().startActivity(srvIntent);
                    }
                });
            }

            // recreate runs onDestroy and onCreate again, so every row and count is reloaded from
            // the database.
            if (typ.equals("redrawRoutes")) {
                recreate();
            }

            // Hides the progress view shown when a row was tapped in onCreate's list.
            if (typ.equals("hideProgress")) {
                showProgress2(false);
            }

        }
    };




    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate, so broadcasts stop reaching this instance once
        // it is destroyed.
        unregisterReceiver(receiver);

        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read first because imsi filters every route query below; the "imsi" setting
        // must exist, as its value is read without a null check.
        SettingsDataSource sd =  new SettingsDataSource(RouteListActivity.super.getBaseContext());
        sd.open();
        final Settings im = sd.getByName("imsi");
        sd.close();
        imsi = im.getValue();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.callfreedom.novaapp");
        // Only senders holding the app's Manifest.permission.BROADCAST permission reach this
        // receiver.
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);


        setContentView(R.layout.new_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Aktywne trasy");
        setSupportActionBar(toolbar);

        Window window = this.getWindow();
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }


        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_route_cont);

        ArrayList<String> Status_list = new ArrayList<String>();

        StatusDataSource statda = new StatusDataSource(super.getBaseContext());
        statda.open();

        for(Status st: statda.getAll(""))
        {
            Log.e("add status ","name "+" = "+st.getName());
            Status_list.add(st.getName());
        }

        statda.close();


        RoutesDataSource rds        = new RoutesDataSource(super.getBaseContext());
        rds.open();

        // Counts for this imsi: routes received today, finished today, received overall and
        // finished overall, each concatenated into its label below.
        Integer today_routes_all    = rds.getTodayRoutesCount(imsi);
        Integer today_routes_finis  = rds.getTodayRoutesFinnCount(imsi);
        Integer all_routes          = rds.getAllRouteCount(imsi);
        Integer all_finis           = rds.getFinRouteCount(imsi);


        TextView today_t = (TextView)   findViewById(R.id.textView10);
        TextView today_f = (TextView)   findViewById(R.id.textView12);
        TextView all     = (TextView)   findViewById(R.id.textView132);
        TextView all_f   = (TextView)   findViewById(R.id.textView11);


        today_t.setText("Dziś otrzymanych tras: "+today_routes_all);
        today_f.setText("Dziś zakończonych tras: "+today_routes_finis);

        all.setText("Łącznie otrzymanych tras: "+ all_routes);
        all_f.setText("Łącznie zakończonych tras: "+ all_finis);

        // Routes are read before rds is closed; each becomes one row, appended in the order the
        // list returns.
        List<Routes> jobs_list =  rds.getByDay("",imsi);
        rds.close();
        for(final Routes zlecenie: jobs_list ) {
            final View view = getLayoutInflater().inflate(R.layout.route_list_element, mainLayout,false);
            mainLayout.addView(view);

            // Here the click target is the row's parentla container.
            LinearLayout waitingjob       = (LinearLayout) view.findViewById(R.id.parentla);
            TextView name                = (TextView) view.findViewById(R.id.textView3);
            TextView status              = (TextView) view.findViewById(R.id.textView8);

            TextView dzien               = (TextView) view.findViewById(R.id.textView12);
            TextView view1               = (TextView) view.findViewById(R.id.textView13);
            TextView km                  = (TextView) view.findViewById(R.id.textView11);
            TextView ilosc_punk          = (TextView) view.findViewById(R.id.textView7);



            dzien.setText(zlecenie.getStart_date().split(" ")[0]);
            km.setText(zlecenie.getRoute_km()+" km");
            status.setText(zlecenie.getStatus());
            ilosc_punk.setText(""+zlecenie.getAmount_points()+" Punktów na trasie");
            name.setText( zlecenie.getRoute_name() );
            waitingjob.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress view stays visible until a "hideProgress" broadcast arrives or
                    // the activity is recreated.
                    showProgress2(true);

                    Intent srvIntent = new Intent(  RouteListActivity .super.getBaseContext(), PoiListActivity.class);
                    srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    srvIntent.putExtra("route_id_local", "" + zlecenie.getId());
                    srvIntent.putExtra("route_type", zlecenie.getRoute_type()+"");
                    srvIntent.putExtra("route_external_id", zlecenie.getExternal_id());
                    RouteListActivity.super.getBaseContext().startActivity(srvIntent);
                }
            });

        }

        // With no routes a placeholder row is shown instead; the receiver removes it through its
        // textView15 child when a new route arrives.
        if (jobs_list.size() == 0) {
            final View view = getLayoutInflater().inflate(R.layout.empty_list, mainLayout, false);
            TextView typ = (TextView)view.findViewById(R.id.textView15);
            typ.setText("Lista tras jest pusta");
            mainLayout.addView(view);
        }
    }



    /**
     * Holds the progress view found by the latest showProgress2 call.
     */
    public View mProgressView;
    /**
     * Looks the progress view up again on every call and switches it between VISIBLE and GONE, so
     * when hidden it also takes no layout space; both version branches do the same.
     */
    public void showProgress2(final Boolean show) {
        Log.e("showProgress2", "showProgress2 "+show);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            mProgressView  = findViewById(R.id.login_progressooo);
            mProgressView .invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {

            mProgressView  = findViewById(R.id.login_progressooo);
            mProgressView .invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

        }
    }

}
