package com.selvitro.nova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.dao.SettingsDataSource;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Test helpers: the device's settings and the broadcasts that the app sent. */
public final class Device {
    public static final String IMSI = "260011234567890";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores name/value pairs as settings, as the service's insertConfig does. */
    public static void set(String... pairs) {
        List<Settings> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Settings s = new Settings();
            s.setName(pairs[i]);
            s.setValue(pairs[i + 1]);
            list.add(s);
        }
        SettingsDataSource sd = new SettingsDataSource(app());
        sd.open();
        sd.updateTable(list);
        sd.close();
    }

    /** A device with its driver, car and imsi, pointed at this machine. */
    public static void provision() {
        set("imsi", IMSI, "username", "Jan Kowalski", "car_name", "WX 12345", "host", "127.0.0.1", "port", "1", "geoserwer", "http://127.0.0.1:1/ttracoAPI.php");
    }

    public static String get(String name) {
        SettingsDataSource sd = new SettingsDataSource(app());
        sd.open();
        Settings s = sd.getByName(name);
        sd.close();
        return s == null ? null : s.getValue();
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** Stores a NORMAL route of this device starting on day at 08:00. */
    public static Routes route(String externalId, String name, String day, String status, String createType, String amount, String poiOrder) {
        RoutesDataSource rds = new RoutesDataSource(app());
        rds.open();
        Routes r = rds.save(externalId, name, "Baza", "Sklep", day + " 08:00:00", day + " 16:00:00", amount, "8h", "42.5", status, IMSI, poiOrder, "NORMAL", createType);
        rds.close();
        return r;
    }

    public static Routes storedRoute(String externalId) {
        RoutesDataSource rds = new RoutesDataSource(app());
        rds.open();
        Routes r = rds.getByExternalId(externalId, "NORMAL");
        rds.close();
        return r;
    }

    /** Stores a point of the route, to be visited on day from 08:30 to 09:00. */
    public static RoutePoint point(Routes route, String externalId, String number, String name, String day) {
        RoutePointDataSource rpds = new RoutePointDataSource(app());
        rpds.open();
        RoutePoint p = rpds.save(externalId, "" + route.getId(), name, number, day + " 08:30:00", day + " 09:00:00", "ul. Polna " + number,
                "12.5", "15 min", "30", "52.1", "21.0", "", "0", "", "", "");
        rpds.close();
        return p;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Answers the dialog shown last with the given button. */
    public static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far on the given action (null: any) whose extra key has the given value. */
    public static List<Intent> sent(String action, String key, String value) {
        while (true) {
            // the service's timer thread may be sending meanwhile
            try {
                List<Intent> out = new ArrayList<>();
                for (Intent i : shadowOf(app()).getBroadcastIntents()) {
                    if ((action == null || action.equals(i.getAction())) && value.equals(i.getStringExtra(key))) {
                        out.add(i);
                    }
                }
                return out;
            } catch (java.util.ConcurrentModificationException sentMeanwhile) {
            }
        }
    }

    /** Waits until the app has sent n broadcasts of this typ in all, running the main looper meanwhile. */
    public static void waitFor(String typ, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (sent("com.callfreedom.novaapp", "typ", typ).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        idle();
        assertTrue("no " + typ, sent("com.callfreedom.novaapp", "typ", typ).size() >= n);
    }

    public static void toService(Intent intent) {
        app().sendBroadcast(intent.setAction("com.callfreedom.servicenovaapp.rec"));
        idle();
    }

    private Device() {
    }
}
