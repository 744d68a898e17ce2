package ru.torvinix.driver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.torvinix.driver.stubs.DriverApi;

/** Tracking and delivery: DriverGpsService as DriverGps.start starts it, with fixes from LocationManager and the driver API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriverGpsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private DriverApi api;
    private DriverApi.Driver driver;
    private WebUi ui;
    private ServiceController<DriverGpsService> service;

    @Before
    public void launch() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        api = new DriverApi();
        // Before any test, driver 42 with token t-42 has order 7; tests that want no order,
        // another status or offline change the driver before start.
        driver = api.driver("t-42", "42");
        driver.order("7");
        ui = new WebUi();
    }

    @After
    public void stop() {
        // The service is destroyed before the fake API is closed.
        if (service != null) service.destroy();
        api.close();
    }

    /** Signs in and starts tracking as the web UI does, then runs the service that DriverGps.start started. */
    private void start(String token, String orderId) throws Exception {
        // A second start in one test destroys the previous service before building the next.
        if (service != null) service.destroy();
        ui.call("configure", "{\"owner\":\"42\",\"token\":\"" + token + "\",\"base\":\"https://app.example\",\"orderId\":\"" + orderId + "\",\"online\":true}");
        assertTrue(ui.call("start", "{}").getBoolean("success"));
        // startCommand(0, 1) delivers the started intent with no flags and start id 1, and idleFor
        // then runs whatever the service posted to the main looper within 30 virtual seconds.
        service = Robolectric.buildService(DriverGpsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** A GPS fix taken now, as LocationManager reports it. */
    private Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // An accuracy of 0 or less leaves the fix without accuracy; the stale test expects such a
        // fix not to be archived.
        if (accuracy > 0) fix.setAccuracy(accuracy);
        // Wall time and elapsed realtime are both set to now because the tests shift them
        // separately: the stale fix moves only its elapsed time back 25 s, the future fix only its
        // wall time ahead 60 s.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Reports the fix 5 s after the last one: LocationManager gives a provider's listener one fix per 5 s. */
    private void report(Location fix) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locations).simulateLocation(fix);
        ui.idle();
    }

    /**
     * Points still stored for owner 42, in the order the next batch would send them.
     */
    private JSONArray queued() throws Exception {
        try (GpsStore store = new GpsStore(app)) {
            return store.batch("42").items;
        }
    }

    private JSONObject health() throws Exception {
        File file = new File(app.getFilesDir(), "gps-health.json");
        // The service rewrites the file every cycle: a read in the middle of a write is tried again.
        for (int tries = 0; ; tries++) {
            try {
                return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
            } catch (JSONException e) {
                // After 50 failed parses, about half a second at 10 ms apiece, the parse error
                // propagates.
                if (tries == 50) throw e;
                Thread.sleep(10);
            }
        }
    }

    private JSONObject status() throws Exception {
        return ui.call("status", "{}").getJSONObject("data");
    }

    @Test
    public void trackingArchivesFixesOfTheOrderUnderItsNotification() throws Exception {
        start("t-42", "7");
        // The API is closed before the fix, so nothing is delivered and the point stays queued
        // with order 7.
        api.close();
        report(fix(8));
        JSONArray queued = queued();
        assertEquals(1, queued.length());
        assertEquals("7", queued.getJSONObject(0).getString("order_id"));
        assertEquals(55.75, queued.getJSONObject(0).getDouble("lat"), 1e-9);
        // The foreground notification must use channel driver_gps and the ic_stat_trezvo icon, and
        // tapping it must open MainActivity.
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("driver_gps", notice.getChannelId());
        assertEquals("ru.torvinix.driver:drawable/ic_stat_trezvo", app.getResources().getResourceName(notice.getSmallIcon().getResId()));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void deliveryAdoptsTheOrderSendsTheFixAndEmptiesTheQueue() throws Exception {
        // The session has an empty orderId; the "7" on the live and stored points comes from the
        // API, which gives driver 42 order 7.
        start("t-42", "");
        ui.await(() -> health().has("running"));
        report(fix(8));
        // saved 1 with queued 0 in the health file means the batch was acknowledged and the queue
        // emptied.
        ui.await(() -> health().optInt("saved") == 1 && health().optInt("queued") == 0);
        assertEquals("7", api.live.get(0).getString("order_id"));
        assertEquals("7", api.stored.values().iterator().next().getString("order_id"));
        assertEquals(0, queued().length());
        assertEquals(1, health().getInt("captures"));
        assertEquals("", status().getString("error"));
    }

    @Test
    public void staleFutureInaccurateAndTooEarlyFixesAreNotArchived() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start("t-42", "7");
        api.close();
        Location stale = fix(8);
        // Elapsed time 25 s in the past, beyond the 20 s window that GpsPolicy.fresh allows.
        stale.setElapsedRealtimeNanos(stale.getElapsedRealtimeNanos() - 25_000_000_000L);
        report(stale);
        report(fix(0));
        Location future = fix(8);
        // Wall time a minute ahead: GpsPolicy.fresh refuses any future time.
        future.setTime(future.getTime() + 60_000);
        report(future);
        Location kept = fix(8);
        // Only this fix has latitude 56, so the single archived point can be told apart from the
        // others.
        kept.setLatitude(56);
        report(kept);
        // From the network provider right after: too early, though in another 5-second bucket.
        Location early = fix(8);
        early.setTime(early.getTime() - 10_000);
        early.setProvider(LocationManager.NETWORK_PROVIDER);
        // Simulated directly, without report, so no virtual time passes after the kept fix.
        shadowOf(locations).simulateLocation(early);
        ui.idle();
        JSONArray queued = queued();
        assertEquals(1, queued.length());
        assertEquals(56, queued.getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void withoutAnOrderTheFixGoesLiveButIsNotArchived() throws Exception {
        // With no order the API hands back a null order_id: the point goes to the live endpoint
        // only and nothing is queued.
        driver.order(null);
        start("t-42", "");
        ui.await(() -> health().has("running"));
        report(fix(8));
        ui.await(() -> api.live.size() == 1);
        assertTrue(api.live.get(0).isNull("order_id"));
        assertEquals(0, queued().length());
    }

    @Test
    public void aFilteredLivePointSetsTheQuality() throws Exception {
        start("t-42", "7");
        // Status shows the inaccurate-position quality after a fix with 500 m accuracy.
        report(fix(500));
        ui.await(() -> status().getString("quality").equals("GPS-позиция неточная — уточняем местоположение"));
    }

    @Test
    public void aConflictDropsTheLivePointAndTheBatchStillGoes() throws Exception {
        start("t-42", "7");
        ui.await(() -> health().has("running"));
        report(fix(8));
        // The order changes between /current and /location: the live point is refused, and the batch follows at once.
        List<String> paths = new CopyOnWriteArrayList<>();
        api.answered = path -> {
            paths.add(path);
            if (path.endsWith("/current")) driver.order("8");
        };
        // The queued count defaults to 1, so a health file without the key does not pass as an
        // empty queue.
        ui.await(() -> paths.contains("/api/driver/locations/batch") && health().optInt("queued", 1) == 0);
        assertEquals(1, api.stored.size());
        assertEquals("/api/driver/locations/batch", paths.get(paths.indexOf("/api/driver/location") + 1));
        // The refused live point is not recorded by the fake API.
        assertTrue(api.live.isEmpty());
    }

    @Test
    public void aRefusedSessionOrAnInactiveDriverStopsTheService() throws Exception {
        // The API does not accept t-old for driver 42, so the service stops itself with the
        // sign-in-again error.
        start("t-old", "7");
        ui.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Сессия GPS закончилась — войдите снова", status().getString("error"));
        // A blocked driver stops the service with the changed-clearance message; then an offline
        // driver without an order stops it too, with no error checked.
        driver.status = "blocked";
        start("t-42", "7");
        ui.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Допуск водителя изменён — обновите профиль", status().getString("error"));
        driver.status = "active";
        driver.online = false;
        driver.order(null);
        start("t-42", "7");
        ui.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutAConnectionThePointsStayAndTheErrorIsSet() throws Exception {
        // The API is closed before start, so the point stays on the phone and status shows the
        // no-connection error with a count of 1.
        api.close();
        start("t-42", "7");
        report(fix(8));
        ui.await(() -> status().getString("error").equals("Нет связи для GPS — точки заказа сохраняются на телефоне"));
        assertEquals(1, status().getInt("count"));
    }
}
