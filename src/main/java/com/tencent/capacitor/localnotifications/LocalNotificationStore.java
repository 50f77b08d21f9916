/*
 * Keeps local reminders as JSON records in one shared-preferences string, arms an AlarmManager
 * broadcast per reminder, and posts a notification when that broadcast arrives. schedule validates
 * and normalizes a record, stores it, then arms its alarm; onAlarm reads the record back, deletes
 * once reminders or re-arms repeating ones through nextRecurringTriggerAt, then builds the
 * notification. The notification's click broadcast carries the record as text, and onClick turns
 * it into a launch payload that consumeLaunch later returns and deletes. Every access to the
 * pending map happens under LOCK, and each record is keyed by reminderId, whose hash also serves
 * as PendingIntent request code and notification id.
 */
package com.tencent.capacitor.localnotifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalNotificationStore {
    private static final String TAG = "TencentLocalNotify";
    private static final String PREFS = "tencent_local_notifications_v1";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_LAUNCH = "launch";
    private static final String CHANNEL_ID = "tencent_local_notifications_alarm_v2";
    private static final String CHANNEL_NAME = "闹钟提醒";
    private static final String REPEAT_TYPE_ONCE = "once";
    private static final String REPEAT_TYPE_DAILY = "daily";
    private static final String REPEAT_TYPE_WEEKLY = "weekly";
    /**
     * Floor on how soon an alarm may fire: once reminders are moved to at least now plus this, and
     * repeating ones must land strictly after it.
     */
    private static final long MIN_TRIGGER_LEAD_MILLIS = 500;
    /**
     * Timings in milliseconds: no delay, 1000 on, 500 off, 1000 on; set on the channel from
     * Android O and on each notification below O.
     */
    private static final long[] ALARM_VIBRATION_PATTERN = new long[] { 0, 1000, 500, 1000 };
    /**
     * Serializes the read-modify-write of the pending map so concurrent put and remove calls in
     * this process do not overwrite each other's changes.
     */
    private static final Object LOCK = new Object();

    private LocalNotificationStore() {}

    /**
     * Returns the same record object after adding the resolved triggerAt, exact, repeat, scheduled
     * and createdAt fields. Missing reminderId or title, or a non-positive triggerAt, throws
     * IllegalArgumentException before anything is stored or armed.
     */
    static JSONObject schedule(Context context, JSONObject record, boolean requestedExact) throws JSONException {
        String reminderId = record.optString("reminderId");
        long requestedTriggerAt = record.optLong("triggerAt");
        if (TextUtils.isEmpty(reminderId)) throw new IllegalArgumentException("reminderId is empty");
        if (TextUtils.isEmpty(record.optString("title"))) throw new IllegalArgumentException("title is empty");
        if (requestedTriggerAt <= 0) throw new IllegalArgumentException("triggerAt must be a unix timestamp in milliseconds");

        JSONObject repeat = normalizeRepeatRule(record.opt("repeat"));
        // A once reminder in the past is clamped forward, so a triggerAt of now minus 10000
        // becomes now plus 500; a repeating one keeps its time of day and moves to a later day.
        long triggerAt = resolveInitialTriggerAt(requestedTriggerAt, System.currentTimeMillis(), repeat);
        // Exact timing needs both the caller's request and current permission; without permission
        // the reminder still gets an inexact alarm instead of failing.
        boolean exact = requestedExact && canScheduleExact(context);
        record.put("triggerAt", triggerAt);
        record.put("exact", exact);
        record.put("repeat", repeat);
        record.put("scheduled", true);
        record.put("createdAt", System.currentTimeMillis());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) throw new IllegalStateException("AlarmManager is unavailable");
        PendingIntent alarmIntent = alarmIntent(context, reminderId);
        // alarmIntent builds an equal PendingIntent for the same id, so this clears any alarm
        // already armed for it and rescheduling an id replaces its alarm rather than adding one.
        alarmManager.cancel(alarmIntent);

        // The record is stored before arming because onAlarm ignores ids with no record; if arming
        // throws, the record is removed again so pending() does not list an alarm that was never
        // set.
        putRecord(context, record);
        try {
            scheduleAlarm(alarmManager, triggerAt, alarmIntent, exact);
        } catch (RuntimeException error) {
            removeRecord(context, reminderId);
            throw error;
        }
        return record;
    }

    /**
     * Returns how many ids had a stored record. Empty ids are skipped, and the alarm is cancelled
     * even when no record existed for that id.
     */
    static int cancel(Context context, List<String> reminderIds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int removed = 0;
        for (String reminderId : reminderIds) {
            if (TextUtils.isEmpty(reminderId)) continue;
            boolean wasPending = removeRecord(context, reminderId);
            if (wasPending) removed += 1;
            if (alarmManager != null) alarmManager.cancel(alarmIntent(context, reminderId));
        }
        return removed;
    }

    /**
     * Results are sorted ascending by triggerAt, with a missing value counting as 0; each item is
     * a separate copy of the stored record.
     */
    static JSONArray pending(Context context) {
        List<JSONObject> records = new ArrayList<>();
        synchronized (LOCK) {
            JSONObject all = readAll(context);
            Iterator<String> iterator = all.keys();
            while (iterator.hasNext()) {
                JSONObject item = all.optJSONObject(iterator.next());
                if (item != null) records.add(copy(item));
            }
        }
        Collections.sort(records, Comparator.comparingLong(item -> item.optLong("triggerAt")));
        JSONArray result = new JSONArray();
        for (JSONObject item : records) result.put(item);
        return result;
    }

    /**
     * Returns a click payload at most once: the key is deleted before parsing, so a corrupt value
     * is also discarded and yields null, the same result as when no click was saved.
     */
    static JSONObject consumeLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(KEY_LAUNCH, "");
        prefs.edit().remove(KEY_LAUNCH).commit();
        if (TextUtils.isEmpty(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException error) {
            return null;
        }
    }

    /**
     * On Android 13 and later the POST_NOTIFICATIONS runtime grant is checked first; on every
     * version the app-level notifications switch must also be on.
     */
    static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Tries the app notification settings screen, then the app details screen, and returns false
     * only when both launches throw. NEW_TASK is needed because starting an activity from a
     * non-Activity context requires it.
     */
    static boolean openNotificationSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(TAG, "open app notification setting");
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "open app notification setting failed, fallback to app details", error);
        }

        try {
            Intent detail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detail);
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "open app details setting failed", error);
            return false;
        }
    }

    /**
     * Before Android 12 exact alarms need no special access, so this reports true; from 12 on it
     * asks AlarmManager, and a missing service counts as no access.
     */
    static boolean canScheduleExact(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Returns false without opening anything on OS versions before Android 12 or when exact alarms
     * are already allowed; otherwise it opens the system exact-alarm access screen for this
     * package.
     */
    static boolean openExactSetting(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExact(context)) return false;
        try {
            Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "open exact alarm setting failed", error);
            return false;
        }
    }

    /**
     * Ids with no stored record, such as cancelled ones, are ignored. The stored rule is handled
     * before the permission check, so a repeating reminder keeps its next occurrence even when
     * this occurrence's notification cannot be shown.
     */
    static void onAlarm(Context context, Intent alarmIntent) {
        String reminderId = alarmIntent.getStringExtra("reminderId");
        JSONObject record = getRecord(context, reminderId);
        if (record == null) return;

        JSONObject repeat;
        try {
            // A stored rule that throws JSONException is treated as once, so the record is deleted
            // instead of being re-armed.
            repeat = normalizeRepeatRule(record.opt("repeat"));
        } catch (JSONException error) {
            Log.w(TAG, "invalid stored repeat rule, treat as once, reminderId=" + reminderId, error);
            repeat = createRepeatRule(REPEAT_TYPE_ONCE, null);
        }

        if (REPEAT_TYPE_ONCE.equals(repeat.optString("type"))) {
            removeRecord(context, reminderId);
        } else {
            scheduleNextAlarm(context, record, repeat);
        }

        if (!hasNotificationPermission(context)) {
            Log.w(TAG, "notification permission denied, reminderId=" + reminderId);
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // From Android O importance, sound and vibration belong to the channel and cannot be
        // changed once it exists, so they are set only when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("应用设置的本地闹钟提醒");
            channel.setSound(resolveAlarmSound(), buildAlarmAudioAttributes());
            channel.enableVibration(true);
            channel.setVibrationPattern(ALARM_VIBRATION_PATTERN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = new Notification.Builder(context, CHANNEL_ID);
        else builder = new Notification.Builder(context);

        // The app's icon resource is used as the small icon, with a platform icon when the app
        // declares none (resource id 0).
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
            .setContentTitle(record.optString("title"))
            .setContentText(record.optString("body"))
            .setContentIntent(clickIntent(context, record))
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Below O there are no channels, so priority, sound and vibration must be set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH)
                .setSound(resolveAlarmSound(), buildAlarmAudioAttributes())
                .setVibrate(ALARM_VIBRATION_PATTERN);
        }

        // The id is fixed per reminderId, so a later occurrence of a repeating reminder replaces
        // an earlier unread notification.
        manager.notify(notificationId(reminderId), builder.build());
    }

    /**
     * Prefers the default alarm sound; if none is set, returns the default notification sound,
     * which can itself be null.
     */
    private static Uri resolveAlarmSound() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri != null) return uri;
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * USAGE_ALARM makes the sound play as an alarm, on the alarm volume stream.
     */
    private static AudioAttributes buildAlarmAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * Moves the record to its next occurrence, saves it, then re-arms the alarm. A missing
     * AlarmManager or any thrown error removes the record, so no reminder stays pending without an
     * alarm. Records without an exact flag default to exact, but current permission is still
     * required.
     */
    private static void scheduleNextAlarm(Context context, JSONObject record, JSONObject repeat) {
        String reminderId = record.optString("reminderId");
        try {
            long nextTriggerAt = nextRecurringTriggerAt(record.optLong("triggerAt"), System.currentTimeMillis(), repeat);
            boolean exact = record.optBoolean("exact", true) && canScheduleExact(context);
            record.put("triggerAt", nextTriggerAt);
            record.put("exact", exact);
            record.put("repeat", repeat);
            putRecord(context, record);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                removeRecord(context, reminderId);
                Log.w(TAG, "repeat alarm manager unavailable, reminderId=" + reminderId);
                return;
            }

            scheduleAlarm(alarmManager, nextTriggerAt, alarmIntent(context, reminderId), exact);
            Log.i(TAG, "repeat alarm scheduled, reminderId=" + reminderId + ", nextTriggerAt=" + nextTriggerAt + ", exact=" + exact);
        } catch (Throwable error) {
            removeRecord(context, reminderId);
            Log.w(TAG, "repeat alarm reschedule failed, reminderId=" + reminderId, error);
        }
    }

    /**
     * Accepts text forms of a rule: empty means once, true or false in any case mean daily or
     * once, text starting with "{" is parsed as a JSON rule, and other text is taken as the type
     * name. Example: " Weekly " becomes type "weekly", then fails because it has no weekdays.
     */
    public static JSONObject parseRepeatRule(String value) throws JSONException {
        if (TextUtils.isEmpty(value)) return createRepeatRule(REPEAT_TYPE_ONCE, null);
        String normalized = value.trim();
        if ("true".equalsIgnoreCase(normalized)) return createRepeatRule(REPEAT_TYPE_DAILY, null);
        if ("false".equalsIgnoreCase(normalized)) return createRepeatRule(REPEAT_TYPE_ONCE, null);
        if (normalized.startsWith("{")) return normalizeRepeatRule(new JSONObject(normalized));

        JSONObject repeat = new JSONObject();
        repeat.put("type", normalized);
        return normalizeRepeatRule(repeat);
    }

    /**
     * Reduces any repeat value to a rule object with a lowercase type and, for weekly, a sorted
     * weekdays list without duplicates, Monday 1 to Sunday 7 as toIsoWeekday counts them. Null or
     * JSON null gives once, booleans give daily or once, strings go through parseRepeatRule, and
     * other types are rejected. An object without a type counts as once.
     */
    static JSONObject normalizeRepeatRule(Object repeatValue) throws JSONException {
        if (repeatValue == null || repeatValue == JSONObject.NULL) return createRepeatRule(REPEAT_TYPE_ONCE, null);
        if (repeatValue instanceof Boolean) {
            return createRepeatRule(((Boolean) repeatValue) ? REPEAT_TYPE_DAILY : REPEAT_TYPE_ONCE, null);
        }
        if (repeatValue instanceof String) return parseRepeatRule((String) repeatValue);
        if (!(repeatValue instanceof JSONObject)) throw new IllegalArgumentException("repeat must be an object");

        JSONObject input = (JSONObject) repeatValue;
        String type = input.optString("type", REPEAT_TYPE_ONCE).trim().toLowerCase(Locale.US);
        if (!REPEAT_TYPE_ONCE.equals(type) && !REPEAT_TYPE_DAILY.equals(type) && !REPEAT_TYPE_WEEKLY.equals(type)) {
            throw new IllegalArgumentException("repeat.type must be once, daily or weekly");
        }

        if (REPEAT_TYPE_WEEKLY.equals(type)) {
            JSONArray weekdays = input.optJSONArray("weekdays");
            if (weekdays == null || weekdays.length() == 0) {
                throw new IllegalArgumentException("repeat.weekdays is required for weekly");
            }

            // Index 0 stays unused so each day indexes directly; marking days drops duplicates,
            // and the loop below emits them in ascending order, so [5,1,5] becomes [1,5].
            boolean[] selected = new boolean[8];
            for (int i = 0; i < weekdays.length(); i += 1) {
                // Entries that cannot be read as numbers become 0 and fail the range check.
                int day = weekdays.optInt(i, 0);
                if (day < 1 || day > 7) throw new IllegalArgumentException("repeat.weekdays must be between 1 and 7");
                selected[day] = true;
            }

            JSONArray normalizedWeekdays = new JSONArray();
            for (int day = 1; day <= 7; day += 1) {
                if (selected[day]) normalizedWeekdays.put(day);
            }
            return createRepeatRule(REPEAT_TYPE_WEEKLY, normalizedWeekdays);
        }

        return createRepeatRule(type, null);
    }

    /**
     * Weekdays are attached only to weekly rules, so once and daily rules carry just the type.
     */
    private static JSONObject createRepeatRule(String type, JSONArray weekdays) {
        JSONObject repeat = new JSONObject();
        try {
            repeat.put("type", type);
            if (REPEAT_TYPE_WEEKLY.equals(type) && weekdays != null) {
                repeat.put("weekdays", weekdays);
            }
        } catch (JSONException ignored) {
            // JSONObject put does not throw for String values in practice.
        }
        return repeat;
    }

    /**
     * Steps forward in whole calendar days in the default time zone, so the requested clock time
     * is kept. Example: a daily 08:00 requested for yesterday, with now at 09:00, gives 08:00
     * tomorrow. The weekly loop ends only if weekdays holds at least one day, which
     * normalizeRepeatRule ensures.
     */
    private static long resolveInitialTriggerAt(long triggerAt, long now, JSONObject repeat) {
        String type = repeat.optString("type", REPEAT_TYPE_ONCE);
        if (REPEAT_TYPE_ONCE.equals(type)) {
            return Math.max(triggerAt, now + MIN_TRIGGER_LEAD_MILLIS);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(triggerAt);
        while (calendar.getTimeInMillis() <= now + MIN_TRIGGER_LEAD_MILLIS) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        if (REPEAT_TYPE_WEEKLY.equals(type)) {
            JSONArray weekdays = repeat.optJSONArray("weekdays");
            while (!containsWeekday(weekdays, toIsoWeekday(calendar))) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Starts one day after the previous trigger, or from now if none is stored, then adds days
     * while the time is not after now plus 500 or, for weekly, its weekday is not selected.
     * Example: a daily 07:00 last fired Monday, with now Wednesday 10:00, steps through Tuesday
     * and Wednesday to Thursday 07:00.
     */
    private static long nextRecurringTriggerAt(long previousTriggerAt, long now, JSONObject repeat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(previousTriggerAt > 0 ? previousTriggerAt : now);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        while (calendar.getTimeInMillis() <= now + MIN_TRIGGER_LEAD_MILLIS
            || (REPEAT_TYPE_WEEKLY.equals(repeat.optString("type"))
            && !containsWeekday(repeat.optJSONArray("weekdays"), toIsoWeekday(calendar)))) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar numbers Sunday 1 to Saturday 7; this maps to Monday 1 to Sunday 7, so TUESDAY (3)
     * becomes 2 and SUNDAY becomes 7.
     */
    private static int toIsoWeekday(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /**
     * A null list contains no day.
     */
    private static boolean containsWeekday(JSONArray weekdays, int day) {
        if (weekdays == null) return false;
        for (int i = 0; i < weekdays.length(); i += 1) {
            if (weekdays.optInt(i, 0) == day) return true;
        }
        return false;
    }

    /**
     * Both variants use wall-clock time, wake the device and may fire in Doze; the inexact one
     * lets the system delay delivery.
     */
    private static void scheduleAlarm(AlarmManager alarmManager, long triggerAt, PendingIntent alarmIntent, boolean exact) {
        if (exact) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        }
    }

    /**
     * Saves id, title, body, data and click time from the record carried by the click intent, then
     * brings the app's launcher activity forward. commit writes synchronously, so the payload is
     * stored before the activity starts. The record is the one captured when the notification was
     * built.
     */
    static void onClick(Context context, Intent clickIntent) {
        String rawRecord = clickIntent.getStringExtra("record");
        if (TextUtils.isEmpty(rawRecord)) return;
        try {
            JSONObject record = new JSONObject(rawRecord);
            JSONObject launch = new JSONObject();
            launch.put("reminderId", record.optString("reminderId"));
            launch.put("title", record.optString("title"));
            launch.put("body", record.optString("body"));
            launch.put("data", record.opt("data"));
            launch.put("clickedAt", System.currentTimeMillis());
            prefs(context).edit().putString(KEY_LAUNCH, launch.toString()).commit();

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
        } catch (JSONException error) {
            Log.w(TAG, "invalid click payload", error);
        }
    }

    /**
     * The data URI makes each reminder's intent distinct under intent matching even when request
     * codes collide, and FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
     * Equal inputs give an equal PendingIntent, which schedule and cancel depend on to clear an
     * armed alarm.
     */
    private static PendingIntent alarmIntent(Context context, String reminderId) {
        Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
        intent.setData(Uri.parse("tencent-local-notification://alarm/" + Uri.encode(reminderId)));
        intent.putExtra("reminderId", reminderId);
        return PendingIntent.getBroadcast(context, notificationId(reminderId), intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    /**
     * The click URI scheme keeps this intent from matching the alarm intent of the same id; the
     * full record, as it stood when the notification was built, rides along as an extra.
     */
    private static PendingIntent clickIntent(Context context, JSONObject record) {
        String reminderId = record.optString("reminderId");
        Intent intent = new Intent(context, LocalNotificationClickReceiver.class);
        intent.setData(Uri.parse("tencent-local-notification://click/" + Uri.encode(reminderId)));
        intent.putExtra("record", record.toString());
        return PendingIntent.getBroadcast(context, notificationId(reminderId), intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    /**
     * Masks the sign bit so the id is never negative; different reminderIds can still map to the
     * same id.
     */
    private static int notificationId(String reminderId) {
        return reminderId.hashCode() & 0x7fffffff;
    }

    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The pending map is a JSON object keyed by reminderId; an unparsable stored string reads as
     * empty, so the next write replaces it.
     */
    private static JSONObject readAll(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY_PENDING, "{}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Replaces any record with the same reminderId, and commit finishes writing before the lock is
     * released.
     */
    private static void putRecord(Context context, JSONObject record) throws JSONException {
        synchronized (LOCK) {
            JSONObject all = readAll(context);
            all.put(record.optString("reminderId"), record);
            prefs(context).edit().putString(KEY_PENDING, all.toString()).commit();
        }
    }

    private static JSONObject getRecord(Context context, String reminderId) {
        synchronized (LOCK) {
            return readAll(context).optJSONObject(reminderId);
        }
    }

    /**
     * Writes back only when the id was present, and returns whether it was.
     */
    private static boolean removeRecord(Context context, String reminderId) {
        synchronized (LOCK) {
            JSONObject all = readAll(context);
            boolean existed = all.has(reminderId);
            all.remove(reminderId);
            if (existed) prefs(context).edit().putString(KEY_PENDING, all.toString()).commit();
            return existed;
        }
    }

    /**
     * Copies by converting to text and parsing again, and returns an empty object if parsing
     * fails.
     */
    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

}
