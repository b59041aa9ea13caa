/*
 * Stand-in for the device's calendar provider (com.android.calendar, a system app that Robolectric
 * does not have): a ContentProvider over an in-memory SQLite database with the CalendarContract
 * tables the app uses (calendars, events, reminders), the instances of the events in a time range
 * (instances/when/begin/end; events do not repeat here) and one writable, visible calendar on the
 * phone. The start command and the tests register it for the calendar authority (DartSide).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public final class CalendarProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"calendars", "events", "reminders"};
    private static final int INSTANCES = 6;
    private SQLiteDatabase db;

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i], i * 2);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, account_name TEXT,"
                + " account_type TEXT, calendar_access_level INTEGER, visible INTEGER, calendar_timezone TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
        ContentValues phone = new ContentValues();
        phone.put("calendar_displayName", "Phone");
        phone.put("account_name", "Phone");
        phone.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
        phone.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        phone.put("visible", 1);
        phone.put("calendar_timezone", java.util.TimeZone.getDefault().getID());
        db.insert("calendars", null, phone);
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown calendar URI: " + uri);
        return code;
    }

    /** The selection of a URI: the given one, narrowed to the row its id names. */
    private static String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (match(uri) == INSTANCES) {
            String instances = "(SELECT _id AS event_id, title, dtstart AS begin, dtend AS end, allDay, eventLocation FROM events"
                    + " WHERE dtstart <= ? AND dtend >= ?)";
            java.util.List<String> args = new java.util.ArrayList<>(uri.getPathSegments().subList(2, 4));
            java.util.Collections.reverse(args);
            if (selectionArgs != null) args.addAll(java.util.Arrays.asList(selectionArgs));
            return db.query(instances, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
        }
        return db.query(TABLES[match(uri) / 2], projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLES[match(uri) / 2], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLES[match(uri) / 2], values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == 3) db.delete("reminders", "event_id = " + ContentUris.parseId(uri), null);
        return db.delete(TABLES[code / 2], where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
