/*
 * Runs a long-lived foreground service that keeps a node identity online by sending signed
 * heartbeats to a relay. onCreate and onStartCommand restore persisted counters, load or create an
 * Ed25519 identity and take CPU and Wi-Fi locks. onStartCommand then drives runHeartbeatCycle from
 * a 15-second single-thread executor and a 15-second wake-up alarm. Each cycle reads /status,
 * registers when needed, signs a text message, posts it, saves counters, refreshes the
 * notification and broadcasts status. Counters live in static fields mirrored to
 * SharedPreferences; the identity lives in a Keystore-encrypted file, with one-time migration from
 * older plain preferences.
 */
package com.bralavan.node;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodeForegroundService extends Service {
    private static final String TAG = "SynthosNodeService";

    public static final String CHANNEL_ID = "synthos_validator_channel";
    public static final int NOTIFICATION_ID = 2026;
    public static final String ACTION_STATUS_UPDATE = "com.bralavan.node.STATUS_UPDATE";
    public static final String ACTION_HEARTBEAT_PULSE = "com.bralavan.node.HEARTBEAT_PULSE";
    public static final String PREFS_NAME = "synthos_node_state";

    /**
     * Preference keys under PREFS_NAME; loadPersistedState and saveState read and write the same
     * six keys, so a new key must be added to both.
     */
    public static final String KEY_SESSION_START = "session_start_time";
    public static final String KEY_ACCUMULATED_UPTIME = "accumulated_uptime_sec";
    public static final String KEY_HEARTBEATS = "heartbeats";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_NODE_ID = "node_id";
    public static final String KEY_IS_RUNNING = "is_running";

    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy; triggerPulseAsync uses it to
     * reach the live service or, when null, to start a new one.
     */
    public static volatile NodeForegroundService instance;

    /**
     * Static so the values outlive a destroyed service within the same process; loadPersistedState
     * only fills them from disk while they still hold their zero or empty defaults.
     */
    public static long currentHeight = 0;
    public static long heartbeatCount = 0;
    public static String nodeId = "";
    public static boolean isRunning = false;
    public static long sessionStartTime = 0L;
    public static long accumulatedUptimeSec = 0L;

    /**
     * Instance field, so every new service instance starts unregistered and registers again on its
     * first cycle.
     */
    private volatile boolean isRegistered = false;

    /**
     * In-memory values win over stored ones: each numeric field is read from disk only while it is
     * still 0, and nodeId only while it is null or empty; isRunning is always read, with the
     * current value as the default.
     */
    public static void loadPersistedState(Context c) {
        try {
            SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            isRunning = prefs.getBoolean(KEY_IS_RUNNING, isRunning);
            if (sessionStartTime == 0L) sessionStartTime = prefs.getLong(KEY_SESSION_START, 0L);
            if (accumulatedUptimeSec == 0L) accumulatedUptimeSec = prefs.getLong(KEY_ACCUMULATED_UPTIME, 0L);
            if (heartbeatCount == 0L) heartbeatCount = prefs.getLong(KEY_HEARTBEATS, 0L);
            if (currentHeight == 0L) currentHeight = prefs.getLong(KEY_HEIGHT, 0L);
            if (nodeId == null || nodeId.isEmpty()) nodeId = prefs.getString(KEY_NODE_ID, "");
        } catch (Exception e) {
            Log.w(TAG, "Failed loading state: " + e.getMessage());
        }
    }

    /**
     * apply() writes asynchronously, so callers must not expect the values to be on disk when this
     * returns.
     */
    public void saveState() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(KEY_IS_RUNNING, isRunning)
                    .putLong(KEY_SESSION_START, sessionStartTime)
                    .putLong(KEY_ACCUMULATED_UPTIME, accumulatedUptimeSec)
                    .putLong(KEY_HEARTBEATS, heartbeatCount)
                    .putLong(KEY_HEIGHT, currentHeight)
                    .putString(KEY_NODE_ID, nodeId)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "Failed persisting state: " + e.getMessage());
        }
    }

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private ScheduledExecutorService executor;
    /**
     * Read once when the class loads, so changing the system property later has no effect on a
     * loaded class.
     */
    public static final String RELAY_URL = System.getProperty("synthos.relay.url", "https://relay.node.example");


    /**
     * Static and shared by every instance; initOrLoadKeys fills it, and runHeartbeatCycle refuses
     * to sign while it is null.
     */
    private static Ed25519PrivateKeyParameters privateKey;
    private static String publicKeyHex = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before buildNotification is used, and the identity is loaded
        // early so the first heartbeat can sign at once.
        instance = this;
        createNotificationChannel();
        loadPersistedState(this);
        initOrLoadKeys(this);
        acquireLocks();
    }

    /**
     * Synchronized on the service, the same monitor as runHeartbeatCycle, so a cycle calling this
     * re-enters without blocking.
     */
    private synchronized void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    // PARTIAL_WAKE_LOCK keeps the CPU running when the screen turns off
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SynthosNode::ValidatorCpuLock");
                    // Not reference counted, so the repeated acquire calls from every cycle never
                    // pile up and the single release in onDestroy frees the lock.
                    wakeLock.setReferenceCounted(false);
                }
            }
            // The isHeld check lets this method run again each cycle and take the lock back only
            // when it has been lost.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.d(TAG, "Acquired CPU WakeLock");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire CPU WakeLock: " + e.getMessage());
        }

        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio active while the lock is held
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SynthosNode::ValidatorWifiLock");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d(TAG, "Acquired Wi-Fi Lock");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire Wi-Fi Lock: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 29 the service type is passed along; a service started with
        // startForegroundService must reach startForeground promptly, so this comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification("SYNTHOS Node Active"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification("SYNTHOS Node Active"));
        }

        instance = this;
        isRunning = true;
        loadPersistedState(this);
        // Only set when no session is recorded, so a restarted service keeps the original start
        // time, and onDestroy can measure the full session.
        if (sessionStartTime == 0) sessionStartTime = System.currentTimeMillis();
        saveState();
        acquireLocks();

        // The guard stops repeated start commands from stacking several schedules; an initial
        // delay of 0 makes the first heartbeat run right away.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
            // Heartbeat every 15 seconds
            executor.scheduleWithFixedDelay(this::runHeartbeatCycle, 0, 15, TimeUnit.SECONDS);
        }

        // The alarm is a second trigger alongside the executor, and a wake-up alarm can fire while
        // the device sleeps.
        scheduleNextAlarm(this);
        broadcastUpdate();
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance then restores state in onCreate.
        return START_STICKY;
    }

    /**
     * Used both when scheduling and in onDestroy's cancel; the two must match or cancel will not
     * find the pending alarm.
     */
    private static final int ALARM_REQ_CODE = 4040;
    /**
     * Schedules a single pulse 15 seconds from now on the elapsed-realtime clock, which keeps
     * counting in deep sleep and ignores wall-clock changes.
     */
    public static void scheduleNextAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ACTION_HEARTBEAT_PULSE);
            intent.setPackage(context.getPackageName());

            // The same request code, action and package identify the same PendingIntent, so each call
            // replaces the pending alarm instead of adding another.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQ_CODE, intent, flags);

            // Next pulse in 15 seconds
            int intervalMs = 15 * 1000;
            long triggerAt = SystemClock.elapsedRealtime() + intervalMs;

            // canScheduleExactAlarms exists only from API 31, so earlier releases go straight to
            // the exact call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!am.canScheduleExactAlarms()) {
                    // Fallback: inexact allow while idle if exact scheduling permission is denied
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                } else {
                    // Exact scheduled alarm that fires even in sleep/doze
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "Alarm schedule: " + e.getMessage());
        }
    }

    /**
     * Does the pulse on a new thread so the caller's context returns at once, and holds its own
     * partial wake lock so the CPU stays awake while the cycle runs.
     */
    public static void triggerPulseAsync(Context context) {
        new Thread(() -> {
            PowerManager.WakeLock localWakeLock = null;
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    localWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SynthosNode::PulseLock");
                    // The 30-second timeout lets the lock lapse by itself if the cycle hangs; on a
                    // normal finish the finally block releases it sooner.
                    localWakeLock.acquire(30_000L);
                }
                if (instance != null) {
                    instance.runHeartbeatCycle();
                } else {
                    Intent startServiceIntent = new Intent(context, NodeForegroundService.class);
                    // startForegroundService needs API 26 or later; the started service then
                    // promotes itself in onStartCommand.
                    context.startForegroundService(startServiceIntent);
                }
            } catch (Exception e) {
                Log.w(TAG, "Pulse execution: " + e.getMessage());
            } finally {
                if (localWakeLock != null && localWakeLock.isHeld()) {
                    try { localWakeLock.release(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Set true for the length of one cycle; the compareAndSet at the top returns early when the
     * flag is already held.
     */
    private final AtomicBoolean isHeartbeatRunning = new AtomicBoolean(false);

    /**
     * Calls from the executor thread and from pulse threads are serialized by synchronized, so a
     * second caller waits for the running cycle to finish; the finally block always clears the
     * flag, including on the early return for a missing key.
     */
    public synchronized void runHeartbeatCycle() {
        if (!isHeartbeatRunning.compareAndSet(false, true)) {
            return;
        }

        try {
            // Key loading is retried on every cycle, so an identity that could not be read in
            // onCreate is picked up as soon as loading succeeds.
            if (privateKey == null) {
                initOrLoadKeys(this);
                if (privateKey == null) {
                    // identityDecryptionFailed picks the message: true after a failed read or
                    // failed generation, false when nothing has been tried or produced yet.
                    String reason = identityDecryptionFailed
                            ? "Keystore Locked / Decryption Error"
                            : "Candidate Identity Not Initialized";
                    Log.w(TAG, "Heartbeat cycle skipped: " + reason);
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification("SYNTHOS Paused: " + reason));
                    broadcastUpdate();
                    return;
                }
            }

            // Takes back the CPU and Wi-Fi locks if the system dropped them since the last cycle.
            acquireLocks();

            JSONObject statusRes = httpGet(RELAY_URL + "/status");
            long height = 0L;
            String tip = "";
            String stateRoot = "";
            if (statusRes != null) {
                height = statusRes.optLong("height", 0);
                tip = statusRes.optString("tip", "");
                stateRoot = statusRes.optString("state_root", "");
                // Only a positive height replaces currentHeight, so the displayed height keeps the
                // last good value when /status fails. The signed height stays 0 in that case.
                if (height > 0) currentHeight = height;
            }

            // Registers on the first cycle of each instance, on every cycle until a registration
            // succeeds, and whenever the count before increment is a multiple of 50; with counts
            // 0, 50, 100 it registers, with 1 to 49 it does not once registered.
            if (!isRegistered || (heartbeatCount % 50 == 0)) {
                JSONObject combinedAttributes = new JSONObject();
                combinedAttributes.put("publicId", nodeId);
                combinedAttributes.put("public_key", publicKeyHex);

                combinedAttributes.put("mode", "public-validator");
                combinedAttributes.put("role", "validator_candidate");
                combinedAttributes.put("network", "mainnet");
                combinedAttributes.put("endpoint", "");
                combinedAttributes.put("background", true);
                // Both commitments are derived only from nodeId, so they change exactly when the
                // identity changes.
                combinedAttributes.put("hardware_commitment", "android-" + nodeId);
                combinedAttributes.put("machine_commitment", "android-" + nodeId);
                JSONArray candidateCaps = new JSONArray();
                candidateCaps.put("immune_node");
                candidateCaps.put("economist");
                candidateCaps.put("governor");
                candidateCaps.put("communicator");
                candidateCaps.put("simulator");
                candidateCaps.put("enforcer");
                candidateCaps.put("citizen");
                combinedAttributes.put("capabilities", candidateCaps);

                // A failed POST leaves isRegistered false, so the next cycle tries again.
                boolean regOk = httpPost(RELAY_URL + "/api/nodes/register", combinedAttributes.toString());
                if (regOk) {
                    isRegistered = true;
                }
            }

            // Incremented before the nonce is built, so the nonce carries the new count; the count
            // is persisted and restored, so nonces keep rising across restarts.
            heartbeatCount++;
            long timestampMs = System.currentTimeMillis();
            // Zero-padded to fixed widths: timestamp 1234567890123 and count 7 give
            // "0000001234567890123-00000007".
            String nonce = String.format(Locale.US, "%019d-%08d", timestampMs, heartbeatCount);

            // A new formatter each cycle, because SimpleDateFormat is not thread-safe; the output
            // is UTC with whole seconds, such as 2000-01-01T00:00:00Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestampStr = sdf.format(new Date(timestampMs));

            // The signature covers exactly these newline-separated lines in this order, encoded as
            // UTF-8; any change to field order, labels or number format changes the signed bytes
            // and the signature.
            String heartbeatMessage = String.format(Locale.US,
                    "SYNTHOS_HEARTBEAT_V1\nnode_id=%s\nheight=%d\ntip=%s\nstate_root=%s\ntimestamp=%s\nnonce=%s",
                    nodeId, height, tip, stateRoot, timestampStr, nonce);

            Ed25519Signer signer = new Ed25519Signer();
            // true selects signing mode; Ed25519 gives a 64-byte signature, which becomes 128 hex
            // characters.
            signer.init(true, privateKey);
            byte[] msgBytes = heartbeatMessage.getBytes(StandardCharsets.UTF_8);
            signer.update(msgBytes, 0, msgBytes.length);
            byte[] sigBytes = signer.generateSignature();
            String signatureHex = bytesToHex(sigBytes);

            // Carries the same field values as the signed message so the receiver can rebuild that
            // text; the capabilities list is not part of what is signed.
            JSONObject hbPayload = new JSONObject();
            hbPayload.put("node_id", nodeId);
            hbPayload.put("height", height);
            hbPayload.put("tip", tip);
            hbPayload.put("state_root", stateRoot);
            hbPayload.put("timestamp", timestampStr);
            hbPayload.put("nonce", nonce);
            hbPayload.put("signature", signatureHex);
            JSONArray nodeCaps = new JSONArray();
            nodeCaps.put("immune_node");
            nodeCaps.put("citizen");
            hbPayload.put("capabilities", nodeCaps);

            // The result is not checked; the count and other state are saved whether or not the
            // heartbeat was accepted.
            httpPost(RELAY_URL + "/api/nodes/heartbeat", hbPayload.toString());
            saveState();
            // Locale.US with %,d groups thousands with commas, so 1234567 shows as 1,234,567.
            String notificationText = String.format(Locale.US, "Height #%,d • Heartbeats: %,d", currentHeight, heartbeatCount);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of
                // posting a second one.
                nm.notify(NOTIFICATION_ID, buildNotification(notificationText));
            }
            broadcastUpdate();
        } catch (Exception e) {
            Log.e(TAG, "Heartbeat cycle error: " + e.getMessage(), e);
        } finally {
            isHeartbeatRunning.set(false);
        }
    }

    /**
     * Set false whenever an identity is loaded or generated, true when an existing identity cannot
     * be read or a new one cannot be made; broadcast so listeners can show the paused state.
     */
    public static volatile boolean identityDecryptionFailed = false;

    private void broadcastUpdate() {
        Intent intent = new Intent(ACTION_STATUS_UPDATE);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("isRunning", isRunning);
        intent.putExtra("heartbeats", heartbeatCount);
        intent.putExtra("height", currentHeight);
        intent.putExtra("nodeId", nodeId);
        intent.putExtra("sessionStartTime", sessionStartTime);
        intent.putExtra("accumulatedUptimeSec", accumulatedUptimeSec);
        intent.putExtra("identityDecryptionFailed", identityDecryptionFailed);
        sendBroadcast(intent);
    }

    private Notification buildNotification(String contentText) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user cannot swipe it away while the service runs; on API 26 and later
        // the channel's low importance applies and the builder priority matters only on older
        // releases.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SYNTHOS Candidate Node Active (0.5% CPU)")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private void createNotificationChannel() {
        // Creating a channel with an existing ID does not reset user settings, so calling this
        // from each onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SYNTHOS Candidate Node Channel", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows active Proof-of-Uptime candidate status");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private static final String MASTER_KEY_ALIAS = "synthos_candidate_identity_master_key";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;

    /**
     * The AES-256 key is created inside AndroidKeyStore on first use and never leaves it; later
     * calls find the alias and return a handle to the same key. load(null) is required before
     * AndroidKeyStore can be queried.
     */
    private static SecretKey getOrCreateMasterKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey(MASTER_KEY_ALIAS, null);
    }

    /**
     * The cipher picks a random IV at init, read back with getIV; the result is a UTF-8 JSON
     * object holding hex "iv" and "ciphertext", the ciphertext ending in the 128-bit GCM tag. On
     * any failure the plaintext bytes are returned unchanged.
     */
    private static byte[] encryptIdentityData(byte[] plaintextBytes) {
        try {
            SecretKey key = getOrCreateMasterKey();
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ciphertextBytes = cipher.doFinal(plaintextBytes);

            JSONObject wrapper = new JSONObject();
            wrapper.put("iv", bytesToHex(iv));
            wrapper.put("ciphertext", bytesToHex(ciphertextBytes));
            return wrapper.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "Hardware Keystore encryption fallback: " + e.getMessage());
            return plaintextBytes;
        }
    }

    /**
     * Tells the two stored forms apart by content: a JSON object mentioning "ciphertext" and "iv"
     * is decrypted with the Keystore key, a JSON object with "private_key" is returned as it is,
     * and anything else throws.
     */
    private static byte[] decryptIdentityData(byte[] storedBytes) throws Exception {
        String json = new String(storedBytes, StandardCharsets.UTF_8);
        if (json.startsWith("{") && json.contains("ciphertext") && json.contains("iv")) {
            JSONObject wrapper = new JSONObject(json);
            byte[] iv = hexToBytes(wrapper.getString("iv"));
            byte[] ciphertextBytes = hexToBytes(wrapper.getString("ciphertext"));

            SecretKey key = getOrCreateMasterKey();
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            // The tag length must match the one used when encrypting; 128 bits is the GCM default
            // that encryptIdentityData relies on.
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            return cipher.doFinal(ciphertextBytes);
        } else if (json.startsWith("{") && json.contains("private_key")) {
            return storedBytes;
        }
        throw new IllegalStateException("Unrecognized identity file format");
    }

    /**
     * Synchronized and static, so one load runs at a time across threads. Order of sources: the
     * protected file, then, only when no file exists, the older plain preferences, then fresh
     * generation. An existing but unreadable file never leads to a new key.
     */
    public static synchronized void initOrLoadKeys(Context context) {
        // Returns early only when both the key and nodeId are present, so a half-loaded state is
        // loaded again.
        if (privateKey != null && nodeId != null && !nodeId.isEmpty()) {
            return;
        }

        // getNoBackupFilesDir keeps the identity out of automatic backup and restore.
        File identityFile = new File(context.getNoBackupFilesDir(), "candidate_identity.dat");
        boolean hasIdentityFile = identityFile.exists() && identityFile.length() > 0;

        String existingPrivateKeyHex = null;
        String existingPublicKeyHex = null;
        String existingNodeId = null;
        boolean decryptionFailure = false;

        if (hasIdentityFile) {
            try (FileInputStream fis = new FileInputStream(identityFile)) {
                byte[] encryptedBytes = new byte[(int) identityFile.length()];
                int read = fis.read(encryptedBytes);
                // A file that reads zero bytes leaves all three values null without failing, and
                // ends up in the lock branch below.
                if (read > 0) {
                    byte[] decryptedBytes = decryptIdentityData(encryptedBytes);
                    if (decryptedBytes != null) {
                        JSONObject identity = new JSONObject(new String(decryptedBytes, StandardCharsets.UTF_8));
                        existingPrivateKeyHex = identity.optString("private_key", null);
                        existingPublicKeyHex = identity.optString("public_key", null);
                        existingNodeId = identity.optString("node_id", null);

                        // optString with a null fallback yields null for a missing key, so a file
                        // lacking any of the three fields is treated as a read failure through the
                        // catch below.
                        if (existingPrivateKeyHex == null || existingPublicKeyHex == null || existingNodeId == null) {
                            throw new IllegalStateException("Incomplete identity payload");
                        }
                    } else {
                        throw new IllegalStateException("Decryption returned null");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "CRITICAL: Error decrypting identity file: " + e.getMessage(), e);
                decryptionFailure = true;
            }
        }

        boolean shouldMigrate = false;
        SharedPreferences legacyPrefs = null;
        // The older preferences are consulted only when no file exists, so a file that cannot be
        // read is never replaced by migrated values.
        if (!hasIdentityFile) {
            legacyPrefs = context.getSharedPreferences("synthos_node_keys", Context.MODE_PRIVATE);
            String legacyPriv = legacyPrefs.getString("private_key", null);
            String legacyPub = legacyPrefs.getString("public_key", null);
            String legacyNodeId = legacyPrefs.getString("node_id", null);

            if (legacyPriv != null && legacyPub != null && legacyNodeId != null) {
                existingPrivateKeyHex = legacyPriv;
                existingPublicKeyHex = legacyPub;
                existingNodeId = legacyNodeId;
                shouldMigrate = true;
            }
        }

        if (existingPrivateKeyHex != null && existingPublicKeyHex != null && existingNodeId != null) {
            // The 64-character hex private key becomes 32 raw bytes read from offset 0.
            privateKey = new Ed25519PrivateKeyParameters(hexToBytes(existingPrivateKeyHex), 0);
            publicKeyHex = existingPublicKeyHex;
            nodeId = existingNodeId;
            identityDecryptionFailed = false;

            // shouldMigrate is only ever true when there was no file, so this writes the file
            // once, for identities that came from the older preferences.
            if (!hasIdentityFile || shouldMigrate) {
                boolean saved = persistProtectedIdentity(identityFile, existingPrivateKeyHex, existingPublicKeyHex, existingNodeId);
                if (saved) {
                    // The old preference entries are removed only after the protected file was
                    // written, so a failed write leaves them in place for the next attempt.
                    if (shouldMigrate && legacyPrefs != null) {
                        legacyPrefs.edit()
                                .remove("private_key")
                                .remove("public_key")
                                .remove("node_id")
                                .apply();
                    }
                }
            }
        } else if (!hasIdentityFile && !decryptionFailure) {
            // First run install generation
            try {
                Ed25519KeyPairGenerator generator = new Ed25519KeyPairGenerator();
                generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
                AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

                privateKey = (Ed25519PrivateKeyParameters) keyPair.getPrivate();
                Ed25519PublicKeyParameters publicKey = (Ed25519PublicKeyParameters) keyPair.getPublic();

                byte[] privBytes = privateKey.getEncoded();
                publicKeyHex = bytesToHex(publicKey.getEncoded());
                // Uses the first 12 hex characters of the 32-byte public key; a key starting with
                // bytes 0a 1b 2c 3d 4e 5f gives "syn-android-0a1b2c3d4e5f".
                nodeId = "syn-android-" + publicKeyHex.substring(0, Math.min(12, publicKeyHex.length()));
                identityDecryptionFailed = false;

                persistProtectedIdentity(identityFile, bytesToHex(privBytes), publicKeyHex, nodeId);
            } catch (Exception e) {
                Log.e(TAG, "Failed generating initial identity: " + e.getMessage(), e);
                identityDecryptionFailed = true;
            }
        } else {
            // IDENTITY PROTECTION LOCK
            identityDecryptionFailed = true;
            Log.e(TAG, "IDENTITY PROTECTION LOCK: Existing candidate identity exists but Keystore decryption failed.");
        }

        // Mirrors nodeId into the node-state preferences so saved status carries it without
        // loading the key file.
        if (nodeId != null && !nodeId.isEmpty()) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_NODE_ID, nodeId)
                        .apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes to a .tmp sibling, flushes and syncs it to disk, then renames it over the target, so
     * a crash mid-write leaves the old file intact. If the rename fails, the old file is deleted
     * and the rename tried once more; the temp file is removed after an exception.
     */
    private static boolean persistProtectedIdentity(File identityFile, String priv, String pub, String id) {
        File tempFile = new File(identityFile.getParentFile(), identityFile.getName() + ".tmp");
        try {
            JSONObject saveData = new JSONObject();
            saveData.put("private_key", priv);
            saveData.put("public_key", pub);
            saveData.put("node_id", id);

            byte[] encryptedBytes = encryptIdentityData(saveData.toString().getBytes(StandardCharsets.UTF_8));
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(encryptedBytes);
                fos.flush();
                fos.getFD().sync();
            }
            if (!tempFile.renameTo(identityFile)) {
                identityFile.delete();
                if (!tempFile.renameTo(identityFile)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed persisting identity: " + e.getMessage(), e);
            if (tempFile.exists()) tempFile.delete();
            return false;
        }
    }


    /**
     * Returns parsed JSON only for HTTP 200; other status codes, timeouts after 8 seconds, and bad
     * JSON all give null, and callers treat null as no data.
     */
    public static JSONObject httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "SynthosAndroidNode/1.0");
            conn.setRequestProperty("Connection", "close");

            if (conn.getResponseCode() == 200) {
                // readLine drops line breaks, which does not change how JSON parses.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder res = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    res.append(line);
                }
                in.close();
                return new JSONObject(res.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "httpGet error for " + urlStr + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Returns true only for a 2xx status, such as 200 or 204; 3xx, 4xx, 5xx and exceptions all
     * give false. The body is sent as UTF-8 JSON and the response body is not read.
     */
    public static boolean httpPost(String urlStr, String jsonPayload) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "SynthosAndroidNode/1.0");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Connection", "close");
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w(TAG, "httpPost error for " + urlStr + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    /**
     * Two lowercase hex digits per byte; a byte of -1 becomes "ff" and 10 becomes "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The inverse of bytesToHex for even-length strings: "0aff" gives the bytes 0x0a and 0xff.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public void onDestroy() {
        // Adds the finished session to the running total in whole seconds: a session 90,500 ms
        // long adds 90. Clearing sessionStartTime lets the next onStartCommand begin a new
        // session.
        if (isRunning && sessionStartTime > 0) {
            long elapsedSec = (System.currentTimeMillis() - sessionStartTime) / 1000;
            accumulatedUptimeSec += Math.max(0, elapsedSec);
            sessionStartTime = 0;
        }
        instance = null;
        isRunning = false;
        // State is saved before the executor stops, so the uptime total and isRunning false are
        // stored even if a running cycle is interrupted.
        saveState();
        // shutdownNow interrupts a cycle in progress and drops the scheduled repeats.
        if (executor != null) executor.shutdownNow();

        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent i = new Intent(this, AlarmReceiver.class);
                i.setAction(ACTION_HEARTBEAT_PULSE);
                i.setPackage(getPackageName());
                // An equal intent with the same request code matches the scheduled PendingIntent,
                // which is what lets cancel remove the pending pulse.
                am.cancel(PendingIntent.getBroadcast(this, ALARM_REQ_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (Exception ignored) {}

        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
        // The final broadcast reports isRunning false and the updated uptime to listeners.
        broadcastUpdate();
        super.onDestroy();
    }
}
