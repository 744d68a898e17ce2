package ru.torvinix.driver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.torvinix.driver.stubs.AndroidKeyStoreProvider;

/**
 * Launches MainActivity as the launcher does and calls DriverGps the way the web UI's JavaScript
 * does: a JSON message posted to Capacitor's androidBridge, answered through fromNative.
 */
final class WebUi {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private int callbacks;
    private ShadowActivity.PermissionsRequest answered;

    WebUi() {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts a DriverGps call and returns its callback id. */
    String post(String method, String options) {
        String id = Integer.toString(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"DriverGps\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for fromNative with the call's answer, as the page's JavaScript gets it. */
    JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (answers.containsKey(id)) return answers.remove(id);
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** Runs the main looper's due tasks one at a time, so that no answer hides another. */
    void idle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script == null || !script.startsWith("window.Capacitor.fromNative(")) continue;
            JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
            answers.put(message.getString("callbackId"), message);
        }
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Answers the next permission dialog, which pauses the activity; the result comes while it is paused. */
    void permissions(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = null;
        for (long end = System.currentTimeMillis() + 10_000; (request == null || request == answered) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            request = shadowOf(activity).getLastRequestedPermission();
        }
        assertNotNull("No permission request", answered = request);
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        // Delivered the way the system delivers it, so that the next request is not refused as a second one.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }
}
