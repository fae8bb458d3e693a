/*
 * Runs the service against a DispatchPeer on loopback and checks the frames the app sends over its
 * connection's life: sign-on, heartbeats, reconnecting after the socket drops, and logout. It also
 * checks that chat frames written while no connection exists are held and sent in order once one
 * is made. Each test assigns peer, so the shared @After can close it, which destroys the service
 * and frees both ports.
 */
package com.selvitro.nova.service;

import static com.selvitro.nova.Device.IMSI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvitro.nova.Device;
import com.selvitro.nova.sql.dao.MessageDataSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    DispatchPeer peer;

    @After
    public void stop() throws Exception {
        peer.close();
    }

    @Test
    public void connectsBeatsReconnectsAndLogsOut() throws Exception {
        peer = new DispatchPeer(0);
        peer.provision("2");
        peer.startService();
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // next skips frames of other types, so this waits for the first SG; lk[1] is the payload
        // and lk[2] the IMSI field.
        String[] lk = peer.next("SG");
        assertEquals("LK", lk[1]);
        assertEquals(IMSI, lk[2]);
        assertEquals("0082", peer.next("BI")[1]);
        assertEquals("05", peer.next("LI")[1]);
        assertEquals("05", peer.next("MR")[1]);
        // A second BI shows that heartbeats keep coming after the sign-on frames.
        peer.next("BI");
        assertFalse(Device.sent("com.callfreedom.novaapp", "typ", "socket_ok").isEmpty());
        assertNotNull(shadowOf(nm).getNotification(1181811));
        // The channel of the foreground notification must be registered with the
        // NotificationManager, not only named on the notification.
        String channel = shadowOf(peer.service.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(nm.getNotificationChannel(channel));

        // Closing the peer's end makes the app read end of stream; the server socket keeps
        // accepting, so the next SG shows the app reconnected to it.
        peer.socket.close();
        peer.next("SG");
        assertFalse(Device.sent("com.callfreedom.novaapp", "typ", "no_socket").isEmpty());
        peer.next("BI");

        // login is set to "0" before the logout command; the test then expects LO, the app closing
        // its socket (EOF from the reader thread), and the ongoing notification gone.
        Device.set("login", "0");
        Device.toService(new Intent().putExtra("keyvalue", "logout"));
        assertEquals("03", peer.next("LO")[1]);
        peer.next("EOF");
        assertNull(shadowOf(nm).getNotification(1181811));
    }

    @Test
    public void framesSentWithoutConnectionAreQueuedAndSentOldestFirstOnceConnected() throws Exception {
        // This peer only picks a free port and writes the settings; closing it frees that port, so
        // the service starts with nothing to connect to.
        DispatchPeer offline = new DispatchPeer(0);
        int port = offline.server.getLocalPort();
        offline.provision("2");
        offline.close();
        offline.startService();

        Device.toService(new Intent().putExtra("keyvalue", "addChat").putExtra("text", "pierwsza").putExtra("date_add", "2026-12-01 10:00:00"));
        Device.toService(new Intent().putExtra("keyvalue", "addChat").putExtra("text", "druga").putExtra("date_add", "2026-12-01 10:01:00"));
        MessageDataSource messages = new MessageDataSource(Device.app());
        messages.open();
        // Two chats were added, but only one row is expected in the message store while offline.
        assertEquals(1, messages.getAll().size());
        messages.close();

        peer = new DispatchPeer(port);
        // Taking over the controller lets this peer's close() destroy the service started through
        // offline.
        peer.service = offline.service;
        peer.next("SG");
        assertEquals("pierwsza", new JSONObject(peer.next("CA")[1]).getString("m"));
        assertEquals("druga", new JSONObject(peer.next("CA")[1]).getString("m"));
        messages.open();
        assertTrue(messages.getAll().isEmpty());
        messages.close();
    }
}
