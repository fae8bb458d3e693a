/*
 * Robolectric tests for the screen that builds a route by scanning packages: sending a scan
 * through the barcode scanner app, showing the server's answers, deleting a scanned package, and
 * closing the route by cancel, finish or back. Scans are kept per device IMSI; scans() reads them
 * back and scanned() writes one directly, so a test can start with packages already listed.
 * answer() plays the server's reply as an addScan broadcast and then idles, so the receiver has
 * run before the assertions.
 */
package com.selvitro.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;

import com.selvitro.nova.sql.dao.ScanDataSource;
import com.selvitro.nova.sql.models.Scan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanRouteActivityTest {

    @Before
    public void device() {
        Device.provision();
    }

    static ScanRouteActivity open() {
        return Robolectric.buildActivity(ScanRouteActivity.class).setup().get();
    }

    /**
     * Opens and closes its own data source on each call, so every read sees what the activity has
     * committed so far.
     */
    static List<Scan> scans() {
        ScanDataSource sds = new ScanDataSource(Device.app());
        sds.open();
        List<Scan> all = sds.getAll(Device.IMSI);
        sds.close();
        return all;
    }

    /**
     * Writes a scan row without going through the screen, always with the same recipient and
     * address.
     */
    static void scanned(String number) {
        ScanDataSource sds = new ScanDataSource(Device.app());
        sds.open();
        sds.save(Device.today(), Device.IMSI, number, "Anna Nowak", "ul. Lipowa 2");
        sds.close();
    }

    static void answer(String status, String number) {
        // The status extra picks the outcome: the first test shows 0, 2 and 3 each giving a
        // different toast and 1 storing the scan.
        Device.app().sendBroadcast(new Intent("com.callfreedom.scanPackage").putExtra("typ", "addScan").putExtra("status", status)
                .putExtra("number", number).putExtra("to_who", "Anna Nowak").putExtra("address", "ul. Lipowa 2").putExtra("day", Device.today()));
        Device.idle();
    }

    @Test
    public void scanGoesOutAndTheServersAnswersAreShown() {
        // the barcode scanner app, installed on the device
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        // Registering an activity for the SCAN action makes the scanner count as installed, so the
        // skan button starts it for a result rather than offering it.
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);

        ScanRouteActivity a = open();
        a.findViewById(R.id.skan).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result carries the code in SCAN_RESULT, and the screen passes it on as a sendscan
        // broadcast holding the number.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PL123"));
        assertEquals("PL123", Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "sendscan").get(0).getStringExtra("number"));

        answer("0", "PL9");
        assertEquals("Paczka PL9 nie istnieje", ShadowToast.getTextOfLatestToast());
        answer("2", "PL9");
        assertEquals("Paczka należy do innego kierowcy", ShadowToast.getTextOfLatestToast());
        answer("3", "PL9");
        assertEquals("Paczka jest już załadowana", ShadowToast.getTextOfLatestToast());
        // Only the accepted answer stores a scan, with the recipient taken from the broadcast.
        answer("1", "PL123");
        assertEquals("PL123", scans().get(0).getNumber());
        assertEquals("Anna Nowak", scans().get(0).getTo_who());

        ScanRouteActivity b = open();
        LinearLayout rows = b.findViewById(R.id.packlist);
        assertEquals("PL123", Device.text(rows.getChildAt(0), R.id.textView15));
        assertEquals("ul. Lipowa 2", Device.text(rows.getChildAt(0), R.id.textView12));
        // Deleting asks first: the negative answer keeps the scan, and the positive one sends
        // delScan for the number and removes it locally.
        rows.getChildAt(0).findViewById(R.id.imageView7).performClick();
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, scans().size());
        rows.getChildAt(0).findViewById(R.id.imageView7).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PL123", Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "delScan").get(0).getStringExtra("number"));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void withoutTheScannerAppItIsOffered() {
        ScanRouteActivity a = open();
        // With nothing handling the scan action the click asks about getting the scanner, and yes
        // opens a view intent searching the market for its package.
        a.findViewById(R.id.skan).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        Intent offer = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("market://search?q=pname:com.google.zxing.client.android", offer.getDataString());
    }

    @Test
    public void cancelDeletesTheRouteBeingBuiltAndFinishEndsIt() {
        // Route 80 of type MOBILE is the route being built; confirmed cancel finishes the screen
        // and deletes the route and every scan.
        Device.route("80", "Tworzona", Device.today(), "2", "MOBILE", "1", "");
        scanned("PL1");
        ScanRouteActivity a = open();
        a.findViewById(R.id.anul).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(Device.storedRoute("80"));
        assertTrue(scans().isEmpty());

        scanned("PL2");
        ScanRouteActivity b = open();
        // Finishing asks first: declining keeps the scan, and confirming clears the scans,
        // finishes and sends one endMobileRoute.
        b.findViewById(R.id.endl).performClick();
        Device.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, scans().size());
        b.findViewById(R.id.endl).performClick();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertTrue(scans().isEmpty());
        assertEquals(1, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "endMobileRoute").size());

        scanned("PL3");
        ScanRouteActivity c = open();
        // A confirmed back press does the same as finishing and gives the second endMobileRoute,
        // while textView37 finishes without asking.
        c.onBackPressed();
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scans().isEmpty());
        assertEquals(2, Device.sent("com.callfreedom.servicenovaapp.rec", "keyvalue", "endMobileRoute").size());
        ScanRouteActivity d = open();
        d.findViewById(R.id.textView37).performClick();
        assertTrue(d.isFinishing());
    }
}
