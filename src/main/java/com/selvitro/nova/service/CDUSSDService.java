/*
 * Runs as a foreground Android service that keeps a socket Client to the server alive while the
 * stored "login" setting is "1", forwards commands that the app broadcasts to it, and periodically
 * records and sends GPS position packets. onCreate registers the command receiver, creates the
 * client if the user is logged in and goes foreground. onStartCommand starts two timers with the
 * same period: the first reconnects or heartbeats the client, replays queued raw messages, stores
 * positions and sends a "PO" packet once four are stored; the second reports routes whose stored
 * point count disagrees with their expected amount. The receiver on the main thread and both timer
 * threads all read and replace the shared fields myClient, gps and the flag fields. Replies to the
 * app are broadcasts with action "com.callfreedom.novaapp" and a "typ" extra.
 */
package com.selvitro.nova.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selvitro.nova.Manifest;
import com.selvitro.nova.MainActivity;
import com.selvitro.nova.R;
import com.selvitro.nova.sql.dao.GeoPositionDataSource;
import com.selvitro.nova.sql.dao.MessageDataSource;
import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.GeoPosition;
import com.selvitro.nova.sql.models.Message;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CDUSSDService extends Service
{
    public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent"; // Имя действия
    /**
     * Created in onStartCommand and re-created by the first timer when the user is logged in, and
     * set to null on logout and whenever the timer finds no login, so the receiver's GPS branches
     * depend on a timer run having restored it.
     */
    GPSTracker gps;
    /**
     * Single socket client shared by the receiver and both timers; null means no connection, and
     * most senders check for null before calling it.
     */
    Client myClient=null;
    /**
     * 0 until the "App is running" notification has been shown for the current login, then 1;
     * reset to 0 whenever the timer sees the user logged out, so the notification is shown again
     * after the next login.
     */
    Integer jest_notif=0;
    /**
     * Heading angle, in degrees, computed at the last stored position; the timer compares each new
     * angle against it to get roz_kat.
     */
    float old_cont=0;
    /**
     * Timers are only created in onStartCommand; onDestroy cancels both.
     */
    Timer timer=null;
    Timer timer2=null;
    /**
     * Trimmed time of the last stored position, in seconds, built the same way as time2 in the
     * timer (epoch seconds without their first four digits).
     */
    Long last_add_time=0L;
    private String TAG = CDUSSDService.class.getSimpleName();
    private boolean mActive = true;
    /**
     * Reset to 0 just before each position packet is sent.
     */
    Integer wyslano=0;
    /**
     * True until the first healthy heartbeat after login, which sends "LI" and "MR" once and
     * clears it; set back to true when the timer sees the user logged out.
     */
    Boolean piewszy_send=true;
    /**
     * Provider status taken from gps.getStatusProv() each time a position packet is built; 99
     * until the first packet.
     */
    Integer old_status=99;
    Integer opoz=0;
    /**
     * Starts false and onStartCommand sets it false again on SDK levels above JELLY_BEAN.
     */
    boolean wysylanie_przez_ussd=false;
    boolean czy_wysylac_pozycje=true;
    /**
     * Sends a broadcast to the app with the given text and type. Both extras are prefixed with "",
     * so a null argument arrives as the string "null" rather than as a missing extra.
     */
    public void sendMessageToApp ( String wiadomosc, String typ )
    {
        Intent intent = new Intent();
        intent.setAction( "com.callfreedom.novaapp" );
        intent.putExtra("wiadomosc", "" + wiadomosc);
        intent.putExtra("typ", "" + typ );
        sendBroadcast(intent);
    }

    /**
     * Handles commands sent to this service with action "com.callfreedom.servicenovaapp.rec"; the
     * command name is in the "keyvalue" extra and each branch reads its own extras, builds a
     * comma-separated or JSON payload and hands it to myClient with a short type tag. Branches
     * with an empty body accept the command and do nothing.
     */
    BroadcastReceiver receiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent )
        {
            String what=intent.getAction();
            // A broadcast without a "keyvalue" extra leaves dane null, and the first equals call
            // below then throws.
            String dane=intent.getStringExtra("keyvalue");
            Log.e("string","reciver" + what + " dane " + dane);

            // onReceive runs on the main thread, so the thread policy is relaxed to let the client
            // calls and database work below run there without StrictMode objecting.
            int SDK_INT = android.os.Build.VERSION.SDK_INT;
            if (SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            if ( dane.equals("login") )
            {

            }
            else
            if (dane.equals("acceptFromMarket")) {
                // Sends "route_id,route_type" with tag "AC", for example route 12 of type 1
                // becomes "12,1".
                String route_id = intent.getStringExtra("route_id");
                String route_type = intent.getStringExtra("route_type");
                String wysylanie="";
                wysylanie=""+route_id + "," + route_type;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"AC");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("setAsSeenChat") )
            {
                // Marks one chat message as seen by posting its id to "cars/setChatAsSeen" through
                // the client.
                String id = intent.getStringExtra("id");
                if ( myClient!=null )
                myClient.send_data_by_post("cars/setChatAsSeen","id",id);
            }
            else
            if ( dane.equals("startMobileRoute") )
            {
                // Sends the current position as "lat,lon" with tag "CR", for example "52.1,21.0".
                double lat,lon;
                lat=gps.getLatitude();
                lon=gps.getLongitude();

                String wysylanie="";
                wysylanie=""+lat+","+lon;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"CR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("sendscan") )
            {
                // Adds the scanned number to the position, giving "lat,lon,number" with tag "AR";
                // the addMobileRoute branch uses the same tag without the number.
                double lat,lon;
                lat=gps.getLatitude();
                lon=gps.getLongitude();
                String number=intent.getStringExtra("number");

                String wysylanie="";
                wysylanie=""+lat+","+lon+","+number;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"AR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("sendscanPoi") )
            {
                double lat,lon;
                lat=gps.getLatitude();
                lon=gps.getLongitude();
                String route_id = intent.getStringExtra("route_id");
                String route_type = intent.getStringExtra("route_type");
                String number=intent.getStringExtra("number");
                String wysylanie="";
                // Payload order is lat, lon, number, route id and route type, sent with tag "ARP".
                wysylanie=""+lat+","+lon+","+number+","+route_id+","+route_type;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"ARP");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("addMobileRoute") )
            {
                double lat,lon;
                lat=gps.getLatitude();
                lon=gps.getLongitude();

                String wysylanie="";
                wysylanie=""+lat+","+lon;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"AR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("endMobileRoute") )
            {
                // Same "lat,lon" payload as the start branch but with tag "ER".
                double lat,lon;
                lat=gps.getLatitude();
                lon=gps.getLongitude();

                String wysylanie="";
                wysylanie=""+lat+","+lon;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"ER");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("rejectFromMarket") )
            {
                // Mirror of acceptFromMarket with tag "RE".
                String route_id = intent.getStringExtra("route_id");
                String route_type = intent.getStringExtra("route_type");
                String wysylanie="";
                wysylanie=""+route_id + "," + route_type;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"RE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("getFreeJobs") )
            {

            }
            else
            if ( dane.equals("getDoneJobs") )
            {

            }
            else
            if ( dane.equals("insertLogin") )
            {
                // Stores login="1", which onCreate, the "recived" branch and the first timer read
                // as logged in; the timer then creates the client on its next run if the network
                // is up.
                List < Settings > statusy = new ArrayList < Settings >();
                Settings set = new Settings();
                set.setName("login");
                set.setValue("1");
                statusy.add(set);

                SettingsDataSource sd = new SettingsDataSource(context);
                sd.open();
                sd.updateTable(statusy);
                Settings is_shift = sd.getByName("is_shift");
                Settings shift_time = sd.getByName("shift_time");
                sd.close();

                // Missing settings fall back to shift "0" and an empty shift time, so the reply to
                // the app always carries both extras.
                String is_shift_s="0";
                if ( is_shift==null ) is_shift_s="0"; else is_shift_s=is_shift.getValue();
                String czas_s="";
                if ( shift_time==null ) czas_s=""; else czas_s=shift_time.getValue();

                Intent intent2 = new Intent();
                intent2.setAction("com.callfreedom.novaapp");
                intent2.putExtra("shift","" + is_shift_s);
                intent2.putExtra("shift_time","" + czas_s );

                intent2.putExtra("typ","shift_info");
                sendBroadcast(intent2);
            }
            else
            if ( dane.equals("insertConfig") )
            {
                // Turns every top-level key of the JSON config into a setting of the same name,
                // for example {"host":"a","port":"5000"} gives two settings. A key whose value
                // getString rejects is skipped, and a config that does not parse as a JSON object
                // stores nothing.
                String config = intent.getStringExtra("config");
                SettingsDataSource sd = new SettingsDataSource(context);
                sd.open();

                try
                {
                    JSONObject array_j = new JSONObject(config);
                    List < Settings > statusy = new ArrayList < Settings >();
                    final Iterator<String> iter = array_j.keys();

                    while(iter.hasNext())
                    {
                        final String key = iter.next();
                        try
                        {
                            final String value = array_j.getString(key);
                            Log.e("insertConfig","key " + key + " value =" + value);
                            Settings set = new Settings();
                            set.setName(key);
                            set.setValue(value);
                            statusy.add(set);
                        }
                        catch (JSONException ignored)
                        {

                        }
                    }
                    sd.updateTable(statusy);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The data source is closed after both the success and the parse-failure paths.
                sd.close();
            }
            else
            if ( dane.equals("changePoiStatus") )
            {
                String route_id = intent.getStringExtra("route_id");
                String poi_id = intent.getStringExtra("poi_id");
                String status_id = intent.getStringExtra("status_id");
                String route_type = intent.getStringExtra("route_type");
                String poi_number = intent.getStringExtra("poi_number");
                String wysylanie="";
                // Payload order is status, route id, POI id, route type, POI number, sent with tag
                // "CS"; for example "3,12,40,1,2".
                wysylanie=""+ status_id + "," + route_id + "," + poi_id + "," + route_type + "," + poi_number;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"CS");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("changeRouteStatus") )
            {

            }
            else
            if ( dane.equals("addJob") )
            {

            }
            else
            if ( dane == "changerouteStatus" )
            {
                String job_id=intent.getStringExtra("job_id");
                String status=intent.getStringExtra("status");
            }
            else
            if ( dane.equals("getJobInfo") )
            {

            }
            else
            if ( dane.equals("getChat") )
            {

            }
            else
            if ( dane.equals("addChat") )
            {
                String text=intent.getStringExtra("text");
                String is_user=intent.getStringExtra("is_user");
                String date_add=intent.getStringExtra("date_add");
                String is_seen=intent.getStringExtra("is_seen");
                Log.e("string","wysylamy chat" +text);

                // The chat payload is a JSON object with keys "m" for the text and "d" for the
                // date; is_user and is_seen are read but are not part of it.
                JSONObject sen = new JSONObject();
                try {
                    sen.put("m",text);
                    sen.put("d",date_add);
                    Log.e("string","wysylamy chat" + sen.toString() );
                    if ( myClient!=null )
                        myClient.sendmessage(sen.toString(),"CA");


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("menageShift") )
            {

            }
            else
            if ( dane.equals("menageBreak") )
            {

            }
            else
            if ( dane.equals("downloadFreeJob") )
            {

            }
            else
            if ( dane.equals("logout") )
            {
                // Cancels the notification with id 1181811, the same id the timer cancels when it
                // finds the user logged out.
                NotificationManager mNotificationManager;
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1181811);
                try
                {

                    // "LO" is sent before the connection is closed so that it still goes out. The
                    // stored "login" setting is not changed here, so the first timer will create a
                    // new client on its next run if it still reads "1".
                    if ( myClient!=null )
                    {
                        myClient.sendmessage("03","LO");
                        myClient.closeConnection();
                    }
                    myClient=null;
                    gps=null;

                }
                catch (UnsupportedEncodingException e)
                {
                   e.printStackTrace();
                }
            }
            else
            if ( dane.equals("getPosition") )
            {

            }
            else
            if ( dane.equals("addPoiSign") )
            {
                sendMessageToApp ("sign added","notif");
            }
            else
            if ( dane.equals("addPoiPhoto") )
            {
                sendMessageToApp ("photo added","notif");
            }
            else
            if ( dane.equals("getPoiPhoto") )
            {

            }
            else
            if ( dane.equals("addNote") )
            {
                // The note is sent as JSON with keys "m", "jobid", "d" and "route_type" and tag
                // "NO"; the extras are read under those same names.
                String note = intent.getStringExtra("m");
                String job_id = intent.getStringExtra("jobid");
                String poi_id = intent.getStringExtra("d");
                String route_type = intent.getStringExtra("route_type");
                JSONObject sen = new JSONObject();
                try {
                    sen.put("m",note);
                    sen.put("jobid",job_id);
                    sen.put("d",poi_id);
                    sen.put("route_type",route_type);

                    if ( myClient!=null )
                        myClient.sendmessage(sen.toString(),"NO");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("recived") )
            {
                Log.e("string","otrzymalem recived" );
                // With a live client only the notification is shown again; without one, a client
                // is built from the stored settings, but only when login is "1".
                if ( myClient!=null )
                {
                    myClient.add_notif=true;
                    myClient.showNotif("novaapp", "App is running");
                }
                else
                {
                    SettingsDataSource sd=new SettingsDataSource(getBaseContext());
                    sd.open();
                    Settings im=sd.getByName("login");
                    Settings imsi=sd.getByName("imsi");
                    Settings host=sd.getByName("host");
                    Settings port=sd.getByName("port");
                    sd.close();
                    if  (  im!=null && im.getValue().equals("1")  )
                    {
                        // Host and port are passed as Settings objects while imsi is passed as its
                        // value.
                        myClient = new Client(host, port, imsi.getValue(), getBaseContext() );
                        myClient.execute();
                        myClient.showNotif("novaapp", "App is running");
                    }
                }
            }
            else
            if ( dane.equals("paused") )
            {

            }
            else
            if ( dane.equals("checkinstall") )
            {

                // Reply that lets the app detect that this service is running and its receiver
                // registered.
                Intent intent2 = new Intent();
                intent2.setAction("com.callfreedom.novaapp");
                intent2.putExtra("checkinstall","1");
                intent2.putExtra("typ","checkinstall");
                sendBroadcast(intent2);
            }
            else
            if ( dane.equals("endRoute") )
            {
                String route_id=intent.getStringExtra("route_id");
                String route_type=intent.getStringExtra("route_type");
                // Finishing a route always reports status "1", giving "1,route_id,route_type" with
                // tag "FIN".
                String status_id="1";

                String wysylanie="";
                wysylanie=""+ status_id + "," + route_id + "," + route_type;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"FIN");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else
            if ( dane.equals("cancelRoute") )
            {

                Log.e("string", "cancel_route");
                String route_id=intent.getStringExtra("route_id");
                String route_type=intent.getStringExtra("route_type");
                // Cancelling reports status "10" with tag "CAN", for example "10,12,1".
                String status_id="10";
                String wysylanie="";
                wysylanie=""+ status_id + "," + route_id + "," + route_type;
                try {
                    if ( myClient!=null )
                    myClient.sendmessage(wysylanie,"CAN");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Closes and cancels the client, then unregisters the receiver and stops both timers; timer
     * and timer2 exist only once onStartCommand has run.
     */
    @Override
    public void onDestroy()
    {
        Log.e("sduuscservice ","ondestroy ");
        if ( myClient != null )
        {
            myClient.closeConnection();
            myClient.cancel(true);
            myClient = null;
        }
        unregisterReceiver(receiver);
        timer.cancel();
        timer2.cancel();

        super.onDestroy();
    }

    /**
     * Registers the command receiver, creates the client when login is "1" and puts the service in
     * the foreground.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "Service onCreate");
        Log.e("string","onCreate");
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.callfreedom.servicenovaapp.rec");
        // Passing Manifest.permission.BROADCAST as the broadcast permission means only senders
        // holding that permission can deliver commands to the receiver.
        registerReceiver(receiver, intentFilter, Manifest.permission.BROADCAST, null);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // On Android O and later a notification must name an existing channel, so "nova" is
        // created before the foreground notification is built with it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("nova", "Nova", NotificationManager.IMPORTANCE_LOW));
        }
        Notification note = new NotificationCompat.Builder(this, "nova").setSmallIcon(R.drawable.ic_launcher).build();

        SettingsDataSource sd=new SettingsDataSource(getBaseContext());
        sd.open();
        Settings im=sd.getByName("login");
        Settings imsi=sd.getByName("imsi");
        Settings host=sd.getByName("host");
        Settings port=sd.getByName("port");
        sd.close();

        if  (  im!=null && im.getValue().equals("1")  )
        {
            myClient = new Client(host, port,imsi.getValue(),getBaseContext());
            myClient.execute();
        }

        // Foreground notification id 1337 keeps the service running with the system's higher
        // priority for foreground services.
        startForeground(1337, note);
    }


    /**
     * Starts a logcat process that writes continuously to a new file named
     * logcat_<milliseconds>.txt under nova/log on external storage, creating the folders first.
     * exec returns at once, and onStartCommand calls this on every start, so each start adds
     * another process and file.
     */
    public static void saveLogcatToFile( Context context )
    {
        String filename = "logcat_" + System.currentTimeMillis() + ".txt";
        File outputFile=null;
        File sdCard = Environment.getExternalStorageDirectory();
        outputFile = new File( sdCard.getAbsolutePath() + "/nova/log");
        outputFile.mkdirs();
        outputFile = new File( outputFile, filename );
        try
        {
            Runtime.getRuntime().exec( "logcat -f " + outputFile.getAbsolutePath() );
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


   @Override
   public void onStart(Intent intent, int startid)
   {
        super.onStart(intent, startid);

   }

    public void connectSocket()
    {

    }

    public void sendToSocket()
    {

    }

    public void getFromSocket()
    {

    }


    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

   /**
    * Builds both timers and their tasks. gps_time is read once here, so the period and whether
    * positions are sent stay fixed until the next start. START_REDELIVER_INTENT asks the system to
    * restart the service and deliver the intent again if it is killed.
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
        Integer versja=android.os.Build.VERSION.SDK_INT;
        if ( versja > Build.VERSION_CODES.JELLY_BEAN )
        {
            wysylanie_przez_ussd=false;
        }


        // a repeated start replaces the timers of the one before
        if ( timer!=null ) timer.cancel();
        if ( timer2!=null ) timer2.cancel();
        timer = new Timer();
        timer2 = new Timer();

        final SettingsDataSource sd=new SettingsDataSource(getBaseContext());
        gps= new GPSTracker(getBaseContext());
        saveLogcatToFile(getBaseContext());


        // A one-element array, because the anonymous TimerTask cannot assign to a captured local;
        // it counts runs of the first task.
        final Integer [] indicator=new Integer[]{0} ;

        sd.open();
        Settings gps_time=sd.getByName("gps_time");
        sd.close();

        TimerTask tt = new TimerTask()
        {
            @Override
            public void run()
            {
                Log.e("string","petla o pozycje");

                // Current time in GMT as yyyy-MM-dd HH:mm:ss; it becomes the stored date of a new
                // position and is later cut into the packet header.
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                String fDate22 = "" + dateFormatGmt.format(new Date());

                try
                {

                    // Settings are read again on every run, so a login or host change takes effect
                    // on the next tick.
                    sd.open();
                    Settings im=sd.getByName("login");
                    Settings imsi=sd.getByName("imsi");
                    Settings host=sd.getByName("host");
                    Settings port=sd.getByName("port");
                    sd.close();


                    if ( isNetworkAvailable() )
                    {
                        // Replays queued messages of type "1" raw through a connected client,
                        // deleting each one after it is sent; other types and anything queued
                        // while the client is absent or disconnected stay stored.
                        MessageDataSource oldMessages=new MessageDataSource(getBaseContext());
                        oldMessages.open();
                        List<Message> jobs_list=oldMessages.getAll();
                        if ( jobs_list.size() > 0 )
                        {
                            Log.e("string"," send raw message");
                            if ( myClient!=null )
                            if ( myClient.isConnected() )
                            for (final Message komenda : jobs_list)
                            {
                                if ( komenda.getType().equals("1") )
                                {
                                    myClient.sendRaw(komenda.getContent1());
                                    oldMessages.deleteSelected(""+komenda.getId());
                                }
                            }
                        }
                        oldMessages.close();
                    }


                    // Reports the socket state to the app each run: "socket_ok" only for an
                    // existing, connected client, otherwise "no_socket".
                    if ( myClient!=null )
                    {
                        if ( myClient.isConnected() )
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.callfreedom.novaapp");
                            intent2.putExtra("typ","socket_ok");
                            sendBroadcast(intent2);
                        }
                        else
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.callfreedom.novaapp");
                            intent2.putExtra("typ","no_socket");
                            sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.callfreedom.novaapp");
                        intent2.putExtra("typ","no_socket");
                        sendBroadcast(intent2);
                    }


                    if  (  im!=null )
                    {
                        if ( im.getValue().equals("1")  )
                        {
                          if  ( gps==null ) gps=new GPSTracker(getBaseContext());

                          if ( isNetworkAvailable() )
                          {
                            if ( myClient==null )
                            {
                                myClient = new Client(host, port, imsi.getValue(), getBaseContext());
                                myClient.execute();
                                Log.e("service", "new  myClient" + "");
                            }
                            else
                            {
                                // A heartbeat result of 0 tears the client down and starts a fresh
                                // one with the current settings; any other value counts as
                                // healthy.
                                Integer czy_ok_socket=myClient.hearbit();
                                Log.e("service", "new  czy_ok_socket = "+czy_ok_socket+"");
                                if ( czy_ok_socket==0 )
                                {

                                    Log.e("string", "socket restart");
                                    myClient.closeConnection();
                                    myClient.cancel(true);
                                    myClient = null;
                                    myClient = new Client(host, port, imsi.getValue(), getBaseContext());
                                    myClient.execute();
                                }
                                else
                                {
                                    Log.e("string", "socket ok continue");
                                    // On the first healthy heartbeat after login, "LI" and then
                                    // "MR" are sent once, both with payload "05".
                                    if ( piewszy_send )
                                    {
                                        piewszy_send=false;
                                        myClient.sendmessage("05","LI");
                                        myClient.sendmessage("05","MR");
                                    }

                                    if ( myClient!=null )
                                    if ( jest_notif==0 )
                                    {
                                        myClient.showNotif("novaapp", "App is running");
                                        jest_notif=1;
                                    }
                                }
                            }
                          }
                            // Counts every logged-in run, with or without network. Starting at 0,
                            // the 40th run sends "MR" and resets the counter to 1, so later sends
                            // come every 39 runs; at a 15 s period that is about 10 minutes, then
                            // every 9.75 minutes.
                            indicator[0] =indicator[0]+1;
                            if ( indicator[0] >= 40 )
                            {
                                indicator[0] = 1;
                                if ( myClient!=null )
                                myClient.sendmessage("05","MR"); //status telefonu, wysylane co x czasu
                            }

                            // gps_time "1" switches off storing and sending of positions (while
                            // the period stays 15 s); a missing setting or any other value leaves
                            // them on.
                            Boolean wysylac_poz=true;

                            Log.e("gpspspsp"," = "+( gps_time!=null ? gps_time.getValue() : null ));
                            if ( gps_time==null )
                            {
                                wysylac_poz=true;
                            }
                            else
                            {
                                if ( gps_time.getValue().equals("1") )
                                    wysylac_poz=false;
                                else
                                    wysylac_poz=true;
                            }

                            if ( gps.canGetLocation() )
                            {

                                Intent intent2 = new Intent();
                                intent2.setAction("com.callfreedom.novaapp");
                                intent2.putExtra("typ","gps_ok");
                                sendBroadcast(intent2);

                                double latitude,longitude;
                                latitude=gps.getLatitude();
                                longitude=gps.getLongitude();

                                // The dot is replaced with '*' only for the zero check further
                                // down: a coordinate of exactly 0.0 prints as "0.0" and becomes
                                // "0*0".
                                String lat=""+latitude;
                                lat = lat.replace('.', '*');
                                String lon=""+longitude;
                                lon = lon.replace('.', '*');

                                // Absolute change since the last stored position. The angle
                                // atan(ch1/ch2) lies between 0 and 90 degrees: equal changes of
                                // 0.0003 give 45, a purely north-south move with ch2 = 0 gives 90,
                                // and no movement gives 0/0 = NaN, which is turned into 0.
                                double ch1 = Math.abs( -gps.getLastLatitude() + gps.getLatitude() );
                                double ch2 = Math.abs( -gps.getLastLongitude() + gps.getLongitude() );

                                float kat_ab = (float) Math.toDegrees(Math.atan( ch1  / ch2) );
                                if ( Float.isNaN( kat_ab) )
                                {
                                    kat_ab=0;
                                }
                                float roz_kat=Math.abs(old_cont - kat_ab);

                                GeoPositionDataSource datasourcecount = new GeoPositionDataSource(getBaseContext());
                                datasourcecount.open();
                                int cos_w_paczce=0;
                                // cos_w_paczce is 1 when the stored count is not a multiple of
                                // four, for example 6 stored gives 1 and 8 gives 0.
                                if ( datasourcecount.getTotalCount()% 4!=0 )  {   cos_w_paczce=1; }
                                datasourcecount.close();

                                // Epoch seconds without their first four digits, so a 10-digit
                                // value keeps its last six; roz_czas is the absolute difference of
                                // these trimmed values and is taken in seconds.
                                String time2=""+Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()/1000L;
                                time2 = time2.substring(4, time2.length());

                                Date cDate = new Date();
                                String fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cDate);
                                Log.e("string", "data do dodanie "+fDate22);
                                Long roz_czas= Math.abs( Long.parseLong(time2) - last_add_time );
                                Log.e("string", " roz_czas  "+roz_czas);

                                if ( roz_czas >= 600 )
                                if ( roz_kat < 3 )
                                {
                                }

                                // no movement and a complete packet: only resend the stored positions
                                if ( !(ch2 >= 0.0001) && !(ch1 >= 0.0001) && cos_w_paczce!=1 && roz_czas <= 600 )
                                {
                                    GeoPositionDataSource datasource = new GeoPositionDataSource(getBaseContext());
                                    datasource.open();
                                    // With a multiple of four stored, this needs at least one
                                    // complete group of four before anything is resent.
                                    if ( datasource.getTotalCount() >= 4 )
                                    {
                                        List<GeoPosition> values = datasource.getTop5();

                                        // date of the oldest position, then its full coordinates and the short coordinates of the rest
                                        String pozycja_to_send="";
                                        // Cuts a yyyy-MM-dd HH:mm:ss date down to MMddHHmmss, ten
                                        // digits, followed by "A".
                                        String tmp=values.get(3).getAddDate();
                                        pozycja_to_send+=tmp.substring(5,7);
                                        pozycja_to_send+=tmp.substring(8,10);
                                        pozycja_to_send+=tmp.substring(11,13);
                                        pozycja_to_send+=tmp.substring(14,16);
                                        pozycja_to_send+=tmp.substring(17,19);
                                        pozycja_to_send+="A";
                                        pozycja_to_send+=values.get(3).getLon()+values.get(3).getLat()+values.get(3).getSpeed();
                                        // Stored coordinates carry the +500 offset, so each has a
                                        // three-digit integer part and substring(3,9) takes the
                                        // dot and the next five digits; 21.0123456 is stored as
                                        // "521.0123456" and contributes ".01234".
                                        pozycja_to_send+=values.get(2).getLon().substring(3,9)+values.get(2).getLat().substring(3,9);
                                        pozycja_to_send+=values.get(1).getLon().substring(3,9)+values.get(1).getLat().substring(3,9);
                                        pozycja_to_send+=values.get(0).getLon().substring(3,9)+values.get(0).getLat().substring(3,9);

                                        try
                                        {
                                            old_status=gps.getStatusProv();

                                            String charging="";
                                            String bt_lv="";
                                            // Element 0 is the charging letter and element 1 the
                                            // battery level from getBatteryInfo.
                                            String[] batery_stat=getBatteryInfo(getBaseContext());

                                            charging=batery_stat[0];
                                            bt_lv=batery_stat[1];

                                            wyslano=0;
                                            opoz=0;
                                            // The packet joins a fixed prefix, the position block,
                                            // a fixed block of digits, the charging letter, the
                                            // battery level, "2103" and Uri.encode("#"), which
                                            // yields "%23".
                                            final String cToSend2= "*126*F0116" + pozycja_to_send +  "26000246756567100514676656710051447515671005140964567100510111"+charging+bt_lv+"2103"+Uri.encode ("#") ;
                                            wyslano=0;
                                            opoz=0;

                                            Log.e("pozycja ",cToSend2);

                                            // The client is not checked for null here; a null
                                            // client ends in the catch below, which ignores every
                                            // exception.
                                            if ( wysylac_poz )
                                            myClient.sendmessage(cToSend2,"PO");

                                        }
                                        catch (Exception e)
                                        {

                                        }

                                    }

                                    datasource.close();

                                }
                                else
                                {
                                    // An exact zero fix is not stored when the stored count is a
                                    // multiple of four; return ends only this run, and the timer
                                    // fires again at the next period.
                                    if ( lat.equals("0*0") )
                                    if ( lon.equals("0*0") )
                                    if ( cos_w_paczce==0 )
                                    {
                                        return;
                                    }

                                    try
                                    {
                                        // The last coordinates are moved forward first, so the
                                        // next run measures its change from this position.
                                        gps.setLastLatitude(gps.getLatitude());
                                        gps.setLastLongitude(gps.getLongitude());

                                        GeoPositionDataSource datasource = new GeoPositionDataSource(getBaseContext());
                                        datasource.open();

                                        String time=""+Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()/1000L;

                                        // Speed times 3600 times 0.001, truncated to an int, so a
                                        // value of 10 becomes 36.
                                        Integer ss= (int) (  ( Double.valueOf(gps.getSpeed()) * 3600 )* 0.001 );
                                        if ( wysylac_poz )
                                        if ( gps.getLongitude()!=0 )
                                        if ( gps.getLatitude()!=0 )
                                        if ( ss>=0 )
                                        datasource.createGeoPos( ""+ (gps.getLongitude() + 500 ) ,  "" + ( gps.getLatitude()+ 500 ) , fDate22 ,  ss.toString() , "0", "0");

                                        // Heading and time are updated even when the store above
                                        // was skipped, so the next run compares against this tick.
                                        old_cont=kat_ab;

                                        last_add_time= Long.parseLong(time2);

                                        Log.e("pozycje", "w bazie jest " + datasource.getTotalCount());

                                        // Sent rows are not deleted here; send_data_by_post's
                                        // response handler is what removes the rows from getTop5.
                                        if ( datasource.getTotalCount() >= 4 )
                                        {
                                            List<GeoPosition> values = datasource.getTop5();

                                            String pozycja_to_send="";
                                            String tmp=values.get(3).getAddDate();
                                            pozycja_to_send+=tmp.substring(5,7);
                                            pozycja_to_send+=tmp.substring(8,10);
                                            pozycja_to_send+=tmp.substring(11,13);
                                            pozycja_to_send+=tmp.substring(14,16);
                                            pozycja_to_send+=tmp.substring(17,19);
                                            pozycja_to_send+="A";

                                            pozycja_to_send+=values.get(3).getLon()+values.get(3).getLat()+values.get(3).getSpeed();
                                            pozycja_to_send+=values.get(2).getLon().substring(3,9)+values.get(2).getLat().substring(3,9);
                                            pozycja_to_send+=values.get(1).getLon().substring(3,9)+values.get(1).getLat().substring(3,9);
                                            pozycja_to_send+=values.get(0).getLon().substring(3,9)+values.get(0).getLat().substring(3,9);

                                            try
                                            {
                                                old_status=gps.getStatusProv();

                                                String charging="";
                                                String bt_lv="";
                                                String[] batery_stat=getBatteryInfo(getBaseContext());

                                                charging=batery_stat[0];
                                                bt_lv=batery_stat[1];

                                                final String cToSend2= "*126*F0116" + pozycja_to_send +  "26000246756567100514676656710051447515671005140964567100510111"+charging+bt_lv+"2103"+Uri.encode ("#") ;

                                                wyslano=0;
                                                opoz=0;

                                                Log.e("pozycja ",cToSend2);

                                                if ( wysylac_poz )
                                                myClient.sendmessage(cToSend2,"PO");

                                            }
                                            catch (Exception e)
                                            {

                                            }

                                        }

                                            datasource.close();
                                        }

                                        catch (Exception e1)
                                        {
                                            Log.e("string", "błąd podczas wysyłania ussd z usługi: "+e1.getMessage());
                                        }
                                }
                            }
                            else
                            {
                                // Tells the app that no location can be read at the moment.
                                Intent intent2 = new Intent();
                                intent2.setAction("com.callfreedom.novaapp");
                                intent2.putExtra("typ","no_gps");
                                sendBroadcast(intent2);
                            }
                        }
                       else
                        {
                            // Logged out: drop the tracker, clear both flags so the notification
                            // and the "LI"/"MR" pair are sent again after the next login, and
                            // cancel the notification. myClient is left as it is.
                            gps=null;
                            jest_notif=0;
                            NotificationManager mNotificationManager;
                            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(1181811);
                            piewszy_send=true;
                            Log.e("service", "not login");
                        }
                    }
                    else
                    {
                        gps=null;
                        jest_notif=0;
                        piewszy_send=true;
                        NotificationManager mNotificationManager;
                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(1181811);
                        Log.e("service", "not login");
                    }


                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

            }
        };

        // The period in milliseconds: 15000 when gps_time is missing or "1", otherwise the
        // setting's value in seconds times 1000, so "30" gives 30000. A non-numeric value makes
        // parseInt throw, and "0" gives a period that Timer.schedule rejects.
        Integer powielanie=15000;



        if ( gps_time!=null )
        {
            if ( gps_time.getValue().equals("1")  )
            {
                powielanie=15000;
            }
            else
            {
                powielanie = Integer.parseInt(gps_time.getValue())*1000;
            }
        }

        // The first run comes one second after the start, then one every period.
        timer.schedule(tt, 1000, powielanie );


       TimerTask t = new TimerTask()
        {
            @Override
            public void run()
            {
                // its own source: this task runs on timer2's thread beside the first one
                final SettingsDataSource sd=new SettingsDataSource(getBaseContext());
                sd.open();
                Settings im=sd.getByName("login");
                final Settings imsi=sd.getByName("imsi");
                final Settings host=sd.getByName("host");
                final Settings port=sd.getByName("port");
                sd.close();

                // Runs only while logged in with an existing client; routes come from getByDay
                // with an empty first argument and the stored imsi.
                if  (  im!=null && im.getValue().equals("1") && myClient!=null )
                {
                    RoutesDataSource rds=new RoutesDataSource(getBaseContext());
                    rds.open();
                    List<Routes> jobs_list=rds.getByDay(""  ,imsi.getValue());
                    rds.close();

                    String to_send_mess="";
                    for (final Routes zlecenie : jobs_list)
                    {

                            final RoutePointDataSource rpds=new RoutePointDataSource(getBaseContext());
                            rpds.open();

                            List<RoutePoint> pois_list=rpds.getByRoute(""+zlecenie.getId(), zlecenie.getPoi_order() );

                            rpds.close();

                            String ilosc=""+pois_list.size();

                            // A route whose stored amount differs from the number of points loaded
                            // for it is reported by its external id; for example ids 7 and 9 give
                            // "7,9", sent with tag "ROP". Routes whose counts agree send nothing.
                            if ( !zlecenie.getAmount_points().equals(ilosc) )
                            {
                                if ( to_send_mess.equals("") )
                                    to_send_mess = ""+zlecenie.getExternal_id();
                                else
                                    to_send_mess += ","+zlecenie.getExternal_id();
                            }
                    }

                    if ( !to_send_mess.equals("") )
                    {
                        try
                        {
                            myClient.sendmessage(to_send_mess,"ROP");
                        }
                        catch ( UnsupportedEncodingException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Uses the same period as the first timer.
        timer2.schedule(t, 1000, powielanie );

    return START_REDELIVER_INTENT;
   }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, returned by registerReceiver with a null
     * receiver. Returns {"N", level} while charging or full and {"B", level} otherwise. The level
     * is a truncated percentage with 100 shown as "99", so it never exceeds two digits: level 57
     * of scale 100 gives "57", level 5 gives "5". Missing extras give -1 / -1 = 1.0, which also
     * becomes "99".
     */
    public static String[] getBatteryInfo(Context cont)
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = cont.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Float batteryPct = level / (float)scale;
        batteryPct=batteryPct*100;
        String charging="B";
        if ( isCharging )
            charging="N";

        String bt_lv=""+batteryPct.intValue();
        if ( bt_lv.equals("100") )
            bt_lv="99";

        return new String[]{ charging, bt_lv };
    }

  /**
   * Binding is not supported; clients talk to this service through broadcasts only.
   */
  @Override
  public IBinder onBind(Intent intent) {
      return null;
  }

    /**
     * Posts the stored imsi and the destination, plus fixed fields, as form parameters to the
     * geoserwer URL. When the response comes back, the rows returned by getTop5 are deleted; on an
     * error a toast is shown. The request runs asynchronously on a new queue created for each
     * call, so the method returns null before any answer arrives.
     */
    public JSONObject send_data_by_post( final String dest )
    {
        SettingsDataSource sd=new SettingsDataSource(getBaseContext());
        sd.open();
        Settings im=sd.getByName("imsi");
        Settings geoserwer=sd.getByName("geoserwer");
        sd.close();
        final String imsi=im.getValue();
        RequestQueue queue = Volley.newRequestQueue(this);  // this = context


        String url="";
        // The fallback URL is used when the geoserwer setting is missing or empty.
        if ( geoserwer!=null )
            if ( !"".equals(geoserwer.getValue()) )
            {
                url = geoserwer.getValue();
            }
            else
            {
                url = "http://203.0.113.10:9080/geoServer3.php";
            }
        else
        {
            url = "http://203.0.113.10:9080/geoServer3.php";
        }

        // Removes "ttracoAPI.php" wherever it appears, so a URL ending in that name becomes its
        // directory path.
        url = url.replace("ttracoAPI.php","");


        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                GeoPositionDataSource datasource = new GeoPositionDataSource(getBaseContext());
                datasource.open();

                // Deletes whatever getTop5 returns when the response arrives, which can include
                // rows stored after the request was sent.
                List<GeoPosition> values = datasource.getTop5();
                for (GeoPosition carNumbers : values)
                {
                    datasource.deleteGeoPos(carNumbers);
                }

                datasource.close();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), "Błąd połączenia!", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Apart from imsi and destination, every parameter is a fixed value.
                Map<String, String> params = new HashMap<String, String>();
                params.put("imsi", imsi);
                params.put("mcc", "1");
                params.put("mnc", "1");
                params.put("ver", "2.0");
                params.put("tadig", "1");
                params.put("operator_id", "1");
                params.put("destination",dest);
                return params;
            }
        };

// add the request object to the queue to be executed
        queue.add(stringRequest);


        return null;
    }

    private static String convertStreamToString(java.io.InputStream is) {
        // To convert the InputStream to String we use the BufferedReader.readLine() method. We iterate
        // until the BufferedReader return null which means
        //there's no more data to read. Each line will appended to a StringBuilder and returned as
        // String.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // Each line gets "\n" appended, so input "a\nb" comes back as "a\nb\n". After an
        // IOException the text read so far is returned, and the stream is closed in every case.
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
