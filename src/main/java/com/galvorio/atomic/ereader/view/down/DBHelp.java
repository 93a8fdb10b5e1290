/*
 * Creates the SQLite schema for the download_task table: one row per download with its URL, name
 * and id, cover URL, issue date, total and finished sizes, status, storage catalog and file name,
 * and creation and change times. onUpgrade is empty, so a version change leaves the existing table
 * as it is.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelp extends SQLiteOpenHelper {

    public static final String dbName = "ereader.db";
    public static final String downloadTaskTableName = "download_task";

    public DBHelp(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url, name and id are each unique, so an insert that repeats any one of them breaks a
        // constraint. "if not exists" makes a repeat run of onCreate do nothing.
        String createCollection = "create table if not exists download_task("
                + "downloadTaskID integer primary key autoincrement," +
                "url  varchar(256) unique," +
                "name varchar(80) unique," +
                "id   varchar(40) unique," +
                "status integer," +
                "coverUrl varchar(256)," +
                "issueDate varchar(40)," +
                "totalSize integer," +
                "finishedSize integer," +
                "downloadcatalog varchar(256)," +
                "fileName varchar(256)," +
                "createTime varchar(40)," +
                "alterTime  varchar(40)," +
                "type  varchar(40)" +
                ");";
        db.execSQL(createCollection);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
