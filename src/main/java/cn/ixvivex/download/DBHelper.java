/*
 * Opens the SQLite file download.db and defines two tables: download_info, which holds download
 * records with a numeric state column, and favorite_info, which holds saved games. The public
 * constants give the meaning of each value in that state column. Upgrading from version 1 to 2
 * only adds favorite_info and keeps existing rows. Every other upgrade path drops both tables and
 * rebuilds them empty.
 */
package cn.ixvivex.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * The values stored in download_info.state. DBHelperUtil's SQL matches them as literals, for
     * example state=1 for DOWNLOADED and state<>5 for not DOWNLOADINSTALLED.
     */
    public final static int DOWNLOADING = 0;
    public final static int DOWNLOADED = 1;
    public final static int DOWNLOADPAUSE = 2;
    public final static int DOWNLOADFAILED = 3;
    public final static int DOWNLOADNOMEM = 4;
    public final static int DOWNLOADINSTALLED = 5;
    public final static int DOWNLOADREMOVE = 6;
    /**
     * Raising this makes SQLite call onUpgrade on existing databases.
     */
    private final static int DB_VERSION = 2;

    public DBHelper(Context context) {
        super(context, "download.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, gameid integer,name char,url char,iconurl char, path char, detail char,file_size integer, complete_size integer, state integer,package_name char)");
        db.execSQL("create table favorite_info(_id integer PRIMARY KEY AUTOINCREMENT, gameid integer,name char,url char,iconurl char, detail char,file_size integer,package_name char)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            update1to2(db);
        } else {
            db.execSQL("drop table if exists download_info");
            db.execSQL("drop table if exists favorite_info");
            onCreate(db);
        }
    }

    private void update1to2(SQLiteDatabase db) {
        db.execSQL("create table favorite_info(_id integer PRIMARY KEY AUTOINCREMENT, gameid integer,name char,url char,iconurl char, detail char,file_size integer,package_name char)");
    }
}
