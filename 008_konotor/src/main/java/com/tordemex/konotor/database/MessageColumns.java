/*
 * Names the columns and the table of the SQLite message table, and builds from those names two
 * values: the projection used for full-row reads, and the create-table statement that sets each
 * column's type, the text primary key and the display default.
 */
package com.tordemex.konotor.database;

/**
 * Schema and projection for the message table. MessageStore uses string literals rather than these
 * fields, so a column name changed here must also be changed there.
 */
public class MessageColumns {

	/**
	 * _id is the text primary key, so inserting a second row with an alias that is already stored
	 * fails, and the insert reports -1.
	 */
	private static String columnId = "_id";
	private static String columnConvId = "conv_id";
	private static String columnType = "type";
	private static String columnCreated = "created_m";
	private static String columnUserId = "m_user_id";
	private static String columnRead = "read";
	private static String columnBinUrl = "bin_url";
	private static String columnText = "message_text";
	private static String columnDuration = "message_duration";
	private static String columnFav = "fav";
	private static String columnMarketingId = "marketing_id";
	
	private static String columnPicUrl = "pic_url";
	private static String columnPicThumbUrl = "pic_thumb_url";
	private static String columnPicHeight = "pic_h";
	private static String columnPicWidth = "pic_w";
	private static String columnPicThumbHeight = "pic_thumb_h";
	private static String columnPicThumbWidth = "pic_thumb_w";

	private static String columnActionUrl = "message_a_url";
	private static String columnActionLabel = "message_a_label";

	
	private static String columnUploaded = "uploaded";
	private static String columnDisplay = "display";
	
	
	private static String tableName = "message";

	
	private static String reserved;
	
	/**
	 * Holds all 21 columns, but in a different order from the create statement, so readers find
	 * each column with getColumnIndex rather than by position. The column fields must stay
	 * declared above this array and createTableSql, since Java rejects a forward reference by
	 * simple name in a static initializer.
	 */
	public static String[] projection = new String[] { 
		columnCreated,
		columnId,
		columnUserId,
		columnRead,
		columnType,
		columnBinUrl,
		columnText,
		columnConvId,
		columnDuration,
		columnFav,
		columnPicUrl,
		columnPicThumbUrl,
		columnPicHeight,
		columnPicWidth,
		columnPicThumbHeight,
		columnPicThumbWidth,
		columnActionUrl,
		columnActionLabel,
		
		columnUploaded,
		columnMarketingId,
		columnDisplay
	};

	/**
	 * display starts at 0 on insert, and only the value -1 hides a row from the visible query.
	 */
	private static String createTableSql = 
		"create table " + tableName +"(" +
			columnId	+" TEXT primary key , "+
			columnConvId	+" TEXT, "+
			columnUserId	+" TEXT, "+
			columnType	+" INTEGER, "+
			columnRead	+" INTEGER, "+
			columnCreated	+" INTEGER, "+
			columnBinUrl	+" TEXT,"+
			
			columnPicUrl	+" TEXT,"+
			columnPicThumbUrl	+" TEXT,"+
			columnPicHeight	+" INTEGER,"+
			columnPicWidth	+" INTEGER,"+
			columnPicThumbHeight	+" INTEGER,"+
			columnPicThumbWidth	+" INTEGER,"+
			
			columnActionUrl	+" TEXT,"+
			columnActionLabel	+" TEXT,"+
			
			
			columnDuration	+" INTEGER,"+
			columnFav   	+" INTEGER,"+
			
			columnUploaded	+" INTEGER,"+
			
			columnMarketingId	+" INTEGER,"+
			columnText	+" TEXT, " +
			columnDisplay + " INTEGER DEFAULT 0 );";

}
