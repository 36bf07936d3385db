/*
 * Reads and writes rows of the SQLite message table and converts them to and from Message objects.
 * The constructor gets the shared database from DatabaseHelper, and every method runs its own
 * query, insert or update on that one handle. New rows arrive in batches through saveMessages,
 * which skips aliases and positive marketing ids already stored, or one at a time through
 * saveMessage. All full-row reads go through messageFromCursor. Row state lives in three columns
 * that later updates change in place: read as 0 or 1, uploaded as an upload state, and display,
 * where -1 hides a row from getMessages.
 */
package com.tordemex.konotor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.database.MessageColumns;
import com.tordemex.konotor.model.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for the "message" table. Every public method catches and logs its own exceptions and
 * returns false, null, -1 or an empty or partial collection, so callers never see a failure here.
 */
public class MessageStore {

	/**
	 * Set once in the constructor from DatabaseHelper and used by every query and update below.
	 */
	private SQLiteDatabase database;
	/**
	 * Kept only so getConversationAlias can read the stored app and user ids.
	 */
	private Context context;
	
	public static final String TAG = MessageStore.class.getName();
	
	public MessageStore(Context context){
		this.context = context;
		// The database handle is fetched only after getInstance has opened it.
		DatabaseHelper.getInstance(context, 5);
		database = DatabaseHelper.getDatabase();
	}
	

	
	/**
	 * Returns one entry per message actually attempted. Skipped duplicates add nothing, so the
	 * list can be shorter than the input and its indices need not line up with it.
	 */
	public final List<Boolean> saveMessages(List<Message> messages) {

		 // Created before the try so the finally block can close it whether the batch completes or
		 // fails partway.
		 DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, "message");
		 List<Boolean> results = new ArrayList<Boolean>();
		 try{
		
		 // Both sets are read once from the table before the loop and are not updated by it. So
		 // two inputs that share an alias both pass this check, and the primary key rejects the
		 // second one, which then records false.
		 final Set<String> aliases = getAliases();
		 final Set<Long> marketingIds = getMarketingIds();
		 
		 // Column positions are resolved once per batch and reused for every row bound below.
		 final int conv_id = ih.getColumnIndex("conv_id");
		 final int read = ih.getColumnIndex("read");
		 final int user_id = ih.getColumnIndex("m_user_id");
		 final int id = ih.getColumnIndex("_id");
		 final int bin_url = ih.getColumnIndex("bin_url");
		 final int text = ih.getColumnIndex("message_text");
		 final int duration = ih.getColumnIndex("message_duration");
		 final int created = ih.getColumnIndex("created_m");
		 final int type = ih.getColumnIndex("type");
		 final int marketing_id = ih.getColumnIndex("marketing_id");
		 
		 final int pic_h = ih.getColumnIndex("pic_h");
		 final int pic_w = ih.getColumnIndex("pic_w");
		 final int pic_thumb_h = ih.getColumnIndex("pic_thumb_h");
		 final int pic_thumb_w = ih.getColumnIndex("pic_thumb_w");
		 final int pic_url = ih.getColumnIndex("pic_url");
		 final int pic_thumb_url = ih.getColumnIndex("pic_thumb_url");	
			
		 final int action_url = ih.getColumnIndex("message_a_url");
		 final int action_label = ih.getColumnIndex("message_a_label");
		 final int uploaded = ih.getColumnIndex("uploaded");

		 
		     for (Message message : messages) {
		    	 try{
			    	 String alias = message.getAlias();
			    	 // A marketing id of 0 or less is never checked against stored ids, so such
			    	 // messages are skipped only by alias. For example, two new aliases that both
			    	 // carry marketing id 0 are both inserted.
			    	 long marketingId = message.getMarketingId();
			    	 
			    	 // skip messages that are already stored
			    	 if(aliases.contains(alias)){
			    		 continue;
			    	 }else if(marketingId > 0 && marketingIds.contains(marketingId)){
			    		 continue;
			    	 }
			    	 
		             // Clears the previous row's bindings, so it must run before the binds of each
		             // row.
		             ih.prepareForInsert();
			         ih.bind(conv_id,message.getHostConversationAlias());
			         // read is stored as 1 or 0, and messageFromCursor maps only 1 back to true.
			         ih.bind(read, message.isRead()?1:0);
		        	 
			         ih.bind(user_id, message.getMessageUserAlias());
			         ih.bind(id, message.getAlias());
			         ih.bind(bin_url,message.getBinaryUrl());
			         ih.bind(text,message.getText());
			         ih.bind(duration,message.getDurationInSecs());
			         ih.bind(created,message.getCreatedMillis());
			         ih.bind(type,message.getMessageType());
			         ih.bind(marketing_id,message.getMarketingId());
			         
			         ih.bind(pic_h,message.getPicHeight());
			         ih.bind(pic_w,message.getPicWidth());
			         ih.bind(pic_thumb_h,message.getPicThumbHeight());
			         ih.bind(pic_thumb_w,message.getPicThumbWidth());
			         ih.bind(pic_url,message.getPicUrl());
			         ih.bind(pic_thumb_url,message.getPicThumbUrl());
			         
			         ih.bind(action_url, message.getMessageActionUrl());
			         ih.bind(action_label, message.getMessageActionLabel());
			         ih.bind(uploaded, message.getUploadState());
			         
			         // execute gives -1 instead of throwing when the row is rejected.
			         results.add(ih.execute() != -1);
		    	 }catch(Exception exc2){
		    		 // A row that throws counts as false, and the loop carries on with the next
		    		 // message.
		    		 results.add(false);
		    		 CommonUtils.logException(exc2);	 
		    	 }
		     }
		 }catch(Exception exc){
			 // Reached when loading the sets, resolving a column or iterating the list throws,
			 // since each row has its own catch.
			 CommonUtils.logException(exc);
		 }finally{
			 ih.close();
		 }
		 
		 
		return results;
	}
	
	/**
	 * Returns false when an exception is thrown or no row was inserted. display falls back to the
	 * table default of 0, so the new row is visible.
	 */
	public final boolean saveMessage(Message message) {

		try{
			
			// A missing alias is replaced with the current System.nanoTime value as a string and
			// written back into the passed message, so the caller can read the key the row was
			// stored under.
			if(null == message.getAlias()){
				message.setAlias(String.valueOf(System.nanoTime()));
			}
			
			final ContentValues values = new ContentValues();
			values.put("created_m", message.getCreatedMillis());
			values.put("_id", message.getAlias());
			values.put("conv_id", message.getHostConversationAlias());
			values.put("read", message.isRead()?1:0);
			values.put("m_user_id", message.getMessageUserAlias());
			values.put("bin_url", message.getBinaryUrl());
			values.put("message_text", message.getText());
			values.put("message_duration", message.getDurationInSecs());
			values.put("type", message.getMessageType());
			values.put("marketing_id", message.getMarketingId());
			
			values.put("pic_h", message.getPicHeight());
			values.put("pic_w", message.getPicWidth());
			values.put("pic_thumb_h", message.getPicThumbHeight());
			values.put("pic_thumb_w", message.getPicThumbWidth());
			
			values.put("pic_thumb_url", message.getPicThumbUrl());
			values.put("pic_url", message.getPicUrl());
			
			values.put("message_a_url", message.getMessageActionUrl());
			values.put("message_a_label", message.getMessageActionLabel());
			values.put("uploaded", message.getUploadState());
			
			// insert reports -1 instead of throwing, for example when the _id already exists.
			if(database.insert("message", null, values) == -1) return false;
			
		}catch(Exception exc){
			CommonUtils.logException(exc);
			return false;
		} 
		return true;
	}
	


	/**
	 * A failed lookup returns null from findByAlias and is treated as missing, so the insert still
	 * runs.
	 */
	public final void insertIfMissing(Message message) {
		
		try{
			// Any stored row with this alias, hidden or not, counts as present and stops the
			// insert.
			final Message messageExists = findByAlias(message.getAlias());
			if(messageExists == null){
				this.saveMessage(message);
			}
		}catch(Exception exc){
			CommonUtils.logException(exc);
		} 
	}
	
	

	public final Set<Long> getReadMarketingIds(){
		 Set<Long> ids = new HashSet<Long>();
		 Cursor cursor = null;
		 try{
			 // Fetches only positive marketing ids on read rows, and the set merges rows that
			 // share an id into one entry.
			 cursor = database.query("message", new String[]{"marketing_id"}, "marketing_id > 0 AND read = 1", null, null,null,null);
		     // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
		     // never runs and the set stays empty.
		     cursor.moveToFirst();
		     int idx = cursor.getColumnIndex("marketing_id");
		     while (!cursor.isAfterLast()) {
					ids.add(cursor.getLong(idx));
					cursor.moveToNext();
		     }
		 }catch(Exception exc){
			 CommonUtils.logException(exc);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
		 return ids;
	}

	/**
	 * The opposite of getReadMarketingIds: positive marketing ids whose row is still unread.
	 */
	public final Set<Long> getUnreadMarketingIds(){
		 Set<Long> ids = new HashSet<Long>();
		 Cursor cursor = null;
		 try{
			 // Index 0 is safe because the projection asks for marketing_id alone. moveToNext,
			 // starting from the initial position before the first row, visits every row.
			 cursor = database.query("message", new String[]{"marketing_id"}, "marketing_id > ? AND read = ?", new String[]{"0", "0"}, null,null,null);
			 while (cursor.moveToNext()) {
				 ids.add(cursor.getLong(0));
			 }
		 }catch(Exception exc){
			 CommonUtils.logException(exc);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
		 return ids;
	}
	
	
	
	/**
	 * Returns a set of marketing IDs 
	 */
	private Set<Long> getMarketingIds(){
		Set<Long> ids = new HashSet<Long>();
			
		 // queryAll runs outside the try, so a failing query reaches the caller, which in
		 // saveMessages is its outer catch. Every row is included, so the set can also hold 0 and
		 // negative values, but saveMessages looks up only positive ids.
		 Cursor cursor = queryAll();
		 try{
		     cursor.moveToFirst();
		     final int columnIdx = cursor.getColumnIndex("marketing_id");
		     while (!cursor.isAfterLast()) {
					ids.add(cursor.getLong(columnIdx));
					cursor.moveToNext();
		     }
		 }catch(Exception exc){
			 CommonUtils.logException(exc);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
		
		return ids;
	}
	
	
	private Set<String> getAliases(){
		Set<String> aliases = new HashSet<String>();
		
		 // Reads the full projection but keeps only _id. As in getMarketingIds, a failing queryAll
		 // propagates to the caller.
		 Cursor cursor = queryAll();
		 try{
		     cursor.moveToFirst();
		     final int columnIdx = cursor.getColumnIndex("_id");
		     while (!cursor.isAfterLast()) {
					aliases.add(cursor.getString(columnIdx));
					cursor.moveToNext();
		     }
		 }catch(Exception exc){
			 CommonUtils.logException(exc);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
		return aliases;
	} 
	

	
	/**
	 * Queries all messages ordered by creation time.
	 */
	private Cursor queryAll(){
			// No direction is given, so rows come oldest first by created_m.
			return database.query("message", MessageColumns.projection, null, null, null, null, "created_m");
	} 
	
	private Cursor queryVisible(){
		// The argument is bound as text, but display has INTEGER affinity, so SQLite compares it
		// as the number -1, and rows left at the default 0 pass.
		return database.query("message", MessageColumns.projection, "display!=?", new String[]{"-1"}, null, null, "created_m");
	}
	
	
	public final Message findByMarketingId(long marketingId){

		Cursor cursor = null;
		try{
			// There is no ORDER BY and marketing_id is not unique, so when several rows share the
			// id, the first row the query yields is returned.
			cursor = database.query("message", MessageColumns.projection, "marketing_id=?", new String[]{String.valueOf(marketingId)},null, null, null);
			
			int count = cursor.getCount();
			
			if(count <= 0){
				return null;
			}
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}
			return messageFromCursor(cursor);
		}catch(Exception exc){
			CommonUtils.logException(exc);
			return null;
		}finally{
			if(cursor!= null){
				cursor.close();
			}
		}
	}
	
	public final Message findByAlias(String alias){

		Cursor cursor = null;
		try{
			// _id is the primary key, so at most one row matches.
			cursor = database.query("message", MessageColumns.projection, "_id=?", new String[]{alias},null, null, null);
			
			int count = cursor.getCount();
			
			if(count <= 0){
				return null;
			}
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}
			return messageFromCursor(cursor);
		}catch(Exception exc){
			CommonUtils.logException(exc);
			return null;
		}finally{
			if(cursor!= null){
				cursor.close();
			}
		}
	}
	
	public final List<Message> getMessages(){
		 List<Message> messages= new ArrayList<Message>();
		 // Hidden rows are left out and the list comes back oldest first. A failure partway
		 // returns the messages read so far.
		 Cursor cursor = queryVisible();
		 try{
		     cursor.moveToFirst();
		     while (!cursor.isAfterLast()) {
		       messages.add(messageFromCursor(cursor));
		
		       cursor.moveToNext();
		     }
		 }catch(Exception exc){
			 CommonUtils.logException(exc);
		 }finally{
			 if(cursor != null){
				 cursor.close();
			 }
		 }
		 return messages;
	} 
	

	/**
	 * Reads the row the cursor is on and never moves it, so callers must position the cursor
	 * first. Columns are found by name, so the order of MessageColumns.projection does not matter.
	 * fav and display are not carried into the Message.
	 */
	private static Message messageFromCursor(final Cursor cursor) {
		 final int conv_id = cursor.getColumnIndex("conv_id");
		 final int created = cursor.getColumnIndex("created_m");
		 final int bin_url = cursor.getColumnIndex("bin_url");
		 final int duration = cursor.getColumnIndex("message_duration");
		 final int read = cursor.getColumnIndex("read");
		 final int text = cursor.getColumnIndex("message_text");
		 final int user_id = cursor.getColumnIndex("m_user_id");
		 final int type = cursor.getColumnIndex("type");
		 final int id = cursor.getColumnIndex("_id");
		 final int uploaded = cursor.getColumnIndex("uploaded");
		 final int marketing_id = cursor.getColumnIndex("marketing_id");
	
		 final int pic_h = cursor.getColumnIndex("pic_h");
		 final int pic_w = cursor.getColumnIndex("pic_w");
		 final int pic_thumb_h = cursor.getColumnIndex("pic_thumb_h");
		 final int pic_thumb_w = cursor.getColumnIndex("pic_thumb_w");
		 final int pic_url = cursor.getColumnIndex("pic_url");
		 final int pic_thumb_url = cursor.getColumnIndex("pic_thumb_url");
		 
		 final int action_url = cursor.getColumnIndex("message_a_url");
		 final int action_label = cursor.getColumnIndex("message_a_label");

		 
		 String conv_idOb = cursor.getString(conv_id);
		 long createdOb = cursor.getLong(created);
		 String bin_urlOb = cursor.getString(bin_url);
		 int durationOb = cursor.getInt(duration);
		 // Any stored value other than exactly 1 reads as unread.
		 boolean readOb = cursor.getInt(read)==1;
		 String textOb = cursor.getString(text);
		 String user_idOb = cursor.getString(user_id);
		 int typeOb = cursor.getInt(type);
		 String idOb = cursor.getString(id);
		 int uploadedOb = cursor.getInt(uploaded);
		 long marketingIdOb = cursor.getLong(marketing_id);
		 
		 int picHeightOb = cursor.getInt(pic_h);
		 int picWidthOb = cursor.getInt(pic_w);
		 int picThumbHeightOb = cursor.getInt(pic_thumb_h);
		 int picThumbWidthOb = cursor.getInt(pic_thumb_w);
		 String picThumbUrlOb = cursor.getString(pic_thumb_url);
		 String picUrlOb = cursor.getString(pic_url);
		 
		 String messageActionUrl = cursor.getString(action_url);
		 String messageActionLabel = cursor.getString(action_label);
		 
		 return new Message.Builder()
		 					.binaryUrl(bin_urlOb)
			 				.createdMillis(createdOb)
			 				.durationInSecs(durationOb)
			 				.read(readOb).text(textOb)
			 				.messageUserAlias(user_idOb)
			 				.messageType(typeOb)
			 				.alias(idOb)
			 				.hostConversationAlias(conv_idOb)
			 				.uploadState(uploadedOb)
			 				.marketingId(marketingIdOb)
			 				
			 				.picHeight(picHeightOb)
			 				.picWidth(picWidthOb)
			 				.picThumbHeight(picThumbHeightOb)
			 				.picThumbWidth(picThumbWidthOb)
			 				
			 				.picUrl(picUrlOb)
			 				.picThumbUrl(picThumbUrlOb)
			 				
			 				.messageActionUrl(messageActionUrl)
			 				.messageActionLabel(messageActionLabel)
		 					.build();
	}
	
	public final boolean hasMessage(String alias){
		boolean exists = false;
		Cursor cursor =null;
		try{
			// Only created_m is fetched because only the row count matters here.
			cursor = database.query("message", new String[]{"created_m"}, "_id=?", new String[]{alias}, null, null, null);
			int count = cursor.getCount();
			if(count > 0){
				exists = true;
			}
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return exists;
	}

	final public void setCreatedMillis(String alias, long time){
		try{
			final ContentValues values = new ContentValues();
			values.put("created_m", time);
			// An alias with no row changes nothing and raises no error.
			database.update("message", values, "_id = ?", new String[]{alias});
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}
	
	/**
	 * The "1=1" condition makes this update every row in the table, so no marketing id stays unread.
	 */
	public final void clearUnreadMarketingIds() {
		try{
			ContentValues data = new ContentValues();
			data.put("read", 1);
			database.update("message", data, "1=1", null);
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}
	
	/**
	 * Sets read to 1 on the row with this alias only.
	 */
	public final void markMessageRead(String alias) {
		try{
			ContentValues data = new ContentValues();
			data.put("read", 1);
			database.update("message", data, "_id = ?", new String[]{alias});
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}
	
	public final int getUnreadCount() {
		// -1 stays when the query fails, which keeps a failure apart from a real count of 0.
		// Hidden rows are counted too, since there is no display filter.
		int count = -1;
		Cursor cursor = null;
		try{
			cursor = database.query("message", new String[]{"created_m"}, "read= 0", null, null, null, null);
			count = cursor.getCount();
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}finally{
			if(cursor!= null){
				cursor.close();
			}
		}
		return count;
	}
	

	
	private int getTotalCount(){
		// Counts every row, hidden ones included, with -1 meaning the query failed.
		int count = -1;
		Cursor cursor = null;
		try{
			cursor = database.query("message", new String[]{"created_m"}, null, null, null, null, null);
			count = cursor.getCount();
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}finally{
			if(cursor!= null){
				cursor.close();
			}
		}
		return count;
	}
	
	private void deleteAll(){
		try{
			// The 1=1 condition matches every row, so the table is emptied but kept.
			database.delete("message", "1=1", null);
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}

	final public void markMessageSent(String alias) {
		try{
			final ContentValues data = new ContentValues();
			// Only the uploaded column changes, and read and display keep their values.
			data.put("uploaded", Message.UPLOAD_STATE_UPLOADED);
			database.update("message", data, "_id= ?", new String[]{alias});
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}

	/**
	 * The row is kept and only dropped from queryVisible, so its alias still blocks re-insertion
	 * in saveMessages.
	 */
	public final void hideMessage(String alias) {
		try{
			final ContentValues data = new ContentValues();
			data.put("display", -1);
			database.update("message", data, "_id= ?", new String[]{alias});
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}

	/**
	 * Rewrites the text of the single row whose _id is the fixed alias welcome_support. The
	 * parameter is the new text, and nothing happens if that row is absent.
	 */
	public final void updateText(String welcome) {
		try{
			final ContentValues values = new ContentValues();
			values.put("message_text", welcome);
			database.update("message", values, "_id=?", 
					new String[]{"welcome_support"});
		}catch(Exception exc){
			CommonUtils.logException(exc);
		}
	}

	/**
	 * The feedback conversation of the stored app and user, for example "a1_u9_feedback".
	 */
	public final String getConversationAlias() {
		return KonotorPrefs.getAppId(context) + "_" + KonotorPrefs.getUserId(context) + "_feedback";
	}
	
}
