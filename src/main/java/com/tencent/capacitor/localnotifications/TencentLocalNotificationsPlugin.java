/*
 * A Capacitor plugin that lets the web layer schedule, cancel and list local notifications, read
 * the notification that launched the app, and check or open the exact-alarm setting, with the
 * storage and alarm work delegated to LocalNotificationStore. On Android 13 and later, scheduling
 * first requests the POST_NOTIFICATIONS runtime permission, saving the call so the permission
 * callback can finish it. On older versions it schedules at once and, if notifications are off,
 * then offers a dialog leading to the notification settings. Calls are resolved and never
 * rejected: code 0 with an empty errMsg, or, where errors are caught, code -1 with a message.
 */
package com.tencent.capacitor.localnotifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "TencentLocalNotifications",
        permissions = {
                @Permission(
                        strings = {
                                Manifest.permission.POST_NOTIFICATIONS
                        },
                        alias = "notifications"
                )
        }
)
public class TencentLocalNotificationsPlugin extends Plugin {
    // Set only while the settings dialog exists; the dismiss listener and handleOnDestroy clear
    // it, so a second dialog is not stacked over one already showing.
    private AlertDialog notificationSettingDialog;

    @PluginMethod
    public void scheduleLocalNotification(PluginCall call) {
        // Without the grant on Android 13+, the call is saved and left unresolved here;
        // onNotificationPermissionResult schedules it and resolves it once the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            bridge.saveCall(call);
            requestPermissionForAlias("notifications", call, "onNotificationPermissionResult");
            return;
        }
        // Worked out before scheduling; older versions have no runtime prompt, so the settings
        // dialog is the only way to get notifications turned back on, and it is shown only after a
        // successful schedule.
        boolean shouldGuideToSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !LocalNotificationStore.hasNotificationPermission(getContext());
        boolean scheduled = scheduleInternal(call);
        if (scheduled && shouldGuideToSettings) {
            showNotificationSettingDialog();
        }
    }

    @PermissionCallback
    private void onNotificationPermissionResult(PluginCall call) {
        // Falls back to the incoming call when no saved call matches its callback id.
        PluginCall savedCall = bridge.getSavedCall(call.getCallbackId());
        if (savedCall == null) {
            savedCall = call;
        }
        // Scheduling goes ahead even if permission was denied; the caller learns this from
        // notificationPermissionGranted in the result.
        scheduleInternal(savedCall);
        bridge.releaseCall(savedCall);
    }

    // Missing arguments get defaults: empty strings, triggerAt 0, an empty data object and exact
    // true, so {reminderId:"a", triggerAt:1000} is scheduled with title "", body "" and data {}.
    // Returns whether scheduling succeeded, which decides the settings dialog.
    private boolean scheduleInternal(PluginCall call) {
        try {
            JSONObject notification = new JSONObject();
            notification.put("reminderId", call.getString("reminderId", ""));
            notification.put("title", call.getString("title", ""));
            notification.put("body", call.getString("body", ""));
            Long triggerAt = call.getLong("triggerAt");
            notification.put("triggerAt", triggerAt == null ? 0L : triggerAt.longValue());
            JSObject data = call.getObject("data", new JSObject());
            notification.put("data", data);
            // Read raw from the call data so any JSON type reaches normalizeRepeatRule unchanged.
            Object repeat = call.getData().opt("repeat");
            notification.put("repeat", LocalNotificationStore.normalizeRepeatRule(repeat));
            boolean exact = Boolean.TRUE.equals(call.getBoolean("exact", true));
            JSONObject scheduled = LocalNotificationStore.schedule(getContext(), notification, exact);
            JSObject ret = success();
            // Fields of the stored record are merged into the response next to code and errMsg.
            copyFields(scheduled, ret);
            ret.put("notificationPermissionGranted", LocalNotificationStore.hasNotificationPermission(getContext()));
            call.resolve(ret);
            return true;
        } catch (Throwable error) {
            call.resolve(failure(error));
            return false;
        }
    }

    private void showNotificationSettingDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Dialogs must be built on the UI thread; the activity is checked again inside because it
        // may finish before the runnable runs.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (notificationSettingDialog != null && notificationSettingDialog.isShowing()) {
                return;
            }

            notificationSettingDialog = new AlertDialog.Builder(activity)
                    .setTitle("开启通知提醒")
                    .setMessage("通知权限已关闭，开启后才能按时收到提醒。")
                    .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss())
                    .setPositiveButton("开启", (dialog, which) -> {
                        dialog.dismiss();
                        LocalNotificationStore.openNotificationSetting(activity);
                    })
                    .create();
            // Clears the field on any dismissal, whether by button, back key or handleOnDestroy.
            notificationSettingDialog.setOnDismissListener(dialog -> notificationSettingDialog = null);
            notificationSettingDialog.show();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Dismissing here keeps the dialog's window from outliving the plugin's activity.
        if (notificationSettingDialog != null) {
            notificationSettingDialog.dismiss();
            notificationSettingDialog = null;
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void cancelLocalNotifications(PluginCall call) {
        try {
            JSArray ids = call.getArray("reminderIds", new JSArray());
            List<String> reminderIds = new ArrayList<>();
            // Empty ids are dropped, so ["a", ""] cancels only "a"; a missing reminderIds gives an
            // empty list.
            for (int index = 0; index < ids.length(); index += 1) {
                String id = ids.optString(index, "");
                if (!id.isEmpty()) {
                    reminderIds.add(id);
                }
            }
            JSObject ret = success();
            ret.put("canceledCount", LocalNotificationStore.cancel(getContext(), reminderIds));
            call.resolve(ret);
        } catch (Throwable error) {
            call.resolve(failure(error));
        }
    }

    @PluginMethod
    public void getPendingLocalNotifications(PluginCall call) {
        JSObject ret = success();
        ret.put("notifications", LocalNotificationStore.pending(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void consumeLocalNotificationLaunch(PluginCall call) {
        JSObject ret = success();
        Object launch = LocalNotificationStore.consumeLaunch(getContext());
        // An explicit JSONObject.NULL keeps the launch key present, as null, when no launch is
        // recorded.
        ret.put("launch", launch == null ? JSONObject.NULL : launch);
        call.resolve(ret);
    }

    @PluginMethod
    public void checkExactNotificationSetting(PluginCall call) {
        JSObject ret = success();
        ret.put("granted", LocalNotificationStore.canScheduleExact(getContext()));
        // The exact-alarm setting exists only from Android 12 (S) on.
        ret.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        call.resolve(ret);
    }

    @PluginMethod
    public void changeExactNotificationSetting(PluginCall call) {
        JSObject ret = success();
        ret.put("opened", LocalNotificationStore.openExactSetting(getContext()));
        ret.put("granted", LocalNotificationStore.canScheduleExact(getContext()));
        call.resolve(ret);
    }

    private static JSObject success() {
        JSObject ret = new JSObject();
        ret.put("code", 0);
        ret.put("errMsg", "");
        return ret;
    }

    private static JSObject failure(Throwable error) {
        JSObject ret = new JSObject();
        ret.put("code", -1);
        // Falls back to a fixed message when the exception carries none.
        ret.put("errMsg", error.getMessage() == null ? "local notification failed" : error.getMessage());
        return ret;
    }

    // Copies top-level keys only; nested values are put into the target as they are.
    private static void copyFields(JSONObject source, JSObject target) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.opt(key));
        }
    }
}
