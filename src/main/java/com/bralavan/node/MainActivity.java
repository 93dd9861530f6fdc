/*
 * Shows the node state held in static fields of NodeForegroundService and lets the user start or
 * stop that service. Those fields are filled from three sources: persisted preferences loaded in
 * onCreate and onResume, status broadcasts caught by updateReceiver while the activity is resumed,
 * and a background fetch of the server's status and peer table that only ever raises local values.
 * updateUI reads the fields on each of these paths and also once a second from a main-thread
 * ticker, so the uptime keeps counting. Uptime is split into accumulatedUptimeSec for closed
 * sessions plus the live span since sessionStartTime. toggleNodeService and the fetch both take
 * the NodeForegroundService class lock when they change that split.
 */
package com.bralavan.node;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main UI of the SYNTHOS Node Android Candidate app.
 * Controls the Foreground Service lifecycle, requests battery optimization exemption,
 * and shows the node state stored persistently.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PERMISSION_REQ_NOTIF = 101;
    /**
     * Read once when the class loads from the JVM system property, falling back to the literal
     * default when the property is unset. "/status" and "/api/nodes" are appended directly, so the
     * value must not end in a slash.
     */
    private static final String API_URL = System.getProperty("synthos.api.url", "https://node-api.example");

    private View statusIndicator;
    private TextView statusText;
    private TextView nodeIdText;
    private TextView heightText;
    private TextView heartbeatsText;
    private TextView uptimeText;
    private Button toggleButton;
    private Button pinHomeButton;
    private Button batteryOptButton;

    /**
     * Bound to the main looper so the ticker's runnables may touch views. onDestroy clears every
     * message it holds.
     */
    private final Handler uptimeHandler = new Handler(Looper.getMainLooper());

    /**
     * Copies each extra present in a status broadcast into the service's static fields, then
     * redraws. isRunning, heartbeats and the decryption flag are copied as given. Height, nodeId,
     * session start and accumulated uptime are only taken when positive or non-empty, so a
     * broadcast carrying 0 or an empty name never wipes a known value.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Patch local static mirror fields with data broadcasted by the service
                if (intent.hasExtra("isRunning")) {
                    NodeForegroundService.isRunning = intent.getBooleanExtra(
                            "isRunning", NodeForegroundService.isRunning);
                }
                if (intent.hasExtra("heartbeats")) {
                    NodeForegroundService.heartbeatCount = intent.getLongExtra(
                            "heartbeats", NodeForegroundService.heartbeatCount);
                }
                if (intent.hasExtra("height")) {
                    long liveHeight = intent.getLongExtra(
                            "height", 0);
                    if (liveHeight > 0) {
                        NodeForegroundService.currentHeight = liveHeight;
                    }
                }

                if (intent.hasExtra("nodeId")) {
                    String liveName = intent.getStringExtra(
                            "nodeId");
                    if (liveName != null && !liveName.isEmpty()) {
                        NodeForegroundService.nodeId = liveName;
                    }
                }
                if (intent.hasExtra("sessionStartTime")) {
                    long sessStart = intent.getLongExtra(
                            "sessionStartTime", 0);
                    if (sessStart > 0) {
                        NodeForegroundService.sessionStartTime = sessStart;
                    }
                }
                if (intent.hasExtra("accumulatedUptimeSec")) {
                    long accumulated = intent.getLongExtra(
                            "accumulatedUptimeSec", 0);
                    if (accumulated > 0) {
                        // A zero here is ignored like a missing extra, so this path cannot set
                        // uptime back to zero.
                        NodeForegroundService.accumulatedUptimeSec = accumulated;
                    }
                }
                if (intent.hasExtra("identityDecryptionFailed")) {
                    // Taken as given, including false, so a later broadcast can clear the locked
                    // state and let updateUI leave the error display.
                    NodeForegroundService.identityDecryptionFailed = intent.getBooleanExtra(
                            "identityDecryptionFailed", false);
                }
            }

            // Runs even for a null intent, so any delivery at least refreshes the screen from the
            // current statics.
            updateUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede every findViewById below. updateUI dereferences all of these views, so it
        // cannot run before they are bound.
        setContentView(R.layout.activity_main);

        // Bind views
        statusIndicator = findViewById(R.id.statusIndicator);
        statusText = findViewById(R.id.statusText);
        nodeIdText = findViewById(R.id.nodeIdText);
        heightText = findViewById(R.id.heightText);
        heartbeatsText = findViewById(R.id.heartbeatsText);
        uptimeText = findViewById(R.id.uptimeText);
        toggleButton = findViewById(R.id.toggleButton);
        pinHomeButton = findViewById(R.id.pinHomeButton);
        batteryOptButton = findViewById(R.id.batteryOptButton);

        // Set click listeners
        toggleButton.setOnClickListener(v -> toggleNodeService());
        pinHomeButton.setOnClickListener(v -> pinToHomeScreen());
        batteryOptButton.setOnClickListener(v -> requestBatteryOptimizationExemption());

        // 🗝️ Load or generate the node keys on app creation
        NodeForegroundService.initOrLoadKeys(this);

        // Preload persistent state into dynamic static variables
        NodeForegroundService.loadPersistedState(this);

        // Request notification permissions on Android 13+
        checkNotificationPermission();

        // Set initial UI state
        updateUI();

        // Start uptime ticker
        startUptimeTicker();

        // Fetch live network stats (height, peers list)
        fetchLiveNetworkStatsAsync();

        // Auto-start if persistent state shows it was running
        SharedPreferences prefs = getSharedPreferences(NodeForegroundService.PREFS_NAME, MODE_PRIVATE);
        // Either flag is enough: the state file's KEY_IS_RUNNING or the keys file's node_enabled,
        // which toggleNodeService keeps in step. sessionStartTime is not touched here and keeps
        // whatever the earlier load left. updateUI already ran above, so the running look first
        // appears on the next ticker pass.
        if (prefs.getBoolean(NodeForegroundService.KEY_IS_RUNNING, false) || getSharedPreferences("synthos_node_keys", MODE_PRIVATE).getBoolean("node_enabled", false)) {
            NodeForegroundService.isRunning = true;
            Intent intent = new Intent(this, NodeForegroundService.class);
            startForegroundService(intent);
        }
    }

    /**
     * Fetch live network stats asynchronously from the remote collective server API.
     * Updates the current height, heartbeats, and verified server uptime if server counts are higher.
     */
    private void fetchLiveNetworkStatsAsync() {
        // A plain thread per call. onCreate and onResume each start one, so a fresh launch runs
        // two fetches side by side.
        new Thread(() -> {
            // Any failure, network or JSON, lands in the silent catch. runOnUiThread sits inside
            // the try, so a failed fetch also skips the redraw.
            try {
                // 1. Grab live highest block height
                JSONObject statusJson = NodeForegroundService.httpGet(API_URL + "/status");
                if (statusJson != null) {
                    long srvHeight = statusJson.optLong("height", 0);
                    if (srvHeight > 0) {
                        // Math.max keeps a local height that is ahead: local 1,200 against server
                        // 1,150 stays 1,200. The preference is written even when the value did not
                        // change.
                        NodeForegroundService.currentHeight = Math.max(NodeForegroundService.currentHeight, srvHeight);
                        // Save sync progress to state prefs
                        SharedPreferences statePrefs = getSharedPreferences(NodeForegroundService.PREFS_NAME, MODE_PRIVATE);
                        statePrefs.edit().putLong(NodeForegroundService.KEY_HEIGHT, NodeForegroundService.currentHeight).apply();
                    }
                }

                // 2. Grab heartbeats, uptime, and height for THIS device from peer table
                String nodeId = NodeForegroundService.nodeId;
                // Peers are matched by name against nodeId, so with no id the peer lookup is
                // skipped entirely.
                if (nodeId != null && !nodeId.isEmpty()) {
                    JSONObject nodesJson = NodeForegroundService.httpGet(API_URL + "/api/nodes");
                    if (nodesJson != null && nodesJson.has("peers")) {
                        JSONArray peers = nodesJson.optJSONArray("peers");
                        if (peers != null) {
                            for (int i = 0; i < peers.length(); i++) {
                                JSONObject p = peers.optJSONObject(i);
                                // optString defaults to "" and nodeId is non-empty here, so a peer
                                // without a name never matches. The first match wins, because of
                                // the break below.
                                if (p != null && nodeId.equals(p.optString("name", ""))) {
                                    long srvBeats = p.optLong("valid_heartbeats", 0);
                                    long srvMs = p.optLong("verified_uptime_ms", 0);
                                    long srvHeight = p.optLong("height", 0);
                                    
                                    // Under the class lock that the stop fold in
                                    // toggleNodeService also takes, so neither overwrites the
                                    // other's uptime.
                                    synchronized (NodeForegroundService.class) {
                                        // 3. Only take server values that are higher than the local ones
                                        if (srvBeats > NodeForegroundService.heartbeatCount) {
                                            NodeForegroundService.heartbeatCount = srvBeats;
                                        }
                                        if (srvHeight > NodeForegroundService.currentHeight) {
                                            NodeForegroundService.currentHeight = srvHeight;
                                        }

                                        // Integer division truncates, so 1,999 ms counts as 1 s.
                                        long srvSec = srvMs / 1000;
                                        // The server's figure already holds the open session,
                                        // which updateUI and the stop fold add on their own, so
                                        // that session is left out here.
                                        if (NodeForegroundService.isRunning && NodeForegroundService.sessionStartTime > 0) {
                                            // Example: the server reports 5,000,000 ms, which is
                                            // 5,000 s. The session started 600 s ago, so 4,400 s
                                            // is compared with the accumulated value. If that is
                                            // 4,000, it becomes 4,400, and updateUI shows 4,400 +
                                            // 600 = 5,000. Without the subtraction it would show
                                            // 5,600. If the session is longer than the server
                                            // total, srvSec goes negative and the comparison below
                                            // simply fails.
                                            srvSec -= (System.currentTimeMillis() - NodeForegroundService.sessionStartTime) / 1000;
                                        }
                                        if (srvSec > NodeForegroundService.accumulatedUptimeSec) {
                                            NodeForegroundService.accumulatedUptimeSec = srvSec;
                                        }
                                    
                                        // 4. Update local prefs so they persist across activity restarts
                                        SharedPreferences statePrefs = getSharedPreferences(NodeForegroundService.PREFS_NAME, MODE_PRIVATE);
                                        // All three values are written inside the lock, so the
                                        // saved set matches one consistent snapshot. apply()
                                        // commits to disk asynchronously.
                                        statePrefs.edit()
                                                .putLong(NodeForegroundService.KEY_HEARTBEATS, NodeForegroundService.heartbeatCount)
                                                .putLong(NodeForegroundService.KEY_HEIGHT, NodeForegroundService.currentHeight)
                                                .putLong(NodeForegroundService.KEY_ACCUMULATED_UPTIME, NodeForegroundService.accumulatedUptimeSec)
                                                .apply();
                                    }
                                    // Stops scanning once this device's entry is handled.
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Update UI on main thread
                runOnUiThread(this::updateUI);
            } catch (Exception e) {
                // Ignore network errors silently
            }
        }).start();
    }

    /**
     * The static isRunning flag decides the direction, except that RETRY NODE on a locked identity
     * always starts. Both preference files are updated so the auto-start check in onCreate agrees
     * with the button.
     */
    private void toggleNodeService() {
        Intent serviceIntent = new Intent(this, NodeForegroundService.class);
        SharedPreferences keysPrefs = getSharedPreferences("synthos_node_keys", MODE_PRIVATE);
        SharedPreferences statePrefs = getSharedPreferences(NodeForegroundService.PREFS_NAME, MODE_PRIVATE);

        // A locked identity sends even a running node to the start branch, which is the RETRY
        // path.
        if (NodeForegroundService.isRunning && !NodeForegroundService.identityDecryptionFailed) {
            // Stop node service. Fold the current session into the accumulated uptime first
            synchronized (NodeForegroundService.class) {
                if (NodeForegroundService.sessionStartTime > 0) {
                    // Example: accumulated 3,600 s, session started 90 s ago, gives 3,690. Zeroing
                    // the start means updateUI and later fetches add no open session on top.
                    // Math.max drops a negative span if the clock went backwards.
                    long elapsed = (System.currentTimeMillis() - NodeForegroundService.sessionStartTime) / 1000;
                    NodeForegroundService.accumulatedUptimeSec += Math.max(0, elapsed);
                    NodeForegroundService.sessionStartTime = 0;
                }
            }
            // The zero session start is persisted too, so the saved start time no longer points at
            // the closed session.
            stopService(serviceIntent);
            NodeForegroundService.isRunning = false;
            keysPrefs.edit().putBoolean("node_enabled", false).apply();
            statePrefs.edit()
                    .putBoolean(NodeForegroundService.KEY_IS_RUNNING, false)
                    .putLong(NodeForegroundService.KEY_SESSION_START, 0)
                    .putLong(NodeForegroundService.KEY_ACCUMULATED_UPTIME, NodeForegroundService.accumulatedUptimeSec)
                    .apply();
            updateUI();
            Toast.makeText(this, "SYNTHOS Candidate Node Stopped", Toast.LENGTH_SHORT).show();
        } else {
            // 🔋 Check and request battery optimization bypass upon start
            requestBatteryOptimizationExemption();

            // Start node service and begin a new session clock; a retry of a running node keeps its
            // open session.
            boolean retrying = NodeForegroundService.isRunning;
            // Set before startForegroundService and updateUI so the button flips at once, without
            // waiting for a broadcast.
            NodeForegroundService.isRunning = true;
            // A fresh start stamps now. A retry keeps the running session's start so its time
            // isn't lost.
            if (!retrying) NodeForegroundService.sessionStartTime = System.currentTimeMillis();
            keysPrefs.edit().putBoolean("node_enabled", true).apply();
            statePrefs.edit()
                    .putBoolean(NodeForegroundService.KEY_IS_RUNNING, true)
                    .putLong(NodeForegroundService.KEY_SESSION_START, NodeForegroundService.sessionStartTime)
                    .apply();
            // Android requires the started service to call startForeground within a few seconds of
            // this call.
            startForegroundService(serviceIntent);
            NodeForegroundService.triggerPulseAsync(this); // trigger an immediate pulse
            updateUI();
            Toast.makeText(this, "SYNTHOS Candidate Node Started (0.5% CPU)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads only the static fields and writes views, so it must run on the main thread. The
     * receiver, ticker, toggle and fetch callback all call it there. The locked state is checked
     * first and overrides the running look.
     */
    private void updateUI() {
        boolean running = NodeForegroundService.isRunning;

        if (NodeForegroundService.identityDecryptionFailed) {
            statusIndicator.setBackgroundColor(ContextCompat.getColor(this, R.color.danger_red));
            statusText.setText("KEYSTORE LOCKED / ERROR");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
            toggleButton.setText("RETRY NODE");
            toggleButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.accent_teal));
        } else if (running) {
            statusIndicator.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_teal));
            statusText.setText(R.string.status_validating);
            statusText.setTextColor(ContextCompat.getColor(this, R.color.accent_teal));
            toggleButton.setText("STOP CANDIDATE NODE");
            toggleButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.danger_red));
        } else {
            statusIndicator.setBackgroundColor(ContextCompat.getColor(this, R.color.danger_red));
            statusText.setText(R.string.status_stopped);
            statusText.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
            toggleButton.setText("START CANDIDATE NODE");
            toggleButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.accent_teal));
        }

        // Set Node Identity
        if (NodeForegroundService.nodeId != null && !NodeForegroundService.nodeId.isEmpty()) {
            nodeIdText.setText(NodeForegroundService.nodeId);
        } else {
            nodeIdText.setText("syn-android-...");
        }

        // Set current block height
        if (NodeForegroundService.currentHeight > 0) {
            // Locale.US fixes the grouping: 1234567 shows as "#1,234,567".
            heightText.setText(String.format(Locale.US, "#%,d", NodeForegroundService.currentHeight));
        } else {
            heightText.setText("Connecting...");
        }

        // Set Heartbeats
        heartbeatsText.setText(String.format(Locale.US, "%,d", NodeForegroundService.heartbeatCount));

        // Calculate and format total active Uptime
        long currentSessionSec = 0;
        // The live session is added only while running with a start time. After a stop, the fold
        // has already moved it into accumulatedUptimeSec.
        if (running && NodeForegroundService.sessionStartTime > 0) {
            currentSessionSec = (System.currentTimeMillis() - NodeForegroundService.sessionStartTime) / 1000;
        }
        // Math.max stops a clock set before sessionStartTime from lowering the total.
        long totalUptimeSec = NodeForegroundService.accumulatedUptimeSec + Math.max(0, currentSessionSec);
        
        // Example: 90,061 s gives 1 day, then 3,661 s left, shown as "1d 01:01:01". Below a day,
        // 3,725 s shows as "01:02:05".
        if (totalUptimeSec >= 86400) {
            long days = totalUptimeSec / 86400;
            long hours = (totalUptimeSec % 86400) / 3600;
            long minutes = (totalUptimeSec % 3600) / 60;
            long seconds = totalUptimeSec % 60;
            uptimeText.setText(String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds));
        } else {
            long hours = totalUptimeSec / 3600;
            long minutes = (totalUptimeSec % 3600) / 60;
            long seconds = totalUptimeSec % 60;
            uptimeText.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
        }
    }

    /**
     * Re-posts itself every 1,000 ms from the first tick on. Only onDestroy removes it, so it
     * keeps running while the activity is paused.
     */
    private void startUptimeTicker() {
        uptimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI();
                uptimeHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQ_NOTIF);
            }
        }
    }

    /**
     * Also called on every start from toggleNodeService, so an exempt app shows the Unrestricted
     * toast each time. If no activity handles the system request intent, startActivity throws, and
     * the catch falls back to a hint toast.
     */
    private void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Open Battery Settings to allow background activity", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Battery is set to Unrestricted for 24/7 background validation!", Toast.LENGTH_SHORT).show();
        }
    }

    private void pinToHomeScreen() {
        // The fixed id "synthos_home_shortcut" makes repeated requests refer to the same shortcut.
        // The null callback means no confirmation arrives, so the toast appears before the user
        // decides.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            Intent shortcutIntent = new Intent(this, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            ShortcutInfoCompat pinShortcutInfo =
                    new ShortcutInfoCompat.Builder(this, "synthos_home_shortcut")
                            .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                            .setShortLabel("SYNTHOS Node")
                            .setLongLabel("SYNTHOS Validator Node")
                            .setIntent(shortcutIntent)
                            .build();

            ShortcutManagerCompat.requestPinShortcut(this, pinShortcutInfo, null);
            Toast.makeText(this, "Adding SYNTHOS Node icon to your Home Screen...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Home screen icon is already in your app drawer", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Reloading from preferences first picks up anything that changed while no receiver was
        // registered.
        super.onResume();
        // Refresh dynamic static memory from persistent SharedPreferences
        NodeForegroundService.loadPersistedState(this);

        // Register the status receiver while the activity is in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            registerReceiver(updateReceiver, new IntentFilter(NodeForegroundService.ACTION_STATUS_UPDATE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, new IntentFilter(NodeForegroundService.ACTION_STATUS_UPDATE));
        }
        // Redraws from the reloaded values at once, then starts a fetch that may raise them.
        updateUI();
        fetchLiveNetworkStatsAsync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws when the receiver isn't registered, which the empty catch
            // absorbs.
            unregisterReceiver(updateReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending ticker runnable. Without this the ticker would keep
        // re-posting and keep the destroyed activity reachable.
        uptimeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
