package ru.torvinix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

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
    /**
     * Answers by callback id; answer removes an entry when it reads it.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Callback ids count up from 1 for each WebUi.
     */
    private int callbacks;
    /**
     * The last permission request already answered, so the next permissions call waits for a newer
     * one.
     */
    private ShadowActivity.PermissionsRequest answered;

    WebUi() {
        AndroidKeyStoreProvider.install();
        // setup takes the activity through create, start and resume before any call is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts a DriverGps call and returns its callback id. */
    String post(String method, String options) {
        String id = Integer.toString(++callbacks);
        // The interface Capacitor registers on the WebView as androidBridge takes the same JSON
        // message the page's JavaScript posts.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"DriverGps\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for fromNative with the call's answer, as the page's JavaScript gets it. */
    JSONObject answer(String id) throws Exception {
        await(() -> answers.containsKey(id));
        return answers.remove(id);
    }

    /** Idles the main looper until the condition holds, for 15 s at the most. */
    void await(Callable<Boolean> condition) throws Exception {
        // Sleeps 5 ms between checks so work on other threads can progress; the 15 s limit is
        // wall-clock time, not looper time.
        for (long end = System.currentTimeMillis() + 15_000; !condition.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idle();
        }
    }

    /** Runs the main looper's due tasks one at a time, so that no answer hides another. */
    void idle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            // Only the last evaluated script can be read, hence one task at a time. The prefix
            // window.Capacitor.fromNative( is 28 characters long, and cutting the closing
            // parenthesis leaves the JSON message.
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
        // The requests are compared by reference, so this waits for a new request object, not a
        // different permission.
        await(() -> shadowOf(activity).getLastRequestedPermission() != answered);
        ShadowActivity.PermissionsRequest request = answered = shadowOf(activity).getLastRequestedPermission();
        controller.pause();
        // Every requested permission gets the same result, and the shadow application's grants are
        // changed to match.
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
