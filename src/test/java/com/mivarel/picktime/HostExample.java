/*
 * Plays the host for a script. Each line's first word is a blank, grant, account or events action,
 * or else a plugin name followed by a command and its JSON args, and each outcome or event row is
 * printed to standard output. Plugins are built on first use and then reused, so state carries
 * from line to line. The static helpers are shared with the plugin tests.
 */
package com.mivarel.picktime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.mivarel.picktime.calendarmirror.CalendarMirrorPlugin;
import com.mivarel.picktime.mobileauth.MobileAuthPlugin;
import devicecalendar.CalendarProvider;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part that Tauri does in the app: loads the plugins on an activity of a device
 * with a calendar, and runs the lines of the file named by -Dinput against them (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final Map<String, Plugin> plugins = new HashMap<>();

  @Test
  public void run() throws Exception {
    // Every calendars and events call through the content resolver in this run reaches this
    // in-memory provider.
    Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      // The limit of three keeps spaces inside the JSON args: calendar syncSnapshot {"events": []}
      // gives calendar, syncSnapshot and the whole JSON. A blank line yields one empty word, which
      // the first case catches.
      String[] words = line.trim().split("\\s+", 3);
      switch (words[0]) {
        case "" -> {}
        case "grant" -> grantCalendar(activity);
        // With no token word, the device gets a Google credential holding no ID token, which
        // sign-in rejects as invalid_response.
        case "account" ->
            CredentialManager.setDeviceCredential(
                googleIdCredential(words.length > 1 ? words[1] : null));
        case "events" -> events(activity).forEach(System.out::println);
        // Missing args default to an empty JSON object.
        default -> System.out.println(call(plugin(words[0]), words[1], words.length > 2 ? words[2] : "{}"));
      }
    }
  }

  private Plugin plugin(String name) {
    return plugins.computeIfAbsent(
        name,
        key ->
            switch (key) {
              case "calendar" -> new CalendarMirrorPlugin(activity);
              case "auth" -> new MobileAuthPlugin(activity);
              // computeIfAbsent stores nothing when the function throws, so the run ends at that
              // line and no plugin is kept.
              default -> throw new IllegalArgumentException("Unknown plugin " + key);
            });
  }

  /** Calls a plugin's command as Tauri does and waits for "resolve <json>" or "reject <json>". */
  public static String call(Plugin plugin, String command, String args) throws Exception {
    Method method = plugin.getClass().getMethod(command, Invoke.class);
    // getMethod already limits the search to public methods taking one Invoke; this check also
    // keeps plain public helpers from being called as commands.
    if (!method.isAnnotationPresent(Command.class)) {
      throw new NoSuchMethodException(command + " is not a command");
    }
    CompletableFuture<String> outcome = new CompletableFuture<>();
    method.invoke(plugin, new Invoke(args, (kind, data) -> outcome.complete(kind + " " + data)));
    // Commands that settle from a coroutine complete the future on another thread; a command that
    // never settles makes get throw TimeoutException after ten seconds.
    return outcome.get(10, TimeUnit.SECONDS);
  }

  public static void grantCalendar(Activity activity) {
    shadowOf(activity.getApplication())
        .grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
  }

  /** A Google ID token credential holding idToken, or holding no token when it is null. */
  public static Credential googleIdCredential(String idToken) {
    Bundle data = new Bundle();
    data.putString(GoogleIdTokenCredential.ID_TOKEN_KEY, idToken);
    return new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
  }

  /** The managed calendar's event rows: title | description | dtstart | dtend | customAppUri. */
  public static List<String> events(Activity activity) {
    List<String> rows = new ArrayList<>();
    // Only rows whose calendar is named PickTime Tasks, the calendarTitle that syncSnapshot
    // reports, in _id order, which is insertion order here.
    try (Cursor cursor =
        activity
            .getContentResolver()
            .query(
                CalendarContract.Events.CONTENT_URI,
                new String[] {"title", "description", "dtstart", "dtend", "customAppUri"},
                "calendar_id IN (SELECT _id FROM calendars WHERE calendar_displayName=?)",
                new String[] {"PickTime Tasks"},
                "_id")) {
      while (cursor.moveToNext()) {
        List<String> row = new ArrayList<>();
        // getString returns the integer columns as text, and String.join writes a null value as
        // the word null.
        for (int column = 0; column < 5; column++) {
          row.add(cursor.getString(column));
        }
        rows.add(String.join(" | ", row));
      }
    }
    return rows;
  }
}
