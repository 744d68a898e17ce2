/*
 * Drives the DriverGps plugin end to end through WebUi. WebUi posts bridge messages to a freshly
 * launched MainActivity and collects the fromNative answers. Robolectric's shadows stand in for
 * the phone's permissions, its location switch and the services it starts or stops. Each test sets
 * the phone's state, calls a plugin method by name with JSON options, and checks the answer, any
 * started intent, any started or stopped service, and the GpsStore database. GpsStore is opened
 * and closed around each check rather than held across plugin calls.
 */
package ru.torvinix.driver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

/** The web UI's calls of DriverGps through the bridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DriverGpsPluginTest {
    /**
     * Tests build variants of this session by string replacement, so the quoted values "42",
     * "t-42", "7" and the base must each occur once. Owner "42" never matches inside "t-42"
     * because the pattern needs the opening quote. The base must pass GpsPolicy.host. orderId
     * comes back from the store under the key trip.
     */
    private static final String SESSION = "{\"owner\":\"42\",\"token\":\"t-42\",\"base\":\"https://app.example\",\"orderId\":\"7\",\"online\":true}";
    private Application app;
    private ShadowApplication phone;
    private ShadowLocationManager locations;
    private WebUi ui;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf(app);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location starts switched on, so only the tests that turn it off see the disabled state.
        locations.setLocationEnabled(true);
        ui = new WebUi();
    }

    /**
     * Asserts that the call failed and returns the message the web UI would show; a failed answer
     * without an error object throws JSONException here.
     */
    private String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private GpsStore store() {
        return new GpsStore(app);
    }

    /**
     * Puts one point straight into the store, bypassing the plugin, with trip "7" and an empty
     * body; measured is a wall-clock time in milliseconds.
     */
    private void queue(String owner, long measured) {
        try (GpsStore store = store()) {
            store.add(owner, "7", measured, new JSONObject());
        }
    }

    @Test
    public void permissionsAnswerAsThePhoneStands() throws Exception {
        // Fine location is granted but notifications are not, so precise is true while
        // notifications is false; locationEnabled follows the LocationManager switch, not any
        // permission.
        phone.grantPermissions(ACCESS_FINE_LOCATION);
        locations.setLocationEnabled(false);
        JSONObject data = ui.call("permissions", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("precise"));
        assertFalse(data.getBoolean("notifications"));
        assertFalse(data.getBoolean("locationEnabled"));
    }

    @Test
    public void openSettingsShowsTheAppsDetails() throws Exception {
        assertTrue(ui.call("openSettings", "{}").getBoolean("success"));
        // getNextStartedActivity takes the intent off the activity's list, so a second call would
        // give the next one or null.
        Intent shown = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
        assertEquals("package:ru.torvinix.driver", shown.getDataString());
    }

    @Test
    public void openLocationSettingsShowsLocationSettings() throws Exception {
        assertTrue(ui.call("openLocationSettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ui.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void configureStoresTheSessionEncrypted() throws Exception {
        assertTrue(ui.call("configure", SESSION).getBoolean("success"));
        String raw = app.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).getString("session", "");
        // The raw preference string must not contain the token, yet GpsStore.session() below reads
        // back every field from the same preference.
        assertFalse(raw.contains("t-42"));
        try (GpsStore store = store()) {
            JSONObject session = store.session();
            assertEquals("42", session.getString("owner"));
            assertEquals("t-42", session.getString("token"));
            assertEquals("https://app.example", session.getString("base"));
            assertEquals("7", session.getString("trip"));
            assertTrue(session.getBoolean("online"));
        }
    }

    @Test
    public void configureRejectsAnInvalidSession() throws Exception {
        // An empty token and a host outside the accepted ones fail with the same message, and
        // neither leaves a session behind.
        assertEquals("Недопустимая сессия GPS", error(ui.call("configure", SESSION.replace("t-42", ""))));
        assertEquals("Недопустимая сессия GPS", error(ui.call("configure", SESSION.replace("https://app.example", "https://evil.example"))));
        try (GpsStore store = store()) {
            assertNull(store.session());
        }
    }

    @Test
    public void configureForAnotherOwnerClearsTheQueueAndTheSameOwnerKeepsIt() throws Exception {
        ui.call("configure", SESSION);
        queue("42", System.currentTimeMillis());
        // Only the order changes here, from "7" to "8": the queued point stays and no service is
        // stopped.
        ui.call("configure", SESSION.replace("\"7\"", "\"8\""));
        try (GpsStore store = store()) {
            assertEquals(1, store.count());
        }
        assertNull(phone.getNextStoppedService());
        // Owner 42 becomes 43: DriverGpsService is stopped, the queue is emptied and the new owner
        // is stored.
        ui.call("configure", SESSION.replace("\"42\"", "\"43\""));
        assertEquals(DriverGpsService.class.getName(), phone.getNextStoppedService().getComponent().getClassName());
        try (GpsStore store = store()) {
            assertEquals(0, store.count());
            assertEquals("43", store.session().getString("owner"));
        }
    }

    @Test
    public void startAsksForPermissionsAndStartsTheService() throws Exception {
        ui.call("configure", SESSION);
        // The start call stays pending while permission dialogs are open; it is answered only
        // after both dialogs are granted and the activity, left paused by WebUi.permissions, is
        // resumed.
        String start = ui.post("start", "{}");
        ui.permissions(true);
        ui.permissions(true);
        ui.controller.resume();
        assertTrue(ui.answer(start).getBoolean("success"));
        assertEquals(DriverGpsService.class.getName(), phone.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startRejectsWhatItCannotStartWith() throws Exception {
        phone.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        // With everything granted but no session, start fails; with prepare set it succeeds, yet
        // no service is started.
        assertEquals("Сначала войдите в приложение", error(ui.call("start", "{}")));
        assertTrue(ui.call("start", "{\"prepare\":true}").getBoolean("success"));
        assertNull(phone.getNextStartedService());
        ui.call("configure", SESSION);
        locations.setLocationEnabled(false);
        // With a session but location switched off, start fails even though every permission is
        // granted.
        assertEquals("Включите геолокацию в настройках телефона", error(ui.call("start", "{}")));
        phone.denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With location permissions denied, start asks again; denying that dialog answers the
        // pending call with the message to allow precise location in settings.
        String start = ui.post("start", "{}");
        ui.permissions(false);
        assertEquals("Разрешите точную геопозицию «При использовании приложения» в настройках", error(ui.answer(start)));
        assertNull(phone.getNextStartedService());
    }

    @Test
    public void stopCancelsAWaitingStartAndStopsTheService() throws Exception {
        phone.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ui.call("configure", SESSION);
        // The activity stays paused after the dialog, so start is still waiting when stop arrives:
        // start fails with the cancelled message, while stop succeeds and stops the service.
        String start = ui.post("start", "{}");
        ui.permissions(true);
        String stop = ui.post("stop", "{}");
        assertEquals("Включение геопозиции отменено", error(ui.answer(start)));
        assertTrue(ui.answer(stop).getBoolean("success"));
        assertEquals(DriverGpsService.class.getName(), phone.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopKeepsTheQueueAndTheSessionUnlessAskedToClear() throws Exception {
        ui.call("configure", SESSION);
        queue("42", System.currentTimeMillis());
        // A plain stop keeps the queued point and the session; clear set to true removes both.
        ui.call("stop", "{}");
        try (GpsStore store = store()) {
            assertEquals(1, store.count());
            assertEquals("42", store.session().getString("owner"));
        }
        ui.call("stop", "{\"clear\":true}");
        try (GpsStore store = store()) {
            assertEquals(0, store.count());
            assertNull(store.session());
        }
    }

    @Test
    public void statusReportsTheQueueLessExpiredPointsAndTheDroppedOnesAsTheError() throws Exception {
        long now = System.currentTimeMillis();
        queue("42", now);
        // Two points, one now and one a minute old; the UPDATE moves the older one to measured =
        // 1, long past expiry, so status counts 1 point and reports 1 dropped.
        queue("42", now - 60_000);
        try (GpsStore store = store()) {
            store.getWritableDatabase().execSQL("UPDATE points SET measured = 1 WHERE measured < ?", new Object[]{now - 30_000});
        }
        JSONObject data = ui.call("status", "{}").getJSONObject("data");
        // No service has run in this test, so running is false and quality is empty.
        assertFalse(data.getBoolean("running"));
        assertEquals("", data.getString("quality"));
        assertEquals(1, data.getInt("count"));
        assertEquals("GPS-точек удалено по сроку или лимиту: 1", data.getString("error"));
    }
}
