/*
 * Drives each bridge method of the local-notification plug-in through a running MainActivity,
 * using Robolectric shadows in place of the system alarm, notification and permission services.
 * Each test starts a fresh BridgeHarness, schedules reminders through the bridge, and then
 * inspects the alarms the shadow alarm manager captured, the notifications it posted and the
 * activities it started. Alarms are fired by sending their PendingIntent and idling the main
 * looper. Most tests grant POST_NOTIFICATIONS first, so that scheduling answers at once instead of
 * waiting on a permission prompt.
 */
package com.tencent.capacitor.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the plug-in, called through the bridge of a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TencentLocalNotificationsPluginTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000), used to offset trigger times; for example, a
     * daily reminder is expected to re-arm at triggerAt + 24 * HOUR.
     */
    private static final long HOUR = 3_600_000L;
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Records every alarm the app sets through its AlarmManager; alarmAt and the size checks read
     * it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    private BridgeHarness bridge;

    @Before
    public void startApp() {
        // The exact-alarm flag is static on the shadow, and
        // changeExactOpensTheExactAlarmScreenWhileItIsDenied turns it off, so it is set before
        // each test and before the harness starts the activity.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bridge = new BridgeHarness();
    }

    private void grantNotifications() {
        // Without this grant, scheduleLocalNotification asks for the permission and withholds its
        // answer until the request is answered, as
        // scheduleAsksForTheNotificationPermissionAndFinishesOnceAnswered shows.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * putOpt leaves out the repeat key when repeat is null, which the plug-in answers as a "once"
     * reminder; a Boolean, a String or a JSONObject is passed through as given.
     */
    private JSONObject schedule(String reminderId, long triggerAt, Object repeat) throws Exception {
        return bridge.call("scheduleLocalNotification", new JSONObject()
                .put("reminderId", reminderId).put("title", "Title " + reminderId).put("body", "Body")
                .put("triggerAt", triggerAt).put("data", new JSONObject().put("page", "home"))
                .putOpt("repeat", repeat));
    }

    /**
     * Looks an alarm up by its exact trigger time and throws if none matches, so a bare call also
     * serves as an assertion that the alarm exists.
     */
    private ScheduledAlarm alarmAt(long triggerAt) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime == triggerAt) return alarm;
        }
        throw new AssertionError("no alarm at " + triggerAt);
    }

    /**
     * Sending the alarm's PendingIntent only queues its broadcast on the main looper; idling the
     * looper delivers it before the test checks the result.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing repeat becomes "once", true becomes "daily", and the type "Weekly" with weekdays
     * [7,1,7] comes back lowercase as [1,7], sorted with the duplicate removed. Each of the three
     * reminders arms its own RTC_WAKEUP alarm.
     */
    @Test
    public void scheduleStoresOnceDailyAndWeeklyRemindersAndArmsTheirAlarms() throws Exception {
        grantNotifications();
        long triggerAt = System.currentTimeMillis() + HOUR;
        JSONObject once = schedule("once", triggerAt, null);
        assertEquals(0, once.getInt("code"));
        assertEquals("once", once.getJSONObject("repeat").getString("type"));
        assertEquals(triggerAt, once.getLong("triggerAt"));
        assertTrue(once.getBoolean("exact"));
        assertTrue(once.getBoolean("notificationPermissionGranted"));
        assertEquals("daily", schedule("daily", triggerAt, true).getJSONObject("repeat").getString("type"));
        JSONObject weekly = schedule("weekly", triggerAt, new JSONObject().put("type", "Weekly").put("weekdays", new JSONArray("[7,1,7]")));
        assertEquals("[1,7]", weekly.getJSONObject("repeat").getJSONArray("weekdays").toString());
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarmAt(triggerAt).type);
    }

    /**
     * Each bad argument gets code -1 and its own errMsg: a missing reminderId or title, a
     * triggerAt of 0, a weekly repeat given as a bare string with no weekdays, and a weekday of 8.
     * None of these stores a reminder or arms an alarm.
     */
    @Test
    public void scheduleAnswersBadArgumentsWithAnErrorAndStoresNothing() throws Exception {
        grantNotifications();
        long triggerAt = System.currentTimeMillis() + HOUR;
        JSONObject noId = bridge.call("scheduleLocalNotification", new JSONObject().put("title", "t").put("triggerAt", triggerAt));
        assertEquals(-1, noId.getInt("code"));
        assertEquals("reminderId is empty", noId.getString("errMsg"));
        JSONObject noTitle = bridge.call("scheduleLocalNotification", new JSONObject().put("reminderId", "a").put("triggerAt", triggerAt));
        assertEquals("title is empty", noTitle.getString("errMsg"));
        assertEquals("triggerAt must be a unix timestamp in milliseconds", schedule("a", 0, null).getString("errMsg"));
        assertEquals("repeat.weekdays is required for weekly", schedule("a", triggerAt, "weekly").getString("errMsg"));
        assertEquals("repeat.weekdays must be between 1 and 7", schedule("a", triggerAt, new JSONObject().put("type", "weekly").put("weekdays", new JSONArray("[8]"))).getString("errMsg"));
        assertEquals(0, bridge.call("getPendingLocalNotifications", new JSONObject()).getJSONArray("notifications").length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelCountsStoredRemindersAndRemovesTheirAlarms() throws Exception {
        grantNotifications();
        long triggerAt = System.currentTimeMillis() + HOUR;
        schedule("a", triggerAt, null);
        schedule("b", triggerAt + HOUR, null);
        // The empty id and the unknown id are skipped, so canceledCount is 1, for "a" only, and
        // b's alarm, one hour later, is the one that stays armed.
        JSONObject result = bridge.call("cancelLocalNotifications", new JSONObject().put("reminderIds", new JSONArray("[\"a\",\"\",\"missing\"]")));
        assertEquals(0, result.getInt("code"));
        assertEquals(1, result.getInt("canceledCount"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarmAt(triggerAt + HOUR);
    }

    /**
     * The list is sorted by trigger time. A reminder scheduled an hour in the past is still
     * stored, but its triggerAt is moved to now or later, which puts it first, ahead of "early"
     * and "late".
     */
    @Test
    public void pendingListsStoredRemindersByTriggerTime() throws Exception {
        grantNotifications();
        long now = System.currentTimeMillis();
        schedule("late", now + 2 * HOUR, null);
        schedule("early", now + HOUR, null);
        schedule("past", now - HOUR, null);
        JSONArray pending = bridge.call("getPendingLocalNotifications", new JSONObject()).getJSONArray("notifications");
        assertEquals(3, pending.length());
        assertEquals("past", pending.getJSONObject(0).getString("reminderId"));
        assertTrue(pending.getJSONObject(0).getLong("triggerAt") >= now);
        assertEquals("early", pending.getJSONObject(1).getString("reminderId"));
        assertEquals("late", pending.getJSONObject(2).getString("reminderId"));
    }

    /**
     * Firing the daily alarm posts one notification on the plug-in's channel with the stored title
     * and re-arms the reminder a day later. Firing the one-time alarm removes it, so only the
     * daily reminder is still pending, at its new trigger time.
     */
    @Test
    public void alarmPostsTheNotificationAndRearmsRepeatingOrRemovesOnceReminders() throws Exception {
        grantNotifications();
        long triggerAt = System.currentTimeMillis() + HOUR;
        schedule("daily", triggerAt, "daily");
        schedule("once", triggerAt + HOUR, null);

        fire(alarmAt(triggerAt));
        List<Notification> posted = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("tencent_local_notifications_alarm_v2", posted.get(0).getChannelId());
        assertEquals("Title daily", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        alarmAt(triggerAt + 24 * HOUR);

        fire(alarmAt(triggerAt + HOUR));
        JSONArray pending = bridge.call("getPendingLocalNotifications", new JSONObject()).getJSONArray("notifications");
        assertEquals(1, pending.length());
        assertEquals(triggerAt + 24 * HOUR, pending.getJSONObject(0).getLong("triggerAt"));
    }

    /**
     * Tapping the posted notification starts MainActivity and saves the reminder's id and data as
     * a pending launch. The first consumeLocalNotificationLaunch returns that launch, and the
     * second returns null because the first call used it up.
     */
    @Test
    public void clickSavesTheLaunchStartsTheAppAndConsumeReturnsItOnce() throws Exception {
        grantNotifications();
        long triggerAt = System.currentTimeMillis() + HOUR;
        schedule("a", triggerAt, null);
        fire(alarmAt(triggerAt));
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        JSONObject launch = bridge.call("consumeLocalNotificationLaunch", new JSONObject()).getJSONObject("launch");
        assertEquals("a", launch.getString("reminderId"));
        assertEquals("home", launch.getJSONObject("data").getString("page"));
        assertTrue(bridge.call("consumeLocalNotificationLaunch", new JSONObject()).isNull("launch"));
    }

    @Test
    public void checkExactReportsGrantedAndSupported() throws Exception {
        JSONObject result = bridge.call("checkExactNotificationSetting", new JSONObject());
        assertEquals(0, result.getInt("code"));
        assertTrue(result.getBoolean("granted"));
        assertTrue(result.getBoolean("supported"));
    }

    /**
     * While exact alarms are denied, the call opens the exact-alarm request screen for this
     * package ("package:" plus the package name) and reports opened true with granted false. A
     * reminder scheduled in that state is answered with exact false. Once exact alarms are allowed
     * again, the same call opens nothing.
     */
    @Test
    public void changeExactOpensTheExactAlarmScreenWhileItIsDenied() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject result = bridge.call("changeExactNotificationSetting", new JSONObject());
        assertTrue(result.getBoolean("opened"));
        assertFalse(result.getBoolean("granted"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", started.getAction());
        assertEquals("package:" + application.getPackageName(), started.getDataString());
        grantNotifications();
        assertFalse(schedule("a", System.currentTimeMillis() + HOUR, null).getBoolean("exact"));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertFalse(bridge.call("changeExactNotificationSetting", new JSONObject()).getBoolean("opened"));
    }

    @Test
    public void scheduleAsksForTheNotificationPermissionAndFinishesOnceAnswered() throws Exception {
        // post returns at once with the callback id, since the plug-in holds its answer until the
        // permission request is answered.
        String callbackId = bridge.post("scheduleLocalNotification", new JSONObject()
                .put("reminderId", "a").put("title", "t").put("triggerAt", System.currentTimeMillis() + HOUR));
        ShadowActivity.PermissionsRequest request = BridgeHarness.await("permission request", () -> shadowOf(bridge.activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Grants the permission on the shadow application before delivering the result, so the
        // app's permission state agrees with the granted result passed on the next line.
        grantNotifications();
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        JSONObject result = bridge.answer(callbackId);
        assertEquals(0, result.getInt("code"));
        assertTrue(result.getBoolean("notificationPermissionGranted"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * SDK_INT is forced to S_V2 (API 32), so POST_NOTIFICATIONS is not a runtime permission there.
     * With notifications disabled, the schedule call still succeeds, with
     * notificationPermissionGranted false, and afterwards a dialog is shown whose positive button
     * opens the app's notification settings.
     */
    @Test
    public void belowAndroid13WithNotificationsOffScheduleOffersTheSettings() throws Exception {
        shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            JSONObject result = schedule("a", System.currentTimeMillis() + HOUR, null);
            assertEquals(0, result.getInt("code"));
            assertFalse(result.getBoolean("notificationPermissionGranted"));
            // The plug-in's thread posts the dialog after the answer.
            AlertDialog dialog = BridgeHarness.await("dialog", () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the real SDK level even if an assertion fails, because the field is static
            // and later tests would otherwise run at API 32.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The settings intent is checked after the finally block; it carries the package name in
        // EXTRA_APP_PACKAGE rather than in a data URI.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(application.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
