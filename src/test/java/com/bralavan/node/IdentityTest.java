/*
 * Checks how the node keeps its identity across loads. A new identity is written encrypted to
 * candidate_identity.dat and reads back to the same id. An identity stored in the
 * synthos_node_keys preferences moves into that file and leaves the preferences. An identity that
 * will not decrypt locks the node. Each test first calls Phone.setUp, which clears the static node
 * fields these tests read.
 */
package com.bralavan.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private Application app;
    private File identityFile;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        // This only builds the path; initOrLoadKeys or the activity writes the file, and stored
        // reads it raw.
        identityFile = new File(app.getNoBackupFilesDir(), "candidate_identity.dat");
    }

    private String stored() throws Exception {
        return new String(Files.readAllBytes(identityFile.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file with iv and ciphertext fields that the locked tests show do not decrypt.
     * It then clears the static privateKey, so no key held in memory can skip loading the file.
     */
    private void lockIdentity() throws Exception {
        Files.write(identityFile.toPath(), "{\"iv\":\"00\",\"ciphertext\":\"00\"}".getBytes(StandardCharsets.UTF_8));
        Field privateKey = NodeForegroundService.class.getDeclaredField("privateKey");
        privateKey.setAccessible(true);
        // A null receiver works here because the field is static.
        privateKey.set(null, null);
    }

    @Test
    public void firstIdentityIsWrittenEncryptedAndReadBack() throws Exception {
        NodeForegroundService.initOrLoadKeys(app);
        String id = NodeForegroundService.nodeId;
        assertTrue(stored().contains("ciphertext"));
        // The file must hold ciphertext and never a plain private_key field.
        assertFalse(stored().contains("private_key"));

        // Blanking the id means the equality below can only hold if the second load restores it
        // from the file.
        NodeForegroundService.nodeId = "";
        NodeForegroundService.initOrLoadKeys(app);
        assertEquals(id, NodeForegroundService.nodeId);
        assertFalse(NodeForegroundService.identityDecryptionFailed);
    }

    @Test
    public void legacyIdentityMovesIntoFile() throws Exception {
        SharedPreferences legacy = app.getSharedPreferences("synthos_node_keys", Context.MODE_PRIVATE);
        // Each key is 64 hex characters; commit writes synchronously, so the first load sees them.
        legacy.edit().putString("private_key", "11".repeat(32)).putString("public_key", "22".repeat(32))
                .putString("node_id", "syn-android-2222aaaa2222").commit();

        NodeForegroundService.initOrLoadKeys(app);
        // The move removes the identity from the preferences, so the second load can only find it
        // in the file.
        assertFalse(legacy.contains("private_key"));
        assertFalse(legacy.contains("node_id"));

        NodeForegroundService.nodeId = "";
        NodeForegroundService.initOrLoadKeys(app);
        assertEquals("syn-android-2222aaaa2222", NodeForegroundService.nodeId);
        assertTrue(stored().contains("ciphertext"));
    }

    @Test
    public void unreadableIdentityLocksNode() throws Exception {
        lockIdentity();

        // Building and setting up the activity is enough to run the failing load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(NodeForegroundService.identityDecryptionFailed);
        // A failed decryption must leave the file untouched, so no new identity replaces the
        // locked one.
        assertEquals("{\"iv\":\"00\",\"ciphertext\":\"00\"}", stored());
        assertEquals("KEYSTORE LOCKED / ERROR", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals("RETRY NODE", ((TextView) activity.findViewById(R.id.toggleButton)).getText().toString());

        ServiceController<NodeForegroundService> service = Robolectric.buildService(NodeForegroundService.class).create();
        // The cycle runs on a service that was created but never started.
        service.get().runHeartbeatCycle();
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NodeForegroundService.NOTIFICATION_ID);
        assertEquals("SYNTHOS Paused: Keystore Locked / Decryption Error", paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No peer on the relay and a zero count show that the locked cycle sent no heartbeat.
        assertEquals(0, NodeForegroundService.httpGet(Phone.relay.url() + "/api/nodes").getJSONArray("peers").length());
        assertEquals(0, NodeForegroundService.heartbeatCount);
        service.destroy();
    }

    @Test
    public void retryOnLockedRunningNodeStartsItAgainWithoutStopping() throws Exception {
        lockIdentity();
        // A session begun a minute ago and stored as still running is what the retry must keep.
        long sessionStart = System.currentTimeMillis() - 60_000;
        SharedPreferences state = app.getSharedPreferences("synthos_node_state", Context.MODE_PRIVATE);
        state.edit().putBoolean("is_running", true).putLong("session_start_time", sessionStart).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening with is_running set already starts the service, so that start is cleared to
        // isolate the one the click makes.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.toggleButton).performClick();

        // The retry must start the service with no stop request first, and keep both the running
        // flag and the original session start.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(NodeForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(state.getBoolean("is_running", false));
        assertEquals(sessionStart, NodeForegroundService.sessionStartTime);
    }
}
