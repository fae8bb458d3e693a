/*
 * Lists the routes stored for the device's saved "imsi" setting and lets the user open, accept or
 * reject each one. onCreate reads that setting first, then queries the routes for it and inflates
 * one row per route. Accept and reject both send a broadcast carrying the route's external id and
 * type. Reject also deletes the local row and rebuilds the screen. A receiver registered in
 * onCreate and removed in onDestroy rebuilds the screen when a broadcast with a recognised "typ"
 * arrives.
 */
package com.selvitro.nova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import java.text.DecimalFormat;
import java.util.List;

public class MarketActivity extends AppCompatActivity {

    /**
     * Static, so it keeps the view most recently found by showProgress2, whichever activity passed
     * it.
     */
    public static View mProgressView;
    /**
     * Set in onCreate from the settings table and used as the filter for the routes query.
     */
    public static String imsi = "";

    /**
     * Both recognised "typ" values call recreate(), which reruns onCreate so the list is read
     * again from the database. Any other value is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String typ = intent.getStringExtra("typ");
            if (typ.equals("redrawRoutes")) {
                recreate();
            }
            if (typ.equals("newRouteShow")) {
                recreate();
            }
        }
    };
    /**
     * Pairs with the registerReceiver call in onCreate. Because recreate() passes through
     * onDestroy and onCreate, each rebuild unregisters and then registers the receiver again.
     */
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();

    }

    /**
     * Looks up the progress view in the given activity and shows it for true or removes it from
     * layout (GONE) for false. Both branches run the same steps, so the SDK version makes no
     * difference.
     */
    public static void showProgress2(final Boolean onof, Activity tsk2) {
        Log.e("showProgress2","showProgress2 " +onof);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mProgressView  = tsk2.findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(onof ? View.VISIBLE : View.GONE);
        } else {
            mProgressView = tsk2.findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(onof ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        // The settings row is read before the routes because its value selects which routes are
        // loaded.
        SettingsDataSource sd = new SettingsDataSource(getBaseContext());
        sd.open();
        Settings setting = sd.getByName("imsi");
        sd.close();
        imsi = setting.getValue();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.list_conttt);
        LayoutInflater inflater = getLayoutInflater();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.callfreedom.novaapp");
        // The third argument means only senders holding this permission reach the receiver.
        registerReceiver(receiver, intentFilter, Manifest.permission.BROADCAST, null);

        RoutesDataSource rds = new RoutesDataSource(getBaseContext());;
        rds.open();
        final List<Routes> jobs_list = rds.getForMarket(imsi);
        rds.close();
        // With no routes, a single placeholder row is added instead, and the loop below adds
        // nothing.
        if (jobs_list.size() == 0) {
            View view2 = inflater.inflate(R.layout.empty_list, mainLayout, false);
            TextView typ = (TextView) view2.findViewById(R.id.textView15);
            typ.setText(R.string.pusta);
            mainLayout.addView(view2);
        }
        for (final Routes zlecenie : jobs_list) {
            View view = inflater.inflate(R.layout.market_list_element, mainLayout, false);
            mainLayout.addView(view);

            LinearLayout waitingjob = (LinearLayout) view.findViewById(R.id.parentla);
            TextView dzien = (TextView) view.findViewById(R.id.textView12);
            TextView view1 = (TextView) view.findViewById(R.id.textView13);
            TextView km = (TextView) view.findViewById(R.id.textView11);
            TextView ilosc_punk = (TextView) view.findViewById(R.id.textView7);
            TextView name = (TextView) view.findViewById(R.id.textView3);
            // Only the text before the first space is shown, so a value "X Y" displays as "X".
            dzien.setText(zlecenie.getStart_date().split(" ")[0]);
            // The pattern always gives two decimals and needs no integer digit, so 12.5 becomes
            // "12.50" and 0 becomes ".00".
            DecimalFormat f = new DecimalFormat("##.00");
            double km_il = 0;
            // The literal text "null" and any value that fails to parse both leave the distance at
            // 0.
            if (!zlecenie.getRoute_km().equals("null")) {
             try{
                 km_il = Double.parseDouble(zlecenie.getRoute_km());
             }catch (Exception e) {}
            }

            km.setText(f.format(km_il) + " " + "km");
            ilosc_punk.setText(zlecenie.getAmount_points()+getString(R.string.ptk_trasa));
            name.setText(zlecenie.getRoute_name());
            // Tapping the row opens the POI list. The local id and type are passed as strings and
            // the external id as stored. FLAG_ACTIVITY_NEW_TASK is added because the start goes
            // through the base context rather than the activity.
            waitingjob.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent srvIntent = new Intent(getBaseContext(), PoiListActivity.class);
                    srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    srvIntent.putExtra("route_id_local", "" + zlecenie.getId());
                    srvIntent.putExtra("route_external_id", zlecenie.getExternal_id());
                    srvIntent.putExtra("route_type", "" + zlecenie.getRoute_type());
                    getBaseContext().startActivity(srvIntent);

                }
            });

            Button send_but = (Button) view.findViewById(R.id.button3);
            send_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // After confirmation, accept sends an "acceptFromMarket" request and shows the
                    // progress view. The list itself is left unchanged here until a broadcast
                    // makes the receiver recreate the screen.
                    new AlertDialog.Builder(MarketActivity.this)
                            .setTitle(getString(R.string.accept))
                            .setMessage(getString(R.string.accept_q) + "' ?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    Intent intent = new Intent();
                                    intent.setAction("com.callfreedom.servicenovaapp.rec");
                                    intent.putExtra("keyvalue", "acceptFromMarket");
                                    intent.putExtra("route_id", zlecenie.getExternal_id());
                                    intent.putExtra("route_type", "" + zlecenie.getRoute_type());
                                    sendBroadcast(intent);
                                    showProgress2(true, MarketActivity.this);

                                }
                            }).create().show();
                }
            });
            Button reject_but = (Button) view.findViewById(R.id.button2);
            reject_but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    // After confirmation, reject sends a "rejectFromMarket" request and also
                    // removes the route locally, so it disappears at once without waiting for a
                    // reply.
                    new AlertDialog.Builder(MarketActivity.this)
                            .setTitle(getString(R.string.reject))
                            .setMessage(getString(R.string.reject_q) + "' ?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    Intent intent = new Intent();
                                    intent.setAction("com.callfreedom.servicenovaapp.rec");
                                    intent.putExtra("keyvalue", "rejectFromMarket");
                                    intent.putExtra("route_id", zlecenie.getExternal_id());
                                    intent.putExtra("route_type", "" + zlecenie.getRoute_type());
                                    sendBroadcast(intent);

                                    // The data source was closed after the initial query, so it is
                                    // reopened for the delete and closed again.
                                    rds.open();
                                    rds.deleteWithExternalId(zlecenie.getExternal_id(), zlecenie.getRoute_type());
                                    rds.close();
                                    // recreate() rebuilds the list from the database, which now
                                    // lacks the deleted route.
                                    recreate();

                                }
                            }).create().show();
                }
            });

        }
        // Tapping the back area just finishes this activity.
        RelativeLayout back_li = (RelativeLayout) findViewById(R.id.relBack);
        back_li.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
