package com.bralavan.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithNewIdentityStopped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("STOPPED", text(activity, R.id.statusText));
        assertEquals(ContextCompat.getColor(app, R.color.danger_red),
                ((TextView) activity.findViewById(R.id.statusText)).getCurrentTextColor());
        assertTrue(text(activity, R.id.nodeIdText).matches("syn-android-[0-9a-f]{12}"));
        assertEquals("Connecting...", text(activity, R.id.heightText));
        assertEquals("0", text(activity, R.id.heartbeatsText));
        assertEquals("00:00:00", text(activity, R.id.uptimeText));
        assertTrue(new File(app.getNoBackupFilesDir(), "candidate_identity.dat").length() > 0);
    }
}
