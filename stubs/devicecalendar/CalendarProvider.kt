// Stand-in for the device's calendar provider, which Robolectric lacks: CalendarContract's
// calendars and events tables on an in-memory SQLite database. Queries run as given; updates and
// deletes go by the id in the URI. The host registers it for CalendarContract.AUTHORITY.
package devicecalendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Each call picks its table from the URI's first path segment and rejects any other name; update
 * and delete ignore the selection and arguments they are given, matching only the _id parsed from
 * the URI's end, and getType always returns null.
 */
class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, " +
                "account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, " +
                "calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, " +
                "sync_events INTEGER, calendar_timezone TEXT)")
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, " +
                "title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, " +
                "eventEndTimezone TEXT, customAppPackage TEXT, customAppUri TEXT, hasAlarm INTEGER, " +
                "eventStatus INTEGER, deleted INTEGER NOT NULL DEFAULT 0)")
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        db.insert(table(uri), null, values).takeIf { it != -1L }?.let { ContentUris.withAppendedId(uri, it) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update(table(uri), values, "_id=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete(table(uri), "_id=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String =
        uri.pathSegments[0].also { require(it == "calendars" || it == "events") { "Unknown URI $uri" } }
}
