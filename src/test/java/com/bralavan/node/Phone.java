/*
 * Shared setup for the tests and the launcher, which each call setUp first. await bridges the
 * app's own threads and the main looper. stopRelay frees the port for a restart.
 */
package com.bralavan.node;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;
import relay.RelayStandIn;

/**
 * What the tests and the start share: the keystore stand-in installed as a phone has it, a fresh
 * relay stand-in on the one loopback port that the app's address settings name, and a node with no
 * state in memory.
 */
final class Phone {
    static RelayStandIn relay;

    private Phone() {}

    static void setUp() throws IOException {
        AndroidKeyStoreStandIn.install();
        // RELAY_URL and API_URL are read once per run, so every test's relay takes the first one's port.
        relay = RelayStandIn.start(relay == null ? 0 : stopRelay());
        System.setProperty("synthos.relay.url", relay.url());
        System.setProperty("synthos.api.url", relay.url());
        // Clearing these static fields gives every run a node with no identity, counts or session
        // in memory.
        NodeForegroundService.instance = null;
        NodeForegroundService.isRunning = false;
        NodeForegroundService.identityDecryptionFailed = false;
        NodeForegroundService.nodeId = "";
        NodeForegroundService.heartbeatCount = 0;
        NodeForegroundService.currentHeight = 0;
        NodeForegroundService.sessionStartTime = 0;
        NodeForegroundService.accumulatedUptimeSec = 0;
    }

    /** Runs the main looper until what the app's own threads do makes the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the looper each time so callbacks posted
        // from those threads run; the final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Stops the relay and gives its port, for a test that needs the server gone. */
    static int stopRelay() {
        relay.stop();
        return relay.port();
    }
}
