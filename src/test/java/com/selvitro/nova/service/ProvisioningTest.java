/*
 * Creates the service without starting it, then sends it insertConfig and insertLogin through
 * Device.toService and reads the settings back. Configuration is merged key by key: the second
 * insertConfig changes only username, and a numeric gps_time of 30 is read back as "30".
 */
package com.selvitro.nova.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selvitro.nova.Device;
import com.selvitro.nova.sql.dao.SettingsDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Test
    public void insertConfigStoresEachKeyAndInsertLoginAnswersShiftInfo() {
        Robolectric.buildService(CDUSSDService.class).create();

        Device.toService(new Intent().putExtra("keyvalue", "insertConfig")
                .putExtra("config", "{\"imsi\":\"260011234567890\",\"username\":\"Jan\",\"car_name\":\"WX 1\",\"gps_time\":30}"));
        Device.toService(new Intent().putExtra("keyvalue", "insertConfig").putExtra("config", "{\"username\":\"Ola\"}"));

        assertEquals("260011234567890", Device.get("imsi"));
        assertEquals("WX 1", Device.get("car_name"));
        assertEquals("30", Device.get("gps_time"));
        assertEquals("Ola", Device.get("username"));
        SettingsDataSource sd = new SettingsDataSource(Device.app());
        sd.open();
        // Four rows for imsi, username, car_name and gps_time: the second config replaced the
        // username row instead of adding one.
        assertEquals(4, sd.getAll().size());
        sd.close();

        // insertLogin sets login to "1" and broadcasts shift_info with shift "0".
        Device.toService(new Intent().putExtra("keyvalue", "insertLogin"));
        assertEquals("1", Device.get("login"));
        Intent answer = Device.sent("com.callfreedom.novaapp", "typ", "shift_info").get(0);
        assertEquals("0", answer.getStringExtra("shift"));
    }
}
