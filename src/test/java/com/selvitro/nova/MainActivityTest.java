/*
 * Checks MainActivity end to end under Robolectric on a provisioned device. Launching starts
 * CDUSSDService, sets the login setting to "1" and shows driver and car plus route counts. A
 * newRouteShow broadcast makes the screen recount, and two tiles open NewStartActivity and
 * ChatActivity. Back asks before logging out; confirming sets login to "0" and sends one logout
 * broadcast to the service.
 */
package com.selvitro.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.selvitro.nova.service.CDUSSDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stores a PANEL route for today with two points, so only the status differs between the
     * routes a test makes.
     */
    static void route(String externalId, String status) {
        Device.route(externalId, "Trasa " + externalId, Device.today(), status, "PANEL", "2", "p1,p2");
    }

    @Test
    public void launchShowsDriverAndCountsStartsServiceAndBackLogsOut() {
        Device.provision();
        route("1", "W kolejce");
        route("2", "Zakończono");

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(Device.app()).getNextStartedService();
        assertEquals(CDUSSDService.class.getName(), service.getComponent().getClassName());
        assertEquals("1", Device.get("login"));
        assertEquals("Jan Kowalski, WX 12345", Device.text(a.getWindow().getDecorView(), R.id.main_names));
        // With one "W kolejce" and one "Zakończono" route stored, each counter reads 1. The later
        // queued route raises total_orders to 2.
        assertEquals("1", Device.text(a.getWindow().getDecorView(), R.id.total_orders));
        assertEquals("1", Device.text(a.getWindow().getDecorView(), R.id.textView5));

        route("3", "W kolejce");
        // The screen recounts on this broadcast. idle runs the main looper so the receiver has run
        // before the check.
        Device.app().sendBroadcast(new Intent("com.callfreedom.novaapp").putExtra("typ", "newRouteShow"));
        Device.idle();
        assertEquals("2", Device.text(a.getWindow().getDecorView(), R.id.total_orders));

        a.findViewById(R.id.waitingjob).performClick();
        assertEquals(NewStartActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.fab).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        a.onBackPressed();
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals("1", Device.get("login"));

        a.onBackPressed();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("0", Device.get("login"));
        // Exactly one logout broadcast, because the cancelled back press sent none.
        assertEquals(1, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "logout").size());
    }
}
