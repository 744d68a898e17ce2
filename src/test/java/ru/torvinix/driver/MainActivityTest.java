package ru.torvinix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start: MainActivity builds the bridge with both plugins and loads the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeWithBothPlugins() {
        Bridge bridge = new WebUi().activity.getBridge();
        assertNotNull(bridge.getPlugin("DriverGps"));
        assertNotNull(bridge.getPlugin("TrezvoApp"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Any Capacitor-tagged log at ERROR or above during launch fails the test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.type >= android.util.Log.ERROR && log.tag.startsWith("Capacitor")));
    }
}
