/*
 * SQLite helper for a single table of installed apps keyed by a text id; insert writes one
 * AppEntity and replaces any row that already has the same id, so there is at most one row per id.
 */
package com.android.devicecontrol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: one table of installed apps.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public static final String NAME = "devicecontrol.db";
    public static final String TABLE_APPS = "apps";
    private static final int VERSION = 1;

    public AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; these column names must match the
        // keys that insert puts.
        db.execSQL("CREATE TABLE " + TABLE_APPS + " (id TEXT PRIMARY KEY, package_name TEXT,"
                + " version_code INTEGER, installation_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(AppEntity appEntity) {
        ContentValues values = new ContentValues();
        values.put("id", appEntity.getId());
        values.put("package_name", appEntity.getPackageName());
        values.put("version_code", appEntity.getVersionCode());
        values.put("installation_date", appEntity.getInstallationDate());
        // CONFLICT_REPLACE deletes the clashing row and inserts the new one, so inserting id '1'
        // twice leaves one row holding the later values.
        getWritableDatabase().insertWithOnConflict(TABLE_APPS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
