/*
 * Keeps a TCP socket open to a server on a background thread, reads bracket-delimited frames from
 * it, and applies each frame to the local data sources and to app-wide broadcasts. doInBackground
 * connects, writes a login frame, then loops on reads, cutting the bytes into frames at each ']'
 * and passing each one to transformincomingMessage, which decodes the Base64 payload and branches
 * on the frame type. The socket and its writer are shared fields: hearbit, sendmessage and sendRaw
 * write through the same writer. When there is no writer or a write fails, sendmessage and sendRaw
 * store the frame in the message table instead. closeConnection ends the read loop, and
 * onPostExecute then broadcasts that the socket is gone.
 */
package com.selvitro.nova.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selvitro.nova.NewStartActivity;
import com.selvitro.nova.R;
import com.selvitro.nova.sql.dao.ChatDataSource;
import com.selvitro.nova.sql.dao.GeoPositionDataSource;
import com.selvitro.nova.sql.dao.MessageDataSource;
import com.selvitro.nova.sql.dao.PaclagesDataSource;
import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.Chat;
import com.selvitro.nova.sql.models.GeoPosition;
import com.selvitro.nova.sql.models.Packages;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask, so doInBackground holds its worker thread for as long as the socket stays
 * open. The send methods can be called from other threads while that loop is still reading.
 */
public class Client extends AsyncTask<Void, Void, Void> {
    Boolean add_notif = true;
    String dstAddress;
    int dstPort;
    /**
     * Holds the bytes received after the last ']' that do not yet form a whole frame. Once the
     * loop ends it holds the exception text instead, which onPostExecute logs.
     */
    String response = "";
    /**
     * Stays null until doInBackground connects. Every send method checks it before building a
     * writer, so calling them before the connection exists leads to the queue or no_socket path.
     */
    Socket socket = null;
    String imsi = "";
    /**
     * Created by doInBackground right after connecting, or lazily by a send method if it is still
     * null. Once set it is reused for every outgoing frame.
     */
    BufferedWriter out = null;
    /**
     * Used to open each data source, send broadcasts, build the notification and create the Volley
     * queue. Every path in this class dereferences it, so it must not be null.
     */
    Context contex = null;
    TextView textResponse;


    /**
     * Falls back to a built-in address and to port 10030 when the matching setting is missing or
     * holds the literal text "null". A stored port that is not numeric makes Integer.parseInt
     * throw here, before any connection is tried.
     */
    Client(Settings addr, Settings port, String imsi,
           Context con) {
        if (addr == null || addr.getValue().equals("null")) {
            this.dstAddress = "203.0.113.10";
        } else {
            this.dstAddress = addr.getValue();
        }

        if (port != null && !port.getValue().equals("null")) {
            this.dstPort = Integer.parseInt(port.getValue());
        } else {
            this.dstPort = 10030;
        }
        this.imsi = imsi;
        this.contex = con;
    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so "a\r\nb" comes back as
     * "a\nb\n". A read error is logged and the text gathered so far is returned. The stream is
     * closed in every case.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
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

    @Override
    protected Void doInBackground(Void... arg0) {
        // The login frame is written before anything is read, so the server learns the IMSI as
        // soon as the connection opens.
        String outMsg = "[SG*" + this.imsi + "*0002*LK]";

        try {
            Log.e("socket", "adres = " + dstAddress);
            Log.e("socket", "port = " + dstPort);
            // Blocks until the connection is made. A failure jumps to the catch blocks below, and
            // the task then ends through onPostExecute.
            socket = new Socket(dstAddress, dstPort);
            Log.e("socket", "po polaczeniu = ");
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            out.write(outMsg);
            out.flush();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
                    20480);

            byte[] buffer = new byte[20480];

            int bytesRead;

            InputStream inputStream = socket.getInputStream();

            Log.e("socket ", "" + outMsg);
            Log.e("socket ", "read");
            // read returns -1 only when the peer closes the stream. A local closeConnection makes
            // the blocked read throw an IOException instead, which also leaves the loop.
            while ((bytesRead = inputStream.read(buffer)) != -1) {

                byteArrayOutputStream.write(buffer, 0, bytesRead);
                // The whole buffer, carried-over tail included, is decoded again on each pass, so
                // a frame split across two reads is seen whole once its ']' arrives.
                response = byteArrayOutputStream.toString("UTF-8");

                // a read may hold several frames or end inside one: each whole frame is parsed, the rest waits
                int end;
                // Splitting at ']' is reliable because the Base64 payload never contains ']' or
                // '*'. For example, "[AD*1*0004*eA==][CA*1" passes "[AD*1*0004*eA==]" on and keeps
                // "[CA*1".
                while ((end = response.indexOf(']')) >= 0) {
                    try {
                        this.transformincomingMessage(response.substring(0, end + 1));
                    } catch (JSONException e5) {
                        e5.printStackTrace();
                    }
                    response = response.substring(end + 1);
                }
                // The buffer is replaced with one that holds only the unparsed tail. Without this
                // step, frames already handled would be parsed again on the next read.
                byteArrayOutputStream = new ByteArrayOutputStream(1024);
                byteArrayOutputStream.write(response.getBytes("UTF-8"));

            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();

        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
        }
        return null;
    }


    /**
     * Removes every '[' and ']' and splits on '*'. For example, "[ST*123*0004*W3t9XQ==]" gives
     * type "ST", IMSI "123", length "0004" and the payload in part 3. Frames with fewer than three
     * parts are ignored.
     */
    public void transformincomingMessage(String message) throws JSONException {
        JSONObject msg = new JSONObject();
        Log.e("wiadomosc incoming", "" + message);

        // frame: [TYPE*IMSI*LENGTH*BASE64]
        String[] message_tmp = message.replace("[", "").replace("]", "").split("\\*");
        if (message_tmp.length >= 3) {
            msg.put("type", message_tmp[0]);
            msg.put("imsi", message_tmp[1]);
            msg.put("length", message_tmp[2]);


            // The settings are read once per frame. "login" decides whether the frame is handled
            // at all, and "is_market" is used in the AD branch.
            SettingsDataSource sd = new SettingsDataSource(contex);
            sd.open();
            Settings im = sd.getByName("login");
            Settings is_shift = sd.getByName("is_shift");
            Settings is_busy = sd.getByName("is_break");
            Settings is_market = sd.getByName("is_market");
            sd.close();
            String message_imsi = message_tmp[1];

            String is_shift_s;
            if (is_shift != null) {
                is_shift_s = is_shift.getValue();
            }
            String is_market_s;
            // A missing "is_market" setting counts as "0", which causes AD frames with status
            // "Market" to be skipped.
            if (is_market == null) {
                is_market_s = "0";
            } else {
                is_market_s = is_market.getValue();
            }

            // Any exception from here on is logged and swallowed, including a frame that has no
            // payload part or JSON that lacks a required key, so one bad frame never ends the read
            // loop.
            try {
                // Frames are handled only while the "login" setting is exactly "1". In every other
                // case they are dropped without a log entry.
                if (im != null && im.getValue().equals("1")) {
                    Log.e("parsowanie", "widomosc do pars " + message_tmp[3]);
                    // Base64.DEFAULT tolerates the line breaks that the encoder adds, so a payload
                    // wrapped with newlines still decodes.
                    byte[] data = Base64.decode(message_tmp[3], Base64.DEFAULT);
                    try {
                        String text = new String(data, "UTF-8");
                        msg.put("text", text);
                        // The payload is a JSON array. Only its first object is read, and that
                        // object carries the route fields plus a "pois" array of stops.
                        if (msg.getString("type").equals("AD")) {

                            Log.e("string", "punkt poi " + text);
                            JSONArray jsonObj = new JSONArray(text);
                            JSONObject jsonObjone = jsonObj.getJSONObject(0);
                            JSONArray pointsy = jsonObjone.getJSONArray("pois");


                            // The route type defaults to "NORMAL" when the key is absent. The
                            // type, together with the external id, is what identifies a stored
                            // route.
                            String Route_type = "NORMAL";
                            if (jsonObjone.has("route_type")) {
                                if (!jsonObjone.getString("route_type").equals("") || jsonObjone.getString("route_type") == null) {
                                    Route_type = jsonObjone.getString("route_type");
                                }
                            }


                            RoutesDataSource rds = new RoutesDataSource(contex);
                            rds.open();
                            // This lookup happens before the save, so tmp_route tells whether the
                            // route was already known. That decides whether a notification is
                            // shown.
                            Routes tmp_route = rds.getByExternalId(jsonObjone.getString("id"), Route_type);

                            rds.close();

                            Boolean dodajemy_zlecenie = true;

                            // A route with status "Market" is stored only when the "is_market"
                            // setting is "1". Routes with any other status are always stored.
                            if (jsonObjone.getString("status").equals("Market")) {
                                if (is_market_s.equals("1")) {
                                    dodajemy_zlecenie = true;
                                } else {
                                    dodajemy_zlecenie = false;
                                }
                            }

                            if (dodajemy_zlecenie) {
                                if (tmp_route == null) {
                                    // The notification is shown only for a route not stored
                                    // before. Because showNotif sleeps for one second, this also
                                    // delays the read loop by that second.
                                    this.showNotif("OneClick", contex.getString(R.string.new_order));

                                }

                                rds.open();
                                // The returned route supplies the local id that each stop below is
                                // linked to, so the stops have to be built after this save.
                                Routes new_rote = rds.save(jsonObjone.getString("id"),
                                        jsonObjone.getString("name"), jsonObjone.getString("poi_start"),
                                        jsonObjone.getString("poi_stop"), jsonObjone.getString("planed_start"),
                                        jsonObjone.getString("planed_stop"), jsonObjone.getString("total_poi"),
                                        jsonObjone.getString("total_time"), jsonObjone.getString("total_km"),
                                        jsonObjone.getString("status"), message_imsi, jsonObjone.getString("poi_order"), Route_type, "PANEL");


                                rds.close();


                                List<RoutePoint> pointsy_list = new ArrayList<RoutePoint>();
                                for (int j = 0; j < pointsy.length(); j++) {

                                    JSONObject rowss = pointsy.getJSONObject(j);

                                    RoutePoint stat = new RoutePoint();
                                    stat.setExternal_id(rowss.getString("id"));
                                    stat.setRoute_id("" + new_rote.getId());
                                    stat.setPoint_name(rowss.getString("name"));
                                    // The stop number is the position in the "pois" array,
                                    // starting at 0. The RP branch instead takes the number from
                                    // the "poi_number" field.
                                    stat.setPoint_number("" + j);

                                    stat.setPlanned_arrival(rowss.getString("planned_arrival"));
                                    stat.setPlanned_departure(rowss.getString("planned_departure"));

                                    stat.setAddress(rowss.getString("adress"));
                                    stat.setKm(rowss.getString("km"));
                                    stat.setStop_time("");
                                    stat.setDrive_time(rowss.getString("drive_time"));
                                    stat.setLat(rowss.getString("lat"));
                                    stat.setLon(rowss.getString("lon"));
                                    stat.setStatus(rowss.getString("status"));
                                    stat.setReal_start("");
                                    stat.setReal_stop("");
                                    stat.setGln("");


                                    pointsy_list.add(stat);

                                }


                                // All stops of the frame are handed over in one addPoints call,
                                // after the loop has built the whole list.
                                RoutePointDataSource rpds = new RoutePointDataSource(contex);
                                rpds.open();
                                rpds.addPoints(pointsy_list);


                                rpds.close();

                                Log.e("string", "client send borcast= newRouteShow ");

                                // Receivers get the external route id under "jobid" and the action
                                // "newRouteShow", so the UI can show the route that was just
                                // stored.
                                Intent intent = new Intent();
                                intent.setAction("com.callfreedom.novaapp");
                                intent.putExtra("jobid", "" + jsonObjone.getString("id"));
                                intent.putExtra("typ", "newRouteShow");
                                contex.sendBroadcast(intent);
                            }


                        } else if (msg.getString("type").equals("AC")) {

                            JSONObject jsonObj = new JSONObject(text);
                            String external_route_id = jsonObj.getString("id");
                            String route_type = jsonObj.getString("route_type");

                            RoutesDataSource rds = new RoutesDataSource(contex);
                            rds.open();
                            // The status is changed only when a route with this external id and
                            // type exists. The redraw broadcast goes out either way.
                            Routes new_route = rds.getByExternalId(external_route_id, route_type);
                            if (new_route != null)
                            rds.updateStatus("" + new_route.getId(), "Zaakceptowana z Giełdy");

                            rds.close();

                            Intent intent = new Intent();
                            intent.setAction("com.callfreedom.novaapp");
                            intent.putExtra("typ", "redrawRoutes");
                            contex.sendBroadcast(intent);

                        } else if (msg.getString("type").equals("RE")) {


                        } else if (msg.getString("type").equals("AP")) {
                            // Nothing is stored for this frame. Its five fields are forwarded as
                            // string extras on a separate scan-package broadcast, and a missing
                            // key throws and ends the branch.
                            JSONObject jsonObj = new JSONObject(text);

                            String status = jsonObj.getString("status");
                            String number = jsonObj.getString("number");
                            String to_who = jsonObj.getString("to_who");
                            String address = jsonObj.getString("address");
                            String day = jsonObj.getString("day");


                            Intent intent = new Intent();
                            intent.setAction("com.callfreedom.scanPackage");
                            intent.putExtra("typ", "addScan");

                            intent.putExtra("status", "" + status);
                            intent.putExtra("number", "" + number);
                            intent.putExtra("to_who", "" + to_who);
                            intent.putExtra("address", "" + address);
                            intent.putExtra("day", "" + day);


                            contex.sendBroadcast(intent);

                        } else if (msg.getString("type").equals("RP")) {

                            Log.e("string", "punkt poi " + text);
                            JSONArray jsonObj = new JSONArray(text);
                            Log.e("string", "route_type 1");
                            JSONObject jsonObjone = jsonObj.getJSONObject(0);

                            Log.e("string", "route_type 2");
                            String external_route_id = jsonObjone.getString("route_id");

                            Log.e("string", "route_type 2");

                            // The route type falls back to "NORMAL" both when the key is absent
                            // and when its value is empty. AD frames keep their default only when
                            // the key is absent.
                            String route_type = "NORMAL";

                            if (jsonObjone.has("route_type")) {
                                Log.e("string", "route_type " + jsonObjone.getString("route_type"));

                                route_type = jsonObjone.getString("route_type");
                            }
                            if (route_type == null || route_type.equals("")) {
                                route_type = "NORMAL";
                            }

                            Log.e("string", "route_type " + route_type);

                            JSONArray pointsy = jsonObjone.getJSONArray("pois");


                            RoutesDataSource rds = new RoutesDataSource(contex);
                            rds.open();
                            // Stops are added only to a route that is already stored locally. The
                            // stops of an unknown route are dropped without any broadcast.
                            Routes new_route = rds.getByExternalId(external_route_id, route_type);


                            rds.close();

                            if (new_route != null) {
                                Log.e("jstring ", "est trsasa dla tego punktu trasa id " + external_route_id);
                                List<RoutePoint> pointsy_list = new ArrayList<RoutePoint>();
                                for (int j = 0; j < pointsy.length(); j++) {
                                    Log.e("string", "1");
                                    JSONObject rowss = pointsy.getJSONObject(j);

                                    RoutePoint stat = new RoutePoint();
                                    stat.setExternal_id(rowss.getString("id"));
                                    stat.setRoute_id("" + new_route.getId());
                                    stat.setPoint_name(rowss.getString("name"));
                                    // The stop number here comes from the server's "poi_number"
                                    // field rather than from the array position.
                                    stat.setPoint_number(rowss.getString("poi_number"));

                                    stat.setPlanned_arrival(rowss.getString("planned_arrival"));
                                    stat.setPlanned_departure(rowss.getString("planned_departure"));

                                    stat.setAddress(rowss.getString("adress"));
                                    stat.setKm(rowss.getString("km"));
                                    stat.setStop_time("");
                                    stat.setDrive_time(rowss.getString("drive_time"));
                                    stat.setLat(rowss.getString("lat"));
                                    stat.setLon(rowss.getString("lon"));
                                    stat.setStatus(rowss.getString("status"));
                                    stat.setReal_start("");
                                    stat.setReal_stop("");
                                    stat.setGln("");


                                    pointsy_list.add(stat);
                                    Log.e("string", "add status " + rowss.getString("status"));

                                    Log.e("string", "add");
                                }


                                Log.e("string", "zapisujemy punkty ilsoc " + pointsy_list.size());
                                RoutePointDataSource rpds = new RoutePointDataSource(contex);
                                rpds.open();
                                rpds.addPoints(pointsy_list);

                                rpds.close();


                            }

                        } else if (msg.getString("type").equals("PA")) {

                            JSONArray jsonObj = new JSONArray(text);
                            JSONObject jsonObjone = jsonObj.getJSONObject(0);
                            String external_route_id = jsonObjone.getString("route_id");
                            String route_type = jsonObjone.getString("route_type");

                            if (route_type == null || route_type.equals("")) {
                                route_type = "NORMAL";
                            }

                            // The package list is read from the "paczka" array. Each package takes
                            // its own route_id from its row, not from the outer object.
                            JSONArray pointsy = jsonObjone.getJSONArray("paczka");


                            RoutesDataSource rds = new RoutesDataSource(contex);
                            rds.open();
                            Routes new_route = rds.getByExternalId(external_route_id, route_type);


                            rds.close();


                            List<Packages> pointsy_list = new ArrayList<Packages>();
                            for (int j = 0; j < pointsy.length(); j++) {
                                JSONObject rowss = pointsy.getJSONObject(j);

                                Packages stat = new Packages();
                                stat.setExternal_id(rowss.getString("id"));
                                stat.setRoute_id(rowss.getString("route_id"));
                                stat.setPoint_id(rowss.getString("poi_id"));
                                // Every incoming package starts with delivery confirmation "0".
                                stat.setDelivery_confirmation("0");
                                stat.setPackage_number(rowss.getString("pack_num"));
                                stat.setWeight(rowss.getString("waga"));
                                stat.setOpis(rowss.getString("opis"));
                                stat.setStatus(rowss.getString("status"));
                                stat.setCapacity(rowss.getString("capacity"));


                                pointsy_list.add(stat);

                            }


                            PaclagesDataSource rpds = new PaclagesDataSource(contex);
                            rpds.open();
                            rpds.addPackages(pointsy_list);

                            rpds.close();


                        } else if (msg.getString("type").equals("DP")) {

                            JSONArray jsonObj = new JSONArray(text);
                            JSONObject jsonObjone = jsonObj.getJSONObject(0);
                            String external_route_id = jsonObjone.getString("route_id");


                            PaclagesDataSource rpds = new PaclagesDataSource(contex);
                            rpds.open();
                            // The packages are deleted by the server's route id, so there is no
                            // need to look up the local route first.
                            rpds.deleteForRoute(external_route_id);

                            rpds.close();

                        } else if (msg.getString("type").equals("SS") || msg.getString("type").equals("SB")) {

                        } else if (msg.getString("type").equals("CA")) {
                            Log.e("wiadomosc char", "" + text);
                            // The chat table is opened before the payload is parsed. If parsing
                            // throws, the outer catch swallows the error and close is never
                            // called.
                            ChatDataSource chat_mew = new ChatDataSource(contex);
                            chat_mew.open();
                            JSONArray jsonObja = new JSONArray(text);

                            JSONObject jsonObj = jsonObja.getJSONObject(0);
                            Log.e("wiadomosc char", "" + jsonObj.getString("m"));
                            Log.e("wiadomosc char", "" + jsonObj.getString("d"));
                            Log.e("wiadomosc char", "" + jsonObj.getString("id"));

                            // "d" holds a GMT timestamp, which is converted to the device time
                            // zone before it is stored and broadcast.
                            Log.e("wiadomosc char", "" + getDateCurrentTimeZone(jsonObj.getString("d")));


                            // The stored message is passed this task's IMSI twice along with the
                            // literal "12" and seen flag "0". The row's local id is then put into
                            // the broadcast.
                            Chat messs = chat_mew.save(jsonObj.getString("m"), jsonObj.getString("iu"), imsi, "12", getDateCurrentTimeZone(jsonObj.getString("d")), "0", imsi, jsonObj.getString("s"), jsonObj.getString("id"));

                            chat_mew.close();

                            // After the message is stored, the server is told it was received by
                            // an HTTP POST carrying the message's server id. That request runs on
                            // Volley's threads, not on this loop.
                            this.send_data_by_post("cars/setChatAsRecived","id",jsonObj.getString("id"));
                            Intent intent = new Intent();
                            intent.setAction("com.callfreedom.novaapp");
                            intent.putExtra("m", "" + jsonObj.getString("m"));
                            intent.putExtra("iu", "" + jsonObj.getString("iu"));
                            intent.putExtra("d", "" + getDateCurrentTimeZone(jsonObj.getString("d")));
                            intent.putExtra("is_seen", "0");
                            intent.putExtra("id", "" + messs.getId());

                            intent.putExtra("typ", "newChat");
                            if (!jsonObj.getString("iu").equals("1")) {
                            }

                            contex.sendBroadcast(intent);

                        } else if (msg.getString("type").equals("DE")) {

                            JSONArray jsonObja = new JSONArray(text);

                            JSONObject jsonObj = jsonObja.getJSONObject(0);
                            String external_route_id = jsonObj.getString("id");
                            String route_type = jsonObj.getString("route_type");

                            RoutesDataSource rds = new RoutesDataSource(contex);
                            rds.open();
                            // After the route is deleted, two broadcasts are sent. The first
                            // redraws the route list, and the second asks for the route view to be
                            // shown again, without a jobid.
                            rds.deleteWithExternalId(external_route_id, route_type);


                            rds.close();

                            Intent intent = new Intent();
                            intent.setAction("com.callfreedom.novaapp");
                            intent.putExtra("typ", "redrawRoutes");
                            contex.sendBroadcast(intent);

                            Intent intent2 = new Intent();
                            intent2.setAction("com.callfreedom.novaapp");
                            intent2.putExtra("typ", "newRouteShow");
                            contex.sendBroadcast(intent2);
                        } else if (msg.getString("type").equals("PO")) {
                            GeoPositionDataSource datasource = new GeoPositionDataSource(contex);
                            datasource.open();
                            List<GeoPosition> values = datasource.getTop5();

                            for (GeoPosition carNumbers : values) {
                            }
                            datasource.close();
                        } else if (msg.getString("type").equals("ST")) {

                            Log.e("text od st", " " + text);
                            JSONArray jsonObja = new JSONArray(text);
                            JSONObject jsonObj = jsonObja.getJSONObject(0);
                            String external_route_id = jsonObj.getString("route_id");
                            String external_poi_id = jsonObj.getString("poi_id");
                            String status_id = jsonObj.getString("status_id");
                            String status_name = jsonObj.getString("status_name");
                            // A poi_id of "0" marks a status for the whole route. Any other value
                            // updates the status of that one stop on the route.
                            if (external_poi_id.equals("0")) {
                                RoutesDataSource rds = new RoutesDataSource(contex);
                                rds.open();
                                rds.updateStatusByExternalId(external_route_id, status_name);

                                rds.close();
                            } else {

                                RoutePointDataSource rpds = new RoutePointDataSource(contex);
                                rpds.open();
                                rpds.setStatusForRoutePoi(external_route_id, external_poi_id, status_name);
                                rpds.close();

                            }
                        }
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (Exception e1) {
                Log.e("blad", e1.toString());

                Log.e("string", "blad parsowania");
            }
        }
    }


    /**
     * Returns an empty string when parsing fails. For example, a GMT time of 10:00:00 on a device
     * set to UTC+2 comes back as 12:00:00 on the same day.
     */
    public String getDateCurrentTimeZone(String timestamp) {
        String out_str = "";
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            // Only the leading "yyyy-MM-dd HH:mm:ss" part is parsed, and SimpleDateFormat.parse
            // ignores the appended " +00:00". The GMT zone set on the formatter is what fixes the
            // offset.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // timestamp is in GMT
            Date date = sdf.parse(timestamp + " +00:00");
            calendar.setTimeInMillis(date.getTime());
            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The output formatter uses the device's default zone, taken from the Calendar above,
            // so the same instant is printed as local wall-clock time.
            sdf3.setTimeZone(tz);
            Date currenTimeZone = calendar.getTime();
            out_str = sdf3.format(currenTimeZone);

        } catch (Exception e) {
            out_str = "";
            Log.e("string blad", e.toString());
        }
        return out_str;
    }


    /**
     * Returns 1 only when the frame was written and flushed, and 0 otherwise. Each outcome also
     * sends a socket_ok or no_socket broadcast, so the UI can show the link state.
     */
    public Integer hearbit() throws UnsupportedEncodingException {

        SettingsDataSource sd = new SettingsDataSource(contex);
        sd.open();
        Settings is_shift = sd.getByName("is_shift");
        Settings is_busy = sd.getByName("is_break");
        Settings im = sd.getByName("imsi");
        sd.close();
        String is_shift_s;
        // A missing shift or break setting counts as "0", so the payload always begins with two
        // characters.
        if (is_shift == null) {
            is_shift_s = "0";
        } else {
            is_shift_s = is_shift.getValue();
        }

        String is_busy_s;
        if (is_busy == null) {
            is_busy_s = "0";
        } else {
            is_busy_s = is_busy.getValue();
        }


        String text = "";
        text = text + is_shift_s;
        text = text + is_busy_s;
        // For example, on shift "1" and not on break "0" give "1082" before Base64 encoding.
        text = text + "82";

        byte[] data = text.getBytes("UTF-8");
        Integer respond = 0;

        if (im != null) {
            String imsi = im.getValue();
            // Base64.DEFAULT adds a trailing newline, so the encoded payload ends with '\n' inside
            // the brackets, before the closing ']'.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);

            // The frame ends with '\r', while sendmessage ends its frames with '\n'.
            final String outMsg = "[BI*" + imsi + "*0004*" + base64 + "]\r";

            // The writer is built lazily from the socket. A failure here broadcasts no_socket, and
            // the check below then broadcasts no_socket a second time.
            if (out == null) {
                if (socket != null) {
                    try {
                        if (out == null) {
                            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Intent intent2 = new Intent();
                        intent2.setAction("com.callfreedom.novaapp");
                        intent2.putExtra("typ", "no_socket");
                        contex.sendBroadcast(intent2);
                    }
                }
            }
            try {
                if (out != null) {
                    out.write(outMsg);
                    out.flush();
                    respond = 1;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.callfreedom.novaapp");
                    intent2.putExtra("typ", "socket_ok");
                    contex.sendBroadcast(intent2);

                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.callfreedom.novaapp");
                    intent2.putExtra("typ", "no_socket");
                    contex.sendBroadcast(intent2);
                }
            } catch (IOException e) {
                respond = 0;
            }
        } else {
            Log.e("hearbit", "socket == null");
            Intent intent2 = new Intent();
            intent2.setAction("com.callfreedom.novaapp");
            intent2.putExtra("typ", "no_socket");
            contex.sendBroadcast(intent2);
        }
        return respond;
    }

    /**
     * Returns 1 when the frame was written or was meant to be skipped, and 0 when it was stored
     * for later. The caller cannot tell a skip apart from a real send.
     */
    public Integer sendmessage(String text, String type) throws UnsupportedEncodingException {
        Log.e("client", "send messagae " + text + " type " + type);
        byte[] data = text.getBytes("UTF-8");

        Boolean wyslac = true;
        // For "PO" messages, up to five stored geo positions from getTop5 are deleted before
        // anything is sent. They are deleted even when the text turns out too short to send.
        if (type.equals("PO")) {
            GeoPositionDataSource datasource = new GeoPositionDataSource(contex);
            datasource.open();
            List<GeoPosition> values = datasource.getTop5();

            for (GeoPosition carNumbers : values) {
                datasource.deleteGeoPos(carNumbers);
            }
            datasource.close();


            // PO texts shorter than 100 characters are not sent, and the method still returns 1.
            if (text.length() < 100) {
                wyslac = false;
            }
        }


        Integer respond = 0;

        if (wyslac == true) {
            SettingsDataSource sd = new SettingsDataSource(contex);
            sd.open();
            Settings im = sd.getByName("imsi");
            sd.close();
            // The IMSI is read from settings for every message rather than taken from the
            // constructor argument.
            String imsi = im.getValue();
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);


            // Same frame layout as the heartbeat, ending in '\n'. The stored copy keeps this exact
            // text, so it can later be written unchanged through sendRaw.
            String outMsg = "[" + type + "*" + imsi + "*0004*" + base64 + "]\n";
            Log.e("sendmessage", outMsg);

            if (socket != null) {
                try {
                    if (out == null) {
                        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // With no writer the frame is stored with flag "1" instead of being dropped. A
                // write that throws is stored the same way in the catch below.
                if (out == null) {
                    Log.e("string", "zapisa na pozniej");
                    MessageDataSource mesageD = new MessageDataSource(contex);
                    mesageD.open();
                    mesageD.save(outMsg, "1");
                    mesageD.close();
                } else {

                    out.write(outMsg);
                    out.flush();
                    respond = 1;
                }
            } catch (IOException e) {
                Log.e("string", e.toString());
                Log.e("string", e.getMessage());
                Log.e("string", "zapisa na pozniej");
                e.printStackTrace();
                MessageDataSource mesageD = new MessageDataSource(contex);
                mesageD.open();
                mesageD.save(outMsg, "1");
                mesageD.close();
            }
        } else {
            respond = 1;
        }
        return respond;
    }


    /**
     * Returns false until doInBackground has created the socket. After that Socket.isConnected
     * stays true, even once the socket is closed.
     */
    public boolean isConnected() {
        if (this.socket != null) {
            return this.socket.isConnected();
        } else {
            return false;
        }
    }


    /**
     * Sleeps for one second on the calling thread before building the notification. Each call
     * reuses the same notification id, so a newer notification replaces the one already shown.
     */
    public void showNotif(String tiotle, String text) {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contex, "nova");

        builder.setSmallIcon(R.drawable.ic_launcher);


        builder.setContentTitle("Nova");

        builder.setContentText(text);


        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String packageName = "com.callfreedom.novaapp";
        PackageManager manager = contex.getPackageManager();
        // The launch intent for a fixed package is attached only when that package is installed.
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i != null) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent myIntent = PendingIntent.getActivity(contex, 0, i, 0);
            builder.setContentIntent(myIntent);
        }
        // Only the text "App is running" is swapped for a welcome text without sound. Every other
        // text plays the default notification sound and vibrates nine times for 500 ms.
        if (text.equals("App is running")) {
            builder.setContentText("Witamy w Nova");
        } else {

            builder.setSound(alarmSound);
            builder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});

        }
        // setDefaults(0) turns off the system defaults, so only the sound and vibration set above
        // are used.
        builder.setDefaults(0);
        builder.setAutoCancel(false);
        // The notification is ongoing and not auto-cancelled, so a tap does not dismiss it. It
        // stays until it is replaced under the same id.
        builder.setOngoing(true);
        Intent inn = new Intent(contex, NewStartActivity.class);
        inn.setAction(Intent.ACTION_MAIN);
        inn.addCategory(Intent.CATEGORY_LAUNCHER);
        inn.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // This content intent replaces the one set from the launch intent above.
        // FLAG_CANCEL_CURRENT rebuilds the PendingIntent on each call, so a tap brings
        // NewStartActivity to the front.
        PendingIntent contentIntent = PendingIntent.getActivity(contex, 0, inn, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) contex.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1181811, builder.build());


    }

    /**
     * Closing the socket makes the blocked read in doInBackground throw, which ends the task.
     * onPostExecute then broadcasts no_socket.
     */
    public void closeConnection() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {

        Log.e("socket ", "" + response);
        Log.e("socket ", "aaaa444");
        Intent intent2 = new Intent();
        intent2.setAction("com.callfreedom.novaapp");
        intent2.putExtra("typ", "no_socket");
        contex.sendBroadcast(intent2);
        super.onPostExecute(result);
    }


    /**
     * Writes a frame that is already built, such as one stored by sendmessage. A failed write
     * stores the frame again with flag "1", and the method returns 1 only when the write
     * succeeded.
     */
    public Integer sendRaw(String outMsg) throws UnsupportedEncodingException {
        Log.e("string", "raw " + outMsg);
        Integer respond = 0;
        if (socket != null) {
            try {
                if (out == null) {
                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (out == null) {
                Log.e("string", "out = null");
                MessageDataSource mesageD = new MessageDataSource(contex);
                mesageD.open();
                mesageD.save(outMsg, "1");
                mesageD.close();
            } else {

                out.write(outMsg);
                out.flush();
                respond = 1;
            }
        } catch (IOException e) {

            MessageDataSource mesageD = new MessageDataSource(contex);
            mesageD.open();
            mesageD.save(outMsg, "1");
            mesageD.close();

            Log.e("string", " errror =" + e.toString());
        }
        return respond;
    }
    /**
     * Sends a form-encoded POST with the IMSI and one named parameter. The response and any error
     * are ignored, and the method always returns null.
     */
    public JSONObject send_data_by_post(String dest, final String params_name, final String parmas_val) {



        SettingsDataSource sd = new SettingsDataSource(contex);
        sd.open();
        Settings im = sd.getByName("imsi");
        Settings geoserwer = sd.getByName("geoserwer");
        sd.close();
        // The "imsi" setting is read before anything else, and the method depends on it being
        // present.
        final String imsi = im.getValue();


        // A new Volley request queue is created for each call, and the request runs on Volley's
        // own threads.
        RequestQueue queue = Volley.newRequestQueue(contex);
        String  url = "";
        // An empty or missing "geoserwer" setting falls back to the built-in URL.
        if (geoserwer != null) {
            if (!"".equals(geoserwer.getValue())) {
                url = geoserwer.getValue();
            } else {
                url = "http://203.0.113.20:9080/ttracoAPI.php";
            }
        } else {
            url = "http://203.0.113.20:9080/ttracoAPI.php";
        }

        // The script name is swapped for the destination path. For example, a URL ending in
        // "ttracoAPI.php" with dest "cars/setChatAsRecived" ends in "cars/setChatAsRecived". A URL
        // without that name is used unchanged.
        url = url.replace("ttracoAPI.php", dest);
        Log.e("send post", " ur; "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                params.put("imsi", imsi);
                params.put(params_name, parmas_val);


                return params;
            }
        };

        queue.add(stringRequest);


        return null;
    }
}
