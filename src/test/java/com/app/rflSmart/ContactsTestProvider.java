/*
 * Serves three fixed contact rows for the tests. query keeps the rows whose name contains the
 * first selection argument, with % signs removed and case ignored; it ignores the selection text
 * and sort order. Every other ContentProvider method returns nothing.
 */
package com.app.rflSmart;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's contacts for the tests: rows whose name is LIKE the selection argument. */
public class ContactsTestProvider extends ContentProvider {
    /**
     * Each row has five values, so the projection must have five columns for addRow. The third
     * value is the name that is matched.
     */
    static final String[][] ROWS = {{"1", "k1", "Ann Lee", "100", null}, {"2", "k2", "Anna Bell", "200", null},
            {"3", "k3", "Bob Ray", "300", null}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // "%ann%" becomes "ann" and matches the first two names. An empty argument matches all
        // three rows.
        String part = args[0].replace("%", "").toLowerCase();
        for (String[] row : ROWS)
            if (row[2].toLowerCase().contains(part))
                cursor.addRow(row);
        return cursor;
    }

    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
