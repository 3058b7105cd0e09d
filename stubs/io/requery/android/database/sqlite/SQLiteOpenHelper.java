// Replacement for requery's sqlite-android (not served): opens the app's database through
// org.xerial:sqlite-jdbc (FTS5 compiled in) at context.getDatabasePath(name), or in memory when name
// is null, and runs onCreate/onUpgrade from PRAGMA user_version as Android's helper does.
package io.requery.android.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The same open database serves reads and writes. */
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        String path = null;
        if (name != null) {
            File file = context.getDatabasePath(name);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            path = file.getPath();
        }
        SQLiteDatabase db = SQLiteDatabase.open(path);
        int current = db.getVersion();
        if (current != version) {
            if (current > version) {
                throw new SQLiteException("Can't downgrade database from version " + current + " to " + version);
            }
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return db;
    }
}
