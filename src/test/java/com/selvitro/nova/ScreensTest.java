/*
 * Robolectric tests for four screens, each checked against rows built from local data and against
 * the broadcasts it sends: a point's packages, the chat, the market of offered routes, and the
 * route list. Helpers write packages and chat messages straight into their tables before a screen
 * opens, and next() returns the class of the activity started last. The route list test also
 * drives the app's service through DispatchPeer frames, so new and deleted routes arrive the way
 * the server sends them while the list is open.
 */
package com.selvitro.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selvitro.nova.sql.dao.ChatDataSource;
import com.selvitro.nova.sql.dao.PaclagesDataSource;
import com.selvitro.nova.sql.models.Chat;
import com.selvitro.nova.sql.models.Packages;
import com.selvitro.nova.service.DispatchPeer;
import com.selvitro.nova.service.FramesTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The packages, chat, market and route list screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void device() {
        Device.provision();
    }

    /**
     * Each call takes one started activity off the application shadow; if the click started
     * nothing, getComponent fails on null.
     */
    static String next() {
        return shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Stores one package of route 40 for the given point; its number is PL followed by the id, and
     * opis is the description the packages screen filters on.
     */
    static void pack(String id, String poi, String opis) {
        List<Packages> list = new ArrayList<>();
        Packages p = new Packages();
        p.setExternal_id(id);
        p.setRoute_id("40");
        p.setPoint_id(poi);
        p.setDelivery_confirmation("0");
        p.setPackage_number("PL" + id);
        p.setWeight("1");
        p.setOpis(opis);
        p.setStatus("0");
        p.setCapacity("1");
        list.add(p);
        PaclagesDataSource pds = new PaclagesDataSource(Device.app());
        pds.open();
        pds.addPackages(list);
        pds.close();
    }

    static PackagesListActivity packagesOf(String poi) {
        Intent i = new Intent(Device.app(), PackagesListActivity.class).putExtra("route_external_id", "40").putExtra("poi_id_external", poi);
        return Robolectric.buildActivity(PackagesListActivity.class, i).setup().get();
    }

    @Test
    public void pointPackagesListsAllButThoseDescribedZero() {
        pack("1", "41", "Karton");
        pack("2", "41", "0");
        pack("3", "42", "Paleta");
        // Of the three packages only Karton is listed: package 2 is on point 41 but described as
        // "0", and package 3 belongs to point 42.
        PackagesListActivity a = packagesOf("41");
        LinearLayout rows = a.findViewById(R.id.main_co);
        assertEquals(1, rows.getChildCount());
        assertEquals("Karton", Device.text(rows.getChildAt(0), R.id.textView14));
        // The screen sends hideProgressPoi once on setup, which hides the spinner on the points
        // screen.
        assertEquals(1, Device.sent("com.callfreedom.novaapp", "typ", "hideProgressPoi").size());
        a.findViewById(R.id.menuP3).performClick();
        assertEquals(ChatActivity.class.getName(), next());
        a.findViewById(R.id.relBack).performClick();
        assertTrue(a.isFinishing());

        // A point with no packages gets one placeholder row.
        rows = packagesOf("43").findViewById(R.id.main_co);
        assertEquals("Brak paczek dla tego punktu", Device.text(rows.getChildAt(0), R.id.textView15));
    }

    /**
     * Saves a message for the provisioned IMSI and returns the stored row, so its local id can be
     * put into a broadcast.
     */
    static Chat chat(String text, String isUser, String day, String who, String externalId) {
        ChatDataSource chats = new ChatDataSource(Device.app());
        chats.open();
        Chat c = chats.save(text, isUser, Device.IMSI, "12", day, "0", Device.IMSI, who, externalId);
        chats.close();
        return c;
    }

    @Test
    public void chatShowsTheHistoryByDayMarksItSeenAndSendsOnline() {
        chat("Dzień dobry", "0", "2026-12-16 08:00:00", "Dyspozytor", "77");
        chat("Jadę", "1", "2026-12-16 08:05:00", "Ja", "0");
        chat("Gdzie jesteś?", "0", "2026-12-17 09:00:00", "Dyspozytor", "78");
        // Three messages over two days make five rows, with a day header before each day's first
        // message: rows 0 and 3 hold days, rows 1, 2 and 4 the messages, and the time is shown
        // with a leading space.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.chat_cont);
        assertEquals(5, rows.getChildCount());
        assertEquals("2026-12-16", Device.text(rows.getChildAt(0), R.id.txtMsgFrom));
        assertEquals("Dzień dobry", Device.text(rows.getChildAt(1), R.id.txtMsgFrom));
        assertEquals("Dyspozytor", Device.text(rows.getChildAt(1), R.id.txtFrom));
        assertEquals(" 08:00", Device.text(rows.getChildAt(1), R.id.txtTimeFrom));
        assertEquals("Jadę", Device.text(rows.getChildAt(2), R.id.txtMsgFrom));
        assertEquals("2026-12-17", Device.text(rows.getChildAt(3), R.id.txtMsgFrom));
        // Two setAsSeenChat broadcasts go out, and the second is for external id 78, the later of
        // the two messages from Dyspozytor.
        List<Intent> seen = Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "setAsSeenChat");
        assertEquals(2, seen.size());
        assertEquals("78", seen.get(1).getStringExtra("id"));

        ((EditText) a.findViewById(R.id.editText)).setText("Będę o 10");
        // Sending broadcasts addChat with the text, appends it as the last row, clears the field
        // and stores it as the fourth message, written by Ja.
        a.findViewById(R.id.imageButton).performClick();
        Intent sent = Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "addChat").get(0);
        assertEquals("Będę o 10", sent.getStringExtra("text"));
        assertEquals("Będę o 10", Device.text(rows.getChildAt(rows.getChildCount() - 1), R.id.txtMsgFrom));
        assertEquals("", ((EditText) a.findViewById(R.id.editText)).getText().toString());
        ChatDataSource chats = new ChatDataSource(Device.app());
        chats.open();
        List<Chat> all = chats.getAll(Device.IMSI);
        chats.close();
        assertEquals("Ja", all.get(3).getWhoWrite());

        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the send shows a toast, and the count of addChat broadcasts
        // stays at one.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) a.findViewById(R.id.editText)).setText("Bez sieci");
        a.findViewById(R.id.imageButton).performClick();
        assertEquals("Brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "addChat").size());
    }

    @Test
    public void incomingChatMessageIsShown() {
        // The old message is stored before the screen opens; the new one is saved afterwards and
        // announced by newChat with its local id, text and sender flag, and must show as the last
        // row.
        chat("Stara", "0", "12:30", "Dyspozytor", "0");
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        Chat c = chat("Nowe zlecenie dla Ciebie", "0", Device.today() + " 11:00:00", "Dyspozytor", "90");
        Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", "newChat").putExtra("id", "" + c.getId())
                .putExtra("m", c.getText()).putExtra("iu", "0"));
        Device.idle();
        LinearLayout rows = a.findViewById(R.id.chat_cont);
        assertEquals("Nowe zlecenie dla Ciebie", Device.text(rows.getChildAt(rows.getChildCount() - 1), R.id.txtMsgFrom));
    }

    @Test
    public void marketListsOffersThatAreAcceptedRejectedOrOpened() {
        // With no market routes the list holds one placeholder row, and relBack finishes the
        // screen.
        MarketActivity empty = Robolectric.buildActivity(MarketActivity.class).setup().get();
        assertEquals("Brak tras", Device.text(((LinearLayout) empty.findViewById(R.id.list_conttt)).getChildAt(0), R.id.textView15));
        empty.findViewById(R.id.relBack).performClick();
        assertTrue(empty.isFinishing());

        // Both routes stored with status Market get a row; the distance is shown with two
        // decimals.
        Device.route("60", "Oferta A", Device.today(), "Market", "PANEL", "3", "");
        Device.route("61", "Oferta B", Device.today(), "Market", "PANEL", "5", "");
        MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.list_conttt);
        assertEquals(2, rows.getChildCount());
        View offer = rows.getChildAt(0);
        assertEquals("Oferta A", Device.text(offer, R.id.textView3));
        assertEquals("42.50 km", Device.text(offer, R.id.textView11));
        assertEquals("3 pkt na trasie", Device.text(offer, R.id.textView7));
        assertEquals(Device.today(), Device.text(offer, R.id.textView12));

        // Tapping an offer opens the points screen for route 60 with no accept or reject.
        offer.findViewById(R.id.parentla).performClick();
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PoiListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("60", opened.getStringExtra("route_external_id"));

        // Accepting asks first: declining sends nothing, and confirming sends acceptFromMarket for
        // route 60 and shows the spinner.
        offer.findViewById(R.id.button3).performClick();
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "acceptFromMarket").isEmpty());
        offer.findViewById(R.id.button3).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("60", Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "acceptFromMarket").get(0).getStringExtra("route_id"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_progressooo).getVisibility());

        // A confirmed rejection sends rejectFromMarket for route 61 and deletes that route
        // locally.
        rows.getChildAt(1).findViewById(R.id.button2).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("61", Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "rejectFromMarket").get(0).getStringExtra("route_id"));
        assertEquals(null, Device.storedRoute("61"));
    }

    @Test
    public void routeListCountsTodaysRoutesAndFollowsNewOnes() throws Exception {
        RouteListActivity empty = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        // An empty route table gives one placeholder row.
        assertEquals("Lista tras jest pusta", Device.text(((LinearLayout) empty.findViewById(R.id.main_route_cont)).getChildAt(0), R.id.textView15));

        Device.route("70", "Dzisiejsza", Device.today(), "W kolejce", "PANEL", "2", "");
        Device.route("71", "Zrobiona", Device.today(), "Zakończono", "PANEL", "2", "");
        Device.route("72", "Dawna", Device.daysAgo(3), "Zakończono", "PANEL", "2", "");
        RouteListActivity a = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        // Counts over routes 70, 71 and 72: today 2 received (70, 71) and 1 finished (71); overall
        // 3 received and 2 finished (71, 72). Only one of them gets a row.
        assertEquals("Dziś otrzymanych tras: 2", Device.text(a.getWindow().getDecorView(), R.id.textView10));
        assertEquals("Dziś zakończonych tras: 1", Device.text(a.getWindow().getDecorView(), R.id.textView12));
        assertEquals("Łącznie otrzymanych tras: 3", Device.text(a.getWindow().getDecorView(), R.id.textView132));
        assertEquals("Łącznie zakończonych tras: 2", Device.text(a.getWindow().getDecorView(), R.id.textView11));
        LinearLayout rows = a.findViewById(R.id.main_route_cont);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.parentla).performClick();
        // Opening a route shows the spinner until a hideProgress broadcast arrives, and passes
        // route_type NORMAL.
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_progressooo).getVisibility());
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PoiListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("NORMAL", opened.getStringExtra("route_type"));
        Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", "hideProgress"));
        Device.idle();
        assertEquals(View.GONE, a.findViewById(R.id.login_progressooo).getVisibility());

        Device.route("73", "Nowa", Device.today(), "W kolejce", "PANEL", "4", "");
        // newRouteShow with job id 73 appends that stored route as a new row, and its info area
        // opens the points screen as well.
        Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", "newRouteShow").putExtra("jobid", "73"));
        Device.idle();
        assertEquals(2, rows.getChildCount());
        assertEquals("Nowa", Device.text(rows.getChildAt(1), R.id.textView3));
        assertEquals("4 Punktów na trasie", Device.text(rows.getChildAt(1), R.id.textView7));
        rows.getChildAt(1).findViewById(R.id.layoutinfo).performClick();
        opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PoiListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("NORMAL", opened.getStringExtra("route_type"));

        // a route of another type and a deletion announce themselves with no NORMAL route to append
        DispatchPeer peer = new DispatchPeer(0);
        try {
            peer.provision("60");
            peer.startService().next("SG");
            peer.send("AD", FramesTest.route("74", "Mobilna", "W kolejce", "MOBILE"));
            // The counts passed to waitFor follow the hand-sent newRouteShow above, one more per
            // frame; the MOBILE route adds no row.
            Device.waitFor("newRouteShow", 2);
            assertEquals(2, rows.getChildCount());
            // The DE frame names route 73 as NORMAL, and the route must then be gone from the
            // local table.
            peer.send("DE", "[{\"id\":\"73\",\"route_type\":\"NORMAL\"}]");
            Device.waitFor("newRouteShow", 3);
            assertEquals(null, Device.storedRoute("73"));
        } finally {
            peer.close();
        }

        // A redrawRoutes broadcast rebuilds the list while the screen stays open.
        Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", "redrawRoutes"));
        Device.idle();
        assertFalse(a.isFinishing());
    }
}
