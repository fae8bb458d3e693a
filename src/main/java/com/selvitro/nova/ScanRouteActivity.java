/*
 * Builds a list of scanned numbers with a background service: each scan is sent as a broadcast,
 * and the service's reply decides whether the number is stored locally. onCreate registers the
 * receiver on "com.callfreedom.scanPackage", lists the stored scans and wires the scan, finish,
 * cancel and back actions. Barcode results come back in onActivityResult and are forwarded as
 * "sendscan"; an "addScan" reply with status "1" saves the scan and recreates the screen, while
 * other statuses show a toast. Deleting one scan, cancelling and ending each send a "keyvalue"
 * command on "com.callfreedom.servicenovaapp.rec" and then remove matching local rows.
 */
package com.selvitro.nova;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.ScanDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.Scan;
import com.selvitro.nova.sql.models.Settings;

import java.util.List;

public class ScanRouteActivity extends AppCompatActivity {


    /**
     * Handles service replies by their "typ" extra; only "addScan" leads to any action here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context ctx, Intent intent) {

            String typ =  intent.getStringExtra("typ");

            Log.e("brocast recv", "route list typ "+typ);
            if (typ.equals("addScan")) {


               String status =  intent.getStringExtra("status");
                final String number =   intent.getStringExtra("number");
               final String to_who = intent.getStringExtra("to_who");
               final String address = intent.getStringExtra("address");
                final String day = intent.getStringExtra("day");

                // Status "1" stores the scan with the day, imsi, number, recipient and address
                // taken from the broadcast, then recreate reloads the list so the new row appears.
                if (status.equals("1")) {
                    SettingsDataSource sd = new SettingsDataSource(ScanRouteActivity.super.getBaseContext());
                    sd.open();
                    final Settings im = sd.getByName("imsi");
                    sd.close();
                    // imsi is read from settings again here instead of from the field.
                    final String imsi = im.getValue();

                    ScanDataSource  scan_d= new ScanDataSource(ScanRouteActivity.super.getBaseContext());
                    scan_d.open();
                    scan_d.save(day,imsi,number,to_who,address );
                    scan_d.close();
                    recreate();
                } else {
                    // Any status other than "1" hides the progress view; "0", "2" and "3" also
                    // show a short toast, other values nothing more. Example: status "0" for
                    // number N shows R.string.paczka, then N, then R.string.nie_istnieje.
                    showProgress2(false);
                    if (status.equals("0")) {


                        Toast.makeText(ScanRouteActivity.super.getApplicationContext(), getString(R.string.paczka)+number+getString(R.string.nie_istnieje), Toast.LENGTH_SHORT).show();

                    } else {
                        if (status.equals("2")) {
                            Toast.makeText(ScanRouteActivity.super.getApplicationContext(), R.string.paczka_iinny, Toast.LENGTH_SHORT).show();

                        } else {
                            if (status.equals("3")) {
                                Toast.makeText(ScanRouteActivity.super.getApplicationContext(), R.string.paczka_juz_zalad, Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                }
            } else {
                if (typ.equals("delScan")) {
                }
            }
        }
    };



    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate, so replies stop reaching a destroyed instance.
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_route);


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.callfreedom.scanPackage");
        // Only senders holding the app's BROADCAST permission reach this receiver.
        registerReceiver(receiver, filter, Manifest.permission.BROADCAST, null);


        // Fills the imsi field declared near the end of the class; scan and route queries here
        // filter by it, and the setting must exist, as its value is read without a null check.
        SettingsDataSource sd = new SettingsDataSource(ScanRouteActivity.super.getBaseContext());
        sd.open();
        final Settings im = sd.getByName("imsi");
        sd.close();
        imsi = im.getValue();

        // Kept final so the delete, cancel and end handlers below can reuse it; each use opens and
        // closes it again.
        final ScanDataSource  scan_d= new ScanDataSource(ScanRouteActivity.super.getBaseContext());
        scan_d.open();

        List<Scan> recznie_towrzone = scan_d.getAll(imsi);

        scan_d.close();

        // One scan_format row per stored scan, appended to packlist in the order getAll returns
        // them.
        for(final Scan scan : recznie_towrzone) {


            LinearLayout packlist =(LinearLayout) findViewById(R.id.packlist);
            final View view = getLayoutInflater().inflate(R.layout.scan_format, packlist,false);
            TextView numer                  = (TextView)view.findViewById(R.id.textView15);
            // Concatenating with "" shows a null field as the text "null" instead of throwing.
            numer.setText(""+scan.getNumber());

            TextView to_who                  = (TextView)view.findViewById(R.id.textView11);
            TextView address                  = (TextView)view.findViewById(R.id.textView12);

            to_who.setText(""+scan.getTo_who());
            address.setText(""+scan.getAddress());

            ImageView delclick          = (ImageView)view.findViewById(R.id.imageView7);

            delclick.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Asks before deleting; on yes the tapped icon is hidden, the service gets
                    // "delScan" with the number, the local row is removed by id and recreate
                    // rebuilds the list.
                    new AlertDialog.Builder(ScanRouteActivity.this)
                            .setTitle(R.string.usu)
                            .setMessage(getString(R.string.czy_us)+scan.getNumber()+"' ? ")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    showProgress2(true);
                                    v.setVisibility(View.GONE) ;

                                    Intent i = new Intent();
                                    i.setAction("com.callfreedom.servicenovaapp.rec");
                                    i.putExtra("keyvalue", "delScan");
                                    i.putExtra("number", ""+scan.getNumber());

                                    sendBroadcast(i);

                                    // The local delete is keyed by the scan's id, while the
                                    // service receives its number.
                                    scan_d.open();
                                    scan_d.deleteOne(""+scan.getId());
                                    scan_d.close();

                                    recreate();
                                }
                            }).create().show();
                }
            });

            packlist.addView(view);
        }


        LinearLayout butt_skan =(LinearLayout) findViewById(R.id.skan);
        LinearLayout butt_wpisz =(LinearLayout) findViewById(R.id.textView37);
        LinearLayout butt_endl =(LinearLayout) findViewById(R.id.endl);
        LinearLayout anul =(LinearLayout) findViewById(R.id.anul);


        // Cancel sends "anulujMobileRoute", removes this imsi's routes through
        // DeleteDuringCreation, clears all its scans and finishes the activity.
        anul.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(ScanRouteActivity.this)
                        .setTitle(R.string.anuluj)
                        .setMessage(R.string.czy_nap_anul)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                showProgress2(true);

                                Intent intent = new Intent();
                                intent.setAction("com.callfreedom.servicenovaapp.rec");
                                intent.putExtra("keyvalue", "anulujMobileRoute");
                                sendBroadcast(intent);

                                RoutesDataSource routed = new RoutesDataSource(ScanRouteActivity.super.getBaseContext());
                                routed.open();
                                routed.DeleteDuringCreation(imsi);
                                routed.close();

                                scan_d.open();
                                scan_d.deleteAll(imsi);
                                scan_d.close();

                                ScanRouteActivity.super.finish();

                            }
                        }).create().show();

            }
        });


        // Only closes the activity; stored scans stay in the database and are listed again when it
        // reopens.
        butt_wpisz.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ScanRouteActivity.super.finish();
            }
        });
        butt_skan.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

               // First checks that some activity handles the ZXing SCAN action, since starting it
               // with none would throw ActivityNotFoundException; request code 0 is matched in
               // onActivityResult.
               Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    Intent i = new Intent("com.google.zxing.client.android.SCAN");
                    i.setPackage("com.google.zxing.client.android");
                    startActivityForResult(i, 0);
                } else {
                    new AlertDialog.Builder(ScanRouteActivity.this)
                            .setTitle(R.string.no_scanner)
                            .setMessage(R.string.no_scanner_me)
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    // Opens a store search for the scanner package through the
                                    // market URI scheme.
                                    Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                                    Intent i  = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(i);

                                }
                            }).create().show();
                }
            }
        });


        // End sends "endMobileRoute" and clears this imsi's scans but, unlike cancel, leaves
        // routes untouched.
        butt_endl.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(ScanRouteActivity.this)
                        .setTitle(R.string.zakon)
                        .setMessage(R.string.czy_zako)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                showProgress2(true);


                                Intent intent = new Intent();
                                intent.setAction("com.callfreedom.servicenovaapp.rec");
                                intent.putExtra("keyvalue", "endMobileRoute");
                                sendBroadcast(intent);


                                scan_d.open();
                                scan_d.deleteAll(imsi);
                                scan_d.close();

                                ScanRouteActivity.super.finish();

                            }
                        }).create().show();

            }
        });

    }

    /**
     * Acts only on request code 0 with RESULT_OK, so cancelled scans are ignored; the SCAN_RESULT
     * text is forwarded as "sendscan", and the list changes only when the receiver gets the
     * "addScan" reply.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                Log.e("skaner", " zeskanowano "+contents);
                Intent i = new Intent();
                i.setAction("com.callfreedom.servicenovaapp.rec");
                i.putExtra("keyvalue", "sendscan");
                i.putExtra("number", ""+contents);

                sendBroadcast(i);

            }
        }
    }
    /**
     * Back asks the same question as the end button and does the same "endMobileRoute" broadcast
     * and scan clearing, without showing progress; the activity closes through super.onBackPressed
     * only on yes.
     */
    public void onBackPressed() {

        new AlertDialog.Builder(ScanRouteActivity.this)
                .setTitle(R.string.zakon)
                .setMessage(R.string.czy_zako)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent i = new Intent();
                        i.setAction("com.callfreedom.servicenovaapp.rec");
                        i.putExtra("keyvalue", "endMobileRoute");
                        sendBroadcast(i);

                        // A new data source is made here because scan_d is local to onCreate.
                        ScanDataSource scan_d = new ScanDataSource(ScanRouteActivity.super.getBaseContext());
                        scan_d.open();
                        scan_d.deleteAll(imsi);
                        scan_d.close();

                        ScanRouteActivity   .super.onBackPressed();

                    }
                }).create().show();

    }


    /**
     * Static, so one value is shared by every instance; each showProgress2 call replaces it with
     * the current activity's view.
     */
    public static View mProgressView;
    /**
     * Set in onCreate from the "imsi" setting and read by the cancel, end and back handlers.
     */
    String imsi;
    /**
     * Looks the progress view up on every call and switches it between VISIBLE and GONE; both
     * version branches do the same.
     */
    public void showProgress2(final Boolean show) {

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
