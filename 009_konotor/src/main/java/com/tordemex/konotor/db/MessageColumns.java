/*
 * Keeps the message table's column names as private constants and builds from them a public
 * projection array and a create-table statement. The array and the statement both read the
 * constants while the class initializes, so the constants must be declared above them.
 */
package com.tordemex.konotor.db;

public class MessageColumns {

    /**
     * These strings must match the column names in DatabaseHelper's SQL literals, which are
     * written out separately; changing one here without changing the SQL would point lookups at a
     * column that does not exist.
     */
    private static String ID = "_id";
    private static String CONVERSATION_ID = "conv_id";
    private static String TYPE = "type";
    private static String CREATED_TIME = "created_m";
    private static String USER_ID = "m_user_id";
    private static String READ = "read";
    private static String BIN_URL = "bin_url";

    private static String MESSAGE_TEXT = "message_text";
    private static String MESSAGE_DURATION = "message_duration";
    private static String FAV = "fav";
    private static String MARKETING_ID = "marketing_id";
    private static String PIC_URL = "pic_url";
    private static String PIC_THUMB_URL = "pic_thumb_url";
    private static String PIC_HEIGHT = "pic_h";
    private static String PIC_WIDTH = "pic_w";
    private static String PIC_THUMB_HEIGHT = "pic_thumb_h";
    private static String PIC_THUMB_WIDTH = "pic_thumb_w";
    private static String UPLOADED = "uploaded";
    private static String MESSAGE_TABLE = "message";
    private static String unassignedText;

    static {
        MessageColumns.class.getName();
    }

    /**
     * Passed as a query projection, this order fixes cursor indexes, so index 0 is created_m and
     * index 1 is _id. Static fields initialize in textual order, so declaring this above the
     * constants would fill the array with nulls.
     */
    public static String[] columnNames = new String[]{MessageColumns.CREATED_TIME, MessageColumns.ID, MessageColumns.USER_ID, MessageColumns.READ, MessageColumns.TYPE, BIN_URL, MessageColumns.MESSAGE_TEXT, MessageColumns.CONVERSATION_ID, MessageColumns.MESSAGE_DURATION, MessageColumns.FAV, MessageColumns.PIC_URL,
            MessageColumns.PIC_THUMB_URL, MessageColumns.PIC_HEIGHT, MessageColumns.PIC_WIDTH, MessageColumns.PIC_THUMB_HEIGHT, MessageColumns.PIC_THUMB_WIDTH,
            MessageColumns.UPLOADED, MessageColumns.MARKETING_ID
    };

    /**
     * Built by concatenating the constants when the class loads, so any constant declared below
     * this line would appear as the text "null" in the SQL.
     */
    private static String createMessageTableSql = "create table " + MESSAGE_TABLE + "(" +
            MessageColumns.ID + " TEXT primary key , " +
            MessageColumns.CONVERSATION_ID + " TEXT, " +
            MessageColumns.USER_ID + " TEXT, " +
            MessageColumns.TYPE + " INTEGER, " +
            MessageColumns.READ + " INTEGER, " +
            MessageColumns.CREATED_TIME + " INTEGER, " +
            BIN_URL + " TEXT," +
            PIC_URL + " TEXT," +
            PIC_THUMB_URL + " TEXT," +
            PIC_HEIGHT + " INTEGER," +
            PIC_WIDTH + " INTEGER," +
            PIC_THUMB_HEIGHT + " INTEGER," +
            PIC_THUMB_WIDTH + " INTEGER," +
            MESSAGE_DURATION + " INTEGER," +
            FAV + " INTEGER," +
            UPLOADED + " INTEGER," +
            MARKETING_ID + " INTEGER," +
            MESSAGE_TEXT + " TEXT);";
}
