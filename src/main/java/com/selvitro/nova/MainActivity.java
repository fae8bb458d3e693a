/*
 * Home screen that marks the login setting as 1, starts CDUSSDService, shows the username and car
 * name from settings, and shows counts of routes returned by getByDay and getEnded for the stored
 * imsi. A receiver registered for the app action with the BROADCAST permission refreshes the route
 * count on newRouteShow, hides the progress view on hideProgressMain and records checkinstall
 * replies in isServiceok. The floating button opens ChatActivity and the waitingjob row opens
 * NewStartActivity. Confirming the back dialog writes login 0 and broadcasts logout to the service
 * before the activity closes.
 */
package com.selvitro.nova;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitro.nova.service.CDUSSDService;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity  {
    /**
     * Public and static, it holds whichever progress view showProgress2 looked up last.
     */
    public static View mProgressView;
    /**
     * Set to true when a checkinstall broadcast arrives; nothing in this class sets it back.
     */
    public Boolean isServiceok = false;
    String imsi="";
    /**
     * Number of routes from getByDay at onCreate; the receiver refreshes the label on newRouteShow
     * but leaves this field unchanged.
     */
    Integer total_jobb = 0;
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // typ must be present, since each check calls equals on it; the three checks are
            // independent, so unknown types fall through with no effect.
            String typ =    intent.getStringExtra("typ");
            Log.e("brocast recv","main typ "+typ);
            if(typ.equals("checkinstall")){
                isServiceok = true;
            }
            if(typ.equals("newRouteShow")){

                TextView total_nr = (TextView)findViewById(R.id.total_orders);

                RoutesDataSource rds = new RoutesDataSource(getBaseContext());
                rds.open();
                // Requeries instead of adjusting the number, so the label matches the current
                // getByDay size for the empty day argument and imsi.
                List<Routes> jobs_list   = rds.getByDay("",imsi);
                rds.close();
                total_nr.setText(""+jobs_list.size());
            }
            if(typ.equals("hideProgressMain")){

                showProgress2(false);
            }


        }
    };
    /**
     * Either branch looks up login_progressooo, keeps it in mProgressView, invalidates it and sets
     * VISIBLE when show is true or GONE otherwise, which also frees its space in the layout.
     */
    public void showProgress2(Boolean show) {
        Log.e("showProgress2","showProgress2 "+show);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mProgressView = findViewById(R.id.login_progressooo);
            mProgressView.invalidate();

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mProgressView = findViewById(R.id.login_progressooo);
            mProgressView.invalidate();

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        IntentFilter filter = new IntentFilter();
        filter.addAction("com.callfreedom.novaapp");
        // Registered before setContentView; broadcasts reach the receiver on the main thread only
        // after onCreate returns, so its findViewById calls see the inflated layout.
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);



        setContentView(R.layout.activity_main);

        // permitAll turns off StrictMode checks for this thread, so disk and network work on the
        // main thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Witamy");

        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent srvIntent= new Intent(MainActivity.this.getBaseContext(),ChatActivity.class);
                // NEW_TASK is set because the start goes through the base context instead of the
                // activity itself.
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(srvIntent);
            }
        });

        LinearLayout waitingjob = (LinearLayout) findViewById(R.id.waitingjob);
        waitingjob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent srvIntent= new Intent(MainActivity.this.getBaseContext(),NewStartActivity.class);
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(srvIntent);
            }
        });




        // Started on every creation; calling startService on a running service only delivers
        // another start request.
        startService(new Intent(getBaseContext(), CDUSSDService.class));

        // updateTable takes a list of name/value pairs; here the single pair login = 1.
        List<Settings> statusssy = new ArrayList<Settings>();

        Settings sesst = new Settings();
        sesst.setName("login");
        sesst.setValue("1");

        statusssy.add(sesst);

        SettingsDataSource sdsss = new SettingsDataSource(getBaseContext());
        sdsss.open();
        sdsss.updateTable(statusssy);
        sdsss.close();

        SettingsDataSource sd = new SettingsDataSource(getBaseContext());
        sd.open();
        // username and car_name are shown as "username, car_name"; each setting must exist since
        // getValue is called without checks.
        Settings im  = sd.getByName("imsi");
        Settings username  = sd.getByName("username");
        Settings car_name  = sd.getByName("car_name");

        sd.close();

        TextView main_names = (TextView)findViewById(R.id.main_names);
        main_names.setText(username.getValue()+", "+car_name.getValue());



        imsi = im.getValue();

        RoutesDataSource rds = new RoutesDataSource(getBaseContext());
        rds.open();
        // Only the sizes are used; both queries get an empty string as their day argument.
        List<Routes> jobs_list   = rds.getByDay("",imsi);
        List<Routes> enede_jobs   = rds.getEnded("",imsi);
        rds.close();

        TextView total_nr = (TextView)findViewById(R.id.total_orders);
        total_nr.setText(""+jobs_list.size());


        TextView end_nr = (TextView)findViewById(R.id.textView5);

        end_nr.setText(""+enede_jobs.size());
        total_jobb = jobs_list.size();

    }

    @Override
    public void onBackPressed() {

// Back does not close the screen directly: a confirmation dialog opens whose No button only
// dismisses it.
new AlertDialog.Builder(this)
                .setTitle("Wylogować?")
                .setMessage("Czy chcesz opuścic aplikacje?")

                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    // Order matters: login is set to 0 and the service is told to log out before
                    // the activity finishes.
                    public void onClick(DialogInterface arg0, int arg1) {
                        List<Settings> statusssy = new ArrayList<Settings>();

                        Settings sesst = new Settings();
                        sesst.setName("login");
                        sesst.setValue("0");

                        statusssy.add(sesst);

                        SettingsDataSource sdsss = new SettingsDataSource(getBaseContext());
                        sdsss.open();
                        sdsss.updateTable(statusssy);
                        sdsss.close();
//Wyloguj

                        Intent intent2 = new Intent();

                        intent2.setAction("com.callfreedom.servicenovaapp.rec");
                        intent2.putExtra("keyvalue", "logout" );
                        sendBroadcast(intent2);

                        // MainActivity.super reaches the superclass onBackPressed; a plain
                        // onBackPressed() here would reopen this dialog instead of finishing.
                        MainActivity.super.onBackPressed();



                    }
                }).create().show();





    }



    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }




}
