/*
 * Main screen after login that shows the driver's routes in three swipeable tabs, a bottom action
 * menu and two status icons for connection and GPS. onCreate reads the "imsi" and "is_market"
 * settings, marks the login flag as "1", fills the driver label and registers a receiver. It also
 * starts a one-second loop that redraws the icons from static flags the receiver sets. Each tab is
 * a PlaceholderFragment that builds its route list from the database, filtered by the static imsi.
 * onResume re-queries the in-progress routes and calls notifyDataSetChanged, which rebuilds every
 * tab. Logging out by menu or back key writes login "0" and broadcasts "logout".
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
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the tabs and the bottom menu; shares its static fields with the nested fragment class,
 * which cannot reach instance state.
 */
public class NewStartActivity extends AppCompatActivity {

    /**
     * Kept as a field so onResume can call notifyDataSetChanged on it and force the tabs to
     * rebuild.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Static so PlaceholderFragment can filter its routes by it; assigned in onCreate from the
     * "imsi" setting.
     */
    public static String imsi="";
    /**
     * Shared by the activity's and the fragment's showProgress2; each call looks the view up again
     * before using it.
     */
    public static View mProgressView;
    /**
     * One Handler shared by every instance; it runs updateImagesThread, which onDestroy removes.
     */
    private static Handler customHandler = new Handler();
    /**
     * Set only by the receiver and read once per second by updateStatusOfinterAndGps; starts
     * false, so the satellite icon shows as down until "gps_ok" arrives.
     */
    public static  Boolean is_gps=false;
    /**
     * Controls whether the market button is visible; it changes only when an "is_market" setting
     * exists.
     */
    public static   Boolean is_market=false;
    /**
     * Starts true, so the antenna icon shows as up until a "no_socket" message arrives.
     */
    public static Boolean is_internet=true;
    /**
     * Dispatches on the "typ" string extra; the connection and GPS cases only flip flags, and the
     * icon loop shows the change.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String typ=intent.getStringExtra("typ");
            if(typ.equals("newRouteShow")){
                String jobid=intent.getStringExtra("jobid");

                // Calls onResume directly, outside the lifecycle, so the in-progress buttons and
                // all three tabs re-query the database for a newly shown route.
                NewStartActivity.this.onResume();

            }

            if(typ.equals("redrawRoutes")){
                // recreate tears the activity down and builds it again; onDestroy unregisters this
                // receiver and the new onCreate registers it again.
                NewStartActivity.this.recreate();
            }
            if(typ.equals("hideProgress")){
                // Hides the spinner that the menu buttons show before they start another screen.
                showProgress2(false);
            }else if(typ.equals("no_socket")){
                // Only the flag changes here; the icon is redrawn on the next tick of
                // updateImagesThread, up to a second later.
                is_internet=false;
            }else if(typ.equals("socket_ok")){
                is_internet=true;
            }else if(typ.equals("no_gps")){
                is_gps=false;
            }else if(typ.equals("gps_ok")){
                is_gps=true;
            }




        }
    };

    /**
     * Maps each flag to one of two drawables: antenna for is_internet and satellite for is_gps,
     * with a "_down" variant when the flag is false.
     */
    public void updateStatusOfinterAndGps(){
        if(is_internet){
            ImageView image = (ImageView) findViewById(R.id.imageView17);
            image.setImageResource(R.drawable.antenna2);
        }else {
            ImageView image = (ImageView) findViewById(R.id.imageView17);
            image.setImageResource(R.drawable.antenna2_down);
        }

        if(is_gps){
            ImageView image2 = (ImageView) findViewById(R.id.imageView16);
            image2.setImageResource(R.drawable.satellite);
        }else {
            ImageView image2 = (ImageView) findViewById(R.id.imageView16);
            image2.setImageResource(R.drawable.satellite_down);
        }

    }
    /**
     * Redraws the icons and then posts itself again 1000 ms later, which makes a one-second loop.
     * onCreate starts it and onDestroy stops it.
     */
    private Runnable updateImagesThread = new Runnable() {
        public void run() {
            updateStatusOfinterAndGps();
            // Reposting at the end keeps the loop going; only removeCallbacks in onDestroy breaks
            // it.
            customHandler.postDelayed(this, 1000);
        }
    };



    /**
     * Shows or hides the spinner. Menu clicks pass true before they navigate, and onResume and the
     * "hideProgress" message pass false.
     */
    public void showProgress2(final Boolean show) {


        // Both branches run the same statements, so the result is the same on every SDK level.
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


    /**
     * Unregisters the receiver and stops the icon loop before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);

        // Without this the static handler would keep posting the runnable, which refers to this
        // activity's views, after the activity is gone.
        customHandler.removeCallbacks(updateImagesThread);
        super.onDestroy();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_start);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Uses the support FragmentManager because the pages are support Fragments.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);




        //pobieranie id kierowcy/tablicy rejestracyjnej
        SettingsDataSource sd = new SettingsDataSource(getBaseContext());
        // The same data source is opened again further down for the driver label after this close.
        sd.open();
        Settings im = sd.getByName("imsi");
        Settings is_market_set = sd.getByName("is_market");
        sd.close();

        // getValue is called without a null check, so an "imsi" row must exist when this screen
        // opens.
        imsi = im.getValue();
        // The value "1" turns the market on and any other value turns it off. If the row is
        // missing, the static flag keeps its earlier value.
        if(is_market_set!=null){
            if(is_market_set.getValue().equals("1")){
                is_market=true;
            }else {
                is_market=false;
            }
        }


        // The first redraw comes one second after creation; until then the icons show the layout's
        // defaults.
        customHandler.postDelayed(updateImagesThread, 1000);


        //Wyłączenie ekanu logowania
        List<Settings> statusssy = new ArrayList<Settings>();
        // Writes login = "1" through updateTable as a one-element list; both logout paths write
        // "0" the same way.
        Settings sesst = new Settings();
        sesst.setName("login");
        sesst.setValue("1");
        statusssy.add(sesst);
        SettingsDataSource sdsss = new SettingsDataSource(getBaseContext());
        sdsss.open();
        sdsss.updateTable(statusssy);
        sdsss.close();


        //Wyświetlanie w belce oblicza imienia i marki pojazdu
        sd.open();
        Settings username = sd.getByName("username");
        Settings car_name = sd.getByName("car_name");
        TextView kierowca=(TextView) findViewById(R.id.textView24);
        // Shows the text as "username, car_name", for example "A, B"; both settings must exist or
        // getValue fails.
        kierowca.setText(username.getValue() + ", " + car_name.getValue());
        sd.close();

        //Listener na komunikaty o trasach i stanie połączenia
        IntentFilter filter = new IntentFilter();
        // The filter matches one custom action, and the registration requires the sender to hold
        // the permission given as the third argument.
        filter.addAction("com.callfreedom.novaapp");
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);


        //$$$$$$$$$$$$============:=:=:=::=:=:==:=:=:=::=:=:=:=:=:=:=:=:=:=:=:=:=
        //$$$$$$$$ KLIKALNE MENU DOLNE
        //$$$$$$$$$$$$============:=:=:=::=:=:==:=:=:=::=:=:=:=:=:=:=:=:=:=:=:=:=


        //Wejście w chat
        LinearLayout fab = (LinearLayout) findViewById(R.id.menuP3);
        // Chat button. It shows the spinner and starts ChatActivity from the base context, which
        // is not an Activity, hence FLAG_ACTIVITY_NEW_TASK.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showProgress2(true);
                Intent srvIntent = new Intent(getBaseContext(), ChatActivity.class);
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(srvIntent);

            }
        });



        // Routes already in progress for this imsi decide whether the continue button appears;
        // onResume repeats this same check.
        RoutesDataSource routeSo = new RoutesDataSource(getBaseContext());
        routeSo.open();
        List<Routes> recznie_towrzone=routeSo.getInProgress(imsi);
        routeSo.close();
        LinearLayout button_add_route_point=(LinearLayout)findViewById(R.id.menuAddPo);
        LinearLayout button_continue=(LinearLayout)findViewById(R.id.menuEndPo);
        LinearLayout button_start_route=(LinearLayout)findViewById(R.id.menuStrtR);

        if(recznie_towrzone.size()>0){
            button_start_route.setVisibility(View.GONE);
            button_continue.setVisibility(View.VISIBLE);


        }else {
            button_start_route.setVisibility(View.VISIBLE);
            button_continue.setVisibility(View.GONE);
        }

        //PRZYCISK ZEBY UKRYC ZESTAW NARZĘDZI!!!
        button_start_route.setVisibility(View.GONE);


        //PRZYCISK ZAKOŃCZ(kontynuuj) ROZPOCZĘTĄ ROZPISKE

        button_continue.setOnClickListener(new View.OnClickListener() {
            // Continue button: opens ScanRouteActivity for the started route.
            @Override
            public void onClick(View view) {

                showProgress2(true);
                Intent srvIntent = new Intent(getBaseContext(), ScanRouteActivity.class);
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(srvIntent);

            }
        });


        //PRZYCISK znacznik na mapie
        button_add_route_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Asks for confirmation first; the message is the add_poi string followed by "'
                // ?".
                new AlertDialog.Builder(NewStartActivity.this)
                        .setTitle(getString(R.string.trasa))
                        .setMessage(getString(R.string.add_poi) + "' ?")
                        .setNegativeButton(getString(R.string.nie), null)
                        .setPositiveButton(getString(R.string.tak), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {


                                // Adds a point to the mobile route for this imsi, then broadcasts
                                // "addMobileRoute" under the "keyvalue" extra so the receiving
                                // side can act on it.
                                RoutesDataSource routeDa = new RoutesDataSource(getBaseContext());
                                routeDa.open();
                                routeDa.addPointtoMobile(imsi);
                                routeDa.close();
                                Intent intent2 = new Intent();
                                intent2.setAction("com.callfreedom.servicenovaapp.rec");
                                intent2.putExtra("keyvalue","addMobileRoute");
                                sendBroadcast(intent2);
                                // Refreshes the buttons and tabs so the new point shows at once.
                                onResume();

                            }
                        }).create().show();


            }
        });


        // Market button; whether it is visible depends on is_market, which was read from the
        // settings above.
        LinearLayout marketBut = (LinearLayout)findViewById(R.id.menuP01);

        marketBut.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               showProgress2(true);
                                               Intent srvIntent = new Intent(getBaseContext(), MarketActivity.class);
                                               srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                               getBaseContext().startActivity(srvIntent);

                                           }
                                       });


        if(is_market){
            marketBut.setVisibility(View.VISIBLE);
        }else {
            marketBut.setVisibility(View.GONE);
        }

        //Wylogowanie przycisk w menu
        LinearLayout menuP4 = (LinearLayout) findViewById(R.id.menuP4);
        // Logout button. After "yes" it writes login "0", broadcasts "logout" and finishes; "no"
        // leaves everything unchanged.
        menuP4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                new AlertDialog.Builder(NewStartActivity.this)
                        .setTitle(R.string.wylogowac_p)
                        .setMessage(R.string.oposcic)
                        .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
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


                        Intent intent2 = new Intent();
                        intent2.setAction("com.callfreedom.servicenovaapp.rec");
                        intent2.putExtra("keyvalue","logout");
                        sendBroadcast(intent2);
                        // finish leads to onDestroy, which unregisters the receiver and stops the
                        // icon loop.
                        finish();

                    }
                }).create().show();

            }
        });


    }

    //Wylogowanie przy przycisku wstecz
    @Override
    public void onBackPressed() {

        // The back key only asks; the activity closes through super.onBackPressed in the "yes"
        // handler. That call is qualified because it sits inside an anonymous class.
        new AlertDialog.Builder(NewStartActivity.this)
                .setTitle(R.string.wylogowac_p)
                .setMessage(R.string.oposcic)
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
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


                Intent intent2 = new Intent();
                intent2.setAction("com.callfreedom.servicenovaapp.rec");
                intent2.putExtra("keyvalue","logout");
                sendBroadcast(intent2);
                NewStartActivity.super.onBackPressed();

            }
        }).create().show();


    }


    /**
     * Returns true without inflating any items into the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }



    /**
     * Three fixed pages built on FragmentStatePagerAdapter, one PlaceholderFragment per tab.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Turns the zero-based position into a one-based section number: position 0 gives
            // section 1, "today", and position 2 gives section 3, "finished".
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so each
            // onResume reloads all three lists from the database.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Positions outside 0 to 2 fall through the switch and return null.
            String string=null;
            switch (position) {

                case 0:
                    string = getString(R.string.dzis);
                    break;
                case 1:
                    string = getString(R.string.starsze);
                    break;
                case 2:
                    string = getString(R.string.zakonczone);
                    break;

            }
            return string;
        }
    }


    /**
     * Runs on each return to the screen and on direct calls from the receiver and the add-point
     * dialog. It redoes the in-progress button check, hides the spinner and rebuilds the tabs.
     */
    protected void onResume() {

        super.onResume();
        RoutesDataSource routeSo = new RoutesDataSource(getBaseContext());
        routeSo.open();
        List<Routes> recznie_towrzone=routeSo.getInProgress(imsi);
        routeSo.close();
        LinearLayout layout=(LinearLayout)findViewById(R.id.menuAddPo);
        LinearLayout button_continue=(LinearLayout)findViewById(R.id.menuEndPo);
        LinearLayout button_start_route=(LinearLayout)findViewById(R.id.menuStrtR);

        if(recznie_towrzone.size()>0){
            button_start_route.setVisibility(View.GONE);
            button_continue.setVisibility(View.VISIBLE);


        }else {
            button_start_route.setVisibility(View.VISIBLE);
            button_continue.setVisibility(View.GONE);
        }
        //PRZYCISK ZEBY UKRYC ZESTAW NARZĘDZI!!!
        button_start_route.setVisibility(View.GONE);

        // Hides the spinner that a menu click showed before it opened another screen.
        showProgress2(false);
        mSectionsPagerAdapter.notifyDataSetChanged();



}


    /**
     * action_settings is consumed and does nothing; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * One tab page. It reads the outer class's static imsi for its queries and the static
     * mProgressView for the spinner.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle key for the one-based section number that onCreateView switches on.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }


        /**
         * Passes the section number through setArguments, which the framework keeps when it
         * recreates the fragment.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Picks queries by section: 1 uses getByDay and getByDayActive, 2 uses getOlder and
         * getOlderActive, 3 uses getFinish with an empty active list. It adds active routes first,
         * then the rest, then an empty notice if both lists are empty.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_new_start, container, false);

            LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.list_contain);

            // Both lists stay null for a section number outside 1 to 3; the adapter only ever
            // produces 1, 2 or 3.
            List<Routes> jobs_list=null ;
            List<Routes> jobs_list_w_realizacji=null;

            if(getArguments().getInt(ARG_SECTION_NUMBER) == 1){
                Log.e("string","trasy z dzis dla "+imsi);
                RoutesDataSource rds = new RoutesDataSource(getContext());
                rds.open();
                jobs_list=rds.getByDay("",imsi);
                jobs_list_w_realizacji=rds.getByDayActive("",imsi);
                rds.close();
            }else if(getArguments().getInt(ARG_SECTION_NUMBER) == 2){
                RoutesDataSource rds = new RoutesDataSource(getContext());
                rds.open();
                jobs_list=rds.getOlder("",imsi);
                jobs_list_w_realizacji=rds.getOlderActive("",imsi);
                rds.close();
            }else if(getArguments().getInt(ARG_SECTION_NUMBER) == 3){
                RoutesDataSource rds = new RoutesDataSource(getContext());
                rds.open();
                jobs_list=rds.getFinish("",imsi);
                jobs_list_w_realizacji=new ArrayList<Routes>();
                rds.close();
            }


            //Wyświetlanie tras w realizacji
            if(getArguments().getInt(ARG_SECTION_NUMBER) == 1 || getArguments().getInt(ARG_SECTION_NUMBER) == 2){
                for (final Routes zlecenie : jobs_list_w_realizacji) {
                    final View view = inflater.inflate(R.layout.route_list_element, mainLayout, false);
                    mainLayout.addView(view);

                    LinearLayout waitingjob = (LinearLayout) view.findViewById(R.id.parentla);

                    TextView name = (TextView) view.findViewById(R.id.textView3);
                    TextView status = (TextView) view.findViewById(R.id.textView8);


                    TextView dzien = (TextView) view.findViewById(R.id.textView12);
                    TextView view1 = (TextView) view.findViewById(R.id.textView13);
                    TextView km = (TextView) view.findViewById(R.id.textView11);
                    TextView ilosc_punk = (TextView) view.findViewById(R.id.textView7);
                    // Keeps only the text before the first space, so a start date of "day time"
                    // shows as "day".
                    dzien.setText(zlecenie.getStart_date().split(" ")[0]);
                    // The "##.00" pattern always prints two decimals and may print no integer
                    // digits: 12.3456 gives "12.35" and 0 gives ".00".
                    DecimalFormat f = new DecimalFormat("##.00");
                    double km_il = 0;
                    // A literal "null" string or unparsable text leaves the distance at 0.
                    if(!zlecenie.getRoute_km().equals("null")) {
                        try {
                            km_il = Double.parseDouble(zlecenie.getRoute_km());
                        } catch (Exception e) {

                        }
                    }
                    km.setText(f.format(km_il) + " km");
                    // Status "2" wins. Otherwise each of the four known status strings maps to its
                    // own resource, and any other value keeps the layout's default text.
                    if (zlecenie.getStatus().equals("2")) {
                        status.setText(R.string.ctatus_increate);
                    } else {
                        if (zlecenie.getStatus().equals("W kolejce")) {
                            status.setText(R.string.w_kolejce);
                        }

                        if (zlecenie.getStatus().equals("W realizacji")) {
                            status.setText(R.string.w_realizacji);
                        }

                        if (zlecenie.getStatus().equals("Zakończono")) {
                            status.setText(R.string.zako);
                        }

                        if (zlecenie.getStatus().equals("Oczekuje na odwiedzenie")) {
                            status.setText(R.string.oczekuje_na_odwiedzenie);
                        }
                    }

                    ilosc_punk.setText(zlecenie.getAmount_points() + getString(R.string.ptk_trasa));
                    name.setText(zlecenie.getRoute_name());


                    // Routes created as "MOBILE" get no listener and keep the default background.
                    // Status "2" routes get the highlighted in-work background and, in this active
                    // list, no listener.
                    if (!zlecenie.getCreate_type().equals("MOBILE")) {
                        if (zlecenie.getStatus().equals("2")) {
                            waitingjob.setBackgroundResource(R.drawable.listelement_inwork);
                            waitingjob.setPadding(10, 10, 10, 10);

                        } else {

                            waitingjob.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    RoutePointDataSource rpds=new RoutePointDataSource(getContext());
                                    rpds.open();
                                    // Loads the route's points in its poi_order; fewer than two
                                    // points is treated as still downloading, and a toast says so.
                                    List<RoutePoint> pois_list = rpds.getByRoute(zlecenie.getId()+"", zlecenie.getPoi_order());
                                    rpds.close();


                                    if(pois_list.size()>=2){
                                        // Uses the fragment's own helper, passing the host
                                        // activity so the spinner can be looked up there.
                                        showProgress2(true,getActivity());
                                        Intent srvIntent = new Intent(getContext(), PoiListActivity.class);
                                        srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The local id, route type and external id go to
                                        // PoiListActivity as extras.
                                        srvIntent.putExtra("route_id_local", zlecenie.getId()+"");
                                        srvIntent.putExtra("route_type", zlecenie.getRoute_type()+"");
                                        srvIntent.putExtra("route_external_id", zlecenie.getExternal_id());
                                        getContext().startActivity(srvIntent);

                                    }else {
                                        Toast.makeText(getContext(), "Trasa w trakcie pobierania", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                        }
                    }


                }


            }

            //Wyświetlanie tras nie w realizacji
            for (final Routes zlecenie : jobs_list) {
                final View view = inflater.inflate(R.layout.route_list_element, mainLayout, false);
                mainLayout.addView(view);

                LinearLayout waitingjob = (LinearLayout) view.findViewById(R.id.parentla);

                TextView name = (TextView) view.findViewById(R.id.textView3);
                TextView status = (TextView) view.findViewById(R.id.textView8);


                TextView dzien = (TextView) view.findViewById(R.id.textView12);
                TextView view1 = (TextView) view.findViewById(R.id.textView13);
                TextView km = (TextView) view.findViewById(R.id.textView11);
                TextView ilosc_punk = (TextView) view.findViewById(R.id.textView7);
                dzien.setText(zlecenie.getStart_date().split(" ")[0]);
                DecimalFormat f = new DecimalFormat("##.00");
                double km_il = 0;
                if(!zlecenie.getRoute_km().equals("null")) {
                    try {
                         km_il = Double.parseDouble(zlecenie.getRoute_km());
                    } catch (Exception e) {

                    }
                }
                km.setText(f.format(km_il) + " km");
                if (zlecenie.getStatus().equals("2")) {
                    status.setText(R.string.ctatus_increate);
                } else {
                    if (zlecenie.getStatus().equals("W kolejce")) {
                        status.setText(R.string.w_kolejce);
                    }

                    if (zlecenie.getStatus().equals("W realizacji")) {
                        status.setText(R.string.w_realizacji);
                    }

                    if (zlecenie.getStatus().equals("Zakończono")) {
                        status.setText(R.string.zako);
                    }

                    if (zlecenie.getStatus().equals("Oczekuje na odwiedzenie")) {
                        status.setText(R.string.oczekuje_na_odwiedzenie);
                    }
                }

                ilosc_punk.setText(zlecenie.getAmount_points() + getString(R.string.ptk_trasa));
                name.setText(zlecenie.getRoute_name());


                if (!zlecenie.getCreate_type().equals("MOBILE")) {
                    if (zlecenie.getStatus().equals("2")) {
                        waitingjob.setBackgroundResource(R.drawable.listelement_inwork);
                        waitingjob.setPadding(10, 10, 10, 10);
                        // Unlike the active list, a status "2" route here does respond to a tap,
                        // but only with an info toast and no navigation.
                        waitingjob.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), R.string.info_o_trasie, Toast.LENGTH_LONG).show();


                            }
                        });
                    } else {

                        waitingjob.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {



                                RoutePointDataSource rpds=new RoutePointDataSource(getContext());
                                rpds.open();
                                List<RoutePoint> pois_list = rpds.getByRoute(zlecenie.getId()+"", zlecenie.getPoi_order());
                                rpds.close();


                                if(pois_list.size()>=2){
                                    showProgress2(true,getActivity());
                                    Intent srvIntent = new Intent(getContext(), PoiListActivity.class);
                                    srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    srvIntent.putExtra("route_id_local", zlecenie.getId()+"");
                                    srvIntent.putExtra("route_type", zlecenie.getRoute_type()+"");
                                    srvIntent.putExtra("route_external_id", zlecenie.getExternal_id());
                                    getContext().startActivity(srvIntent);

                                }else {
                                    Toast.makeText(getContext(), "Trasa w trakcie pobierania", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }
                }


            }

            //Jeśli nie ma żadnych zleceń do wyświetlenia pokazujemy alert
            if(jobs_list.size()==0 && jobs_list_w_realizacji.size()==0){
                View view1 = inflater.inflate(R.layout.empty_list, mainLayout, false);
                TextView typ = (TextView) view1.findViewById(R.id.textView15);
                typ.setText(R.string.pusta);
                mainLayout.addView(view1);
            }


            return rootView;
        }


        /**
         * Same as the activity's showProgress2, but it looks the view up through the given
         * activity and logs every call.
         */
        public void showProgress2(final Boolean show,Activity a) {

            Log.e("showProgress2","showProgress2 " + show);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                mProgressView = a.findViewById(R.id.login_progressooo);
                mProgressView.invalidate();
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            } else {
                mProgressView = a.findViewById(R.id.login_progressooo);
                mProgressView.invalidate();
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }

        }




    }
}
