/*
 * Opens the app's SQLite file UserData.db at schema version 1 and, when the file has no schema
 * yet, builds its six tables. The table-name constants are what PNDataBase passes to its queries.
 * Each table has an autoincrement _id and a mainaccount text column, so rows of several accounts
 * share the one file.
 */
package com.wang.phonenumb.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhoneNumbSqlite extends SQLiteOpenHelper {
    public static final String USER_T_NAME = "user";
    public static final String MESSAGE_T_NAME = "message";
    public static final String BLACK_T_NAME = "black";
    public static final String BLACKCLASS_T_NAME = "blackclass";
    public static final String NUMB_T_NAME = "numb";
    public static final String PHONENUMB_T_NAME = "phonenumb";

    public PhoneNumbSqlite(Context context) {
        // SQLiteOpenHelper compares this version 1 with the one stored in the file to decide
        // whether onCreate or onUpgrade runs.
        super(context, "UserData.db", null, 1);
    }


    /**
     * Runs only when the file has no schema yet; the column names here must match the strings
     * PNDataBase passes to getColumnIndex.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createUserTable = "create table user(_id INTEGER PRIMARY KEY AUTOINCREMENT,nickname TEXT,avatar TEXT,mainaccount TEXT,blockstatus INTEGER,unread INTEGER)";
        String createNumbUserTable = "create table numb(_id INTEGER PRIMARY KEY AUTOINCREMENT,vid TEXT,numb TEXT,vnumb TEXT,nickname TEXT,state INTEGER,mainaccount TEXT)";
        String createMsgTable = "create table message(_id INTEGER PRIMARY KEY AUTOINCREMENT,m_id TEXT,title TEXT,isnew TEXT,time TEXT,numb TEXT,type INTEGER,operator INTEGER,MobileArea TEXT,mainaccount TEXT,mid TEXT)";
        String createUserClassTable = "create table blackclass(_id INTEGER PRIMARY KEY AUTOINCREMENT,calssid INTEGER,classname TEXT,mainaccount TEXT)";
        String createBlackTable = "create table black(_id INTEGER PRIMARY KEY AUTOINCREMENT,bid TEXT,classname TEXT,phonenumber TEXT,operators INTEGER,relegation TEXT,mainaccount TEXT)";
        String createUserPhoneNumb = "create table phonenumb(_id INTEGER PRIMARY KEY AUTOINCREMENT,phonenumber TEXT,operators INTEGER,vid TEXT,mainaccount TEXT)";

        sqLiteDatabase.execSQL(createUserTable);
        sqLiteDatabase.execSQL(createNumbUserTable);
        sqLiteDatabase.execSQL(createMsgTable);
        sqLiteDatabase.execSQL(createUserClassTable);
        sqLiteDatabase.execSQL(createBlackTable);
        sqLiteDatabase.execSQL(createUserPhoneNumb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
