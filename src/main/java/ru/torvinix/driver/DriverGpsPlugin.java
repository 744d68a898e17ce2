/*
 * Lets the web layer check location and notification readiness, save a GPS session in GpsStore,
 * and start or stop DriverGpsService. Starting runs as a chain: start asks for location if needed,
 * then locationResult asks for notifications on API 33+, then noticeResult checks the result and
 * hands off to complete on the main thread. If the activity is not resumed at that point, the call
 * is held in waitingStart until handleOnResume, the 10 s resumeTimeout, handleOnDestroy or stop
 * settles it. Session reads and writes happen inside GpsStore.LOCK, and each store is closed by
 * try-with-resources.
 */
package ru.torvinix.driver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "DriverGps",
    permissions = {@Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}), @Permission(alias = "notice", strings = Manifest.permission.POST_NOTIFICATIONS)}
)
public class DriverGpsPlugin extends Plugin {
  // Holds at most one start call that is waiting for the activity to resume; resume, timeout,
  // destroy or stop clear it and settle the call.
  private PluginCall waitingStart;
  private final Handler main = new Handler(Looper.getMainLooper());
  // The field is cleared before the reject, so a later handleOnResume finds nothing and cannot
  // settle the same call twice.
  private final Runnable resumeTimeout = () -> {
      PluginCall call = waitingStart; waitingStart = null;
      if (call != null) call.reject("Откройте приложение и повторите включение геопозиции");
  };
  private boolean precise() { return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
  // On API 33+ notifications also need the runtime POST_NOTIFICATIONS grant; below 33 the
  // app-level enabled flag is enough.
  private boolean notices() { return NotificationManagerCompat.from(getContext()).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || getPermissionState("notice") == PermissionState.GRANTED); }
  // A missing LocationManager counts as location turned off.
  private boolean locationEnabled() { LocationManager m = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE); return m != null && LocationManagerCompat.isLocationEnabled(m); }

  // Only reports the three flags and never prompts the user.
  @PluginMethod public void permissions(PluginCall call) { JSObject out = new JSObject(); out.put("precise", precise()); out.put("notifications", notices()); out.put("locationEnabled", locationEnabled()); call.resolve(out); }
  @PluginMethod public void openSettings(PluginCall call) { getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))); call.resolve(); }
  @PluginMethod public void openLocationSettings(PluginCall call) { getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); call.resolve(); }

  @PluginMethod public void configure(PluginCall call) {
    try {
      String owner = call.getString("owner"), token = call.getString("token"), base = call.getString("base");
      // The base value must pass GpsPolicy.host, and owner and token must be non-empty; otherwise
      // nothing is stored.
      if (owner == null || owner.isEmpty() || token == null || token.isEmpty() || !GpsPolicy.host(base)) { call.reject("Недопустимая сессия GPS"); return; }
      synchronized (GpsStore.LOCK) {
        // When the stored session has a different owner or base, the service is paused and stopped
        // and the store cleared before the new session is written. The same owner and base keep
        // the stored data and replace only token, trip and online. orderId defaults to "" and
        // online to false, and both are passed on to DriverGpsService.context.
        try (GpsStore store = new GpsStore(getContext())) { JSONObject old = store.session(); if (old != null && (!owner.equals(old.getString("owner")) || !base.equals(old.getString("base")))) { DriverGpsService.pause(); getContext().stopService(new Intent(getContext(), DriverGpsService.class)); store.clear(); } JSONObject value = new JSONObject().put("owner", owner).put("token", token).put("base", base).put("trip", call.getString("orderId", "")).put("online", call.getBoolean("online", false)); store.session(value); DriverGpsService.context(value.getString("trip"), value.getBoolean("online")); }
      } call.resolve();
    } catch (Exception e) { call.reject("Не удалось сохранить сессию GPS"); }
  }

  // Starting is refused unless the activity is resumed; the permission prompt is skipped when fine
  // location is already granted.
  @PluginMethod public void start(PluginCall call) { if (!visible()) { call.reject("Откройте приложение и включите геопозицию"); return; } if (!precise()) requestPermissionForAlias("location", call, "locationResult"); else locationResult(call); }
  // The callback names passed to requestPermissionForAlias must match these method names.
  @PermissionCallback private void locationResult(PluginCall call) { if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notice") != PermissionState.GRANTED) requestPermissionForAlias("notice", call, "noticeResult"); else noticeResult(call); }
  @PermissionCallback private void noticeResult(PluginCall call) {
    // The checks run again after the prompts because the user may have denied them; their order
    // sets which message is returned.
    if (!precise()) { call.reject("Разрешите точную геопозицию «При использовании приложения» в настройках"); return; }
    if (!notices()) { call.reject("Разрешите уведомления в настройках приложения, чтобы получать заказы"); return; }
    if (!locationEnabled()) { call.reject("Включите геолокацию в настройках телефона"); return; }
    // If the activity is not in the foreground yet, wait up to 10 s for it to resume
    main.post(() -> { if (visible()) complete(call); else if (waitingStart != null) call.reject("Включение геопозиции уже выполняется"); else { waitingStart = call; main.postDelayed(resumeTimeout, 10000); } });
  }
  // Settles the waiting call only if the activity is now resumed, and cancels its timeout.
  @Override protected void handleOnResume() { main.post(() -> { PluginCall call = waitingStart; if (call == null || !visible()) return; waitingStart = null; main.removeCallbacks(resumeTimeout); complete(call); }); }
  @Override protected void handleOnDestroy() {
      main.removeCallbacks(resumeTimeout); PluginCall call = waitingStart; waitingStart = null;
      if (call != null) call.reject("Приложение закрыто — повторите включение геопозиции");
  }
  private void complete(PluginCall call) {
    // Everything is checked again because permissions or settings may have changed while the call
    // was waiting.
    if (!visible() || !precise() || !notices() || !locationEnabled()) { call.reject("Проверьте разрешения и включите геопозицию из приложения"); return; }
    // With prepare=true the call resolves after the checks without starting the service.
    if (call.getBoolean("prepare", false)) { call.resolve(); return; }
    // A stored session is required, and the store is closed before the foreground service starts.
    try { synchronized (GpsStore.LOCK) { try (GpsStore store = new GpsStore(getContext())) { if (store.session() == null) { call.reject("Сначала войдите в приложение"); return; } } } ContextCompat.startForegroundService(getContext(), new Intent(getContext(), DriverGpsService.class)); call.resolve(); }
    catch (Exception e) { call.reject("Не удалось включить GPS — откройте настройки геопозиции"); }
  }

  private boolean visible() { return getActivity() != null && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED); }

  @PluginMethod public void stop(PluginCall call) {
      // A waiting prepare call stays pending unless clear is set; any other waiting start is
      // cancelled.
      main.post(() -> { PluginCall waiting = waitingStart; if (waiting == null || !waiting.getBoolean("prepare", false) || call.getBoolean("clear", false)) { waitingStart = null; main.removeCallbacks(resumeTimeout); if (waiting != null) waiting.reject("Включение геопозиции отменено"); } });
      DriverGpsService.pause(); getContext().stopService(new Intent(getContext(), DriverGpsService.class));
      // The service is always stopped; clear=true also wipes the stored session and queue.
      try { if (call.getBoolean("clear", false)) { synchronized (GpsStore.LOCK) { try (GpsStore store = new GpsStore(getContext())) { store.clear(); } } } call.resolve(); }
      catch (Exception e) { call.reject("Не удалось очистить GPS — повторите выход"); }
  }
  // The counts are read after pruning by the current time. A non-zero dropped count replaces the
  // service error with a message that includes that count.
  @PluginMethod public void status(PluginCall call) { JSObject out = new JSObject(); out.put("running", DriverGpsService.running); out.put("error", DriverGpsService.error); out.put("quality", DriverGpsService.quality); try { synchronized (GpsStore.LOCK) { try (GpsStore store = new GpsStore(getContext())) { store.prune(System.currentTimeMillis()); out.put("count", store.count()); if (store.dropped() > 0) out.put("error", "GPS-точек удалено по сроку или лимиту: " + store.dropped()); } } call.resolve(out); } catch (Exception e) { call.reject("Не удалось прочитать очередь GPS"); } }
}
