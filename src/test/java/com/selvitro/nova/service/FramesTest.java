/*
 * Feeds frames straight into Client.transformincomingMessage, with no socket in between, and
 * checks what each frame type leaves in the stores of routes, points and packages and in the
 * broadcasts sent. receive wraps a payload with DispatchPeer.frame, as the server would, then runs
 * Device.idle so work the frame posted runs before the assertions. The helpers build AD payloads
 * dated today with the fixed points 11 and 12, and read routes back by external id and route type.
 * The first test alone uses a real DispatchPeer, to cover frames read off the socket, including
 * one split across two reads.
 */
package com.selvitro.nova.service;

import static com.selvitro.nova.Device.IMSI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvitro.nova.Device;
import com.selvitro.nova.sql.dao.PaclagesDataSource;
import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Frames from the dispatch server, as Client reads them off its socket. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
    /**
     * Built afresh by loggedIn before each test.
     */
    Client client;

    /** An AD payload: a route with two points, 11 and 12. */
    public static String route(String id, String name, String status, String type) {
        String day = Device.today();
        // When type is null, route_type is left out of the JSON; the upsert test expects such a
        // route stored under NORMAL.
        return "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"poi_start\":\"Baza\",\"poi_stop\":\"Sklep\",\"planed_start\":\"" + day
                + " 08:00:00\",\"planed_stop\":\"" + day + " 16:00:00\",\"total_poi\":\"2\",\"total_time\":\"8h\",\"total_km\":\"42.5\",\"status\":\""
                + status + "\",\"poi_order\":\"11,12\"" + (type == null ? "" : ",\"route_type\":\"" + type + "\"") + ",\"pois\":["
                + point("11", "Baza", "0") + "," + point("12", "Sklep", "42.5") + "]}]";
    }

    static String point(String id, String name, String km) {
        return point(id, name, km, "");
    }

    /**
     * more is inserted just before the closing brace, so it must start with a comma, e.g.
     * ",\"poi_number\":\"2\"".
     */
    static String point(String id, String name, String km, String more) {
        String day = Device.today();
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"planned_arrival\":\"" + day + " 08:30:00\",\"planned_departure\":\"" + day
                + " 09:00:00\",\"adress\":\"ul. Polna 1\",\"km\":\"" + km + "\",\"drive_time\":\"30\",\"lat\":\"52.1\",\"lon\":\"21.0\",\"status\":\"0\"" + more + "}";
    }

    /**
     * Returns null when no route has that external id and type; the tests use this to show that a
     * frame was ignored.
     */
    static Routes stored(String id, String type) {
        RoutesDataSource rds = new RoutesDataSource(Device.app());
        rds.open();
        Routes r = rds.getByExternalId(id, type);
        rds.close();
        return r;
    }

    static List<RoutePoint> points(Routes r) {
        RoutePointDataSource rpds = new RoutePointDataSource(Device.app());
        rpds.open();
        // Points are looked up by the route's row id and its poi_order string, not by external id.
        List<RoutePoint> list = rpds.getByRoute("" + r.getId(), r.getPoi_order());
        rpds.close();
        return list;
    }

    void receive(String type, String payload) throws Exception {
        client.transformincomingMessage(DispatchPeer.frame(type, payload));
        // Lets main-looper work the frame posted finish before the caller asserts.
        Device.idle();
    }

    @Before
    public void loggedIn() {
        Device.provision();
        // The logged-out test shows that AD frames change nothing while login is "0", so each test
        // starts logged in.
        Device.set("login", "1");
        client = new Client(null, null, IMSI, Device.app());
    }

    @Test
    public void newRouteFromTheServerIsSavedAnnouncedAndShown() throws Exception {
        DispatchPeer peer = new DispatchPeer(0);
        peer.provision("2");
        peer.startService();
        try {
            peer.next("MR");
            NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // the first good heartbeat shows the ongoing notification under the same id: wait for it
            for (int i = 0; i < 100 && shadowOf(nm).getNotification(1181811) == null; i++) {
                Thread.sleep(50);
            }
            // Goes over the real socket, so Client reads it itself instead of receive calling the
            // parser.
            peer.send("AD", route("501", "Warszawa", "W kolejce", null));
            Device.waitFor("newRouteShow", 1);
            // one frame split across two reads, the second read ending with a whole frame
            String two = DispatchPeer.frame("AD", route("502", "Radom", "W kolejce", null)) + DispatchPeer.frame("AD", route("503", "Płock", "W kolejce", null));
            // The first 40 characters end inside the header and Base64 payload of route 502's
            // frame.
            peer.socket.getOutputStream().write(two.substring(0, 40).getBytes());
            // The pause makes the two writes arrive as separate reads.
            Thread.sleep(300);
            peer.socket.getOutputStream().write(two.substring(40).getBytes());
            // Three broadcasts in all: 501, then 502 and 503 from the split write.
            Device.waitFor("newRouteShow", 3);
        } finally {
            peer.close();
        }
        Intent shown = Device.sent("com.callfreedom.novaapp", "typ", "newRouteShow").get(0);
        assertEquals("501", shown.getStringExtra("jobid"));
        Routes r = stored("501", "NORMAL");
        assertEquals("Warszawa", r.getRoute_name());
        assertEquals(IMSI, r.getImsi());
        // Routes taken from AD frames are stored with create type PANEL.
        assertEquals("PANEL", r.getCreate_type());
        assertEquals(2, points(r).size());
        assertEquals("Płock", stored("503", "NORMAL").getRoute_name());
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1181811);
        // The text shown under the ongoing notification's id is replaced after the new routes.
        assertEquals("Nowe zlecenie", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void routesAndPointsAreUpsertedByExternalIdAndType() throws Exception {
        // The first two frames (type left out, then NORMAL) must hit the same row, which ends
        // renamed "Nowa"; MOBILE must create a row of its own.
        receive("AD", route("7", "Stara", "W kolejce", null));
        receive("AD", route("7", "Nowa", "W kolejce", "NORMAL"));
        receive("AD", route("7", "Mobilna", "W kolejce", "MOBILE"));

        Routes normal = stored("7", "NORMAL");
        assertEquals("Nowa", normal.getRoute_name());
        assertEquals(2, points(normal).size());
        assertEquals("Mobilna", stored("7", "MOBILE").getRoute_name());
        // Different row ids show that the route type is part of the key together with the external
        // id.
        assertTrue(normal.getId() != stored("7", "MOBILE").getId());
    }

    @Test
    public void aPointVisitedTwiceKeepsBothStopsWhenTheRouteIsSentAgain() throws Exception {
        // Adds a third point that reuses id 11, just before the closing "]}]", while poi_order
        // stays "11,12".
        String twice = route("30", "Pętla", "W kolejce", null).replace("]}]", "," + point("11", "Powrót", "84") + "]}]");
        receive("AD", twice);
        // The same route is sent again; three points are expected, so the repeated id 11 is
        // neither merged with the first stop nor doubled.
        receive("AD", twice);
        List<RoutePoint> list = points(stored("30", "NORMAL"));
        assertEquals(3, list.size());
        assertEquals("Baza", list.get(0).getPoint_name());
        assertEquals("Powrót", list.get(2).getPoint_name());
    }

    @Test
    public void marketRoutesAreKeptOnlyWhenTheMarketIsOn() throws Exception {
        // With is_market unset, a route whose status is "Market" is not stored; after is_market is
        // set to "1", the same frame stores it with that status.
        receive("AD", route("8", "Giełda", "Market", null));
        assertNull(stored("8", "NORMAL"));
        Device.set("is_market", "1");
        receive("AD", route("8", "Giełda", "Market", null));
        assertEquals("Market", stored("8", "NORMAL").getStatus());
    }

    @Test
    public void malformedFramesAndFramesWhileLoggedOutChangeNothing() throws Exception {
        // Three bad frames: a payload that is not JSON, a frame with only two fields and no
        // payload, and an unknown type XX. A valid AD sent while logged out follows them.
        receive("AD", "{not json");
        client.transformincomingMessage("[AD*" + IMSI + "]");
        receive("XX", "[]");
        Device.set("login", "0");
        receive("AD", route("9", "Po wylogowaniu", "W kolejce", null));
        assertNull(stored("9", "NORMAL"));
        assertTrue(Device.sent("com.callfreedom.novaapp", "typ", "newRouteShow").isEmpty());
    }

    @Test
    public void pointsPackagesDeletionAndStatusFrames() throws Exception {
        receive("AD", route("20", "Trasa", "W kolejce", null));
        Routes r = stored("20", "NORMAL");

        // RP adds point 13 to route 20; the second RP names route 404, which does not exist, so
        // point 14 must not be stored under route 20.
        receive("RP", "[{\"route_id\":\"20\",\"pois\":[" + point("13", "Magazyn", "5", ",\"poi_number\":\"2\"") + "]}]");
        receive("RP", "[{\"route_id\":\"404\",\"pois\":[" + point("14", "Obca", "5", ",\"poi_number\":\"0\"") + "]}]");
        RoutePointDataSource rpds = new RoutePointDataSource(Device.app());
        rpds.open();
        // Three points: 11 and 12 from the AD frame, plus 13 from RP.
        assertEquals(3, rpds.getByRoute("" + r.getId(), "11,12,13").size());
        assertTrue(rpds.getByRoute("" + r.getId(), "14").isEmpty());
        rpds.close();

        // PA stores each package under its route and point; here one package on point 12.
        receive("PA", "[{\"route_id\":\"20\",\"route_type\":\"\",\"paczka\":[{\"id\":\"p1\",\"route_id\":\"20\",\"poi_id\":\"12\",\"pack_num\":\"PL1\","
                + "\"waga\":\"2\",\"opis\":\"Karton\",\"status\":\"0\",\"capacity\":\"1\"}]}]");
        PaclagesDataSource packages = new PaclagesDataSource(Device.app());
        packages.open();
        assertEquals("Karton", packages.getByRoutePoi("20", "12").get(0).getOpis());
        packages.close();
        // DP with only a route id removes that route's packages.
        receive("DP", "[{\"route_id\":\"20\"}]");
        packages.open();
        assertTrue(packages.getByRoutePoi("20", "12").isEmpty());
        packages.close();

        // A nonzero poi_id sets the status of that point only; point 12 is index 1 in the order
        // 11,12, and the route status is unchanged.
        receive("ST", "[{\"route_id\":\"20\",\"poi_id\":\"12\",\"status_id\":\"3\",\"status_name\":\"Dostarczono\"}]");
        assertEquals("Dostarczono", points(r).get(1).getStatus());
        assertEquals("W kolejce", stored("20", "NORMAL").getStatus());
        // poi_id "0" sets the status of the route itself.
        receive("ST", "[{\"route_id\":\"20\",\"poi_id\":\"0\",\"status_id\":\"5\",\"status_name\":\"W realizacji\"}]");
        assertEquals("W realizacji", stored("20", "NORMAL").getStatus());

        // AC changes the route's status to the accepted-from-market text and sends one
        // redrawRoutes broadcast.
        receive("AC", "{\"id\":\"20\",\"route_type\":\"NORMAL\"}");
        assertEquals("Zaakceptowana z Giełdy", stored("20", "NORMAL").getStatus());
        assertEquals(1, Device.sent("com.callfreedom.novaapp", "typ", "redrawRoutes").size());

        // DE deletes the route by id and type; by this point two redrawRoutes and two newRouteShow
        // broadcasts have been sent in this test.
        receive("DE", "[{\"id\":\"20\",\"route_type\":\"NORMAL\"}]");
        assertNull(stored("20", "NORMAL"));
        assertEquals(2, Device.sent("com.callfreedom.novaapp", "typ", "redrawRoutes").size());
        assertEquals(2, Device.sent("com.callfreedom.novaapp", "typ", "newRouteShow").size());
    }

    @Test
    public void scanAnswerIsBroadcastToTheScanScreen() throws Exception {
        // The AP payload comes back as an addScan broadcast on the scan screen's action, with its
        // fields as string extras.
        receive("AP", "{\"status\":\"1\",\"number\":\"PL123\",\"to_who\":\"Anna\",\"address\":\"ul. Lipowa 2\",\"day\":\"2026-12-17\"}");
        Intent scan = Device.sent("com.callfreedom.scanPackage", "typ", "addScan").get(0);
        assertEquals("1", scan.getStringExtra("status"));
        assertEquals("PL123", scan.getStringExtra("number"));
        assertEquals("Anna", scan.getStringExtra("to_who"));
        assertNotNull(scan.getStringExtra("address"));
    }
}
