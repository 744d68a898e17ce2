/*
 * Runs a foreground location service for a driver. Fixes come from the fused provider, or from the
 * platform GPS and network providers when Play services are missing. On the main thread they are
 * filtered, archived through GpsStore while an order is active, and kept as the latest live point.
 * A single worker thread runs deliver every five seconds: it rechecks the driver and the current
 * order with the server, posts the live point, and uploads queued archive points with their
 * acknowledgements. Shared state is guarded by GpsStore.LOCK, and a generation counter bumped by
 * pause, onDestroy and context changes makes a delivery started under an older context discard its
 * results.
 */
package ru.torvinix.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverGpsService extends Service implements LocationListener {
  /**
   * Notification id passed to startForeground; onDestroy removes the same notification.
   */
  private static final int NOTICE = 704;
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at this service, so the
   * static pause and context calls reach the live instance or do nothing.
   */
  private static volatile DriverGpsService instance;
  /**
   * Set once onStartCommand has loaded the session and false again in onDestroy; while true,
   * further start commands other than stop are ignored.
   */
  static volatile boolean running;
  /**
   * User-facing status text, cleared when a start succeeds and after a fully successful delivery,
   * and written into the health file.
   */
  static volatile String error = "";
  /**
   * Holds the server's reason message after a live point is not accepted; cleared on acceptance,
   * in onCreate and in onDestroy.
   */
  static volatile String quality = "";
  static volatile boolean manualFixesForTest;
  static volatile Transport testTransport;

  /**
   * Gate for capturing and delivering; only onStartCommand sets it true, and only while running is
   * false, so once pause or a server-driven shutdown clears it, it stays off for this instance.
   */
  private volatile boolean enabled;
  private GpsStore store;
  private LocationManager manager;
  private FusedLocationProviderClient fused;
  private LocationCallback fusedCallback;
  private ScheduledExecutorService worker;
  /**
   * Current order id (empty when none) and the online flag, written by context and by deliver from
   * the server's answer.
   */
  private volatile String trip = ""; private volatile boolean online;
  // Bumped on every context change so that in-flight deliveries discard their results.
  private volatile long generation;
  /**
   * Latest accepted fix, the elapsed-realtime millis it was taken at, and the trip it was taken
   * under; deliver sends it only if that trip still matches the server's order.
   */
  private volatile Location latest;
  private volatile long latestElapsed;
  private volatile String latestTrip = "";
  /**
   * Fix time of the previous capture, fix time of the last sent live point, elapsed time of the
   * last capture for the 5 s throttle, and the largest gap between consecutive captures.
   */
  private long lastMeasured, lastLiveMeasured, lastCapture, maxGap;
  private String lastLiveTrip = "";
  /**
   * Counters reported by health: captures, batch results by status, and live points the server did
   * not accept.
   */
  private int captures, saved, duplicates, rejected, liveFiltered;

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Stops capture and delivery without stopping the service; the generation bump makes a running
   * delivery discard its result, and dropping latest keeps an old fix from being sent.
   */
  static void pause() {
    DriverGpsService service = instance;
    if (service != null) {
      service.enabled = false;
      service.generation++;
      service.latest = null;
    }
  }
  /**
   * Example: with trip "" and online false, context("42", true) bumps generation and clears
   * latest; repeating the same call changes nothing, so an unchanged context does not cancel a
   * running delivery.
   */
  static void context(String id, boolean value) {
    DriverGpsService service = instance;
    if (service == null) return;
    synchronized (GpsStore.LOCK) {
      if (!service.trip.equals(id) || service.online != value) { service.generation++; service.latest = null; }
      service.trip = id; service.online = value;
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    quality = ""; store = new GpsStore(this);
    manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // One thread runs deliver, so two deliveries never overlap.
    worker = Executors.newSingleThreadScheduledExecutor();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no start request, so the service stops.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    if ("stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    // A repeated start is ignored so location updates and the worker schedule are not registered
    // twice.
    if (running) return START_NOT_STICKY;
    try {
      // Missing fine location permission stops the service before it enters the foreground.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) { error = "Разрешите точную геопозицию в настройках"; stopSelf(); return START_NOT_STICKY; }
      NotificationManager notices = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) notices.createNotificationChannel(
        new NotificationChannel("driver_gps", "Геопозиция на смене", NotificationManager.IMPORTANCE_LOW));
      PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notice = new NotificationCompat.Builder(this, "driver_gps")
        .setSmallIcon(R.drawable.ic_stat_trezvo)
        .setContentTitle("Трезво: геопозиция включена")
        .setContentText("На смене — для диспетчера; на заказе — архив поездки")
        .setOngoing(true).setContentIntent(open).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build();
      // From API 29 the location foreground type is passed explicitly.
      if (Build.VERSION.SDK_INT >= 29) startForeground(NOTICE, notice,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(NOTICE, notice);
      // A disabled GPS provider or a missing session is thrown into the general catch below, which
      // sets the error and stops the service.
      if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new IllegalStateException("GPS disabled");
      synchronized (GpsStore.LOCK) {
        JSONObject session = store.session();
        if (session == null) throw new IllegalStateException("No session");
        // The stored session seeds trip and online until the first delivery replaces them with the
        // server's view.
        trip = session.optString("trip", ""); online = session.optBoolean("online", false);
      }
      // The flags are set before updates are requested, so the first fix already passes the
      // enabled and running check.
      running = true; enabled = true; error = "";
      // Prefer the fused provider; fall back to the platform providers without Play services.
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        == ConnectionResult.SUCCESS) {
        fused = LocationServices.getFusedLocationProviderClient(this);
        fusedCallback = new LocationCallback() {
          @Override public void onLocationResult(LocationResult result) {
            for (Location fix : result.getLocations()) onLocationChanged(fix);
          }
        };
        // One high-accuracy fix every 5 s with no batching delay; if the request fails, an error
        // is recorded and the service stops.
        fused.requestLocationUpdates(
          new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
            .setMinUpdateIntervalMillis(5000)
            .setMaxUpdateDelayMillis(0).setWaitForAccurateLocation(false).build(),
          fusedCallback, Looper.getMainLooper()).addOnFailureListener(failure -> {
          error = "Не удалось включить GPS"; stopSelf();
        });
      } else {
        // The GPS provider is used, plus the network provider when enabled; both report to
        // onLocationChanged on the main looper.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this, Looper.getMainLooper());
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER, 5000, 0, this, Looper.getMainLooper());
      }
      // The first delivery runs at once, then 5 s after each one finishes.
      worker.scheduleWithFixedDelay(this::deliver, 0, 5, TimeUnit.SECONDS);
    } catch (SecurityException ignored) {
      // SecurityException has to be caught before the general Exception; it comes from requesting
      // updates without the permission.
      error = "Разрешение геопозиции отозвано"; stopSelf();
    } catch (Exception ignored) {
      error = "Разрешите точную геопозицию и включите GPS"; stopSelf();
    }
    // START_NOT_STICKY on every path, so the system does not recreate the service after killing
    // it.
    return START_NOT_STICKY;
  }

  /**
   * Runs on the main looper. Example with elapsedNow 100000: a fix at elapsed 75000 is 25 s old
   * and dropped; one at 90000 passes the age check, but if the last capture was at 97000 only 3 s
   * have passed and it is dropped too.
   */
  @Override public void onLocationChanged(Location fix) {
    if (!enabled || !running) return;
    long now = System.currentTimeMillis(), elapsedNow = SystemClock.elapsedRealtime();
    long fixElapsed = TimeUnit.NANOSECONDS.toMillis(fix.getElapsedRealtimeNanos());
    // Skip stale, future-dated or inaccurate fixes and throttle captures to one per 5 seconds.
    if (elapsedNow - fixElapsed > 20000 || elapsedNow < fixElapsed
      || !GpsPolicy.fresh(fix.getTime(), now)
      || !fix.hasAccuracy() || elapsedNow - lastCapture < 5000) return;
    // The throttle slot is taken before saving, so a fix that then fails to save still blocks
    // others for 5 s.
    lastCapture = elapsedNow;
    synchronized (GpsStore.LOCK) {
      try {
        // Rechecked under the lock because deliver on the worker thread can disable the service
        // between the first check and here.
        if (!enabled || !running) return;
        JSONObject session = store.session(); if (session == null) return;
        JSONObject sample = new JSONObject()
          .put("lat", fix.getLatitude()).put("lon", fix.getLongitude())
          .put("accuracy", fix.getAccuracy()).put("heading", fix.hasBearing() ? fix.getBearing() : 0);
        // Points are archived locally only while on an order.
        if (!trip.isEmpty()) store.add(session.getString("owner"), trip, fix.getTime(),
          sample.put("order_id", trip)
            .put("measured_at", iso(fix.getTime())));
        // A copy is kept with its elapsed time and trip so deliver can judge freshness and match
        // the order later.
        latestTrip = trip; latestElapsed = fixElapsed;
        latest = new Location(fix);
        // Gap between the fix times of successive captures; captures at 10000 and 16500 make
        // maxGap at least 6500. On a save failure latest is cleared so an unsaved point is not
        // sent live.
        if (lastMeasured > 0) maxGap = Math.max(maxGap, fix.getTime() - lastMeasured);
        lastMeasured = fix.getTime(); captures++;
      } catch (Exception ignored) { error = "Не удалось сохранить GPS на телефоне"; latest = null; }
    }
  }
  /**
   * Called only for the platform providers this service registers with; the fused path does not
   * report through here.
   */
  @Override public void onProviderDisabled(String provider) { error = "GPS выключен в настройках телефона"; }
  @Override public void onProviderEnabled(String provider) { error = ""; }
  /**
   * enabled and generation change first so an in-flight delivery drops its result; shutdownNow
   * interrupts the worker, and health then records running as false.
   */
  @Override public void onDestroy() {
    enabled = false; generation++; running = false; quality = "";
    if (instance == this) instance = null;
    if (manager != null) manager.removeUpdates(this);
    if (fused != null && fusedCallback != null) fused.removeLocationUpdates(fusedCallback);
    if (worker != null) worker.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); health();
    super.onDestroy();
  }

  /**
   * A new formatter per call, since SimpleDateFormat is not thread-safe and this runs on both the
   * main and worker threads; 0 millis gives 1970-01-01T00:00:00.000Z.
   */
  private static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.format(new Date(millis));
  }
  interface Transport { JSONObject request(String path, JSONObject body) throws Exception; }
  /**
   * Thrown only for a 409 on the live location path so deliver can catch it on its own; other
   * failures end the whole delivery.
   */
  private static final class LiveConflict extends IOException {}
  // Calls the driver API; a non-null body turns the call into a JSON POST.
  private JSONObject request(JSONObject session, String path, JSONObject body) throws Exception {
    // The base URL is checked with GpsPolicy.host before any connection is opened or the token is
    // attached.
    if (!GpsPolicy.host(session.getString("base"))) throw new IOException("Untrusted host");
    HttpURLConnection connection = (HttpURLConnection) new URL(session.getString("base") + path).openConnection();
    // Redirects are not followed, so a 3xx reply fails the 200 check below.
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
    connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
    try {
      if (body != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int code = connection.getResponseCode();
      // The service is disabled and stopped only if the session that made this call is still the
      // stored one, so a stale reply cannot end a newer login; stopSelf is posted to the main
      // thread because this runs on the worker.
      if (code == 401 || code == 403) {
        synchronized (GpsStore.LOCK) {
          if (enabled && sameSession(session)) {
            error = "Сессия GPS закончилась — войдите снова"; enabled = false;
            new Handler(Looper.getMainLooper()).post(this::stopSelf);
          }
        }
        throw new IOException("Unauthorized");
      }
      // Elsewhere a 409 falls through to the general rejection.
      if (code == 409 && path.equals("/api/driver/location")) throw new LiveConflict();
      if (code != 200) throw new IOException("GPS response rejected");
      // The body is capped at 262144 bytes; the check runs after each chunk of up to 4096 bytes,
      // so at most one chunk past the cap is buffered before it fails.
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096]; int read; while ((read = in.read(chunk)) != -1) {
          out.write(chunk, 0, read); if (out.size() > 262144) throw new IOException("Response too large"); }
        return new JSONObject(out.toString("UTF-8"));
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Snapshots the session and generation, then after each network call rechecks enabled, an
   * unchanged generation and sameSession before touching shared state, so results from an outdated
   * context are dropped.
   */
  private void deliver() {
    if (!enabled) return;
    JSONObject session; long startGeneration;
    try { synchronized (GpsStore.LOCK) { session = store.session(); startGeneration = generation; } }
    catch (Exception ignored) { error = "Не удалось открыть сессию GPS"; return; }
    if (session == null) return;
    try {
      // Both identity calls run before any upload; a different owner id or a status other than
      // active disables and stops the service.
      JSONObject me = request(session, "/api/driver/me", null).getJSONObject("driver");
      JSONObject current = request(session, "/api/driver/current", null);
      if (!session.getString("owner").equals(me.getString("id")) || !"active".equals(me.getString("status"))) {
        enabled = false; error = "Допуск водителя изменён — обновите профиль"; new Handler(Looper.getMainLooper()).post(this::stopSelf); return;
      }
      // A null order means no current trip, kept as the empty string.
      String remote = current.isNull("order") ? "" : current.getJSONObject("order").getString("id");
      synchronized (GpsStore.LOCK) {
        if (!enabled || generation != startGeneration || !sameSession(session)) return;
        // The server's order and online flag replace the local ones without bumping generation.
        trip = remote; online = me.getBoolean("online");
      }
      // Offline with no order leaves nothing to report, so the service stops itself.
      if (!online && trip.isEmpty()) { enabled = false; new Handler(Looper.getMainLooper()).post(this::stopSelf); return; }
      Location live; String tripForLive; long liveElapsed;
      // Snapshot under the lock, since the main thread replaces these fields.
      synchronized (GpsStore.LOCK) { live = latest; tripForLive = latestTrip; liveElapsed = latestElapsed; }
      // Send the live point only if it is new, fresh and belongs to the current trip.
      if (live != null && remote.equals(tripForLive)
        && (live.getTime() != lastLiveMeasured || !tripForLive.equals(lastLiveTrip))
        && SystemClock.elapsedRealtime() - liveElapsed <= 20000
        && GpsPolicy.fresh(live.getTime(), System.currentTimeMillis())) {
        // Checked again right before the network call, and again after it.
        synchronized (GpsStore.LOCK) { if (!enabled || generation != startGeneration || !sameSession(session)) return; }
        try {
          // Because remote must equal tripForLive, a fix captured with no order is sent only while
          // the server also reports none, with a null order_id.
          JSONObject response = request(session, "/api/driver/location",
            new JSONObject().put("lat", live.getLatitude()).put("lon", live.getLongitude())
              .put("heading", live.hasBearing() ? live.getBearing() : 0)
              .put("accuracy", live.getAccuracy()).put("archive", false)
              .put("order_id", tripForLive.isEmpty() ? JSONObject.NULL : tripForLive)
              .put("measured_at", iso(live.getTime())));
          synchronized (GpsStore.LOCK) {
            if (!enabled || generation != startGeneration || !sameSession(session)) return;
            // A missing accepted field counts as accepted; otherwise the server's reason,
            // defaulting to jump, becomes the quality message.
            if (response.optBoolean("accepted", true)) quality = "";
            else { liveFiltered++; quality = GpsPolicy.qualityMessage(response.optString("reason", "jump")); }
            // Recording time and trip keeps the same fix from being posted again on the next tick.
            lastLiveMeasured = live.getTime(); lastLiveTrip = tripForLive;
          }
        } catch (LiveConflict ignored) {
          // On a 409 the fix is dropped only if the main thread has not replaced it since, so a
          // newer fix survives.
          synchronized (GpsStore.LOCK) { if (latest == live) latest = null; }
        }
      }
      GpsStore.Batch batch; synchronized (GpsStore.LOCK) {
        if (!enabled || generation != startGeneration || !sameSession(session)) return;
        // Queued archive points for this owner, read under the lock; an empty batch skips the
        // upload.
        batch = store.batch(session.getString("owner"));
      }
      if (!batch.ids.isEmpty()) {
        JSONArray acks = request(session, "/api/driver/locations/batch",
          new JSONObject().put("items", batch.items)).getJSONArray("results");
        synchronized (GpsStore.LOCK) {
          if (!enabled || generation != startGeneration || !sameSession(session)) return;
          // The batch and the per-item results go to store.ack; the counters then tally each
          // result by status, ignoring unknown ones.
          store.ack(batch, acks);
          for (int index = 0; index < acks.length(); index++) {
            switch (acks.getString(index)) { case "saved": saved++; break;
              case "duplicate": duplicates++; break; case "rejected": rejected++; break; default: break; }
          }
        }
      }
      // Reached only when every step succeeded, so an early return keeps the previous error. The
      // failure message is set only while still enabled, so a disable message is not overwritten,
      // and health runs in finally for each tick that got past the session snapshot.
      error = "";
    } catch (Exception ignored) { if (enabled) error = "Нет связи для GPS — точки заказа сохраняются на телефоне"; }
    finally { health(); }
  }
  /**
   * Compares owner, token and base of the stored session with the snapshot; a logout (null
   * session) or a new login makes it false. Every caller here holds GpsStore.LOCK.
   */
  private boolean sameSession(JSONObject expected) throws Exception {
    JSONObject current = store.session();
    return current != null && current.getString("owner").equals(expected.getString("owner"))
      && current.getString("token").equals(expected.getString("token"))
      && current.getString("base").equals(expected.getString("base"));
  }
  /**
   * Overwrites gps-health.json with counters, status and the store's queued count; any failure is
   * swallowed so reporting cannot end a delivery or shutdown.
   */
  private void health() {
    try {
      JSONObject value = new JSONObject().put("running", running).put("captures", captures)
        .put("last_measured_at", lastMeasured).put("max_gap_ms", maxGap)
        .put("saved", saved).put("duplicate", duplicates).put("rejected", rejected)
        .put("error", error).put("quality", quality).put("live_filtered", liveFiltered);
      // store.count() is read under the lock shared with capture and delivery.
      synchronized (GpsStore.LOCK) { value.put("queued", store.count()); }
      try (FileOutputStream output = openFileOutput("gps-health.json", MODE_PRIVATE)) {
        output.write(value.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) {}
  }
  static void fixForTest(android.location.Location ignored) {}
  static void freezeCaptureForTest() {}
}
