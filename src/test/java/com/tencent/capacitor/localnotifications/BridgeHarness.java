package com.tencent.capacitor.localnotifications;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its bridge as the web layer does. */
final class BridgeHarness {
    {
        // The device's WebView package, which the bridge checks for a minimum version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    private int nextCallbackId;

    /** Posts {callbackId, pluginId, methodName, options} to the bridge without waiting. */
    String post(String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "TencentLocalNotifications")
                .put("methodName", methodName)
                .put("options", options);
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and returns the data of the answer that the bridge sends back to its WebView. */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        return answer(post(methodName, options));
    }

    JSONObject answer(String callbackId) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        return await("an answer to " + callbackId, () -> {
            String script = shadow.getLastEvaluatedJavascript();
            if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
            JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
            return callbackId.equals(result.getString("callbackId")) ? result.getJSONObject("data") : null;
        });
    }

    /** Runs the main looper until the probe gives a value, which the plug-in's thread may post later. */
    static <T> T await(String what, Callable<T> probe) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            if (value != null) return value;
            if (System.nanoTime() > deadline) throw new AssertionError("no " + what);
            Thread.sleep(10);
        }
    }
}
