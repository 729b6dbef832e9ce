/*
 * Gives JS two commands: one reports the calendar permission or requests it, and the other starts
 * a snapshot sync once that permission is granted. The sync command parses the payload and hands
 * it, with the invoke, to SyncSnapshotContinuation, launched on an IO-dispatched coroutine scope.
 * applySnapshot does the provider work. It finds or creates one local calendar, reads that
 * calendar's live events and matches them to the snapshot by deep link. It then inserts, updates
 * or deletes rows until the calendar matches the snapshot. buildMirroredEvent and parseTimestamp
 * turn raw task arguments into validated MirroredEvent values, and buildEventValues builds the
 * column set used for both inserts and updates.
 */
package com.mivarel.picktime.calendarmirror;

import errors.IllegalPermissionStateException;

import calendarsync.CalendarEventRecord;
import calendarsync.MirroredEvent;
import calendarsync.PermissionStateMappings;
import calendarsync.SyncSnapshotContinuation;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Tauri mobile plugin that mirrors PickTime tasks into a dedicated Android calendar.
 *
 * contract: provide a narrow permission wrapper plus a single-calendar snapshot sync instead of
 * exposing generic CalendarProvider access to JS.
 *
 * non-responsibilities: does not read other calendars' events or modify events outside the
 * PickTime Tasks calendar.
 *
 * invariants: mirrored events live only inside the dedicated PickTime Tasks calendar and are
 * synced one way from the supplied snapshot.
 *
 * gotchas: events in the managed calendar without a task deep link, or sharing a deep link with
 * an earlier event, are removed during sync.
 */
@TauriPlugin(
    permissions = {
        @Permission(
            strings = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"},
            alias = "calendar")
    })
public final class CalendarMirrorPlugin extends Plugin {
  // Supplies the content resolver in applySnapshot and the package name written into every event.
  public final Activity activity;
  // Background scope used by syncSnapshot, so the provider queries and writes in a sync do not run
  // on the thread that received the command.
  public final CoroutineScope scope;

  /** @param activity Android activity that provides the content resolver */
  public CalendarMirrorPlugin(Activity activity) {
    super(activity);
    this.activity = activity;
    scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
  }

  /**
   * Resolves with the calendar permission status, requesting the permission first when it is not
   * granted.
   */
  @Command
  public final void requestCalendarPermission(Invoke invoke) {
    // "calendar" is the alias declared in the plugin annotation; it covers both the read and write
    // calendar permissions.
    PermissionState permissionState = getPermissionStates().get("calendar");
    if (permissionState == PermissionState.GRANTED) {
      invoke.resolve(buildPermissionStatus());
    } else {
      // Tauri holds the invoke and calls the method with this exact name once the user answers, so
      // renaming onCalendarPermissionResult breaks the flow.
      requestPermissionForAliases(new String[] {"calendar"}, invoke, "onCalendarPermissionResult");
    }
  }

  /** Completes the asynchronous permission handshake with the queued invoke. */
  @PermissionCallback
  public final void onCalendarPermissionResult(Invoke invoke) {
    // Resolves with whatever state resulted, denied included, so JS reads the outcome from the
    // status field rather than from a rejection.
    invoke.resolve(buildPermissionStatus());
  }

  /**
   * Rejects when calendar access is missing, otherwise launches the snapshot sync on the plugin's
   * coroutine scope.
   */
  @Command
  public final void syncSnapshot(Invoke invoke) {
    PermissionState permissionState = getPermissionStates().get("calendar");
    if (permissionState != PermissionState.GRANTED) {
      // The "denied" code lets JS tell a missing permission apart from a failed sync.
      invoke.reject("Calendar access has not been granted", "denied", null);
      return;
    }
    SyncSnapshotArgs args =
        invoke.parseArgs(SyncSnapshotArgs.class);
    // The method returns without resolving; the invoke travels with the continuation, and the
    // result is delivered from the launched coroutine.
    SyncSnapshotContinuation continuation =
        new SyncSnapshotContinuation(args, this, invoke);
    BuildersKt.launch(
        scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, continuation);
  }

  /**
   * Ensures the managed PickTime calendar exists, reconciles its events with the supplied mirrored
   * events and returns the aggregate sync counts.
   */
  public static final JSObject applySnapshot(
      CalendarMirrorPlugin plugin, ArrayList<MirroredEvent> mirroredEvents)
      throws IOException {
    // Static and given the plugin explicitly, so the continuation can call it off the main thread
    // with this instance.
    ContentResolver contentResolver = plugin.activity.getContentResolver();
    Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI;
    Long existingCalendarId = null;
    // The calendar is identified by display name, account name and account type together; if
    // several rows match, only the first is used.
    try (Cursor cursor =
        contentResolver.query(
            calendarsUri,
            new String[] {"_id"},
            "calendar_displayName=? AND account_name=? AND account_type=?",
            new String[] {"PickTime Tasks", "PickTime", "LOCAL"},
            null)) {
      if (cursor != null && cursor.moveToFirst()) {
        existingCalendarId = cursor.getLong(0);
      }
    }
    long calendarId;
    // A null boxed id means the lookup found no managed calendar, or the query returned no cursor.
    if (existingCalendarId != null) {
      calendarId = existingCalendarId;
    } else {
      ContentValues calendarValues = new ContentValues();
      calendarValues.put("account_name", "PickTime");
      calendarValues.put("account_type", "LOCAL");
      calendarValues.put("name", "picktime-tasks");
      calendarValues.put("calendar_displayName", "PickTime Tasks");
      calendarValues.put("calendar_color", -14328036);
      calendarValues.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
      calendarValues.put("ownerAccount", "PickTime");
      calendarValues.put("visible", 1);
      calendarValues.put("sync_events", 1);
      calendarValues.put("calendar_timezone", TimeZone.getDefault().getID());
      // local calendars can only be created as a sync adapter for their account
      Uri createdCalendar =
          contentResolver.insert(
              calendarsUri
                  .buildUpon()
                  .appendQueryParameter("caller_is_syncadapter", "true")
                  .appendQueryParameter("account_name", "PickTime")
                  .appendQueryParameter("account_type", "LOCAL")
                  .build(),
              calendarValues);
      // Throwing here aborts the sync before any event rows are touched.
      if (createdCalendar == null) {
        throw new IllegalStateException("Failed to create PickTime managed calendar");
      }
      // The new calendar's id is the trailing numeric segment of the URI returned by the insert.
      calendarId = ContentUris.parseId(createdCalendar);
    }

    LinkedHashMap<String, CalendarEventRecord> eventsByDeepLink = new LinkedHashMap<>();
    ArrayList<CalendarEventRecord> staleEvents = new ArrayList<>();
    ArrayList<CalendarEventRecord> existingEvents = new ArrayList<>();
    // Rows flagged deleted are left out, so events already awaiting removal are neither matched
    // nor deleted again.
    try (Cursor cursor =
        contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            new String[] {"_id", "title", "description", "dtstart", "dtend", "customAppUri"},
            "calendar_id=? AND (deleted=0 OR deleted IS NULL)",
            new String[] {String.valueOf(calendarId)},
            null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          long eventId = cursor.getLong(0);
          String title = cursor.getString(1);
          String description = cursor.getString(2);
          long startAt = cursor.getLong(3);
          long endAt = cursor.getLong(4);
          String deepLink = cursor.getString(5);
          existingEvents.add(
              new CalendarEventRecord(
                  eventId,
                  deepLink,
                  title == null ? "" : title,
                  description == null ? "" : description,
                  startAt,
                  endAt));
        }
      }
    }

    // the first event per task deep link is kept, duplicates and foreign events are removed
    for (CalendarEventRecord record : existingEvents) {
      String deepLink = record.deepLink;
      // Example: two rows share one task link, so the first is kept in the map and the second
      // becomes stale. A row with a null, blank or other-scheme link is stale as well.
      if (deepLink != null && !StringsKt.isBlank(deepLink) && deepLink.startsWith("picktime://task/")) {
        if (eventsByDeepLink.putIfAbsent(deepLink, record) != null) {
          staleEvents.add(record);
        }
        continue;
      }
      staleEvents.add(record);
    }

    int createdCount = 0;
    int updatedCount = 0;
    for (MirroredEvent mirrored : mirroredEvents) {
      // Removing the match means a second snapshot event with the same deep link finds nothing and
      // is inserted as a new row.
      CalendarEventRecord existing = eventsByDeepLink.remove(mirrored.deepLink);
      if (existing == null) {
        if (contentResolver.insert(
                CalendarContract.Events.CONTENT_URI, plugin.buildEventValues(calendarId, mirrored))
            == null) {
          throw new IllegalStateException("Failed to create PickTime mirrored event");
        }
        createdCount++;
        continue;
      }
      // Only rows that differ are rewritten; the times are compared as epoch milliseconds, so any
      // difference at all triggers an update.
      if (!existing.title.equals(mirrored.title)
          || !existing.description.equals(mirrored.notes)
          || existing.startAt != mirrored.startAt
          || existing.endAt != mirrored.endAt
          || !Objects.equals(existing.deepLink, mirrored.deepLink)) {
        // An update that touches zero rows throws. Inserts and updates already made earlier in
        // this loop are not undone by this method.
        if (contentResolver.update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existing.id),
                plugin.buildEventValues(calendarId, mirrored),
                null,
                null)
            <= 0) {
          throw new IllegalStateException("Failed to update PickTime mirrored event");
        }
        updatedCount++;
      }
    }

    // events left in the map have no counterpart in the snapshot
    staleEvents.addAll(eventsByDeepLink.values());
    // The delete result is not checked, so removedCount counts every stale row whether or not the
    // delete took effect.
    for (CalendarEventRecord stale : staleEvents) {
      contentResolver.delete(
          ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, stale.id), null, null);
    }
    JSObject result = new JSObject();
    // The id is sent as a string rather than as a number.
    result.put("calendarId", String.valueOf(calendarId));
    result.put("calendarTitle", "PickTime Tasks");
    result.put("createdCount", createdCount);
    result.put("updatedCount", updatedCount);
    // This count includes rows with foreign links, duplicate links and rows that had no match in
    // the snapshot.
    result.put("removedCount", staleEvents.size());
    // This is the size of the snapshot, so unchanged events appear only here and not in the
    // created or updated counts.
    result.put("mirroredCount", mirroredEvents.size());
    return result;
  }

  public final JSObject buildPermissionStatus() {
    JSObject permissionStatus = new JSObject();
    PermissionState permissionState = getPermissionStates().get("calendar");
    // A missing state maps to -1, which reports "default". Otherwise the enum ordinal is looked up
    // in the switch table: 1 gives granted, 2 gives denied, 3 and 4 give default, and any other
    // value throws.
    int mapping =
        permissionState == null
            ? -1
            : PermissionStateMappings.$SwitchMap$app$tauri$PermissionState[permissionState.ordinal()];
    String status;
    if (mapping == -1) {
      status = "default";
    } else if (mapping == 1) {
      status = "granted";
    } else if (mapping == 2) {
      status = "denied";
    } else if (mapping == 3 || mapping == 4) {
      status = "default";
    } else {
      throw new IllegalPermissionStateException();
    }
    permissionStatus.put("status", status);
    return permissionStatus;
  }

  public final ContentValues buildEventValues(
          long calendarId, MirroredEvent mirrored) {
    ContentValues values = new ContentValues();
    values.put("calendar_id", calendarId);
    values.put("title", mirrored.title);
    values.put("description", mirrored.notes);
    values.put("dtstart", mirrored.startAt);
    values.put("dtend", mirrored.endAt);
    // Both time zones use the device default, while dtstart and dtend stay UTC epoch milliseconds
    // from parseTimestamp.
    values.put("eventTimezone", TimeZone.getDefault().getID());
    values.put("eventEndTimezone", TimeZone.getDefault().getID());
    // The app package and deep link are stored in the provider's custom app columns. applySnapshot
    // matches existing events against customAppUri on later syncs.
    values.put("customAppPackage", activity.getPackageName());
    values.put("customAppUri", mirrored.deepLink);
    // Mirrored events are written with no reminders and always as confirmed.
    values.put("hasAlarm", 0);
    values.put("eventStatus", CalendarContract.Events.STATUS_CONFIRMED);
    return values;
  }

  // Title and deep link are trimmed and null becomes "". Both timestamps are parsed before the
  // other checks, so a bad time is reported ahead of a missing title. Example: a title of "  "
  // trims to "" and fails with the missing-title error.
  public static final MirroredEvent buildMirroredEvent(
      CalendarMirrorPlugin plugin, CalendarMirrorEventArgs args) {
    String title = args.getTitle();
    if (title == null) {
      title = null;
    } else {
      title = StringsKt.trim(title).toString();
    }
    if (title == null) {
      title = "";
    }
    String deepLink = args.getDeepLink();
    if (deepLink == null) {
      deepLink = null;
    } else {
      deepLink = StringsKt.trim(deepLink).toString();
    }
    if (deepLink == null) {
      deepLink = "";
    }
    String notes = args.getNotes();
    if (notes == null) {
      notes = "";
    }
    long startAt = parseTimestamp(args.getStartAt(), "startAt");
    long endAt = parseTimestamp(args.getEndAt(), "endAt");
    if (title.length() <= 0) throw new IllegalArgumentException("Calendar sync event is missing title");
    if (deepLink.length() <= 0) throw new IllegalArgumentException("Calendar sync event is missing deepLink");
    if (!deepLink.startsWith("picktime://task/")) throw new IllegalArgumentException("Calendar sync event deepLink is invalid");
    // Equal start and end are rejected too, so every mirrored event has a positive duration.
    if (endAt <= startAt) throw new IllegalArgumentException("Calendar sync event endAt must be after startAt");
    return new MirroredEvent(title, notes, startAt, endAt, deepLink);
  }

  // Trims the value, rejects it when empty, then tries each pattern in order as UTC with Locale.US
  // and returns epoch milliseconds. The first pattern that parses wins. A value without
  // milliseconds fails the first pattern and matches the second.
  public static long parseTimestamp(String value, String field) {
    if (value == null) {
      value = null;
    } else {
      value = StringsKt.trim(value).toString();
    }
    if (value == null) {
      value = "";
    }
    if (value.length() <= 0) {
      throw new IllegalArgumentException("Calendar sync event is missing ".concat(field));
    }
    for (String pattern : dateFormats) {
      // A new formatter is built for each attempt because SimpleDateFormat instances are not
      // thread-safe, and this runs on the coroutine's worker thread.
      DateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setTimeZone(UTC);
      try {
        Date date = format.parse(value);
        if (date != null) {
          return date.getTime();
        }
      } catch (ParseException ignored) {
      }
    }
    // Reached only when no pattern parses the value.
    throw new IllegalArgumentException("Calendar sync event has invalid ".concat(field));
  }

  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  // The millisecond pattern is tried first; both require a literal Z, so text with a numeric
  // offset such as +02:00 is rejected.
  public static final List<String> dateFormats =
      CollectionsKt.listOf(
          new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
          });
}
