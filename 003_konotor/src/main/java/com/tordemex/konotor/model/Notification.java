/*
 * Key names and fixed values for push notification payloads, plus a small record of a type and a
 * registration id. The string constants serve as shared keys and values, so code that builds a
 * notification and code that reads one look up the same entries. type has a getter but nothing in
 * the class assigns it, so it reads 0 on every instance. regId is the only field that can be set
 * here.
 */
package com.tordemex.konotor.model;

public class Notification {

	public static final String S_STR_NOTIFICATION_ANDROID = "kon_android";
	public static final String S_STR_NOTIFICATION_IPHONE = "kon_iphone";
	public static final String S_TYPE = "kon_type";
	public static final String S_MESSAGE_TYPE = "kon_message_type";
	
	public static final String S_ACTION = "kon_action";
	
	// Notification types
	public static final String S_TYPE_NEW_CONV = "kon_n_c";
	public static final String S_TYPE_EXISTING_CONV = "kon_e_c";
	
	// Notification actions
	public static final String S_ACTION_SHOW = "kon_show";
	
	// Key strings
	public static final String S_CONVERSATION = "kon_conv";
	public static final String S_CONVERSATION_ID = "kon_c";
	public static final String S_CONVERSATION_SUBJECT = "kon_c_s";
	public static final String S_REMOTE_NOTIFICATION = "kon_r_n";
	public static final String S_MESSAGE_ID = "kon_m";
	public static final String S_MESSAGE_USER_ID = "kon_message_userid";
	public static final String S_MESSAGE_MARKETING_ID = "kon_message_marketingid";
	public static final String S_MESSAGE_TEXT = "kon_m_text";
	public static final String S_CREATED_MILLIS = "kon_created_mill";
	
	public static final String S_MESSAGE_HEADER = "kon_m_he";
	public static final String S_MESSAGE_TICKER = "kon_m_ti";
	public static final String S_MESSAGE_BODY = "kon_m_bo";
	
	private int type;
	/**
	 * Stored as given with no check; it is null until setRegId is called.
	 */
	private String regId;
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @return the regId
	 */
	public String getRegId() {
		return regId;
	}
	/**
	 * @param regId the regId to set
	 */
	public void setRegId(String regId) {
		this.regId = regId;
	}
	
	
	
	
}
