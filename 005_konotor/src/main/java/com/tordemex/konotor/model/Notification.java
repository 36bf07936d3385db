/*
 * Groups the string keys for notification payloads: type and action markers, conversation and
 * message identifiers, message text, creation time, and the header, ticker and body shown to the
 * user. An instance carries only a registration id, which can be set and read, and a type, which
 * this class exposes through its getter alone.
 */
package com.tordemex.konotor.model;

public class Notification
{
	/**
	 * Platform markers, one for Android and one for iPhone.
	 */
	public final static String S_STR_NOTIFICATION_ANDROID = "kon_android";
	public final static String S_STR_NOTIFICATION_IPHONE = "kon_iphone";	
	public final static String S_TYPE ="kon_type";
	public final static String S_MESSAGE_TYPE ="kon_message_type";
	public final static String S_ACTION ="kon_action";

	public final static String S_TYPE_NEW_CONV ="kon_n_c";
	public final static String S_TYPE_EXISTING_CONV ="kon_e_c";
	public final static String S_ACTION_SHOW ="kon_show";
	public final static String S_CONVERSATION ="kon_conv";
	public final static String S_CONVERSATION_ID ="kon_c";
	public final static String S_CLICKED ="kon_clicked";
	public final static String S_CONVERSATION_SUBJECT ="kon_c_s";
	public final static String S_REMOTE_NOTIFICATION ="kon_r_n";


	public final static String S_MESSAGE_ID ="kon_m";
	public final static String S_MESSAGE_USER_ID ="kon_message_userid";
	public final static String S_MESSAGE_MARKETING_ID ="kon_message_marketingid";
	public final static String S_MESSAGE_TEXT ="kon_m_text";
	public final static String S_CREATED_MILLIS ="kon_created_mill";

	public final static String S_MESSAGE_HEADER="kon_m_he";
	public final static String S_MESSAGE_TICKER="kon_m_ti";
	public final static String S_MESSAGE_BODY="kon_m_bo";

	public int getType() {		return type;	}
	public String getRegId() {		return regId;	}
	public void setRegId(String regId) {		this.regId = regId;	}
	private int type;

	private String regId;


}
