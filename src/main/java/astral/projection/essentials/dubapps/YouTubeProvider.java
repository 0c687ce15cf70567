/*
 * Maps four content URIs onto the two tables and answers queries through SQLiteQueryBuilder,
 * adding an _id filter for single-row URIs. Writes go to the transaction hooks that
 * SQLiteContentProvider calls, all through openHelper. table and where turn a URI into the table
 * name and selection used by update and delete, and findId backs the duplicate lookups that
 * insertInTransaction makes before it writes.
 */
package astral.projection.essentials.dubapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider over "youtube.db" for YouTubeContract: channels (one per feed URL) and the
 * videos read into them. Inserts return the existing row when the channel URL, or the channel and
 * video id, is already stored (the video row is then updated with the new values). Writes run in
 * transactions (SQLiteContentProvider), so a page inserted with bulkInsert notifies once.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * Shared by every method; codes come from the static block, and a URI outside the four
     * patterns matches NO_MATCH, which each switch turns into IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // # matches only a numeric segment, so a path such as channels/abc is an unknown URI.
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "items", ITEMS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "items/#", ITEM_ID);
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.andromo.youtube.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.andromo.youtube.channel";
            case ITEMS:
                return "vnd.android.cursor.dir/vnd.andromo.youtube.item";
            case ITEM_ID:
                return "vnd.android.cursor.item/vnd.andromo.youtube.item";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSortOrder = null;
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                qb.setTables("youtube_channel");
                break;
            case CHANNEL_ID:
                qb.setTables("youtube_channel");
                // parseId reads the last path segment; the builder ANDs this filter with any
                // selection the caller passes.
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case ITEMS:
                qb.setTables("youtube_item");
                // Newest first; pubdate is stored in DateParser's sortable form.
                defaultSortOrder = "pubdate DESC";
                break;
            case ITEM_ID:
                qb.setTables("youtube_item");
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A non-empty caller sortOrder wins; only the items list has a default, so the other URIs
        // come back in SQLite's own order unless the caller sorts them.
        String orderBy = TextUtils.isEmpty(sortOrder) ? defaultSortOrder : sortOrder;
        Cursor c = qb.query(openHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for change notifications on the requested URI, so observers
        // re-query when a write notifies it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    Uri insertInTransaction(Uri uri, ContentValues initialValues) {
        // Copying lets LAST_UPDATE be added without changing the caller's object; a null argument
        // becomes an empty value set.
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CHANNELS: {
                String url = values.getAsString(YouTubeContract.Channels.URL);
                Long existing = findId(db, "SELECT _id FROM youtube_channel WHERE url=?", new String[]{url});
                // An already stored URL returns the existing row's URI without writing the new
                // values and without sending a change notification.
                if (existing != null) {
                    return ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, existing);
                }
                // insertOrThrow raises SQLException on a failed insert, for example a clash with
                // the UNIQUE url column, instead of returning -1.
                long rowId = db.insertOrThrow("youtube_channel", null, values);
                Uri channelUri = ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, rowId);
                notifyChange(channelUri);
                return channelUri;
            }
            case ITEMS: {
                // Stamped with DateParser.now() only when the caller left the key out, so an
                // explicit value is kept, on the insert path and the update path alike.
                if (!values.containsKey(YouTubeContract.Items.LAST_UPDATE)) {
                    values.put(YouTubeContract.Items.LAST_UPDATE, DateParser.now());
                }
                String channelId = values.getAsString(YouTubeContract.Items.CHANNEL_ID);
                String videoId = values.getAsString(YouTubeContract.Items.VIDEO_ID);
                // Channel and video id together identify an item, so the same video id under two
                // channels gives two rows.
                Long existing = findId(db, "SELECT _id FROM youtube_item WHERE channel_id=? AND video_id=?",
                        new String[]{channelId, videoId});
                long rowId;
                if (existing != null) {
                    rowId = existing;
                    // The whole value set is written over the matching row; its _id stays the
                    // same, so the returned URI is stable across refreshes of the feed.
                    db.update("youtube_item", values, "_id=?", new String[]{String.valueOf(rowId)});
                } else {
                    rowId = db.insertOrThrow("youtube_item", null, values);
                }
                Uri itemUri = ContentUris.withAppendedId(YouTubeContract.Items.CONTENT_URI, rowId);
                // The list URI is notified rather than the row URI, on both the insert and the
                // update path, so cursors opened on items see every new or refreshed video.
                notifyChange(YouTubeContract.Items.CONTENT_URI);
                return itemUri;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // where() ties an id URI to its row; for a list URI the caller's selection is used
        // unchanged, and a null selection then affects every row of the table.
        int count = openHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        // Notifies even when count is zero.
        notifyChange(uri);
        return count;
    }

    @Override
    int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Single-row and list URIs share one table; an unknown URI throws here, before any SQL runs
     * for update or delete.
     */
    private static String table(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "youtube_channel";
            case ITEMS:
            case ITEM_ID:
                return "youtube_item";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        int match = uriMatcher.match(uri);
        if (match == CHANNEL_ID || match == ITEM_ID) {
            // Example: items/7 with selection "title=?" gives _id=7 AND (title=?); the parentheses
            // keep an OR inside the caller's selection from escaping the id filter.
            return "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        }
        return selection;
    }

    private static Long findId(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            // Returns the first column of the first row, or null when nothing matched; finally
            // closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database file name and schema version 1; a higher version number would make
            // SQLiteOpenHelper call onUpgrade on existing installs.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE youtube_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, next_page_token TEXT);");
            // pubdate is TEXT, so the pubdate DESC order in query compares strings; the UNIQUE url
            // column backs the channel lookup in insertInTransaction.
            db.execSQL("CREATE TABLE youtube_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
