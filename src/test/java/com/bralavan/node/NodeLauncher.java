/*
 * Runs as a JUnit class started from its own main, so Robolectric's runner builds the Android
 * sandbox before run executes. run reads one tap per line, applies it, then calls step and print.
 * step turns the app's recorded service start and stop requests into ServiceController lifecycle
 * calls. print reports the screen, the relay's peers and whatever the app asked of the system. The
 * shown fields remember what print already reported, so each toast, permission request and
 * shortcut appears once.
 */
package com.bralavan.node;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric the way a phone runs it. It is not a test, and mvn test
 * does not run it; README names its command. It starts the relay stand-in on a loopback port and
 * points the app's address settings at it, installs the keystore stand-in and opens MainActivity as
 * the launcher would. Then it does the phone's part: it starts NodeForegroundService when the app
 * asks for it and destroys it when the app stops it, fires alarms when they are due and runs the
 * main looper in step with the real clock.
 *
 * Taps from standard input, one a line: toggle, pin, battery, wait N (seconds), quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodeLauncher {
    private Application app;
    private MainActivity activity;
    /**
     * Holds the live service, or null while the app has it stopped; only step creates and destroys
     * it.
     */
    private ServiceController<NodeForegroundService> service;
    /**
     * Grows by one for every startCommand, as the system numbers start requests.
     */
    private int startId;
    /**
     * Wall-clock time the main looper was last advanced to; step advances it by the time passed
     * since then.
     */
    private long lastStep;
    private Toast shownToast;
    private int shownShortcuts;
    private ShadowActivity.PermissionsRequest shownPermission;

    public static void main(String[] args) {
        // runClasses honours @RunWith, so run executes inside Robolectric.
        Result result = JUnitCore.runClasses(NodeLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit code is 0 only when run finished without failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone.setUp();
        // Alarms then fire as soon as looper time passes their trigger.
        ShadowAlarmManager.setAutoSchedule(true);
        System.out.println("relay stand-in at " + Phone.relay.url());

        app = RuntimeEnvironment.getApplication();
        // This is the same intent a launcher sends, so the activity opens as it would from the
        // home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = screen.get();
        // Set before the first step, so that step covers only the time spent opening the screen.
        lastStep = System.currentTimeMillis();
        step();
        print();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends on quit or at end of input.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // A blank line splits into a single empty word and falls through to the help text.
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "toggle": activity.findViewById(R.id.toggleButton).performClick(); break;
                case "pin": activity.findViewById(R.id.pinHomeButton).performClick(); break;
                case "battery": activity.findViewById(R.id.batteryOptButton).performClick(); break;
                case "wait":
                    // Sleeps in 100 ms slices and steps after each, so due alarms and service
                    // requests are handled during the wait rather than all at its end.
                    long end = System.currentTimeMillis() + 1000L * Long.parseLong(words[1]);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(100);
                        step();
                    }
                    break;
                default: System.out.println("taps: toggle, pin, battery, wait N, quit");
            }
            step();
            print();
        }

        // The window is drawn into a bitmap the size of the decor view; the native graphics mode
        // set on the class lets it hold real pixels.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/node-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the screen: target/node-screen.png");
        // Teardown runs in reverse order of start-up: service, then screen, then relay.
        if (service != null) service.destroy();
        screen.pause().stop().destroy();
        Phone.relay.stop();
    }

    /** Runs the main looper up to the real clock, then starts or stops the service as the app asked. */
    private void step() {
        long now = System.currentTimeMillis();
        // Advances looper time by the real time elapsed, for example 100 ms after a 100 ms sleep,
        // so timers and alarms keep pace with the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        Intent started;
        // Drains every start request: the first creates the service with that intent, and each
        // request, including the first, gets its own startCommand.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(NodeForegroundService.class, started).create();
            service.startCommand(0, ++startId);
        }
        // Any stop request destroys the instance, so a later start builds a new one through
        // create.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        // Runs anything the lifecycle calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void print() throws Exception {
        System.out.println("status: " + text(R.id.statusText) + " | node: " + text(R.id.nodeIdText)
                + " | height: " + text(R.id.heightText) + " | heartbeats: " + text(R.id.heartbeatsText)
                + " | uptime: " + text(R.id.uptimeText) + " | button: " + text(R.id.toggleButton));
        // Asks the relay for its peers on every print.
        JSONArray peers = NodeForegroundService.httpGet(Phone.relay.url() + "/api/nodes").getJSONArray("peers");
        for (int i = 0; i < peers.length(); i++) {
            System.out.println("relay stand-in: " + peers.getJSONObject(i).getString("name") + " has "
                    + peers.getJSONObject(i).getLong("valid_heartbeats") + " verified heartbeats");
        }
        // Compares toasts by identity, so the same toast is printed only once.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent asked;
        // Draining the queue prints each activity request once.
        while ((asked = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("asked the system to open: " + asked.getAction() + (asked.getData() != null ? " " + asked.getData() : ""));
        }
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        if (permission != null && permission != shownPermission) {
            shownPermission = permission;
            System.out.println("asked for permission: " + Arrays.toString(permission.requestedPermissions));
        }
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // shownShortcuts counts the shortcuts already printed, so the loop prints only new ones.
        for (; shownShortcuts < pinned.size(); shownShortcuts++) {
            System.out.println("asked to pin shortcut: " + pinned.get(shownShortcuts).getId() + " -> "
                    + pinned.get(shownShortcuts).getIntent().getComponent().getClassName());
        }
    }
}
