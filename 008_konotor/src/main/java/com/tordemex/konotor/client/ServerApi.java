/*
 * A static client for the feedback REST service: each call builds a URL from
 * ApiConstants.servicesBaseUrl, the app id and a resource path, appends the shared access token,
 * sends the request through HttpClient or MultipartRequest and converts JSON with
 * ConversationSerializer. setAccessToken must run before any request, because every request method
 * first calls checkAccessToken, which throws while the volatile token is still null. A status
 * other than the one each method expects raises ApiException with the text "sc: <code> m: <body>".
 * ApiException is rethrown as it is, while any other exception is wrapped in a RuntimeException,
 * so callers only ever see unchecked exceptions.
 */
package com.tordemex.konotor.client;

import com.tordemex.konotor.client.config.ApiConstants;
import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResponse;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.service.model.GetAllConversationResponse;
import com.tordemex.konotor.config.ConversationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Holds no instance state; the only shared state is the access token, which every method reads.
 */
public final class ServerApi {
	//The token which is used across calls
	private static volatile String m_accessToken = null; 
	
	/**
	 * Posts a message under the numeric user id path rather than the identifier path.
	 */
	public static Message sendMessage(FeedbackRequest request){
		return postMessage(request, false /*sendById*/);
	}

	@SuppressWarnings("unused")
	private static Message sendMessageByIdentifier(FeedbackRequest request){
		return postMessage(request, true /*sendById*/);
	}
	
	/**
	 * sendById picks between the identifier path and the user id path. checkAccessToken runs
	 * outside the try, so a missing token reaches the caller as its own RuntimeException rather
	 * than wrapped in another one.
	 */
	private static Message postMessage(FeedbackRequest request, boolean sendById){
		String appId = request.getAppId();
		String userId = request.getUserId();
		String identifier = request.getIdentifier();

		Message message = request.getMessage();
		InputStream file = request.getFileStream();
		InputStream picFile = request.getPicStream();
		InputStream picThumbFile = request.getPicThumbStream();

		//Make sure that the access token is set
		checkAccessToken();

		try {
			ConversationSerializer serializer = new ConversationSerializer();
			
			String url;
			if (sendById) {
				url = ApiConstants.servicesBaseUrl + appId + "/user/identifier/" + identifier + "/feedback/message?";
			} else {
				url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/feedback/message?";
			}

			// The URL ends in "?", so the result looks like ".../feedback/message?t=TOKEN".
			url = addAccessToken(url);
			String messageJson = serializer.toJson(message);
			MultipartRequest post = new MultipartRequest(url,"utf-8");
			// The main file part is always added, with a null mime type, while the two picture
			// parts are added only when their streams exist and take their mime types from the
			// message.
			post.addFilePart("file","file", file, null);
			post.addFormField("message", messageJson);

			if (picFile != null) {
				post.addFilePart("picFile", "picFile", picFile, message.getPicMimeFormat());
			}
			if (picThumbFile != null) {
				post.addFilePart("picThumbFile", "picThumbFile", picThumbFile, message.getPicThumbMimeFormat());
			}

			HttpResponse response = post.execute();
			// The body is read before the status check so that a failure message can include the
			// server's reply.
			String data = HttpClient.readBody(response);

			int httpResponseCode = response.getStatusLine().getStatusCode();
			// Only 201 Created counts as success here; even 200 raises ApiException.
			if (httpResponseCode != HttpURLConnection.HTTP_CREATED){
				String errorObj = "";
				errorObj += "sc: " + httpResponseCode + " m: " + data;
				throw new ApiException(errorObj);
			}

			return serializer.fromJson(data, Message.class);
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
		/**
		 * 201 returns the user parsed from the response, 304 returns the request's own User object
		 * unchanged without parsing the body, and any other code throws.
		 */
		public static User createUser(CreateUserRequest request,String appId){
			try {
				//Make sure that the access token is set
				checkAccessToken();
				User user = request.getUser();
				HttpClient httpClient = new HttpClient();
				ConversationSerializer serializer = new ConversationSerializer();

				String body = serializer.toJson(request);

				String url = ApiConstants.servicesBaseUrl + appId + "/user?";
				url = addAccessToken(url);
				HttpResponse response = httpClient.post(url, body);

				int sc = response.getStatusLine().getStatusCode();
				String data = httpClient.readBody(response);
				if (sc != HttpURLConnection.HTTP_CREATED) {
					if (sc == HttpURLConnection.HTTP_NOT_MODIFIED){
						//Return the existing object.
						return user;
					}
					String errorObj = "";
					errorObj += "sc: " + sc + " m: " + data;
					throw new ApiException(errorObj);
				}
				return serializer.fromJson(data, User.class);
			}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The query already ends in "read=1&", so the token follows as "...status?read=1&t=TOKEN".
	 */
	private static void markMessageRead(String appId, String userId, String messageId){
		//Make sure that the access token is set
		try {
			checkAccessToken();

			HttpClient httpClient = new HttpClient();


			String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/feedback/message/" + messageId + "/status?read=1&";
			url = addAccessToken(url);
			HttpResponse response = httpClient.put(url);

			int sc = response.getStatusLine().getStatusCode();
			String data = httpClient.readBody(response);
			if (sc != HttpURLConnection.HTTP_OK)
			{
				String errorObj = "";
				errorObj += "sc: " + sc + " m: " + data;
				throw new ApiException(errorObj);
			}
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * The three flags are written into the query as plain integers; seen=1, delivered=1, clicked=0
	 * gives "status?seen=1&delivered=1&clicked=0&t=TOKEN".
	 */
	public static void updateMarketingStatus(String appId, long marketingId, String userId, int seen, int delivered, int clicked){
		try {
			checkAccessToken();

			HttpClient httpClient = new HttpClient();

			String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/message/marketing/" + marketingId + "/status?seen="+seen+"&delivered="+delivered+"&clicked="+clicked+"&";
			url = addAccessToken(url);
			HttpResponse response = httpClient.put(url);

			int sc = response.getStatusLine().getStatusCode();
			String data = httpClient.readBody(response);
			if (sc != HttpURLConnection.HTTP_OK)
			{
				String errorObj = "";
				errorObj += "sc: " + sc + " m: " + data;
				throw new ApiException(errorObj);
			}
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * Passes async=true, so no sync parameter is added; updateUserSync adds "sync=true&" instead.
	 */
	public static HttpResponse updateUser(CreateUserRequest request, String appId){
		return putUser(request, appId, true);
	}

	@SuppressWarnings("unused")
	private static HttpResponse updateUserSync(CreateUserRequest request, String appId){
		return putUser(request, appId, false);
	}
	
	/**
	 * The user's alias becomes a path segment, so it has to be set on the request's user. The
	 * returned response is one whose body has already been read by readBody here.
	 */
	private static HttpResponse  putUser(CreateUserRequest request, String appId, boolean async){
		try {
			checkAccessToken();

			HttpClient httpClient = new HttpClient();
			ConversationSerializer serializer = new ConversationSerializer();
			String body = serializer.toJson(request);


			String alias = request.getUser().getAlias();

			// A null alias would be concatenated as the text "null" in the path.
			String url = ApiConstants.servicesBaseUrl + appId + "/user/" + alias + "?";
			if(!async){
				url += "sync=true&";
			}

			url = addAccessToken(url);
			HttpResponse response = httpClient.put(url, body);

			int sc = response.getStatusLine().getStatusCode();
			String data = httpClient.readBody(response);

			if (sc != HttpURLConnection.HTTP_OK)
			{
				String errorObj = "";
				errorObj += "sc: " + sc + " m: " + data;
				throw new ApiException(errorObj);
			}

			return response;
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * messageAfter is appended after the token with its own "&", giving
	 * "...conversation?t=TOKEN&messageAfter=1234" for a time of 1234.
	 */
	private static GetAllConversationResponse fetchConversations(String appId, String userId, long lastMessageCreationTime){
		try{
			checkAccessToken();
			HttpClient httpClient = new HttpClient();
			ConversationSerializer serializer = new ConversationSerializer();

			String url = ApiConstants.servicesBaseUrl + appId +"/user/" + userId + "/conversation?";
			url = addAccessToken(url);

			url = url + "&messageAfter="+lastMessageCreationTime;
			HttpResponse response = httpClient.get(url);

			int sc = response.getStatusLine().getStatusCode();
			String data = httpClient.readBody(response);

			if (sc != HttpURLConnection.HTTP_OK)
			{
				String errorObj = "";
				errorObj += "sc: " + sc + " m: " + data;
				throw new ApiException(errorObj);
			}
			return serializer.fromJson(data, GetAllConversationResponse.class);
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Unlike the list fetch, this reads the whole conversation, sending messageAfter=-1 no matter
	 * what time the caller passes in.
	 */
	public static Conversation fetchConversation(String appId, String userId, String conversationId, long lastMessageCreationTime){
		try{
			checkAccessToken();

			HttpClient httpClient = new HttpClient();
			ConversationSerializer serializer = new ConversationSerializer();

			String url = ApiConstants.servicesBaseUrl + appId +"/user/" + userId + "/conversation/"+ conversationId + "?";
			url = addAccessToken(url);

			//We always query all the messages in a conversation.
			url = url + "&messageAfter=-1";
			HttpResponse response = httpClient.get(url);

			int sc = response.getStatusLine().getStatusCode();
			String data = httpClient.readBody(response);

			if (sc != HttpURLConnection.HTTP_OK)
			{
				String errorObj = "";
				errorObj += "sc: " + sc + " m: " + data;
				throw new ApiException(errorObj);
			}
			return serializer.fromJson(data, Conversation.class);
		}
		catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns false for any non-200 status instead of throwing, and never reads the response body.
	 */
	public static boolean dismissNotification(String appId, String userId, String notificationId){
		try{
			checkAccessToken();
			HttpClient httpClient = new HttpClient();
			String url = ApiConstants.servicesBaseUrl + appId +"/user/" + userId + "/notification?";
			url = addAccessToken(url);
			// notification_type is sent with a fixed value of 1.
			url = url + "&notification_id="+notificationId+"&notification_type=1";
			HttpResponse response = httpClient.put(url);
			int sc = response.getStatusLine().getStatusCode();
			if(sc == HttpURLConnection.HTTP_OK){
				return true;
			}
			return false;
		}catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static boolean hasActivity(String appId, String userId){
		try{
			checkAccessToken();
			HttpClient httpClient = new HttpClient();
			String url = ApiConstants.servicesBaseUrl + appId +"/user/" + userId + "/activity?";
			url = addAccessToken(url);
			HttpResponse response = httpClient.put(url);
			int sc = response.getStatusLine().getStatusCode();
			if(sc == HttpURLConnection.HTTP_OK){
				return true;
			}
			return false;
		}catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The client version and type are fixed query values, so every call reports the same ones.
	 */
	public static boolean registerClient(String appId, String userId){
		try{
			checkAccessToken();
			HttpClient httpClient = new HttpClient();
			String url = ApiConstants.servicesBaseUrl + appId +"/user/" + userId + "/client?";
			url = addAccessToken(url);
			url+="&";
			url+="clientVersion=306&";
			url+="clientType=1";
			HttpResponse response = httpClient.put(url);
			int sc = response.getStatusLine().getStatusCode();
			if(sc == HttpURLConnection.HTTP_OK){
				return true;
			}
			return false;
		}catch (ApiException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only null is rejected; an empty token passes the check and is sent as "t=".
	 */
	private static void checkAccessToken() {
		if (m_accessToken == null) {
			throw new RuntimeException("Access token has not been set");
		}
	}

	/**
	 * The field is volatile, so a token set on one thread is seen by requests made on other
	 * threads.
	 */
	public static void setAccessToken(String accessToken) {
		m_accessToken = accessToken;
	}

	/**
	 * Nothing is added in front of "t=", so the caller's URL must already end in "?" or "&".
	 */
	private static String addAccessToken(String url) {
		return url + "t=" + m_accessToken;
	}
	
	/**
	 * Builds a two-part multipart/form-data body by hand: a JSON "message" part, then a binary
	 * "file" part copied from the stream, then the closing boundary.
	 */
	@SuppressWarnings("unused")
	private static byte[] buildMultipartBody(String data, InputStream contentFile) {
		// the boundary
		long time = System.currentTimeMillis();
		// The boundary carries the current time; at 1000 ms it would be
		// "**************_1000_**************".
		String boundary = "**************_" + time + "_**************";
		byte[] compiledMessage = null;
		byte[] buffer = new byte[10240];
		
		// compose a message
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream bos = new DataOutputStream(baos);

		try {
			bos.writeBytes("--");
			bos.writeBytes(boundary);
			bos.writeBytes("\r\n");
			bos.writeBytes("Content-Disposition: form-data; name=\"" + "message" + "\"\r\n");
			bos.writeBytes("Content-Type: application/json; charset=utf-8\r\n");
			bos.writeBytes("\r\n");
			// The JSON is encoded as UTF-8 to match the declared charset, while the header lines
			// are written with writeBytes.
			bos.write(data.getBytes("utf-8"));
			bos.writeBytes("\r\n--" + boundary + "\r\n");
			bos.writeBytes("Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"" + "file" + "\"\r\n");
			bos.writeBytes("Content-Type: application/octet-stream\r\n");
			bos.writeBytes("\r\n");
			int read;
			while ((read = contentFile.read(buffer)) != -1) {
				// Writing straight to baos keeps the bytes in order, because DataOutputStream
				// holds no buffer of its own and passes each write through to baos at once.
				baos.write(buffer, 0, read);
			}

			bos.writeBytes("\r\n");
			bos.writeBytes("\r\n--" + boundary + "--\r\n");
			// compiledMessage is set only here, so an IOException at any earlier write makes the
			// method return null.
			compiledMessage = baos.toByteArray();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Closing is done in finally so that it also runs when a write fails.
				baos.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return compiledMessage;
	}
}
