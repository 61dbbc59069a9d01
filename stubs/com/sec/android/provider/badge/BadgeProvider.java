//Stand-in for the Samsung launcher's badge provider (content://com.sec.badge/apps):
//rows _id, package, class, badgecount kept from insert and update, answered by query.
//Not in the manifest: tests and tries register it at authority com.sec.badge.
package com.sec.android.provider.badge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class BadgeProvider extends ContentProvider {

    static final String[] COLUMNS = {"_id", "package", "class", "badgecount"};
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    //a selection "package=?" picks the rows of its argument, none picks all
    boolean matches(ContentValues row, String[] selectionArgs) {
        return selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0].equals(row.getAsString("package"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            if (matches(row, selectionArgs))
                cursor.addRow(new Object[]{row.get("_id"), row.get("package"), row.get("class"), row.get("badgecount")});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : rows) {
            if (matches(row, selectionArgs)) {
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
