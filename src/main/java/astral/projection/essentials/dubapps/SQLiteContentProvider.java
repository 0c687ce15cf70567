/*
 * Base class for providers over one SQLite database. Subclasses supply the helper and the three
 * InTransaction methods, and this class wraps each insert, bulk insert, update and delete in one
 * transaction. Subclasses call notifyChange during that work. The URIs are collected per thread
 * and sent to the content resolver only after endTransaction, so observers do not query while the
 * write is open.
 */
package astral.projection.essentials.dubapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A content provider over one SQLite database whose writes each run in a transaction. Changes
 * reported through {@link #notifyChange(Uri)} reach observers once the transaction ends.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set in onCreate and null before it runs.
     */
    protected SQLiteOpenHelper openHelper;

    /**
     * Kept per thread because provider calls on different binder threads run their own
     * transactions. A LinkedHashSet drops duplicate URIs and keeps their order.
     */
    private final ThreadLocal<Set<Uri>> pendingChanges = new ThreadLocal<>();

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    abstract Uri insertInTransaction(Uri uri, ContentValues values);

    abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    /** Records a change; observers hear of it when the current transaction has ended. */
    protected void notifyChange(Uri uri) {
        Set<Uri> changes = pendingChanges.get();
        if (changes == null) {
            changes = new LinkedHashSet<>();
            pendingChanges.set(changes);
        }
        changes.add(uri);
    }

    private SQLiteDatabase begin() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        return db;
    }

    private void end(SQLiteDatabase db) {
        // If the work threw, setTransactionSuccessful was skipped and endTransaction rolls the
        // changes back.
        db.endTransaction();
        Set<Uri> changes = pendingChanges.get();
        // Cleared before notifying, so the next transaction on this thread starts with an empty
        // set.
        pendingChanges.remove();
        if (changes != null) {
            for (Uri uri : changes) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = begin();
        try {
            Uri result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
            return result;
        } finally {
            end(db);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = begin();
        try {
            // All rows share one transaction, so one failing insert rolls back the whole batch.
            // The count returned is the array length, not the number of URIs the subclass
            // returned.
            for (ContentValues v : values) {
                insertInTransaction(uri, v);
            }
            db.setTransactionSuccessful();
            return values.length;
        } finally {
            end(db);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = begin();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            end(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = begin();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            end(db);
        }
    }
}
