/*
 * Stores RSS channels and their entries in a SQLite database and serves them through content URIs,
 * with the URI code choosing the table and whether a row id from the path is added to the filter.
 * Inserting an entry first fills in defaults. It then looks for a stored row by guid and title,
 * and failing that by title, thumb and, optionally, pubdate. A new row is written and then given a
 * cached thumbnail path; a matched row is rewritten only when compared fields differ. Channel
 * inserts return the existing row when title and link both match. The nested helper creates and
 * upgrades the schema, records the thumbnail folder and trims long channels whenever it is built.
 */
package astral.projection.essentials.dubapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Identity column maps for the list queries; once one is set on the query builder, a requested
     * column missing from the map is rejected with an IllegalArgumentException.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;
    /**
     * Codes registered in the static block are 1 channel list, 2 one channel, 3 entry list, 4 one
     * entry, 5 entries of one channel and 7 channel icon; an unmatched URI gives -1.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Set by the helper constructor from the external cache directory, which can be null when that
     * storage is unavailable, so insert checks it before use.
     */
    private static File thumbnailDir;
    /**
     * Created on first request and reused, so the trimming in its constructor runs once per
     * provider instance.
     */
    private DatabaseHelper dbHelper;

    @Override // astral.projection.essentials.dubapps.SQLiteContentProvider
    public final Uri insertInTransaction(Uri uri, ContentValues initialValues) {
        // Defaults to true; false drops pubdate from the title-and-thumb match, so entries whose
        // dates shift between fetches are still found.
        Boolean hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
        if (hasDate == null) {
            hasDate = Boolean.TRUE;
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // "has_date" only controls duplicate detection and is not a column
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        if (match != 1) {
            if (match != 3) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Every entry column gets a value here so the lookups, comparisons and casts below
            // never meet a missing key; a missing channel_id becomes 0.
            if (!values.containsKey("channel_id")) {
                values.put("channel_id", Integer.valueOf(0));
            }
            if (!values.containsKey("title")) {
                values.put("title", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (!values.containsKey("description")) {
                values.put("description", "");
            }
            if (!values.containsKey("summary")) {
                values.put("summary", "");
            }
            if (!values.containsKey("content")) {
                values.put("content", "");
            }
            if (!values.containsKey("link")) {
                values.put("link", "");
            }
            if (!values.containsKey("pubdate")) {
                values.put("pubdate", DateParser.now());
            }
            if (!values.containsKey("updated")) {
                values.put("updated", "");
            }
            if (!values.containsKey("thumb")) {
                values.put("thumb", "");
            }
            if (!values.containsKey("has_been_read")) {
                values.put("has_been_read", Boolean.FALSE);
            }
            // Read after the default is filled in, so an absent "updated" counts as not supplied.
            boolean hasUpdated = !values.get("updated").equals("");
            if (!values.containsKey("media_link")) {
                values.put("media_link", "");
            }
            if (!values.containsKey("guid")) {
                values.put("guid", "");
            }
            // An empty last_update is treated like a missing one and replaced with the current
            // time.
            if (!values.containsKey("last_update") || values.get("last_update").equals("")) {
                values.put("last_update", DateParser.now());
            }
            Long channelId = values.getAsLong("channel_id");
            String title = (String) values.get("title");
            String guid = (String) values.get("guid");
            String thumb = (String) values.get("thumb");
            // With the default empty guid this returns null at once, and matching falls back to
            // title, thumb and pubdate.
            Map<String, String> existing = findEntryByGuid(db, channelId.longValue(), guid, title);
            Long entryId = null;
            if (existing == null) {
                String pubdate = hasDate.booleanValue() ? (String) values.get("pubdate") : null;
                existing = findEntryByTitleAndThumb(db, channelId.longValue(), title, pubdate, thumb);
            }
            if (existing == null) {
                try {
                    // "title" is the null-column hack; a negative row id means the insert failed,
                    // and that failure is rewrapped by the catch below.
                    long rowId = db.insert("rssfeed_entry", "title", values);
                    if (rowId < 0L) {
                        throw new IllegalStateException("could not insert content values: " + values);
                    }
                    Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, rowId);
                    // The row id is only known after the insert, so the path is stored by a second
                    // update; for row 42 it is thumb_42.bmp in the thumbnail folder. Only the path
                    // is written here, not the file.
                    if (thumb != null && !thumb.equals("") && thumbnailDir != null) {
                        if (!thumbnailDir.exists()) {
                            thumbnailDir.mkdirs();
                        }
                        values.put("_data", new File(thumbnailDir, "thumb_" + rowId + ".bmp").getPath());
                    } else {
                        values.put("_data", "");
                    }
                    // Writes the whole value set again with _data, which openFile later resolves
                    // through openFileHelper.
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(rowId)});
                    assert entryUri != null;
                    notifyChange(entryUri);
                    return entryUri;
                } catch (Exception e) {
                    throw new IllegalStateException("could not insert content values: " + values, e);
                }
            } else {
                // A caller that gives no read state keeps the stored one
                if (initialValues == null || !initialValues.containsKey("has_been_read")) {
                    values.remove("has_been_read");
                }
                String idString = existing.get("_id");
                if (idString != null) {
                    // Both finder methods always store _id as a decimal string, so this parse
                    // succeeds for any matched row.
                    entryId = Long.parseLong(idString);
                }
                // When "updated" is given the row is always rewritten, but observers hear of it
                // only if the stored value differs: stored "A" and new "A" writes silently, stored
                // "A" and new "B" notifies.
                if (hasUpdated && entryId != null) {
                    String oldUpdated = existing.get("updated");
                    String newUpdated = (String) values.get("updated");
                    Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, entryId);
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                    assert entryUri != null;
                    if (oldUpdated != null) {
                        oldUpdated.equals(newUpdated);
                    }
                    if (oldUpdated == null || !oldUpdated.equals(newUpdated)) {
                        notifyChange(entryUri);
                    }
                    return entryUri;
                }
                // Only changes to the visible fields notify observers; the others are stored silently
                boolean visibleChanged = hasChanged(existing, values,
                        Arrays.asList(new String[]{"title", "pubdate", "updated", "thumb", "media_link"}));
                if (visibleChanged || hasChanged(existing, values,
                        Arrays.asList(new String[]{"description", "summary", "content", "link", "author", "last_update"}))) {
                    Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, entryId);
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                    assert entryUri != null;
                    if (visibleChanged) {
                        notifyChange(entryUri);
                    }
                    return entryUri;
                }
            }
            // Reached when nothing compared has changed; no write is done and the existing entry
            // URI is returned.
            return ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, entryId);
        }
        // Channel branch: title, link and last_update get defaults so the lookup and insert below
        // always have values.
        if (!values.containsKey("title")) {
            values.put("title", Resources.getSystem().getString(android.R.string.untitled));
        }
        if (!values.containsKey("link")) {
            values.put("link", "");
        }
        if (!values.containsKey("last_update")) {
            values.put("last_update", "");
        }
        // An exact title-and-link match returns the stored channel unchanged, including its old
        // last_update.
        Long channelId = findChannelId(db, (String) values.get("title"), (String) values.get("link"));
        if (channelId == null) {
            // Title and link are each UNIQUE, so a channel that shares only one of them with a
            // stored row misses the lookup, fails this insert with -1 and ends in the exception
            // below.
            long rowId = db.insert("rssfeed_channel", "title", values);
            if (rowId < 0L) {
                throw new IllegalStateException("could not insert content values: " + values);
            }
            Uri channelUri = ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, rowId);
            assert channelUri != null;
            notifyChange(channelUri);
            return channelUri;
        }
        return ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, channelId);
    }

    @Override // astral.projection.essentials.dubapps.SQLiteContentProvider
    public final int updateInTransaction(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        String table;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "rssfeed_channel";
                break;
            case 2:
                table = "rssfeed_channel";
                whereClause = "_id=" + ((String) uri.getPathSegments().get(1)) + (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ')');
                break;
            case 3:
                table = "rssfeed_entry";
                break;
            case 4:
                table = "rssfeed_entry";
                whereClause = "_id=" + ((String) uri.getPathSegments().get(1)) + (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ')');
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int updateCount = db.update(table, values, whereClause, whereArgs);
        notifyChange(uri);
        return updateCount;
    }

    @Override // astral.projection.essentials.dubapps.SQLiteContentProvider
    public final int deleteInTransaction(Uri uri, String whereClause, String[] whereArgs) {
        String table;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "rssfeed_channel";
                break;
            case 2:
                table = "rssfeed_channel";
                whereClause = "_id=" + ((String) uri.getPathSegments().get(1)) + (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ')');
                break;
            case 3:
                table = "rssfeed_entry";
                break;
            case 4:
                table = "rssfeed_entry";
                whereClause = "_id=" + ((String) uri.getPathSegments().get(1)) + (TextUtils.isEmpty(whereClause) ? "" : " AND (" + whereClause + ')');
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int deleteCount = db.delete(table, whereClause, whereArgs);
        notifyChange(uri);
        return deleteCount;
    }

    @Override // astral.projection.essentials.dubapps.SQLiteContentProvider
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(context);
        }
        return this.dbHelper;
    }

    @Override // android.content.ContentProvider
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.channel";
            case 2:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.channel";
            case 3:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
            case 4:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.entry";
            case 5:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override // android.content.ContentProvider
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != 4) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }
        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException();
        }
    }

    static {
        // The "#" patterns match numeric segments only, so the id read from path segment 1
        // elsewhere is always digits.
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "channels", 1);
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "entries/#", 4);
        uriMatcher.addURI("astral.projection.essentials.dubapps.provider.RSSFeed", "entrieslist/#", 5);
        channelProjectionMap = new HashMap<>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
        entryProjectionMap = new HashMap<>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    @Override // android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String defaultSortOrder;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                defaultSortOrder = null;
                break;
            case 2:
                qb.setTables("rssfeed_channel");
                qb.appendWhere("_id=" + ((String) uri.getPathSegments().get(1)));
                defaultSortOrder = null;
                break;
            case 3:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjectionMap);
                defaultSortOrder = "pubdate DESC";
                break;
            case 4:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + ((String) uri.getPathSegments().get(1)));
                defaultSortOrder = null;
                break;
            case 5:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("channel_id=" + ((String) uri.getPathSegments().get(1)));
                qb.setProjectionMap(entryProjectionMap);
                defaultSortOrder = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSortOrder : sortOrder;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Ties the cursor to the requested URI so notifyChange calls on it or its descendants,
        // such as the entries/<id> URIs sent by insert, reach observers of the list.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns column 0, the _id of the first matching channel, or null when none matches; the
     * cursor is closed in every case.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor cursor = null;
        Long l = null;
        try {
            Cursor cursor2 = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[]{title, link});
            cursor = cursor2;
            if (cursor.moveToFirst()) {
                Long id = Long.valueOf(cursor.getLong(0));
                l = id;
            }
            return l;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null without querying when the guid is null or empty. With a title the match also
     * requires an equal title, so one guid under a changed title counts as a new entry.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Cursor cursor = null;
        HashMap<String, String> entry = null;
        if (guid != null && guid.length() > 0) {
            try {
                ArrayList<String> args = new ArrayList<>();
                args.add(guid);
                args.add(Long.toString(channelId));
                String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                if (title != null) {
                    args.add(title);
                    sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?" + " AND title=?";
                }
                cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
                if (cursor.moveToFirst()) {
                    Long id = cursor.getLong(0);
                    entry = new HashMap<>();
                    entry.put("_id", Long.toString(id.longValue()));
                    entry.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                    // Starts at 1 because _id is stored above as text; each value, the boolean
                    // has_been_read included, is read back as a string for hasChanged to compare.
                    for (int i = 1; i < cursor.getColumnCount(); i++) {
                        entry.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return entry;
    }

    /**
     * Always matches title, channel and thumb, adding pubdate only when one is passed; the map it
     * builds has the same shape as the one from findEntryByGuid.
     */
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb) {
        HashMap<String, String> entry = null;
        Cursor cursor = null;
        try {
            ArrayList<String> args = new ArrayList<>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);
            String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            if (pubdate != null) {
                args.add(pubdate);
                sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?" + " AND pubdate=?";
            }
            cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                entry = new HashMap<>();
                entry.put("_id", Long.toString(id.longValue()));
                entry.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    entry.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Returns true if any listed key differs; two nulls are equal, while null against a value
     * counts as a change. For example, a stored author "Ann" with no author in the values is a
     * change.
     */
    private static boolean hasChanged(Map<String, String> map, ContentValues values, List<String> keys) {
        boolean changed = false;
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object oldValue = map.get(key);
            Object newValue = values.get(key);
            if (oldValue == null || newValue == null) {
                if (oldValue != newValue) {
                    changed = true;
                }
            } else if (!oldValue.equals(newValue)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Schema version 4 of rssfeed.db; the thumbnail folder is set before trimming because opening
     * the database there may run onUpgrade, which deletes files in that folder.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, 4);
            RSSFeedProvider.thumbnailDir = context.getExternalCacheDir();
            trimOldEntries();
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onCreate(SQLiteDatabase db) {
            // UNIQUE on both title and link makes a channel insert fail when either value is
            // already stored.
            db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
            db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert 4 == newVersion;
            if (4 != newVersion || oldVersion <= 0 || oldVersion > 4) {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedThumbnails();
                onCreate(db);
                return;
            }
            // Each older version falls through to the columns added after it
            switch (oldVersion) {
                case 1:
                    // A failed ALTER, such as a column that already exists, is ignored so the
                    // remaining steps still run.
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                    } catch (SQLException e) {
                    }
                case 2:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                    } catch (SQLException e2) {
                    }
                case 3:
                    break;
                default:
                    return;
            }
            // Reached from versions 1, 2 and 3; version 4 returns in the default case before this.
            try {
                db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                return;
            } catch (SQLException e3) {
                return;
            }
        }

        // Keeps the newest 100 entries of every channel that has more than 200, deleting their cached files
        private void trimOldEntries() {
            Cursor c = null;
            Cursor entryCursor = null;
            final SQLiteDatabase db = getWritableDatabase();
            try {
                // The channel cursor stays open while each channel is counted and trimmed, and is
                // closed in the finally block.
                c = db.rawQuery("SELECT * FROM rssfeed_channel", null);
                if (c != null && c.moveToFirst()) {
                    while (true) {
                        long channelId = c.getLong(0);
                        SQLiteStatement countStatement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(channelId));
                        long count;
                        try {
                            count = countStatement.simpleQueryForLong();
                        } finally {
                            countStatement.close();
                        }
                        // The OFFSET 100 subquery picks every row after the newest 100 by pubdate:
                        // a channel with 250 entries loses 150, while one with 200 is left alone.
                        // Files are removed first, because their paths come from the rows being
                        // deleted.
                        if (count > 200) {
                            // Only one entry cursor is held at a time; an earlier channel's cursor
                            // is closed before reuse.
                            if (entryCursor != null) {
                                entryCursor.close();
                            }
                            entryCursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
                            if (entryCursor.moveToFirst()) {
                                do {
                                    int idx = entryCursor.getColumnIndex("_data");
                                    if (idx != -1) {
                                        String file = entryCursor.getString(idx);
                                        File f = new File(file);
                                        if (f.exists()) {
                                            f.delete();
                                        }
                                    }
                                } while (entryCursor.moveToNext());
                            }
                            db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                        }
                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                if (entryCursor != null) {
                    entryCursor.close();
                }
            }
        }

        /**
         * Deletes every file directly inside the thumbnail folder, not only those named thumb_; it
         * relies on the constructor having set the folder first.
         */
        private static void deleteCachedThumbnails() {
            if (RSSFeedProvider.thumbnailDir.isDirectory()) {
                String[] children = RSSFeedProvider.thumbnailDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(RSSFeedProvider.thumbnailDir, children[i]).delete();
                }
            }
        }
    }
}
