// Replacement for requery's sqlite-android (not served): an SQLite database with the Android API that
// BundleDatabase calls, handed on to org.xerial:sqlite-jdbc (FTS5 compiled in). Queries come back as
// an android.database.MatrixCursor holding each column's long, double, String or blob values.
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.util.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLiteDatabase {
    /** Only passed as null by the callers; cursors are always built by this class. */
    public interface CursorFactory {}

    private final Connection connection;
    /** Held by one thread from beginTransaction to the outermost endTransaction, as on Android. */
    private final ReentrantLock lock = new ReentrantLock();
    /** One flag per open transaction level: set by setTransactionSuccessful. */
    private final Deque<Boolean> transactions = new ArrayDeque<>();
    private boolean transactionFailed;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** path null opens an in-memory database. */
    static SQLiteDatabase open(String path) {
        try {
            String url = "jdbc:sqlite:" + (path == null ? ":memory:" : path);
            return new SQLiteDatabase(org.sqlite.JDBC.createConnection(url, new Properties()));
        } catch (java.sql.SQLException e) {
            throw new SQLException("Cannot open database " + path, e);
        }
    }

    boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public void beginTransaction() {
        lock.lock();
        if (transactions.isEmpty()) {
            try {
                execSQL("BEGIN EXCLUSIVE");
            } catch (SQLException e) {
                lock.unlock();
                throw e;
            }
            transactionFailed = false;
        }
        transactions.push(false);
    }

    public void setTransactionSuccessful() {
        if (transactions.isEmpty() || !lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("No transaction in progress on this thread");
        }
        // Calling setTransactionSuccessful a second time at the same level just sets the flag
        // again in this stub, whereas Android throws IllegalStateException because the call is
        // allowed only once per beginTransaction.
        transactions.pop();
        transactions.push(true);
    }

    /** A level ended without setTransactionSuccessful rolls back the whole outermost transaction. */
    public void endTransaction() {
        if (transactions.isEmpty() || !lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("No transaction in progress on this thread");
        }
        try {
            if (!transactions.pop()) {
                transactionFailed = true;
            }
            if (transactions.isEmpty()) {
                execSQL(transactionFailed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            lock.unlock();
        }
    }

    /** As on Android, a failed insert is logged and gives -1 instead of throwing. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[values == null ? 0 : values.size()];
        if (args.length == 0) {
            columns.append(nullColumnHack);
            marks.append("NULL");
        } else {
            int i = 0;
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                columns.append(i == 0 ? "" : ", ").append(entry.getKey());
                marks.append(i == 0 ? "?" : ", ?");
                args[i++] = entry.getValue();
            }
        }
        String sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            statement.executeUpdate();
            try (java.sql.Statement query = connection.createStatement();
                 ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                return rowId.next() ? rowId.getLong(1) : -1;
            }
        } catch (java.sql.SQLException e) {
            Log.e("SQLiteDatabase", "Error inserting " + values + " into " + table, e);
            return -1;
        } finally {
            lock.unlock();
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause);
        lock.lock();
        try (PreparedStatement statement = prepare(sql, whereArgs)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The whole result is read into a MatrixCursor before this returns, and the lock is released
     * afterwards. Android instead returns a cursor that fills its window from the live statement
     * as it is read.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(names);
            while (resultSet.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object value = resultSet.getObject(i + 1);
                    // SQLite INTEGER comes back as Integer or Long; Android cursors hold it as long.
                    row[i] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    /**
     * A null bindArgs binds nothing and runs the statement here, while Android's execSQL(String,
     * Object[]) rejects null bindArgs with IllegalArgumentException.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                statement.setNull(i + 1, java.sql.Types.NULL);
            } else if (value instanceof Double || value instanceof Float) {
                statement.setDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                statement.setLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                statement.setLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof byte[]) {
                statement.setBytes(i + 1, (byte[]) value);
            } else {
                statement.setString(i + 1, value.toString());
            }
        }
        return statement;
    }
}
