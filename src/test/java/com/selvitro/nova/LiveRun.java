package com.selvitro.nova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.selvitro.nova.service.CDUSSDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Example, kept out of the default test run (README): does the Android host's part and no more.
 * It gives the phone a GPS fix where it stands still and a battery state, starts the service,
 * provisions the device against stubs/DispatchServer.java on this machine, opens MainActivity and
 * prints what its screen shows while the app runs.
 * mvn -B test -Dtest=LiveRun -Dnova.port=10030 -Dnova.http=8080 -Dnova.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRun {
    @Test
    public void run() throws Exception {
        // the phone's GPS fix, where it stands still, and its battery state
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        shadowOf(lm).simulateLocation(here);
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ServiceController<CDUSSDService> service = Robolectric.buildService(CDUSSDService.class).create();
        Intent config = new Intent("com.callfreedom.servicenovaapp.rec").putExtra("keyvalue", "insertConfig")
                .putExtra("config", "{\"imsi\":\"260011234567890\",\"username\":\"Jan Kowalski\",\"car_name\":\"WX 12345\","
                        + "\"host\":\"127.0.0.1\",\"port\":\"" + Integer.getInteger("nova.port", 10030) + "\","
                        + "\"geoserwer\":\"http://127.0.0.1:" + Integer.getInteger("nova.http", 8080) + "/ttracoAPI.php\","
                        + "\"gps_time\":\"5\",\"is_market\":\"1\"}");
        Device.app().sendBroadcast(config);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.startCommand(0, 1);
        String shown = "";
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("nova.seconds", 60); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = text(main, R.id.main_names) + " | routes today: " + text(main, R.id.total_orders) + " | ended: " + text(main, R.id.textView5);
            if (!screen.equals(shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
            Thread.sleep(200);
        }
        service.destroy();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
