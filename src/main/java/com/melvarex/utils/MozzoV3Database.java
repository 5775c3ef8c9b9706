/*
 * Opens the old app's bookmarks database at most once, read-only, and lets callers query a table
 * only after checking that it exists. init must run before selectIfExists. Until it succeeds,
 * whether because the file is missing or the open failed, database stays null and every query
 * returns null. The handle is static and shared by all callers, and nothing here closes it.
 */
package com.melvarex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melvarex.model.AppParameters;

import java.io.File;

/**
 * Read-only access to the SQLite database of the V3 app (bookmarks table FCCS_Favoris). It is
 * opened only if its file is still in the V3 folder, which the migration removes once read;
 * nothing is created.
 */
public class MozzoV3Database {

    // File name of the V3 database. Not given anywhere in this tree.
    private final static String DATABASE_NAME = "mozzo_v3.db";

    /**
     * Null until init opens the file. While it stays null, each init call tries again; once it is
     * set, later calls return at once.
     */
    private static SQLiteDatabase database;

    public static void init(Context context) {
        if (database != null)
            return;
        // The path is AppParameters.V3_OLD_FILE_PATH joined with DATABASE_NAME.
        File databaseFile = new File(AppParameters.V3_OLD_FILE_PATH, DATABASE_NAME);
        if (databaseFile.exists()) {
            try {
                // An open failure is only printed, which leaves database null, so callers see the
                // same result as for an absent file.
                database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SQLiteDatabase.query with distinct as the last argument. Returns null when the database or
     * the table does not exist. The caller closes the cursor.
     */
    public static Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs,
                                        String groupBy, String having, String orderBy, boolean distinct) {
        // tableExists dereferences database, so the null check must come first; the || skips the
        // second test when it fails.
        if (database == null || !tableExists(table))
            return null;
        return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    private static boolean tableExists(String table) {
        // Looks for a table row in sqlite_master with exactly this name. The name is bound as an
        // argument rather than spliced into the SQL text.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        // moveToFirst is true only when a row matched, that is, when the table exists. The cursor
        // is closed before returning either way.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }
}
