package com.bralavan.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NodeForegroundServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences state() {
        return app.getSharedPreferences(NodeForegroundService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Searches from the newest broadcast backwards, so the latest status wins; returns null when
     * none has been sent yet.
     */
    private Intent lastStatusBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (NodeForegroundService.ACTION_STATUS_UPDATE.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** The first cycle runs at once on the service's own thread; waiting for its end keeps it out of later tests. */
    private void awaitFirstHeartbeat() throws InterruptedException {
        Phone.await(() -> lastStatusBroadcast().getLongExtra("heartbeats", 0) == 1);
    }

    private static String notificationText(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void foregroundStartKeepsSessionAndSetsAlarm() throws Exception {
        // A stored session start of 1,000,000 must survive the start unchanged rather than be
        // reset.
        state().edit().putLong(NodeForegroundService.KEY_SESSION_START, 1_000_000L).commit();
        // The service is created and then given startCommand with flags 0 and start id 1, as the
        // system would.
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create().startCommand(0, 1);
        try {
            awaitFirstHeartbeat();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(NodeForegroundService.CHANNEL_ID, notification.getChannelId());
            assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NodeForegroundService.CHANNEL_ID));
            assertEquals(1_000_000L, NodeForegroundService.sessionStartTime);
            assertTrue(state().getBoolean(NodeForegroundService.KEY_IS_RUNNING, false));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            // The next alarm's PendingIntent must target AlarmReceiver to keep the pulse chain
            // going.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertEquals(AlarmReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertTrue(lastStatusBroadcast().getBooleanExtra("isRunning", false));
        } finally {
            // Destroying in finally runs even when an assertion fails, so the running service does
            // not carry into later tests.
            service.destroy();
        }
    }

    @Test
    public void heartbeatIsSignedRegisteredAndCounted() throws Exception {
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create();
        // Two cycles: the relay counts both, the local count reaches 2 and the saved height is 1.
        service.get().runHeartbeatCycle();
        service.get().runHeartbeatCycle();

        // The single peer is this node, listed under its node id.
        JSONObject peer = NodeForegroundService.httpGet(Phone.relay.url() + "/api/nodes").getJSONArray("peers").getJSONObject(0);
        assertEquals(NodeForegroundService.nodeId, peer.getString("name"));
        assertEquals(2, peer.getLong("valid_heartbeats"));
        assertEquals(2, state().getLong(NodeForegroundService.KEY_HEARTBEATS, 0));
        assertEquals(1, state().getLong(NodeForegroundService.KEY_HEIGHT, 0));
        assertEquals("Height #1 • Heartbeats: 2", notificationText(
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NodeForegroundService.NOTIFICATION_ID)));
        Intent status = lastStatusBroadcast();
        assertEquals(2, status.getLongExtra("heartbeats", 0));
        assertEquals(1, status.getLongExtra("height", 0));
        service.destroy();
    }

    @Test
    public void heartbeatWithRelayGoneCountsLocallyAndKeepsHeight() throws Exception {
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create();
        // Preset figures make the offline result visible: count 3 becomes 4 and height 17 stays.
        NodeForegroundService.currentHeight = 17;
        NodeForegroundService.heartbeatCount = 3;
        int port = Phone.stopRelay();
        try {
            service.get().runHeartbeatCycle();
        } finally {
            // The relay restarts on its old port even if the cycle throws, since later tests reach
            // it at that address.
            Phone.relay = relay.RelayStandIn.start(port);
        }
        assertEquals(4, state().getLong(NodeForegroundService.KEY_HEARTBEATS, 0));
        assertEquals(17, state().getLong(NodeForegroundService.KEY_HEIGHT, 0));
        service.destroy();
    }

    @Test
    public void dueAlarmReachesReceiverWhichPulsesAndSetsNextAlarm() throws Exception {
        // With auto-schedule on, Robolectric fires an alarm once the looper clock passes its
        // trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        try {
            NodeForegroundService.scheduleNextAlarm(app);
            long firstTrigger = alarms().peekNextScheduledAlarm().triggerAtTime;
            // Sixteen seconds of looper time pass the first trigger, so the receiver runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

            // With no live service, the pulse asks for the service's start.
            Phone.await(() -> shadowOf(app).peekNextStartedService() != null);
            assertEquals(NodeForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // The new alarm lies at least 15 seconds after the first: a first trigger at T gives a
            // next one at T + 15,000 ms or later.
            assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= firstTrigger + 15_000);
        } finally {
            // Auto-schedule is static, so it is switched off again for the tests that follow.
            ShadowAlarmManager.setAutoSchedule(false);
        }
    }

    @Test
    public void stopFoldsUptimeCancelsAlarmAndReleasesLocks() throws Exception {
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create().startCommand(0, 1);
        awaitFirstHeartbeat();
        // Worked case: 10 stored seconds and a session begun 120 seconds ago fold to 130 on
        // destroy.
        NodeForegroundService.accumulatedUptimeSec = 10;
        NodeForegroundService.sessionStartTime = System.currentTimeMillis() - 120_000;

        service.destroy();

        assertEquals(130, state().getLong(NodeForegroundService.KEY_ACCUMULATED_UPTIME, 0));
        assertEquals(0, NodeForegroundService.sessionStartTime);
        // Destroy also cancels the alarm, releases the wake lock and sends a final broadcast with
        // isRunning false.
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(lastStatusBroadcast().getBooleanExtra("isRunning", true));
    }
}
