package com.tordemex.konotor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for the backlog table bl(_id, created_m, priority, type, json). The json column holds
 * the entry's data map. Adding an entry whose id is already stored replaces the stored row.
 */
public class BacklogStore {

    public static final String TAG = BacklogStore.class.getName();

    private static final String TABLE = "bl";
    private static final String[] COLUMNS = new String[]{"_id", "created_m", "priority", "type", "json"};

    private SQLiteDatabase database;

    public BacklogStore(Context context) {
        // Opens the database on first use, so a store works before Konotor.init has run.
        DatabaseHelper.getInstance(context, 5);
        database = DatabaseHelper.getDatabase();
    }

    /**
     * Returns false when the row could not be written; the error is logged.
     */
    public boolean addBacklog(BacklogEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("_id", entry.getId());
            values.put("created_m", entry.getCreatedMillis());
            values.put("priority", entry.getFlags());
            values.put("type", entry.getType());
            values.put("json", new ConversationSerializer().toJson(entry.getData()));
            return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            CommonUtils.logException(e);
            return false;
        }
    }

    public void remove(String id) {
        if (id == null) {
            database.delete(TABLE, "_id IS NULL", null);
        } else {
            database.delete(TABLE, "_id = ?", new String[]{id});
        }
    }

    /**
     * True when at least one entry of this type waits in the table.
     */
    public boolean hasBacklog(int type) {
        Cursor cursor = database.query(TABLE, new String[]{"_id"}, "type = ?",
                new String[]{String.valueOf(type)}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Every entry, lowest priority value first (create user 1024 before message upload 2048, and
     * so on), then oldest first. An entry whose json cannot be read comes back with empty data.
     */
    public List<BacklogEntry> getAll() {
        List<BacklogEntry> entries = new ArrayList<BacklogEntry>();
        Cursor cursor = database.query(TABLE, COLUMNS, null, null, null, null, "priority ASC, created_m ASC");
        try {
            while (cursor.moveToNext()) {
                BacklogEntry entry = new BacklogEntry.TaskRequestBuilder()
                        .setId(cursor.getString(0))
                        .setFlags(cursor.getInt(2))
                        .setType(cursor.getInt(3))
                        .setData(readData(cursor.getString(4)))
                        .build();
                entry.setCreatedMillis(cursor.getLong(1));
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    private static Map<String, String> readData(String json) {
        Map<String, String> data = new HashMap<String, String>();
        if (json == null) {
            return data;
        }
        try {
            Map<?, ?> parsed = new ConversationSerializer().fromJson(json, Map.class);
            if (parsed != null) {
                for (Map.Entry<?, ?> e : parsed.entrySet()) {
                    data.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        return data;
    }
}
