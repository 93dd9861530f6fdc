/*
 * Drives MainActivity under Robolectric and checks what the screen shows and what it asks of the
 * system. It covers status text and colour, node id, counts and uptime, and the toggle that starts
 * and stops the node. It also covers status broadcasts from the service, figures merged from the
 * relay, the home shortcut, the battery button and the notification permission. The activity
 * shares NodeForegroundService's static fields and the synthos_node_state and synthos_node_keys
 * preferences. Tests therefore set those fields directly to arrange a case and read the
 * preferences to check what was saved.
 */
package com.bralavan.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Generic findViewById infers TextView from the return type, so callers need no cast.
     */
    private static TextView view(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return view(activity, id).getText().toString();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithNewIdentityStopped() {
        // setup takes the activity through its start-up lifecycle, which on a fresh install
        // creates the identity checked below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("STOPPED", text(activity, R.id.statusText));
        assertEquals(ContextCompat.getColor(app, R.color.danger_red), view(activity, R.id.statusText).getCurrentTextColor());
        // The id is the fixed prefix followed by 12 lowercase hex digits.
        assertTrue(text(activity, R.id.nodeIdText).matches("syn-android-[0-9a-f]{12}"));
        // With no height known yet, the height field keeps its waiting text.
        assertEquals("Connecting...", text(activity, R.id.heightText));
        assertEquals("0", text(activity, R.id.heartbeatsText));
        assertEquals("00:00:00", text(activity, R.id.uptimeText));
        assertTrue(new File(app.getNoBackupFilesDir(), "candidate_identity.dat").length() > 0);
    }

    @Test
    public void toggleStartsNodeAndPulsesOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.toggleButton).performClick();

        // Starting first asks the system to exempt the app from battery optimization.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prefs("synthos_node_state").getBoolean("is_running", false));
        // The running flag is kept in both preference files.
        assertTrue(prefs("synthos_node_keys").getBoolean("node_enabled", false));
        assertEquals(NodeForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("VALIDATING", text(activity, R.id.statusText));
        assertEquals(ContextCompat.getColor(app, R.color.accent_teal), view(activity, R.id.statusText).getCurrentTextColor());
        assertEquals("STOP CANDIDATE NODE", text(activity, R.id.toggleButton));
        assertEquals("SYNTHOS Candidate Node Started (0.5% CPU)", ShadowToast.getTextOfLatestToast());
        // With no live service yet, the immediate pulse asks for the service's start once more.
        Phone.await(() -> shadowOf(app).peekNextStartedService() != null);
    }

    @Test
    public void toggleStopsNodeAndFoldsSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.toggleButton).performClick();
        // Worked case: 30 stored seconds plus a session moved 90 seconds earlier fold to 120 on
        // stop, shown as 00:02:00.
        NodeForegroundService.accumulatedUptimeSec = 30;
        NodeForegroundService.sessionStartTime -= 90_000;

        activity.findViewById(R.id.toggleButton).performClick();

        assertEquals(NodeForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A session start of 0 marks that no session is open after the fold.
        assertEquals(0, NodeForegroundService.sessionStartTime);
        assertEquals(120, prefs("synthos_node_state").getLong("accumulated_uptime_sec", 0));
        assertFalse(prefs("synthos_node_state").getBoolean("is_running", true));
        assertFalse(prefs("synthos_node_keys").getBoolean("node_enabled", true));
        assertEquals("STOPPED", text(activity, R.id.statusText));
        assertEquals("START CANDIDATE NODE", text(activity, R.id.toggleButton));
        assertEquals("00:02:00", text(activity, R.id.uptimeText));
        assertEquals("SYNTHOS Candidate Node Stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uptimeTicksAndShowsDays() {
        // 90,001 seconds is one day (86,400) plus 3,601, which is 1 hour and 1 second, hence 1d
        // 01:00:01.
        NodeForegroundService.accumulatedUptimeSec = 90_001;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1d 01:00:01", text(activity, R.id.uptimeText));

        NodeForegroundService.isRunning = true;
        // A running session three seconds old adds 3 to the total once the screen refreshes.
        NodeForegroundService.sessionStartTime = System.currentTimeMillis() - 3_000;
        // Advancing the looper one second lets the repeating uptime refresh run, giving 90,004
        // seconds, shown as 1d 01:00:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1d 01:00:04", text(activity, R.id.uptimeText));
    }

    @Test
    public void statusBroadcastUpdatesScreenButKeepsKnownValues() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ownId = text(activity, R.id.nodeIdText);
        // setPackage confines the broadcast to this app's receivers.
        Intent update = new Intent(NodeForegroundService.ACTION_STATUS_UPDATE).setPackage(app.getPackageName())
                .putExtra("isRunning", true).putExtra("heartbeats", 1234L).putExtra("height", 42L);
        app.sendBroadcast(update);
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VALIDATING", text(activity, R.id.statusText));
        // The count is shown with a grouping separator.
        assertEquals("1,234", text(activity, R.id.heartbeatsText));
        assertEquals("#42", text(activity, R.id.heightText));

        // The same intent, now with height 0 and an empty node id: both count as unknown, so the
        // screen keeps #42 and its own id.
        app.sendBroadcast(update.putExtra("height", 0L).putExtra("nodeId", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#42", text(activity, R.id.heightText));
        assertEquals(ownId, text(activity, R.id.nodeIdText));
    }

    @Test
    public void networkFiguresTakeHigherServerValuesAndKeepHigherLocalOnes() throws Exception {
        // Two direct cycles register this node on the relay with two heartbeats. The service is
        // then destroyed and the local figures wiped, except an uptime of 5,000 seconds that stays
        // above what the relay verified.
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create();
        service.get().runHeartbeatCycle();
        service.get().runHeartbeatCycle();
        service.destroy();
        prefs("synthos_node_state").edit().clear().commit();
        NodeForegroundService.heartbeatCount = 0;
        NodeForegroundService.currentHeight = 0;
        NodeForegroundService.accumulatedUptimeSec = 5_000;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The relay figures arrive from the app's own thread, so the test waits for the screen to
        // show them.
        Phone.await(() -> text(activity, R.id.heartbeatsText).equals("2"));
        // The relay's height replaces the local 0.
        assertEquals("#2", text(activity, R.id.heightText));
        // 5,000 seconds is 1 hour, 23 minutes and 20 seconds; the local figure stays because it is
        // the higher one.
        assertEquals("01:23:20", text(activity, R.id.uptimeText));
        // The merged values are written back to synthos_node_state.
        assertEquals(2, prefs("synthos_node_state").getLong("heartbeats", 0));
        assertEquals(2, prefs("synthos_node_state").getLong("height", 0));
        assertEquals(5_000, prefs("synthos_node_state").getLong("accumulated_uptime_sec", 0));
    }

    @Test
    public void networkUptimeLeavesOutTheOpenSession() throws Exception {
        // An open session starting now covers both cycles below.
        NodeForegroundService.isRunning = true;
        NodeForegroundService.sessionStartTime = System.currentTimeMillis();
        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create();
        service.get().runHeartbeatCycle();
        // Sleeping just over a second makes the span between the two heartbeats at least one whole
        // second, so folding that span in would break the assertion.
        Thread.sleep(1_100);
        service.get().runHeartbeatCycle();
        // Wiping the local figures makes the relay's values higher, so the merge takes them.
        prefs("synthos_node_state").edit().clear().commit();
        NodeForegroundService.heartbeatCount = 0;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The relay's verified uptime, first to last heartbeat, lies inside the open session.
        Phone.await(() -> text(activity, R.id.heartbeatsText).equals("2"));
        assertEquals(0, NodeForegroundService.accumulatedUptimeSec);
    }

    @Test
    public void pinButtonRequestsShortcut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.pinHomeButton).performClick();

        // Robolectric's ShortcutManager lists a pin request as a pinned shortcut, so the request
        // can be read back here.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("synthos_home_shortcut", pinned.get(0).getId());
        assertEquals(MainActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals("Adding SYNTHOS Node icon to your Home Screen...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryButtonToastsWhenExemptOrWithNoSettingsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // checkActivities(true) makes starting an activity that nothing resolves throw, as on a
        // phone with no matching settings screen; the button then falls back to a toast.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.batteryOptButton).performClick();
        assertEquals("Open Battery Settings to allow background activity", ShadowToast.getTextOfLatestToast());

        // Once the app is exempt, the button only confirms with a toast and opens nothing.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        activity.findViewById(R.id.batteryOptButton).performClick();
        assertEquals("Battery is set to Unrestricted for 24/7 background validation!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void asksForNotificationPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the activity requests POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void storedRunningStateStartsServiceOnOpen() {
        // A stored running flag alone makes opening the screen start the service.
        prefs("synthos_node_state").edit().putBoolean("is_running", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(NodeForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("VALIDATING", text(activity, R.id.statusText));
    }
}
