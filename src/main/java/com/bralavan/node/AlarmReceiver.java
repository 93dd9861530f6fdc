/*
 * Turns each pulse alarm broadcast into two static NodeForegroundService calls and holds no state
 * itself.
 */
package com.bralavan.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the one-shot pulse alarm that NodeForegroundService.scheduleNextAlarm sets: runs a pulse
 * and sets the next alarm, so the chain goes on while the node runs.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NodeForegroundService.triggerPulseAsync(context);
        // The alarm fires once, so without this call the chain ends after one pulse.
        NodeForegroundService.scheduleNextAlarm(context);
    }
}
