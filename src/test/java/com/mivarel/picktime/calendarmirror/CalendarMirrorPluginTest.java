/*
 * Checks CalendarMirrorPlugin against the in-memory calendar provider. Permission requests and
 * syncSnapshot go through HostExample.call as the host would, while parseTimestamp,
 * buildMirroredEvent and applySnapshot are called directly. Each test gets a new activity, a
 * freshly registered provider with empty tables and a new plugin, so ids start at 1 and no rows
 * carry over.
 */
package com.mivarel.picktime.calendarmirror;

import static com.mivarel.picktime.HostExample.call;
import static com.mivarel.picktime.HostExample.events;
import static com.mivarel.picktime.HostExample.grantCalendar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import app.tauri.plugin.JSObject;
import calendarsync.MirroredEvent;
import devicecalendar.CalendarProvider;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarMirrorPluginTest {
  private static final String NINE = "2026-12-17T09:00:00Z";
  private static final String TEN = "2026-12-17T10:00:00Z";
  /**
   * Epoch milliseconds of NINE: 20804 days from 1970 to 2026-12-17 times 86400000, plus 9 hours;
   * TEN_MS is 3600000 more.
   */
  private static final long NINE_MS = 1797498000000L;
  private static final long TEN_MS = 1797501600000L;

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private CalendarMirrorPlugin plugin;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    plugin = new CalendarMirrorPlugin(activity);
  }

  private static String event(String title, String deepLink) {
    return String.format(
        "{\"title\":\"%s\",\"deepLink\":\"%s\",\"startAt\":\"%s\",\"endAt\":\"%s\"}",
        title, deepLink, NINE, TEN);
  }

  private int calendarCount() {
    try (Cursor cursor =
        activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null)) {
      return cursor.getCount();
    }
  }

  @Test
  public void requestCalendarPermissionAsksThenReportsTheStateInForce() throws Exception {
    // With nothing granted, asking leaves the state denied rather than prompt, and the assertion
    // below shows both calendar permissions were requested.
    assertEquals("resolve {\"status\":\"denied\"}", call(plugin, "requestCalendarPermission", "{}"));
    assertArrayEquals(
        new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    grantCalendar(activity);
    assertEquals("resolve {\"status\":\"granted\"}", call(plugin, "requestCalendarPermission", "{}"));
  }

  @Test
  public void syncSnapshotMirrorsTheSnapshotIntoOneManagedCalendar() throws Exception {
    String snapshot = "{\"events\":[" + event("Write report", "picktime://task/1") + "]}";
    // Without permission the sync is rejected with code denied before any calendar is created.
    assertEquals(
        "reject {\"message\":\"Calendar access has not been granted\",\"code\":\"denied\"}",
        call(plugin, "syncSnapshot", snapshot));
    assertEquals(0, calendarCount());

    grantCalendar(activity);
    // The first granted sync creates the managed calendar, id 1 in the fresh provider, and one
    // event.
    assertEquals(
        "resolve {\"calendarId\":\"1\",\"calendarTitle\":\"PickTime Tasks\",\"createdCount\":1,"
            + "\"updatedCount\":0,\"removedCount\":0,\"mirroredCount\":1}",
        call(plugin, "syncSnapshot", snapshot));
    // The notes that were never given are stored as an empty description, and the times are stored
    // as epoch milliseconds.
    List<String> rows = List.of("Write report |  | " + NINE_MS + " | " + TEN_MS + " | picktime://task/1");
    assertEquals(rows, events(activity));

    // The second event's blank title fails the whole call, so the valid first event is not written
    // either.
    String invalid = "{\"events\":[" + event("Call Ana", "picktime://task/2") + "," + event(" ", "picktime://task/3") + "]}";
    assertEquals(
        "reject {\"message\":\"Calendar sync event is missing title\",\"code\":\"failed\"}",
        call(plugin, "syncSnapshot", invalid));
    assertEquals(rows, events(activity));

    // With no events key the snapshot counts as empty: the one row is removed, but the calendar
    // stays.
    assertEquals(
        "resolve {\"calendarId\":\"1\",\"calendarTitle\":\"PickTime Tasks\",\"createdCount\":0,"
            + "\"updatedCount\":0,\"removedCount\":1,\"mirroredCount\":0}",
        call(plugin, "syncSnapshot", "{}"));
    assertEquals(List.of(), events(activity));
    assertEquals(1, calendarCount());
  }

  private static void assertRejected(String message, Runnable action) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
  }

  @Test
  public void parseTimestampTakesOnlyUtcTimes() {
    // Surrounding spaces are trimmed, and the fraction adds 123 ms.
    assertEquals(NINE_MS + 123, CalendarMirrorPlugin.parseTimestamp(" 2026-12-17T09:00:00.123Z ", "startAt"));
    assertEquals(NINE_MS, CalendarMirrorPlugin.parseTimestamp(NINE, "startAt"));
    // An explicit offset is rejected even though it names an instant; only a Z suffix passes.
    assertRejected(
        "Calendar sync event has invalid endAt",
        () -> CalendarMirrorPlugin.parseTimestamp("2026-12-17T09:00:00+02:00", "endAt"));
    // Blank and null both count as missing, not invalid.
    assertRejected("Calendar sync event is missing startAt", () -> CalendarMirrorPlugin.parseTimestamp("  ", "startAt"));
    assertRejected("Calendar sync event is missing startAt", () -> CalendarMirrorPlugin.parseTimestamp(null, "startAt"));
  }

  private MirroredEvent build(String title, String deepLink, String startAt, String endAt) {
    CalendarMirrorEventArgs args = new CalendarMirrorEventArgs();
    args.setTitle(title);
    args.setDeepLink(deepLink);
    args.setStartAt(startAt);
    args.setEndAt(endAt);
    return CalendarMirrorPlugin.buildMirroredEvent(plugin, args);
  }

  @Test
  public void buildMirroredEventTrimsThenChecksEachField() {
    MirroredEvent event = build(" Write ", " picktime://task/1 ", NINE, TEN);
    // Title and deepLink are trimmed; the notes, never set by build, become an empty string.
    assertEquals("Write|picktime://task/1|", event.title + "|" + event.deepLink + "|" + event.notes);
    // A null title and deepLink still give the startAt error, so the times are checked before the
    // title and link.
    assertRejected("Calendar sync event has invalid startAt", () -> build(null, null, "soon", TEN));
    assertRejected("Calendar sync event is missing title", () -> build(" ", "picktime://task/1", NINE, TEN));
    assertRejected("Calendar sync event is missing deepLink", () -> build("Write", " ", NINE, TEN));
    // An https link is present but rejected as invalid, which gives a different message from a
    // blank one.
    assertRejected("Calendar sync event deepLink is invalid", () -> build("Write", "https://x/1", NINE, TEN));
    // Equal start and end are rejected: endAt must be strictly later.
    assertRejected("Calendar sync event endAt must be after startAt", () -> build("Write", "picktime://task/1", TEN, TEN));
  }

  /**
   * Writes a row with the plugin's own field values straight through the resolver, bypassing
   * applySnapshot, then sets customAppPackage to a marker so a later read can tell whether
   * applySnapshot rewrote the row.
   */
  private long insert(long calendarId, MirroredEvent event) {
    ContentValues values = plugin.buildEventValues(calendarId, event);
    values.put("customAppPackage", "as inserted");
    return ContentUris.parseId(activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
  }

  private static String counts(JSObject result) throws Exception {
    return result.getInt("createdCount") + " created, " + result.getInt("updatedCount") + " updated, "
        + result.getInt("removedCount") + " removed, " + result.getInt("mirroredCount") + " mirrored";
  }

  @Test
  public void applySnapshotKeepsTheFirstRowPerTaskAndWritesOnlyChanges() throws Exception {
    // An empty snapshot is applied only to create the managed calendar and learn its id.
    long calendarId = Long.parseLong(CalendarMirrorPlugin.applySnapshot(plugin, new ArrayList<>()).getString("calendarId"));
    MirroredEvent a = new MirroredEvent("A", "", NINE_MS, TEN_MS, "picktime://task/a");
    MirroredEvent c = new MirroredEvent("C", "", NINE_MS, TEN_MS, "picktime://task/c");
    // Seeds a duplicate for task a, a row with a foreign link, and task b, which the snapshot
    // leaves out.
    long firstA = insert(calendarId, a);
    insert(calendarId, a);
    insert(calendarId, new MirroredEvent("Foreign", "", NINE_MS, TEN_MS, "https://example.com/1"));
    insert(calendarId, new MirroredEvent("B", "", NINE_MS, TEN_MS, "picktime://task/b"));

    ArrayList<MirroredEvent> snapshot = new ArrayList<>(List.of(a, c));
    // Trace: the first a row matches and is kept; its duplicate, the foreign row and b are removed
    // (3); c is created (1); and a and c are mirrored (2).
    assertEquals("1 created, 0 updated, 3 removed, 2 mirrored", counts(CalendarMirrorPlugin.applySnapshot(plugin, snapshot)));
    assertEquals(
        List.of("A |  | " + NINE_MS + " | " + TEN_MS + " | picktime://task/a", "C |  | " + NINE_MS + " | " + TEN_MS + " | picktime://task/c"),
        events(activity));
    try (Cursor cursor =
        activity.getContentResolver().query(
            CalendarContract.Events.CONTENT_URI, new String[] {"customAppPackage"}, "_id=?",
            new String[] {String.valueOf(firstA)}, null)) {
      cursor.moveToFirst();
      // The marker surviving shows the matching row was left unwritten.
      assertEquals("the unchanged event is not written", "as inserted", cursor.getString(0));
    }

    // Changing only the notes makes a count as updated rather than recreated.
    snapshot.set(0, new MirroredEvent("A", "notes", NINE_MS, TEN_MS, "picktime://task/a"));
    assertEquals("0 created, 1 updated, 0 removed, 2 mirrored", counts(CalendarMirrorPlugin.applySnapshot(plugin, snapshot)));
  }
}
