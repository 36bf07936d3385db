/*
 * Static client for the backend REST API. Every request first checks the process-wide access token
 * set by setAccessToken, then builds its URL from ApiConstants.servicesBaseUrl, the app id and a
 * resource path. It appends the token as a "t" query parameter, sends the request through
 * HttpClient or MultipartRequest and checks the status code. JSON goes both ways through
 * ConversationSerializer. A bad status throws ApiException, which is rethrown as is; any other
 * exception is wrapped in RuntimeException. The boolean methods instead return false on a non-200
 * status.
 */
package com.tordemex.konotor.client;

import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.client.config.ApiConstants;
import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResponse;
import com.tordemex.konotor.client.http.HttpResult;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.service.model.GetAllConversationResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ApiClient {
	/**
	 * Volatile so a token set on one thread is seen by request threads; null means unset, and
	 * checkAccessToken then rejects every call.
	 */
	private volatile static String accessToken = null;

	/**
	 * Upload message with/without image
	 */
	public static Message sendFeedbackByUserId(FeedbackRequest apiRequest) {
		return postMessage(apiRequest, false);
	}
	
	

	private static Message sendMessageByIdentifier(FeedbackRequest apiRequest) {
		return postMessage(apiRequest, true);
	}
	
	/**
	 * useAlias picks the path keyed by the identifier instead of the user id. The message JSON
	 * goes in the "message" form field. The "file" part is always added, and the picture and
	 * thumbnail parts only when their streams are non-null. Only 201 counts as success, and its
	 * body is parsed into the returned Message.
	 */
	private static Message postMessage(FeedbackRequest apiRequest, boolean useAlias)
	{
		String appId = apiRequest.getAppId();
		String userId = apiRequest.getUserId();
		String alias = apiRequest.getIdentifier();
		Message m = apiRequest.getMessage();
		InputStream fis = apiRequest.getFileStream();
		InputStream picFis = apiRequest.getPicStream();
		InputStream picThumbFis = apiRequest.getPicThumbStream();

		
		// Checking access tokens
		checkAccessToken();

		// Sending request to push message to the backend
		try {
			ConversationSerializer mapper = new ConversationSerializer();
			String url = null;
			if(useAlias)
			{
				// For example, app "a1" and identifier "x" give base +
				// "a1/user/identifier/x/feedback/message?t=TOKEN" once addTokenParam runs.
				url = ApiConstants.servicesBaseUrl + appId
				+ "/user/identifier/" + alias + "/feedback/message?";
			}
			else
			{
				url = ApiConstants.servicesBaseUrl + appId
				+ "/user/" + userId + "/feedback/message?";
			}
			
			url = addTokenParam(url);
			String input = mapper.toJson(m);
			MultipartRequest multipartReq = new MultipartRequest(url, "utf-8");
			multipartReq.addFilePart("file", "file", fis, null);
			multipartReq.addFormField("message", input);
			if (picFis != null) {
				multipartReq.addFilePart("picFile", "picFile", picFis,
						m.getPicMimeFormat());
			}
			if(picThumbFis != null){
				multipartReq.addFilePart("picThumbFile", "picThumbFile", picThumbFis, m.getPicThumbMimeFormat());
			}
			HttpResult result = multipartReq.execute();
			String content = HttpClient.readBody(result);
			int sc = result.getResponse().getStatusCode();
			if (sc != 201) {
				throw new ApiException("sc: " + sc + " m: " + content);
			}
			return mapper.fromJson(content, Message.class);

		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 304 is treated as success and returns the request's own User unchanged; otherwise only 201
	 * is accepted, and the server's JSON becomes the result.
	 */
	public static User createUser(CreateUserRequest createUserRequest, String appId) {
		try {
			checkAccessToken();
			User user = createUserRequest.getUser();
			ConversationSerializer mapper = new ConversationSerializer();
			String input = mapper.toJson(createUserRequest);
			String url = ApiConstants.servicesBaseUrl + appId + "/user?";
			url = addTokenParam(url);
			HttpResult response = HttpClient.post(url, input);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			String content = HttpClient.readBody(response);
			if (sc == 304) {
				return user;
			}

			if (sc != 201)
				throw new ApiException("sc: " + sc + " m: " + content);

			return mapper.fromJson(content, User.class);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

		private static void markMessageRead(String appId, String userId, String messageId) {
		try {
			checkAccessToken();

			// The query already ends in "&" after read=1, so the token becomes
			// "...status?read=1&t=TOKEN".
			String url = ApiConstants.servicesBaseUrl + appId + "/user/"+userId+"/feedback/message/"+messageId+"/status?read=1&";
			url = addTokenParam(url);
			HttpResult response = HttpClient.put(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			String content = HttpClient.readBody(response);
			if (sc != 200)
				throw new ApiException("sc: " + sc + " m: " + content);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
		
		/**
		 * The seen, delivered and clicked flags go as integer query values, e.g. 1, 0, 0 gives
		 * "?seen=1&delivered=0&clicked=0&t=TOKEN".
		 */
		public static void updateMarketingStatus(String appId, long marketingMessageId, String userId, int seen, int delivered, int clicked) {
			try {
				checkAccessToken();

				String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/message/marketing/" + marketingMessageId + "/status?seen=" + seen + "&delivered=" + delivered + "&clicked=" + clicked + "&";
				url = addTokenParam(url);
				HttpResult response = HttpClient.put(url);
				HttpResponse httpRes = response.getResponse();
				int sc = httpRes.getStatusCode();
				String content = HttpClient.readBody(response);
				if (sc != 200)
					throw new ApiException("sc: " + sc + " m: " + content);
			} catch (ApiException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	
	public static HttpResult updateUser(CreateUserRequest cur, String appId) {
		return requestUserUpdate(cur,appId,true);
	}
	
	

	private static HttpResult updateUserSync(CreateUserRequest cur, String appId) {
		return requestUserUpdate(cur,appId,false);
	}
	
	/**
	 * The user is addressed by its alias in the path. The result is the raw HttpResult after a 200
	 * check, not a parsed object.
	 */
	private static HttpResult requestUserUpdate(CreateUserRequest cur, String appId, boolean async){
		try {
			checkAccessToken();
			ConversationSerializer mapper = new ConversationSerializer();
			String input = mapper.toJson(cur);
			User user = cur.getUser();
			String alias = user.getAlias();
			String url = ApiConstants.servicesBaseUrl + appId + "/user/"+alias+"?";
			// The flag is inverted: updateUser passes true and sends no sync parameter, while
			// updateUserSync passes false and adds "sync=true&" before the token.
			if(!async){
				url += "sync=true&";
			}
			url = addTokenParam(url);
			HttpResult response = HttpClient.put(url, input);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			String content = HttpClient.readBody(response);

			if (sc != 200)
				throw new ApiException("sc: " + sc + " m: " + content);

			return response;
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static GetAllConversationResponse getConversations(String appId, String userId, long messageAfter) {
		try {
			checkAccessToken();

			ConversationSerializer mapper = new ConversationSerializer();

			String url = ApiConstants.servicesBaseUrl + appId
					+ "/user/"+userId+"/conversation?";
			url = addTokenParam(url);
			// messageAfter follows the token behind an explicit "&", e.g.
			// "...conversation?t=TOKEN&messageAfter=0".
			url = url+"&messageAfter="+messageAfter;
			HttpResult response = HttpClient.get(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			String content = HttpClient.readBody(response);

			if (sc != 200)
				throw new ApiException("sc: " + sc + " m: " + content);

			return mapper.fromJson(content,GetAllConversationResponse.class);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Conversation getConversation(String appId, String userId, String conversationId, long messageAfter) {
		try {
			checkAccessToken();

			ConversationSerializer mapper = new ConversationSerializer();
			
			String url = ApiConstants.servicesBaseUrl + appId + "/user/"+userId+"/conversation/"+conversationId+"?";
			url = addTokenParam(url);
			url = url+"&messageAfter="+messageAfter;
			
			HttpResult response = HttpClient.get(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			String content = HttpClient.readBody(response);

			if (sc != 200)
				throw new ApiException("sc: " + sc + " m: " + content);

			return mapper.fromJson(content,Conversation.class);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Registers a notification id with type 1. A non-200 status returns false instead of throwing;
	 * exceptions still propagate as described above.
	 */
	public static boolean registerPushId(String appId, String userId, String notificationId){
		try {
			checkAccessToken();

			String url = ApiConstants.servicesBaseUrl + appId
					+ "/user/"+userId+"/notification?";
			url = addTokenParam(url);
			url = url+"&notification_id="+notificationId+"&notification_type=1";
			HttpResult response = HttpClient.put(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();

			if (sc != 200){
				return false;
			}
			return true;
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A PUT to the user's activity resource; true only on status 200.
	 */
	public static boolean hasActivity(String appId, String userId) {
		try {
			checkAccessToken();

			String url = ApiConstants.servicesBaseUrl + appId + "/user/"+userId+"/activity?";
			url = addTokenParam(url);
			HttpResult response = HttpClient.put(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			if (sc != 200) {
				return false;
			}
			return true;
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	public static boolean registerClient(String appId, String userId) {
		try {
			checkAccessToken();

			String url = ApiConstants.servicesBaseUrl + appId + "/user/"+userId+"/client?";
			url = addTokenParam(url);
			// The "&" is needed because addTokenParam leaves the URL ending in the token value;
			// the client version and type are fixed values.
			url = url+"&";
			url = url+ "clientVersion=402&";
			url = url+ "clientType=1";
			HttpResult response = HttpClient.put(url);
			HttpResponse httpRes = response.getResponse();
			int sc = httpRes.getStatusCode();
			if (sc != 200) {
				return false;
			}
			return true;
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Run at the start of each request, so no request is sent before setAccessToken is given a
	 * non-null token.
	 */
	private static void checkAccessToken() {
		if (accessToken == null)
			throw new RuntimeException("Access token has not been set");
	}

	public static void setAccessToken(String accessToken) {
		ApiClient.accessToken = accessToken;
	}

	/**
	 * Appends "t=" straight onto the URL, so the caller's URL must already end in "?" or "&".
	 * Every URL built in this class does.
	 */
	private static String addTokenParam(String url) {
		return url + "t=" + accessToken;
	}

	/**
	 * Builds a multipart/form-data body in memory. A JSON part named "message" comes first, then a
	 * binary part named "file" copied from the stream, then the closing delimiter. The boundary
	 * includes the current time in milliseconds, and the method returns null if an IOException
	 * occurs.
	 */
	private static byte[] buildMultipartBody(String message,
			InputStream imageInputStream) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "**************_" + System.currentTimeMillis()
				+ "_**************";
		// Stream bytes are copied in 10240-byte chunks.
		byte[] bufferBytes = new byte[10240];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeBytes(twoHyphens);
			dos.writeBytes(boundary);
			dos.writeBytes(lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"message\"" + lineEnd);
			dos.writeBytes("Content-Type: application/json; charset=utf-8"
					+ lineEnd);
			dos.writeBytes(lineEnd);
			dos.write(message.getBytes("utf-8"));

			// Binary part
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; "
					+ "name=\"file\"; filename=\"file\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			dos.writeBytes(lineEnd);
			int count;
			// The chunks go straight to bos. Order is kept because DataOutputStream passes each
			// write through to bos at once, with no buffer in between.
			while ((count = imageInputStream.read(bufferBytes)) != -1) {
				bos.write(bufferBytes, 0, count);
			}
			dos.writeBytes(lineEnd);
			// The final delimiter is "--", the boundary, then "--", which closes the multipart
			// body.
			dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens
					+ lineEnd);

			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when an IOException was caught above.
		return null;
	}
}
