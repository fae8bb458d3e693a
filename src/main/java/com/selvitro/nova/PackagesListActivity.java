/*
 * Shows the packages of one route point. onCreate reads the route and point ids from the launching
 * intent and loads the matching Packages rows through PaclagesDataSource. It inflates one row per
 * listed package, or a single empty-list row when none is listed. It then broadcasts
 * hideProgressPoi on the app action, so the point list that opened this screen can hide its
 * spinner. The static showProgress2 toggles a shared progress view: the chat button shows it
 * before starting ChatActivity, and onResume hides it again when the user comes back.
 */
package com.selvitro.nova;

import android.app.Activity;
import android.content.Intent;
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

import com.selvitro.nova.sql.dao.PaclagesDataSource;
import com.selvitro.nova.sql.models.Packages;

import java.util.List;

public class PackagesListActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it; each showProgress2 call reassigns it to the view found
     * in the activity passed to that call.
     */
    public static View mProgressView;
    String route_external_id = "";
    String poi_id_external = "";
    String route_type = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any spinner the chat button left visible before this activity went into the
        // background.
        showProgress2(false, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.list_opa);

        setSupportActionBar(toolbar);

        Window window = PackagesListActivity.this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Intent intent = getIntent();
        // A missing extra gives null here and replaces the empty-string default; both ids go
        // straight into getByRoutePoi below.
        route_external_id = intent.getStringExtra("route_external_id");
        poi_id_external = intent.getStringExtra("poi_id_external");
        route_type= intent.getStringExtra("route_type");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The source is opened just for the one query and closed before any view is built, so the
        // loop below works only on the returned list.
        PaclagesDataSource rpds = new PaclagesDataSource(PackagesListActivity.this.getBaseContext());
        rpds.open();
        List<Packages> pois_list = rpds.getByRoutePoi(route_external_id, poi_id_external);
        rpds.close();
        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_co);
        // Stays false unless at least one package passes the filter below; it decides whether the
        // empty-list row is added at the end.
        Boolean cos_jest = false;
        // Packages described as "0" are not listed
        for (final Packages poi : pois_list)
        {
            if(!poi.getOpis().equals("0")) {
                cos_jest = true;
                View view2 = getLayoutInflater().inflate(R.layout.package_format, mainLayout, false);
                mainLayout.addView(view2);

                TextView typ = (TextView) view2.findViewById(R.id.textView14);
                TextView nuymer = (TextView) view2.findViewById(R.id.textView15);
                TextView view1 = (TextView) view2.findViewById(R.id.textView21);
                typ.setText(poi.getOpis());
                // The number column is left blank for every listed package.
                nuymer.setText("");

            }
        }

        LinearLayout back_li = (LinearLayout) findViewById(R.id.relBack);
        LinearLayout chat_li = (LinearLayout) findViewById(R.id.menuP3);

        back_li.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                PackagesListActivity.this.finish();

            }});

        chat_li.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The spinner shown here stays up until onResume runs when the user comes back
                // from the chat screen.
                showProgress2(true, PackagesListActivity.this);
                Intent srvIntent = new Intent(PackagesListActivity.this.getBaseContext(), ChatActivity.class);
                srvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackagesListActivity.this.startActivity(srvIntent);
            }});

        if(!cos_jest)
        {
            // Inflated against the container without attaching, then added once its text is set;
            // for example, a point whose only package has description 0 also ends up here.
            View view2 = getLayoutInflater().inflate(R.layout.empty_list, mainLayout, false);
            TextView typ = (TextView) view2.findViewById(R.id.textView15);
            typ.setText(R.string.lista_op_pus);
            mainLayout.addView(view2);
        }

        // the point list shows its progress until this screen is built
        Intent inte = new Intent();
        inte.setAction("com.callfreedom.novaapp");
        inte.putExtra("typ","hideProgressPoi");
        sendBroadcast(inte);
    }
    /**
     * Looks the progress view up again on each call, so the given activity's current layout must
     * contain login_progressooo.
     */
    public static void showProgress2(final Boolean show, Activity activity) {
        Log.e("showProgress2", "showProgress2 " + show);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mProgressView = activity.findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        else {
            mProgressView = activity.findViewById(R.id.login_progressooo);
            mProgressView.invalidate();
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
