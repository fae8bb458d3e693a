/*
 * Exercises NewStartActivity, the start screen with tabs Dziś, Starsze and Zakończone, under
 * Robolectric. Every test starts from a provisioned device with is_market "0" and stores its own
 * routes and points through Device. It builds the activity with setup() and reads a tab's rows by
 * moving the ViewPager and finding that tab's fragment. The tests check row order and labels,
 * which rows open PoiListActivity, and the icons driven by connection and GPS broadcasts. They
 * also check the menu entries shown by settings and stored routes, adding a point to a mobile
 * route, and logout confirmation. Broadcasts to the service are counted through Device.sent.
 */
package com.selvitro.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitro.nova.sql.dao.RoutesDataSource;
import com.selvitro.nova.sql.models.Routes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewStartActivityTest {

    @Before
    public void device() {
        Device.provision();
        // The market entry is off by default; the menu test turns it on before opening a second
        // activity.
        Device.set("is_market", "0");
    }

    static NewStartActivity open() {
        return Robolectric.buildActivity(NewStartActivity.class).setup().get();
    }

    /** The route rows of tab 1 to 3. */
    static LinearLayout tab(NewStartActivity a, int section) {
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(section - 1);
        // Runs the main looper so the page change and any fragment creation finish before the
        // search below.
        Device.idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The fragment is picked by its section_number argument, since ViewPager also keeps
            // neighbouring pages and list order does not tell which tab is which.
            if (f.getArguments().getInt("section_number") == section) {
                return f.getView().findViewById(R.id.list_contain);
            }
        }
        throw new AssertionError("no tab " + section);
    }

    static List<String> names(LinearLayout rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(Device.text(rows.getChildAt(i), R.id.textView3));
        }
        return names;
    }

    @Test
    public void tabsListRoutesInProgressFirstAndOpenOnlyFetchedOnes() {
        // Five routes: queued today with two points, in progress today with one, status "2" today
        // with none, queued yesterday, and finished today.
        Routes queued = Device.route("1", "Kolejka", Device.today(), "W kolejce", "PANEL", "2", "11,12");
        Device.point(queued, "11", "0", "Baza", Device.today());
        Device.point(queued, "12", "1", "Sklep", Device.today());
        Routes active = Device.route("2", "Realizacja", Device.today(), "W realizacji", "PANEL", "2", "21,22");
        Device.point(active, "21", "0", "Baza", Device.today());
        Device.route("3", "Tworzona", Device.today(), "2", "PANEL", "0", "");
        Device.route("4", "Wczorajsza", Device.daysAgo(1), "W kolejce", "PANEL", "2", "");
        Device.route("5", "Skończona", Device.today(), "Zakończono", "PANEL", "2", "");

        NewStartActivity a = open();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("Dziś", tabs.getTabAt(0).getText());
        assertEquals("Starsze", tabs.getTabAt(1).getText());
        assertEquals("Zakończone", tabs.getTabAt(2).getText());
        assertEquals("Jan Kowalski, WX 12345", ((TextView) a.findViewById(R.id.textView24)).getText().toString());

        LinearLayout today = tab(a, 1);
        // Today's tab puts the route in progress first and the status "2" route next, although the
        // queued one was stored first. The yesterday and finished routes are absent.
        assertEquals(List.of("Realizacja", "Tworzona", "Kolejka"), names(today));
        assertEquals("W realizacji", Device.text(today.getChildAt(0), R.id.textView8));
        assertEquals("W trakcie tworzenia", Device.text(today.getChildAt(1), R.id.textView8));
        assertEquals("W kolejce", Device.text(today.getChildAt(2), R.id.textView8));
        // "42.50 km" comes from the route's "42.5", given two decimals and a unit. The date column
        // shows only the day of the start at 08:00.
        assertEquals("42.50 km", Device.text(today.getChildAt(2), R.id.textView11));
        assertEquals(Device.today(), Device.text(today.getChildAt(2), R.id.textView12));
        // The count "2" passed as amount becomes "2 pkt na trasie".
        assertEquals("2 pkt na trasie", Device.text(today.getChildAt(2), R.id.textView7));
        // A queued route from yesterday lands in Starsze and a finished one from today in
        // Zakończone, so a finished route stays out of Dziś even when dated today.
        assertEquals(List.of("Wczorajsza"), names(tab(a, 2)));
        assertEquals(List.of("Skończona"), names(tab(a, 3)));

        today = tab(a, 1);
        // Clicking the route in progress only shows a toast and starts no activity. The next
        // started activity checked below is the PoiListActivity from the third click.
        today.getChildAt(0).findViewById(R.id.parentla).performClick();
        assertEquals("Trasa w trakcie pobierania", ShadowToast.getTextOfLatestToast());
        View creating = today.getChildAt(1).findViewById(R.id.parentla);
        // The status "2" row uses the listelement_inwork background and answers a click with the
        // info_o_trasie toast.
        assertEquals(R.drawable.listelement_inwork, shadowOf(creating.getBackground()).getCreatedFromResId());
        creating.performClick();
        assertEquals(a.getString(R.string.info_o_trasie), ShadowToast.getTextOfLatestToast());
        today.getChildAt(2).findViewById(R.id.parentla).performClick();
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PoiListActivity.class.getName(), opened.getComponent().getClassName());
        // The queued route opens with its local row id as text and its external id, "1".
        assertEquals("" + queued.getId(), opened.getStringExtra("route_id_local"));
        assertEquals("1", opened.getStringExtra("route_external_id"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_progressooo).getVisibility());
    }

    @Test
    public void emptyTabShowsTheEmptyRow() {
        // With no routes stored, the tab holds one placeholder row reading "Brak tras" instead of
        // route rows.
        LinearLayout today = tab(open(), 1);
        assertEquals(1, today.getChildCount());
        assertEquals("Brak tras", Device.text(today.getChildAt(0), R.id.textView15));
    }

    @Test
    public void iconsFollowTheConnectionAndGpsEverySecond() {
        NewStartActivity a = open();
        for (String typ : new String[]{"socket_ok", "gps_ok"}) {
            Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", typ));
        }
        // The icons change only after a second of looper time, so idleFor moves the clock rather
        // than just draining queued work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.antenna2, shadowOf(((ImageView) a.findViewById(R.id.imageView17)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.satellite, shadowOf(((ImageView) a.findViewById(R.id.imageView16)).getDrawable()).getCreatedFromResId());
        for (String typ : new String[]{"no_socket", "no_gps"}) {
            Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", typ));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The no_socket and no_gps broadcasts switch the same views to their _down drawables.
        assertEquals(R.drawable.antenna2_down, shadowOf(((ImageView) a.findViewById(R.id.imageView17)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.satellite_down, shadowOf(((ImageView) a.findViewById(R.id.imageView16)).getDrawable()).getCreatedFromResId());
        // only a sender holding the app's own permission reaches the screen
        assertEquals(Manifest.permission.BROADCAST, shadowOf(Device.app()).getRegisteredReceivers().get(0).broadcastPermission);
    }

    @Test
    public void bottomMenuOpensChatMarketAndScanningAndAddsAPoint() {
        // With is_market "0" from setup, the market entry is GONE; this first activity is simply
        // left open.
        assertEquals(View.GONE, open().findViewById(R.id.menuP01).getVisibility());
        Device.set("is_market", "1");
        Device.route("6", "Mobilna", Device.today(), "W kolejce", "MOBILE", "4", "");
        // A MOBILE route with 4 points and a status "2" route are stored, with is_market "1",
        // before the second activity opens.
        Device.route("7", "Skanowana", Device.today(), "2", "PANEL", "0", "");
        NewStartActivity a = open();

        a.findViewById(R.id.menuP3).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuP01).getVisibility());
        a.findViewById(R.id.menuP01).performClick();
        assertEquals(MarketActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuEndPo).getVisibility());
        a.findViewById(R.id.menuEndPo).performClick();
        assertEquals(ScanRouteActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.menuAddPo).performClick();
        // Cancelling sends no addMobileRoute broadcast; confirming sends one and raises route 6's
        // point count from "4" to "5".
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "addMobileRoute").isEmpty());
        a.findViewById(R.id.menuAddPo).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "addMobileRoute").size());
        RoutesDataSource rds = new RoutesDataSource(Device.app());
        rds.open();
        // Device.route stores every route with type NORMAL, so route 6 is found under NORMAL even
        // though it was created as MOBILE.
        assertEquals("5", rds.getByExternalId("6", "NORMAL").getAmount_points());
        rds.close();
    }

    @Test
    public void logoutFromTheMenuOrBackAsksFirst() {
        NewStartActivity a = open();
        a.onBackPressed();
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals("1", Device.get("login"));

        a.findViewById(R.id.menuP4).performClick();
        // menuP4 asks the same question as back. Confirming finishes the activity, sets login to
        // "0" and sends one logout.
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("0", Device.get("login"));
        assertEquals(1, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "logout").size());

        NewStartActivity b = open();
        // A second activity logs out again on back even though login is already "0". Device.sent
        // counts both logouts since the test began.
        b.onBackPressed();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", Device.get("login"));
        assertEquals(2, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "logout").size());
    }
}
