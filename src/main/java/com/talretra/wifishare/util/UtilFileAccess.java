/*
 * Wraps the FileAccess content provider table, which holds the records of files being sent and
 * received. Every method resolves the table's URI through getContentUri and silently does nothing,
 * or returns 0, -1 or null, when that URI is null. Writes go through the shared context's
 * ContentResolver and are followed by notifyChange so observers refresh. Reads deserialize rows
 * into FileAccess objects via the utilEntity mapper. Transfer progress is tracked by updating one
 * row's status, size and timestamps by its _id, and resetTransferDisconnect rolls any in-flight
 * rows back to normal.
 */
package com.talretra.wifishare.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.dalvoro.common.Mylog;
import com.dalvoro.model.SQLException;
import com.dalvoro.model.UtilSQLEntityAnnotation;
import com.dalvoro.model.provider.UtilSQLContentProviderAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UtilFileAccess {

    /**
     * Held for the object's lifetime; every method reaches the provider through this context's
     * ContentResolver.
     */
    private Context context;

    public UtilFileAccess(Context context) {
        this.context = context;
    }

    /**
     * Anonymous subclass of the annotation-driven mapper; serialize turns a FileAccess into
     * ContentValues for inserts and deSerialize builds one from the current cursor row for reads.
     */
    private UtilSQLEntityAnnotation<FileAccess> utilEntity = new UtilSQLEntityAnnotation<FileAccess>() {
        @Override
        public Class<?> getExtendsedClass() {
            return this.getClass();
        }
    };

    /**
     * Inserts the serialized record and returns the new row's URI, or null when the table URI
     * cannot be resolved.
     */
    public Uri addNewFile(FileAccess file) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = utilEntity.serialize(file);
            Uri insertUri = context.getContentResolver().insert(uri, values);
            // Notifies on the inserted row's URI, unlike the update methods, which notify on the
            // table URI.
            context.getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        return null;
    }

    /**
     * Overwrites the transferred byte count of the row whose _id matches; a missing id updates
     * nothing.
     */
    public void updateTransferSize(int id, long size) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("file_transfer_size", size);
            context.getContentResolver().update(uri, values, "_id=?", new String[]{String.valueOf(id)});
            // Notifies on the whole table URI, so any observer of the table is told even though
            // only one row changed.
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    public void updateTransferStatus(int id, int status) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            context.getContentResolver().update(uri, values, "_id=?", new String[]{String.valueOf(id)});
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Marks the beginning of a transfer: resets the transferred size to 0 so progress restarts
     * from zero, records the direction type and stamps the start time in epoch milliseconds.
     */
    public void updateTransferStart(int id, int type, int status) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("file_transfer_size", 0);
            values.put("file_transfer_type", type);
            values.put("file_transfer_date", System.currentTimeMillis());
            context.getContentResolver().update(uri, values, "_id=?", new String[]{String.valueOf(id)});
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Sets the final status and stamps the finish time in epoch milliseconds; the start date and
     * size written earlier are left as they are.
     */
    public void updateTransferFinish(int id, int status) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("file_transfer_finish_date", System.currentTimeMillis());
            context.getContentResolver().update(uri, values, "_id=?", new String[]{String.valueOf(id)});
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Applies to every row in the uploading, downloading or uploaded state, not to one id; each
     * one goes back to normal with its size zeroed.
     */
    public void resetTransferDisconnect() {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", String.valueOf(FileAccess.STATUS_NORMAL));
            values.put("file_transfer_size", "0");
            context.getContentResolver().update(uri, values, "status=? OR status=? OR status=?", new String[]{String.valueOf(FileAccess.STATUS_UPLOADING), String.valueOf(FileAccess.STATUS_DOWNLOADING), String.valueOf(FileAccess.STATUS_UPLOADED)});
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Counts send-type rows still pending: normal, uploading or failed. Only the row count is
     * used, so the sort order has no effect on the result.
     */
    public int getWaitUploadCount() {
        Uri uri = UtilFileAccess.getContentUri(context);
        int count = 0;
        if (uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "type=? AND (status=? OR status=? OR status=?)", new String[]{String.valueOf(FileAccess.TYPE_SEND), String.valueOf(FileAccess.STATUS_UPLOADING),
                    String.valueOf(FileAccess.STATUS_NORMAL), String.valueOf(FileAccess.STATUS_FAIL)}, "sort DESC,_id DESC");
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts rows in the downloading state in either direction; returns 0 when the URI or cursor
     * is null.
     */
    public int getDownloadingCount() {
        Uri uri = UtilFileAccess.getContentUri(context);
        int count = 0;
        if (uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "status=?", new String[]{String.valueOf(FileAccess.STATUS_DOWNLOADING)}, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the status of the first matching row, or -1 when no row matches or the URI is null.
     */
    public int getTransferFileStatus(File file) {
        Uri uri = UtilFileAccess.getContentUri(context);
        int status = -1;
        if (uri != null) {
            // Matches either stored form of the same file, e.g. file:/sdcard/a.txt in uri or
            // /sdcard/a.txt in path, so a record written with either form is found.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"status"}, "uri=? OR path=?", new String[]{file.toURI().toString(), file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        }
        return status;
    }

    /**
     * Same lookup as getTransferFileStatus but returns the row's _id; -1 means no record exists
     * for the file.
     */
    public int getFileAccessId(File file) {
        Uri uri = UtilFileAccess.getContentUri(context);
        int id = -1;
        if (uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "uri=? OR path=?", new String[]{file.toURI().toString(), file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        }
        return id;
    }

    /**
     * Removes every send-type record and returns the number of rows deleted, or 0 when the URI is
     * null.
     */
    public int cleanAllFileSend() {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            return context.getContentResolver().delete(uri, "type=?", new String[]{String.valueOf(FileAccess.TYPE_SEND)});
        }
        return 0;
    }

    /**
     * Receive-type counterpart of cleanAllFileSend, returning the deleted row count.
     */
    public int cleanAllFileReceive() {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            return context.getContentResolver().delete(uri, "type=?", new String[]{String.valueOf(FileAccess.TYPE_RECEIVE)});
        }
        return 0;
    }

    /**
     * Deletes one record by _id and returns the count of removed rows, 0 or 1 for a unique id.
     */
    public int deleteFile(int id) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            return context.getContentResolver().delete(uri, "_id=?", new String[]{String.valueOf(id)});
        }
        return 0;
    }

    /**
     * Returns all records, newest sort value first with ties broken by _id descending; returns
     * null rather than an empty list when there are no rows.
     */
    public List<FileAccess> getAllFile() {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            String[] projection = UtilSQLEntityAnnotation.getSQLEntityProjects(FileAccess.class);
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, "sort DESC,_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
                do {
                    // A row that fails to deserialize is logged and skipped, so the list can hold
                    // fewer entries than the cursor had rows.
                    try {
                        FileAccess fileAccess = utilEntity.deSerialize(cursor);
                        fileAccessList.add(fileAccess);
                    } catch (SQLException e) {
                        Mylog.printStackTrace(e);
                    } catch (Exception e) {
                        Mylog.printStackTrace(e);
                    }
                } while (cursor.moveToNext());
                cursor.close();

                return fileAccessList;
            }
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns one page of send-type records; page values below 1 are clamped to 1, and an empty
     * page yields null.
     */
    public List<FileAccess> getAllFileSend(int page, int pageSize) {
        if (page < 1) page = 1;
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            String[] projection = UtilSQLEntityAnnotation.getSQLEntityProjects(FileAccess.class);
            // The offset and count ride inside the sort-order string; e.g. page 3 with pageSize 20
            // gives LIMIT 40, 20, i.e. rows 41 to 60.
            String sortOrder = String.format("sort DESC,_id DESC LIMIT %1$d, %2$d", (page - 1) * pageSize, pageSize);
            Cursor cursor = context.getContentResolver().query(uri, projection, "type=?", new String[]{String.valueOf(FileAccess.TYPE_SEND)}, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
                do {
                    try {
                        FileAccess fileAccess = utilEntity.deSerialize(cursor);
                        fileAccessList.add(fileAccess);
                        // periodically insert an ad placeholder entry (type 2)
                        if (Constants.isShowAD() && (fileAccessList.size() + 5) % 20 == 0) {
                            fileAccess = new FileAccess();
                            fileAccess.setType(FileAccess.TYPE_AD);
                            fileAccessList.add(fileAccess);
                        }
                    } catch (SQLException e) {
                        Mylog.printStackTrace(e);
                    } catch (Exception e) {
                        Mylog.printStackTrace(e);
                    }
                } while (cursor.moveToNext());
                cursor.close();
                return fileAccessList;
            }
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Same paging as getAllFileSend but filters on the receive type and inserts no ad entries, so
     * page sizes match the LIMIT exactly.
     */
    public List<FileAccess> getAllFileReceive(int page, int pageSize) {
        if (page < 1) page = 1;
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            String[] projection = UtilSQLEntityAnnotation.getSQLEntityProjects(FileAccess.class);
            String sortOrder = String.format("sort DESC,_id DESC LIMIT %1$d, %2$d", (page - 1) * pageSize, pageSize);
            Cursor cursor = context.getContentResolver().query(uri, projection, "type=?", new String[]{String.valueOf(FileAccess.TYPE_RECEIVE)}, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
                do {
                    try {
                        FileAccess fileAccess = utilEntity.deSerialize(cursor);
                        fileAccessList.add(fileAccess);
                    } catch (SQLException e) {
                        Mylog.printStackTrace(e);
                    } catch (Exception e) {
                        Mylog.printStackTrace(e);
                    }
                } while (cursor.moveToNext());
                cursor.close();
                return fileAccessList;
            }
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns send-type records in any status except uploaded, in the same order as the list
     * views; null when none remain.
     */
    public List<FileAccess> getAllFileToSend() {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            String[] projection = UtilSQLEntityAnnotation.getSQLEntityProjects(FileAccess.class);
            Cursor cursor = context.getContentResolver().query(uri, projection, "type = ? AND status != ?", new String[]{String.valueOf(FileAccess.TYPE_SEND), String.valueOf(FileAccess.STATUS_UPLOADED)}, "sort DESC,_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                List<FileAccess> fileAccessList = new ArrayList<FileAccess>();
                do {
                    try {
                        FileAccess fileAccess = utilEntity.deSerialize(cursor);
                        fileAccessList.add(fileAccess);
                    } catch (SQLException e) {
                        Mylog.printStackTrace(e);
                    } catch (Exception e) {
                        Mylog.printStackTrace(e);
                    }
                } while (cursor.moveToNext());
                cursor.close();

                return fileAccessList;
            }
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Looks up a record by its stored uri only, not by path, and returns the first match or null.
     */
    public FileAccess getFileAccess(String fileUri) {
        Uri uri = UtilFileAccess.getContentUri(context);
        if (uri != null) {
            String[] projection = UtilSQLEntityAnnotation.getSQLEntityProjects(FileAccess.class);
            Cursor cursor = context.getContentResolver().query(uri, projection, "uri=?", new String[]{fileUri}, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    FileAccess fileAccess = utilEntity.deSerialize(cursor);
                    cursor.close();
                    return fileAccess;
                } catch (SQLException e) {
                    // A failed deserialize falls through to close the cursor below and return
                    // null.
                    e.printStackTrace();
                }
            }
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Resolves the table URI from the FileAccess class through the provider's annotation helper;
     * every other method calls this first.
     */
    public static Uri getContentUri(Context context) {
        return UtilSQLContentProviderAnnotation.getContentURI(FileAccess.class);
    }

}
