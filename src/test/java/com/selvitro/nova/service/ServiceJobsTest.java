/*
 * Runs the service against a new DispatchPeer in each test and checks its periodic jobs and
 * command handling, seen as frames, HTTP posts and broadcasts. @Before creates the peer and @After
 * closes it, which also destroys any service started through it. moving sets up a GPS fix, a
 * charging battery and stored positions before the service starts, so the position job has data to
 * send. Tests that send commands first wait for SG, so a connection exists before the commands go
 * out.
 */
package com.selvitro.nova.service;

import static com.selvitro.nova.Device.IMSI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.selvitro.nova.Device;
import com.selvitro.nova.sql.dao.ChatDataSource;
import com.selvitro.nova.sql.dao.GeoPositionDataSource;
import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.models.Chat;
import com.selvitro.nova.sql.models.GeoPosition;
import com.selvitro.nova.sql.models.Routes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The service's jobs against a dispatch server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    DispatchPeer peer;

    @Before
    public void server() throws Exception {
        peer = new DispatchPeer(0);
    }

    @After
    public void stop() throws Exception {
        peer.close();
    }

    /**
     * extras are name/value pairs taken two at a time, e.g. command("sendscan", "number", "PL1");
     * an odd count throws on the last name.
     */
    static Intent command(String keyvalue, String... extras) {
        Intent i = new Intent().putExtra("keyvalue", keyvalue);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    static int storedPositions() {
        GeoPositionDataSource geo = new GeoPositionDataSource(Device.app());
        geo.open();
        int n = geo.getTotalCount();
        geo.close();
        return n;
    }

    /** GPS on at 52.2297 N 21.0122 E, 10 m/s, a charging battery at 55 % and three stored positions. */
    static void moving() {
        // Permissions are granted before the fix is simulated, so the service is allowed to read
        // location.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setSpeed(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED still receives the
        // charging status and level 55 of 100.
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100));
        GeoPositionDataSource geo = new GeoPositionDataSource(Device.app());
        geo.open();
        for (int i = 0; i < 3; i++) {
            // Three rows one second apart with speed "30"; by the storage rule of the next test,
            // longitude "521.01002" is kept as "521010020" and latitude as "552220000".
            geo.createGeoPos("521.0100" + i, "552.2200", "2026-12-17 09:00:0" + i, "30", "0", "0");
        }
        geo.close();
    }

    @Test
    public void positionsAreStoredAndSentInFoursWithTheBattery() throws Exception {
        moving();
        peer.provision("2");
        peer.startService();
        String po = peer.next("PO")[1];
        // The PO payload is checked only at its start, one inner run and its end; each assertion
        // message is the payload itself.
        assertTrue(po, po.startsWith("*126*F0116"));
        assertTrue(po, po.contains("A521012200552229700036010020220000010010220000010000220000"));
        assertTrue(po, po.endsWith("0111N552103%23"));
        // No rows remain, seeded ones included, once the PO frame has gone out.
        assertEquals(0, storedPositions());
        Device.waitFor("gps_ok", 1);
    }

    @Test
    public void positionsAreStoredAsNineCharactersAndSpeedAsThree() {
        GeoPositionDataSource geo = new GeoPositionDataSource(Device.app());
        geo.open();
        // The first two arguments become lon and lat: the dot is removed, then the digits are cut
        // or zero-padded to nine, e.g. "521.123456789" gives "521123456" and "552.5" gives
        // "552500000"; speed "7" is padded to "007".
        GeoPosition p = geo.createGeoPos("521.123456789", "552.5", "2026-12-17 09:00:00", "7", "0", "0");
        geo.close();
        assertEquals("521123456", p.getLon());
        assertEquals("552500000", p.getLat());
        assertEquals("007", p.getSpeed());
    }

    @Test
    public void gpsTimeOneSendsNoPositions() throws Exception {
        moving();
        peer.provision("1");
        peer.startService();
        Device.waitFor("gps_ok", 1);
        // After the first gps_ok and 1.5 s more, all three seeded rows must still be stored.
        Thread.sleep(1500);
        assertEquals(3, storedPositions());
    }

    @Test
    public void withoutLocationTheServiceReportsNoGps() throws Exception {
        // No location permission is granted and both providers are off, so only no_gps is
        // expected.
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        peer.provision("2");
        peer.startService();
        Device.waitFor("no_gps", 1);
        assertTrue(Device.sent("com.callfreedom.novaapp", "typ", "gps_ok").isEmpty());
    }

    @Test
    public void todaysRoutesMissingPointsAreAskedFor() throws Exception {
        peer.provision("2");
        RoutesDataSource rds = new RoutesDataSource(Device.app());
        rds.open();
        // Route 31 lists three points in poi_order but only 1 and 2 exist; route 32 lists point 4
        // and has it. Only 31 should be asked for.
        Routes shortRoute = rds.save("31", "Krótka", "A", "B", Device.today() + " 08:00:00", "", "3", "1h", "10", "W kolejce", IMSI, "1,2,3", "NORMAL", "PANEL");
        Routes whole = rds.save("32", "Pełna", "A", "B", Device.today() + " 08:00:00", "", "1", "1h", "10", "W kolejce", IMSI, "4", "NORMAL", "PANEL");
        rds.close();
        RoutePointDataSource rpds = new RoutePointDataSource(Device.app());
        rpds.open();
        for (String[] p : new String[][]{{"1", "" + shortRoute.getId()}, {"2", "" + shortRoute.getId()}, {"4", "" + whole.getId()}}) {
            // Each point is tied to its route through the route's row id, not its external id.
            rpds.save(p[0], p[1], "P" + p[0], p[0], "", "", "", "1", "", "", "", "", "", "0", "", "", "");
        }
        rpds.close();
        peer.startService();
        assertEquals("31", peer.next("ROP")[1]);
    }

    @Test
    public void chatFromTheServerIsStoredPostedAndShownAndChatGoesOut() throws Exception {
        peer.provision("2");
        peer.startService();
        peer.next("SG");
        // The test maps the incoming keys to stored fields: m to the text, s to the writer and id
        // to the external id.
        peer.send("CA", "[{\"m\":\"Dzień dobry\",\"iu\":\"0\",\"d\":\"2026-12-17 09:00:00\",\"s\":\"Dyspozytor\",\"id\":\"77\"}]");
        // Receipt is acknowledged first, by a POST to /cars/setChatAsRecived carrying id and imsi.
        String post = peer.nextPost();
        assertTrue(post, post.startsWith("/cars/setChatAsRecived ") && post.contains("id=77") && post.contains("imsi=" + IMSI));
        Device.waitFor("newChat", 1);
        Intent shown = Device.sent("com.callfreedom.novaapp", "typ", "newChat").get(0);
        assertEquals("Dzień dobry", shown.getStringExtra("m"));
        ChatDataSource chats = new ChatDataSource(Device.app());
        chats.open();
        // Looked up by the local id carried in the broadcast, which differs from the server's id
        // 77.
        Chat stored = chats.getById(shown.getStringExtra("id"));
        chats.close();
        assertEquals("Dzień dobry", stored.getText());
        assertEquals("77", stored.getExternal_id());
        assertEquals("Dyspozytor", stored.getWhoWrite());

        Device.toService(command("setAsSeenChat", "id", "77"));
        post = peer.nextPost();
        assertTrue(post, post.startsWith("/cars/setChatAsSeen ") && post.contains("id=77"));

        // The outgoing chat is a CA frame whose JSON has the text in m and the given date in d.
        Device.toService(command("addChat", "text", "Jadę", "date_add", "2026-12-17 09:05:00", "is_user", "1"));
        JSONObject ca = new JSONObject(peer.next("CA")[1]);
        assertEquals("Jadę", ca.getString("m"));
        assertEquals("2026-12-17 09:05:00", ca.getString("d"));
    }

    @Test
    public void eachCommandGoesOutAsItsFrameOrAnswer() throws Exception {
        peer.provision("2");
        peer.startService();
        peer.next("SG");
        Device.toService(command("startMobileRoute"));
        // No location was set in this test, so commands that carry coordinates start with
        // "0.0,0.0" and append their extras comma-separated, e.g. "0.0,0.0,PL2,20,NORMAL" for
        // sendscanPoi.
        assertEquals("0.0,0.0", peer.next("CR")[1]);
        Device.toService(command("addMobileRoute"));
        assertEquals("0.0,0.0", peer.next("AR")[1]);
        Device.toService(command("sendscan", "number", "PL1"));
        assertEquals("0.0,0.0,PL1", peer.next("AR")[1]);
        Device.toService(command("sendscanPoi", "number", "PL2", "route_id", "20", "route_type", "NORMAL"));
        assertEquals("0.0,0.0,PL2,20,NORMAL", peer.next("ARP")[1]);
        Device.toService(command("endMobileRoute"));
        assertEquals("0.0,0.0", peer.next("ER")[1]);
        Device.toService(command("acceptFromMarket", "route_id", "20", "route_type", "NORMAL"));
        // The market commands send just "route_id,route_type", with no coordinates.
        assertEquals("20,NORMAL", peer.next("AC")[1]);
        Device.toService(command("rejectFromMarket", "route_id", "21", "route_type", "NORMAL"));
        assertEquals("21,NORMAL", peer.next("RE")[1]);
        Device.toService(command("addNote", "m", "Brama zamknięta", "jobid", "20", "d", "12", "route_type", "NORMAL"));
        JSONObject note = new JSONObject(peer.next("NO")[1]);
        assertEquals("Brama zamknięta", note.getString("m"));
        assertEquals("12", note.getString("d"));
        Device.toService(command("endRoute", "route_id", "20", "route_type", "NORMAL"));
        // FIN and CAN put a leading value, 1 and 10 respectively, before the route id and type.
        assertEquals("1,20,NORMAL", peer.next("FIN")[1]);
        Device.toService(command("cancelRoute", "route_id", "20", "route_type", "NORMAL"));
        assertEquals("10,20,NORMAL", peer.next("CAN")[1]);

        // These two commands send no frame, only notif broadcasts, whose messages are checked in
        // order.
        Device.toService(command("addPoiSign"));
        Device.toService(command("addPoiPhoto"));
        assertEquals("sign added", Device.sent("com.callfreedom.novaapp", "typ", "notif").get(0).getStringExtra("wiadomosc"));
        assertEquals("photo added", Device.sent("com.callfreedom.novaapp", "typ", "notif").get(1).getStringExtra("wiadomosc"));
        Device.toService(command("checkinstall"));
        assertEquals("1", Device.sent("com.callfreedom.novaapp", "typ", "checkinstall").get(0).getStringExtra("checkinstall"));
        // After recived, a notification is posted under the ongoing notification's id.
        Device.toService(command("recived"));
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1181811));
    }

    @Test
    public void withoutAConnectionCommandsAndLogoutDoNotCrashAndAPortOfNullFallsBack() throws Exception {
        // The peer is never provisioned and no start command is sent; the test passes if neither
        // create nor the commands throw, including the create after port is set to the text
        // "null".
        Device.provision();
        Robolectric.buildService(CDUSSDService.class).create();
        Device.toService(command("acceptFromMarket", "route_id", "20", "route_type", "NORMAL"));
        Device.toService(command("logout"));
        Device.set("port", "null", "login", "1");
        Robolectric.buildService(CDUSSDService.class).create();
    }

    @Test
    public void aServiceStartedTwiceStopsTickingOnceDestroyed() throws Exception {
        peer.provision("2");
        peer.startService();
        peer.next("SG");
        // A second start command, with start id 2, goes to the same service instance.
        peer.service.startCommand(0, 2);
        peer.service.destroy();
        // Cleared so that @After's close does not destroy the service a second time.
        peer.service = null;
        // EOF shows that destroying the service closed its connection.
        peer.next("EOF");
        // The wait covers more than two gps_time ticks of 2 s; any frame polled after it fails the
        // test, with the frame's type as the message.
        Thread.sleep(4500);
        Device.idle();
        String[] f = peer.frames.poll(500, TimeUnit.MILLISECONDS);
        assertNull(f == null ? null : f[0], f);
    }
}
