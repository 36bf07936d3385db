package com.tordemex.konotor.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.tordemex.konotor.config.CommonUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String TAG = DatabaseHelper.class.getName();
    private static volatile DatabaseHelper instance = null;
    private static volatile SQLiteDatabase database = null;
    private static int version = 1;
    private static String DATABASE_NAME = "konotor.db";

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DatabaseHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    /**
     * The version argument is ignored and the schema version is always 5. Only the context from
     * the first call is kept.
     */
    public static DatabaseHelper getInstance(Context context, int version) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                DatabaseHelper.version = 5;
                if (instance == null) {
                    DatabaseHelper helper = new DatabaseHelper(context, DatabaseHelper.version);
                    // Opening the database here runs onCreate or onUpgrade on the first call.
                    // instance is published only after it, so a caller that sees it finds the
                    // database open; getDatabase returns null until this has happened.
                    database = helper.getWritableDatabase();
                    instance = helper;
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // New installs get the full version-5 schema directly, so onUpgrade never runs for
            // them.
            database.execSQL("create table message(_id TEXT primary key , conv_id TEXT, m_user_id TEXT, type INTEGER, read INTEGER, created_m INTEGER, bin_url TEXT,pic_url TEXT,pic_thumb_url TEXT,pic_h INTEGER,pic_w INTEGER,pic_thumb_h INTEGER,pic_thumb_w INTEGER,message_a_url TEXT,message_a_label TEXT,message_duration INTEGER,fav INTEGER,uploaded INTEGER,marketing_id INTEGER,message_text TEXT, display INTEGER DEFAULT 0 );");
            // Upgraded installs get the bl table from addVersion5Schema.
            database.execSQL("create table bl(_id TEXT primary key , created_m INTEGER, priority INTEGER NOT NULL, type INTEGER NOT NULL, json TEXT );");
        } catch (SQLException se) {
            CommonUtils.logException(se);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int currVersion, int upgradeToVersion) {
        // Each (from, to) pair runs every step it needs. For example, 1 to 3 adds marketing_id,
        // then the photo columns. Unlisted pairs, such as downgrades, change nothing.
        switch (currVersion) {
            case 1: {
                switch (upgradeToVersion) {
                    case 2: {
                        DatabaseHelper.addMarketingIdColumn(database, upgradeToVersion);
                        break;
                    }
                    case 3: case 4: case 5: {
                        DatabaseHelper.addMarketingIdColumn(database, upgradeToVersion);
                        DatabaseHelper.addPhotoColumns(database, upgradeToVersion);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 2: {
                switch (upgradeToVersion) {
                    case 3: case 4: case 5: {
                        DatabaseHelper.addPhotoColumns(database, upgradeToVersion);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (currVersion < 5 && upgradeToVersion >= 5) {
            DatabaseHelper.addVersion5Schema(database);
        }
    }

    /**
     * Adds the action link and display columns and creates bl, which installs upgraded from
     * version 1 or 2 never got. Each statement has its own try, so a column that already exists
     * does not stop the others.
     */
    private static void addVersion5Schema(SQLiteDatabase database) {
        String[] statements = new String[]{
                "create table if not exists bl(_id TEXT primary key , created_m INTEGER, priority INTEGER NOT NULL, type INTEGER NOT NULL, json TEXT );",
                "ALTER TABLE message ADD COLUMN message_a_url TEXT;",
                "ALTER TABLE message ADD COLUMN message_a_label TEXT;",
                "ALTER TABLE message ADD COLUMN display INTEGER DEFAULT 0;"};
        for (String sql : statements) {
            try {
                database.execSQL(sql);
            } catch (SQLException se) {
                CommonUtils.logException(se);
            }
        }
    }

    /**
     * The ALTERs run in order inside one try. If one fails, the later ones are skipped and the
     * error is only logged.
     */
    private static void addPhotoColumns(SQLiteDatabase database, int version) {
        try {
            database.execSQL("ALTER TABLE message ADD COLUMN pic_h INTEGER;");
            database.execSQL("ALTER TABLE message ADD COLUMN pic_w INTEGER;");
            database.execSQL("ALTER TABLE message ADD COLUMN pic_thumb_h INTEGER;");
            database.execSQL("ALTER TABLE message ADD COLUMN pic_thumb_w INTEGER;");
            database.execSQL("ALTER TABLE message ADD COLUMN pic_thumb_url TEXT;");
            database.execSQL("ALTER TABLE message ADD COLUMN pic_url TEXT;");
        } catch (SQLException se) {
            CommonUtils.logException(se);
        }
    }

    private static void addMarketingIdColumn(SQLiteDatabase database, int version) {
        try {
            database.execSQL("ALTER TABLE message ADD COLUMN marketing_id INTEGER;");
        } catch (SQLException se) {
            CommonUtils.logException(se);
        }
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }
}
