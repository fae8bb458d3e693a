/*
 * Robolectric tests for the screen that lists one route's points: its summary header, one row per
 * point, the status popup that moves a point and its route through their states, and the offline
 * and cancel paths. Every test starts from local route 40 with points 41 and 42, and open() builds
 * the activity from the three extras it reads. Status changes go through pick(), which drives the
 * popup's expandable list by hand. stored() then reads the point back from the database, so the
 * checks see what the activity wrote.
 */
package com.selvitro.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selvitro.nova.sql.dao.RoutePointDataSource;
import com.selvitro.nova.sql.dao.StatusDataSource;
import com.selvitro.nova.sql.dao.ZmianyDataSource;
import com.selvitro.nova.sql.models.RoutePoint;
import com.selvitro.nova.sql.models.Routes;
import com.selvitro.nova.sql.models.Status;
import com.selvitro.nova.service.DispatchPeer;
import com.selvitro.nova.service.FramesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PoiListActivityTest {
    /**
     * Set up again before each test; first is the point shown in row 0 and second the one in row
     * 1, as the row assertions show.
     */
    Routes route;
    RoutePoint first;
    RoutePoint second;

    @Before
    public void routeWithTwoPoints() {
        Device.provision();
        route = Device.route("40", "Trasa 40", Device.today(), "W kolejce", "PANEL", "2", "41,42");
        first = Device.point(route, "41", "0", "Baza", Device.today());
        second = Device.point(route, "42", "1", "Sklep", Device.today());
    }

    PoiListActivity open() {
        // route_id_local carries the route's local database id as a string, and route_external_id
        // carries its server id 40; the second test reaches this screen with a MOBILE route
        // instead of NORMAL.
        Intent i = new Intent(Device.app(), PoiListActivity.class).putExtra("route_id_local", "" + route.getId())
                .putExtra("route_external_id", "40").putExtra("route_type", "NORMAL");
        // setup() takes the activity through create, start and resume, so the rows and the summary
        // are laid out when it returns.
        return Robolectric.buildActivity(PoiListActivity.class, i).setup().get();
    }

    /**
     * Reads the point again by its local id, because the objects kept from setup do not reflect
     * what the activity later wrote.
     */
    static RoutePoint stored(RoutePoint p) {
        RoutePointDataSource rpds = new RoutePointDataSource(Device.app());
        rpds.open();
        RoutePoint now = rpds.getByInnerId("" + p.getId());
        rpds.close();
        return now;
    }

    /** Opens the status popup of the row and picks the child of group 0, then answers the question. */
    static void pick(PoiListActivity a, int row, int child, int answer) {
        LinearLayout rows = a.findViewById(R.id.main_poi_cont);
        rows.getChildAt(row).findViewById(R.id.layoutstatus).performClick();
        // The click on the row's layoutstatus must open a popup; the latest popup on the
        // application is the one that click produced.
        PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ExpandableListView list = popup.getContentView().findViewById(R.id.lvExp);
        // Group 0 must be expanded, or its children have no flat position and the click below
        // could not reach a child.
        list.expandGroup(0);
        View item = list.getExpandableListAdapter().getChildView(0, child, false, null, list);
        // getPackedPositionForChild(0, child) packs group and child, and getFlatListPosition maps
        // that to a visible index: with group 0 expanded its header sits at 0, so child 1 lands at
        // 2.
        list.performItemClick(item, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), child);
        // The confirmation question is settled with the given dialog button, so callers choose
        // between confirm and cancel.
        Device.answer(answer);
    }

    @Test
    public void showsTheSummaryAndOneRowPerPointThatOpensItsPackages() {
        PoiListActivity a = open();
        // Header texts come from the route built in setup; the point count 2 matches its two
        // points, and the last sent status is the route's stored status.
        assertEquals("Planowany czas realizacji: 8h", Device.text(a.getWindow().getDecorView(), R.id.nrtrasy3));
        assertEquals("Ilość punktów na trasie: 2", Device.text(a.getWindow().getDecorView(), R.id.nrtrasy1));
        assertEquals("Ostatnio wysłany status: W kolejce", Device.text(a.getWindow().getDecorView(), R.id.nrtrasy4));
        LinearLayout rows = a.findViewById(R.id.main_poi_cont);
        assertEquals(2, rows.getChildCount());
        // Row 1 belongs to the second point, numbered 2 on screen; the first point's row shows a
        // distance of 0 km.
        View row = rows.getChildAt(1);
        assertEquals("2", Device.text(row, R.id.textView35aaa));
        assertEquals("Sklep", Device.text(row, R.id.textView3));
        assertEquals("12.5 km", Device.text(row, R.id.textView11));
        assertEquals("0 km", Device.text(rows.getChildAt(0), R.id.textView11));
        assertEquals("Przyjazd Od 08:30 Do 09:00", Device.text(row, R.id.textView7));
        assertEquals(Device.today(), Device.text(row, R.id.textView12));
        assertEquals("15 min", Device.text(row, R.id.textView13));
        // Opening the screen broadcasts hideProgress exactly once.
        assertEquals(1, Device.sent("com.callfreedom.novaapp", "typ", "hideProgress").size());

        // Tapping a row shows the spinner and starts the packages screen for point 42 and route
        // 40.
        row.findViewById(R.id.parentla).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_progressooo).getVisibility());
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PackagesListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("poi_id_external"));
        assertEquals("40", opened.getStringExtra("route_external_id"));
        // PackagesListActivity sends hideProgressPoi on setup (ScreensTest checks it), and idling
        // delivers it here, so the spinner hides only once the next screen is up.
        Robolectric.buildActivity(PackagesListActivity.class, opened).setup();
        Device.idle();
        assertEquals(View.GONE, a.findViewById(R.id.login_progressooo).getVisibility());

        a.findViewById(R.id.fab).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRouteOfAnotherTypeFromTheServerOpensFromTheTodayTabAndSendsItsTypeWithAStatus() throws Exception {
        // The route frame goes out only after next("SG") has returned, and waitFor blocks until
        // one newRouteShow has been seen, so route 50 is stored before the start screen opens.
        DispatchPeer peer = new DispatchPeer(0);
        try {
            peer.provision("60");
            peer.startService().next("SG");
            peer.send("AD", FramesTest.route("50", "Mobilna", "W kolejce", "MOBILE"));
            Device.waitFor("newRouteShow", 1);
            // The route is found by name in tab 1 of the start screen, and tapping its row starts
            // this screen with the extras the start screen sets for it.
            LinearLayout today = NewStartActivityTest.tab(NewStartActivityTest.open(), 1);
            today.getChildAt(NewStartActivityTest.names(today).indexOf("Mobilna")).findViewById(R.id.parentla).performClick();
            PoiListActivity a = Robolectric.buildActivity(PoiListActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup().get();
            LinearLayout rows = a.findViewById(R.id.main_poi_cont);
            assertEquals(2, rows.getChildCount());
            assertEquals("Sklep", Device.text(rows.getChildAt(1), R.id.textView3));
            // Confirming child 0 on row 0 must send a CS frame; its second field is the
            // comma-separated status data, here including route 50 and type MOBILE.
            pick(a, 0, 0, DialogInterface.BUTTON_POSITIVE);
            assertEquals("1,50,11,MOBILE,0", peer.next("CS")[1]);
        } finally {
            // Closed in finally, so a failed assertion does not leave the peer open.
            peer.close();
        }
    }

    @Test
    public void statusOfTypeOneStartsThenEndsAPointAndTypeTwoEndsIt() {
        // Child 0 is a type-one status: used first on a point, it sets status 1 and the start
        // time, leaves the stop time empty and stores the route as in progress.
        pick(open(), 0, 0, DialogInterface.BUTTON_POSITIVE);
        RoutePoint now = stored(first);
        assertEquals("1", now.getStatus());
        assertNotEquals("", now.getReal_start());
        assertEquals("", now.getReal_stop());
        assertEquals("W realizacji", Device.storedRoute("40").getStatus());
        // One change record is stored for the point, keyed by its local id.
        ZmianyDataSource history = new ZmianyDataSource(Device.app());
        history.open();
        assertEquals(1, history.getAll("", "" + first.getId()).size());
        history.close();

        // The screen is reopened so the row reflects the arrival; a second type-one status on the
        // same point fills in the stop time while the route stays in progress.
        PoiListActivity a = open();
        LinearLayout rows = a.findViewById(R.id.main_poi_cont);
        assertEquals("Przyjazd na punkt", Device.text(rows.getChildAt(0), R.id.textView8));
        pick(a, 0, 0, DialogInterface.BUTTON_POSITIVE);
        assertNotEquals("", stored(first).getReal_stop());
        assertEquals("W realizacji", Device.storedRoute("40").getStatus());

        a = open();
        // Child 1 on the second point is a type-two status: it sets status 2 with equal start and
        // stop, the route is stored as finished and redrawRoutes is broadcast.
        pick(a, 1, 1, DialogInterface.BUTTON_POSITIVE);
        RoutePoint done = stored(second);
        assertEquals("2", done.getStatus());
        assertEquals(done.getReal_start(), done.getReal_stop());
        assertEquals("Zakończono", Device.storedRoute("40").getStatus());
        assertFalse(Device.sent("com.callfreedom.novaapp", "typ", "redrawRoutes").isEmpty());

        // For a point with status 2 the click leaves no popup showing.
        a = open();
        ((LinearLayout) a.findViewById(R.id.main_poi_cont)).getChildAt(1).findViewById(R.id.layoutstatus).performClick();
        assertFalse(shadowOf(Device.app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void offlineOrCancelledStatusChangesWriteNothing() {
        PoiListActivity a = open();
        // Answering child 1 with the negative button cancels it: the popup stays open, and its own
        // cancel button then closes it.
        pick(a, 0, 1, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(Device.app()).getLatestPopupWindow().isShowing());
        shadowOf(Device.app()).getLatestPopupWindow().getContentView().findViewById(R.id.cancelbtutton).performClick();
        assertFalse(shadowOf(Device.app()).getLatestPopupWindow().isShowing());

        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the confirmed status is refused with a toast, the popup closes,
        // no changePoiStatus broadcast goes out, and the point and route keep their stored values.
        shadowOf(cm).setActiveNetworkInfo(null);
        pick(a, 0, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Błąd połączenia z internetem.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(Device.app()).getLatestPopupWindow().isShowing());
        assertTrue(Device.sent(null, "keyvalue", "changePoiStatus").isEmpty());
        assertEquals("0", stored(first).getStatus());
        assertEquals("", stored(first).getReal_stop());
        assertEquals("W kolejce", Device.storedRoute("40").getStatus());
    }

    @Test
    public void aStatusWithAnApostropheStaysActiveWhenTheStatusesAreStoredAgain() {
        Status s = new Status();
        s.setName("Klient nieobecny'");
        s.setValue("3");
        s.setActive("1");
        s.setTypes("2");
        StatusDataSource statuses = new StatusDataSource(Device.app());
        statuses.open();
        // Storing the same list twice must still leave a single status, and the name read back has
        // no trailing apostrophe.
        statuses.updateTable(Collections.singletonList(s));
        statuses.updateTable(Collections.singletonList(s));
        assertEquals(1, statuses.getAll("").size());
        assertEquals("Klient nieobecny", statuses.getAll("").get(0).getName());
        statuses.close();
    }
}
