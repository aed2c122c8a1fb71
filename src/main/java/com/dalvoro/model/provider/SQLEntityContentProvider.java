/*
 * Exposes one entity's SQLite table through the ContentProvider query, insert, update and delete
 * calls. attachInfo resolves the entity class from the authority before calling super.attachInfo,
 * so that onCreate can read @SQLTable, build the CREATE TABLE text from the entity's annotated
 * fields and set up a SQLiteOpenHelper for the named database and version. Each operation passes
 * its arguments straight to the database for that table; the uri matters only to insert, whose
 * returned uri gets the new row id appended.
 */
package com.dalvoro.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dalvoro.model.SQLColumn;
import com.dalvoro.model.SQLId;
import com.dalvoro.model.SQLTable;

import java.lang.reflect.Field;

/**
 * Serves the table of one @SQLEntity class. The entity is found from the declared authority:
 * "pkg.provider.Name" serves class "pkg.Name".
 */
public class SQLEntityContentProvider extends ContentProvider {

    private Class<?> entityClass;
    private String table;
    private SQLiteOpenHelper helper;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        String authority = info.authority;
        int i = authority.lastIndexOf(".provider.");
        try {
            // Example: the authority "com.app.provider.Note" gives "com.app." + "Note", which is
            // "com.app.Note".
            entityClass = Class.forName(authority.substring(0, i + 1) + authority.substring(i + ".provider.".length()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // This call comes last because ContentProvider.attachInfo runs onCreate, and onCreate
        // reads entityClass.
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // The entity class must carry @SQLTable.
        SQLTable sqlTable = entityClass.getAnnotation(SQLTable.class);
        table = sqlTable.name();
        final String createSQL = createTableSQL();
        helper = new SQLiteOpenHelper(getContext(), sqlTable.databaseName(), null, sqlTable.version()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createSQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Raising version in @SQLTable drops the table, with all its rows, and recreates
                // it empty.
                db.execSQL("DROP TABLE IF EXISTS " + table);
                onCreate(db);
            }
        };
        return true;
    }

    private String createTableSQL() {
        // Each column text ends with a comma, and the final comma becomes the closing parenthesis.
        // Example: an @SQLId id field plus title TEXT with default x give "CREATE TABLE notes (_id
        // INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT DEFAULT 'x')".
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (Field f : entityClass.getDeclaredFields()) {
            SQLColumn column = f.getAnnotation(SQLColumn.class);
            if (f.isAnnotationPresent(SQLId.class)) {
                sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            } else if (column != null) {
                sql.append(column.name()).append(' ').append(column.type().sqlType);
                if (column.defaultValue().length() > 0) {
                    // sqlEscapeString quotes the default as an SQL string literal, so a default of
                    // 5 is written as '5'.
                    sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(column.defaultValue()));
                }
                sql.append(',');
            }
        }
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    /** sortOrder goes through as ORDER BY text, so it may end with "LIMIT offset, count". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection returns every column; the selection may use ? placeholders filled from
        // selectionArgs.
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so the returned uri then ends in /-1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
