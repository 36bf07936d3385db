/*
 * Sends requests to a REST service and turns the replies into model objects, all through static
 * methods that share one access token. Each call first checks that setAccessToken has stored a
 * token, or it throws a RuntimeException. It then builds a URL from ApiConstants.servicesBaseUrl,
 * the app id and a user path, and adds "t=" plus the token. The request goes out through
 * HttpClient or MultipartRequest, with JSON converted by ConversationSerializer. A status other
 * than the one expected becomes an ApiException carrying the code and body, and any other
 * exception is wrapped in a RuntimeException.
 */
package com.tordemex.konotor.client;

import com.tordemex.konotor.client.config.ApiConstants;
import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResponse;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.service.model.GetAllConversationResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class KonotorApi {
    /**
     * Shared by every request and null until setAccessToken runs; volatile, so a token set on one
     * thread is seen by calls on other threads.
     */
    private static volatile String accessToken = null;

    public static Message sendFeedback(FeedbackRequest request) {
        return uploadFeedback(request, false);
    }

    private static Message sendFeedbackByIdentifier(FeedbackRequest request) {
        return uploadFeedback(request, true);
    }

    /**
     * byIdentifier picks the path segment: with appId "a" and userId "u" the URL becomes
     * servicesBaseUrl + "a/user/u/feedback/message?t=<token>", and with identifier "x" it becomes
     * "a/user/identifier/x/feedback/message?t=<token>".
     */
    private static Message uploadFeedback(FeedbackRequest request, boolean byIdentifier) {
        final String appId = request.getAppId();
        final String userId = request.getUserId();
        final String identifier = request.getIdentifier();
        final Message message = request.getMessage();
        final InputStream is = request.getFileStream();

        // Called outside the try, so a missing token reaches the caller as a plain
        // RuntimeException rather than a wrapped one.
        ensureAccessToken();

        try {
            String baseUrl;
            HttpResponse response;

            ConversationSerializer mapper = new ConversationSerializer();
            // The trailing "?" is needed because appendAccessToken adds "t=" with no separator of
            // its own.
            if(byIdentifier) baseUrl = ApiConstants.servicesBaseUrl + appId + "/user/identifier/" + identifier + "/feedback/message?";
            else baseUrl = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/feedback/message?";
            String url = appendAccessToken(baseUrl);
            String messageJson = mapper.toJson(message);

            final String charset = "utf-8";
            MultipartRequest multipart = new MultipartRequest(url, charset);
            // The file part is written before the message field; addFilePart writes nothing when
            // the stream is null, and otherwise closes the stream after copying it.
            multipart.addFilePart("file", "file", is, null);
            multipart.addFormField("message", messageJson);
            // execute writes the closing boundary and then reads the status and body.
            response = multipart.execute();

            // The body is read before the status is checked, so a failure's ApiException can
            // include the server's message.
            final String body = HttpClient.readBody(response);
            final int sc = response.getStatusCode();
            // Only 201 counts as success, and the message returned is the server's copy parsed
            // from the body, not the one that was sent.
            if (sc == HttpURLConnection.HTTP_CREATED) {
                return mapper.fromJson(body, Message.class);
            } else {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }

        } catch(ApiException ae) {
            // ApiException is unchecked and is rethrown unchanged here, because the catch-all
            // below would otherwise wrap it in a RuntimeException.
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole request object is serialized, not just its user. A 201 returns the user parsed
     * from the reply, and a 304 returns the request's own User object unchanged.
     */
    public static User createUser(CreateUserRequest request, final String appId) {
        try {
            ensureAccessToken();

            String url;
            HttpResponse response;

            final User user = request.getUser();
            ConversationSerializer mapper = new ConversationSerializer();
            String createUrl = ApiConstants.servicesBaseUrl + appId + "/user?";
            url = appendAccessToken(createUrl);
            String payloadJson = mapper.toJson(request);
            response = HttpClient.post(url, payloadJson);
            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc == HttpURLConnection.HTTP_CREATED) {
                return mapper.fromJson(body, User.class);
            } else if (sc == HttpURLConnection.HTTP_NOT_MODIFIED){
                return user;
            } else {
                throw new ApiException("sc: " + sc + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The URL path uses the user's alias, so request.getUser() must not be null. Only a 200 is
     * accepted, and nothing is returned on success.
     */
    public static void updateUser(CreateUserRequest request, final String appId) {
        try {
            ensureAccessToken();

            String url;
            HttpResponse response;

            ConversationSerializer mapper = new ConversationSerializer();
            url = ApiConstants.servicesBaseUrl + appId + "/user/" + request.getUser().getAlias() + "?";
            url = appendAccessToken(url);
            String payloadJson = mapper.toJson(request);
            response = HttpClient.put(url, payloadJson);
            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc != HttpURLConnection.HTTP_OK) {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void markMessageRead(String appId, String userId, String messageId) {
        try {
            ensureAccessToken();

            // The query already ends in "read=1&", so the token becomes the second parameter.
            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/feedback/message/" + messageId + "/status?read=1&";
            HttpResponse response = HttpClient.put(appendAccessToken(url));

            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateMarketingStatus(final String appId, final long marketingId, final String userId, final int seen, final int delivered, final int clicked) {
        try {
            ensureAccessToken();

            // The flags are sent as the given ints: seen=1, delivered=1, clicked=0 yields
            // "...status?seen=1&delivered=1&clicked=0&t=<token>".
            String url = ApiConstants.servicesBaseUrl + appId +"/user/"+userId+"/message/marketing/"+marketingId+"/status?seen="+seen+"&delivered="+delivered+"&clicked="+clicked+"&";
            HttpResponse response = HttpClient.put(appendAccessToken(url));

            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private static GetAllConversationResponse getConversations(String appId, String userId, long lastModified) {
        try {
            ensureAccessToken();

            ConversationSerializer mapper = new ConversationSerializer();
            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/conversation?";
            url = appendAccessToken(url);
            // The parameter is added after the token, so lastModified 0 gives
            // "...conversation?t=<token>&messageAfter=0".
            url+= "&messageAfter="+lastModified;

            HttpResponse response = HttpClient.get(url);

            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc == HttpURLConnection.HTTP_OK) {
                return mapper.fromJson(body, GetAllConversationResponse.class);
            } else {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds its URL the same way as getConversations, adding the conversation id to the path, and
     * parses a 200 reply as a single Conversation.
     */
    public static Conversation getConversation(String appId, String userId, String conversationId, long messageAfter) {
        try {
            ensureAccessToken();

            ConversationSerializer mapper = new ConversationSerializer();
            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/conversation/" + conversationId + "?";
            url = appendAccessToken(url);
            url+= "&messageAfter="+messageAfter;

            HttpResponse response = HttpClient.get(url);

            final int sc = response.getStatusCode();
            final String body = HttpClient.readBody(response);

            if (sc == HttpURLConnection.HTTP_OK) {
                return mapper.fromJson(body, Conversation.class);
            } else {
                throw new ApiException("sc: " + sc  + " m: " + body);
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only a 200 returns true. Any other status falls through to return false without reading the
     * body or throwing.
     */
    public static boolean registerPushId(String appId, String userId, String notificationId) {
        try {
            ensureAccessToken();

            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/notification?";
            url = appendAccessToken(url);
            url+= "&notification_id=" + notificationId + "&notification_type=1";
            HttpResponse response = HttpClient.put(url);

            final int sc = response.getStatusCode();

            if (sc == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * A PUT with no payload that follows the same status rule as registerPushId: true on 200, and
     * false on any other status.
     */
    public static boolean checkActivity(String appId, String userId) {
        try {
            ensureAccessToken();

            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/activity?";
            url = appendAccessToken(url);

            HttpResponse response = HttpClient.put(url);

            final int sc = response.getStatusCode();

            if (sc == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * The final URL is "...client?t=<token>&clientVersion=138&clientType=1", and the method
     * returns true only on a 200.
     */
    public static boolean registerClient(String appId, String userId)
    {
        try {
            ensureAccessToken();
            String url = ApiConstants.servicesBaseUrl + appId + "/user/" + userId + "/client?";
            url = appendAccessToken(url);
            url+= "&";
            url+="clientVersion=138&";
            url+="clientType="+1;
            //Add more here if required
            HttpResponse response = HttpClient.put(url);

            final int sc = response.getStatusCode();
            if (sc == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch(ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Only null is rejected, so an empty token passes and is sent as "t=".
     */
    private static void ensureAccessToken() {
        if (accessToken == null) {
            throw new RuntimeException("Access token has not been set");
        }
    }

    /**
     * Later calls use whatever token was set last, and setting null makes every later call fail in
     * ensureAccessToken.
     */
    public static void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Adds no separator, so every caller passes a URL that already ends in "?" or "&".
     */
    private static String appendAccessToken(String url) {
        return url + "t=" + accessToken;
    }

    /**
     * Builds, in memory, a two-part multipart body: the message JSON first and then the stream's
     * bytes, both separated by a boundary made from the current time. If an IOException occurs,
     * its stack trace is printed and null is returned.
     */
    private static byte[] buildMultipartBody(String messageJson, InputStream is) {
        // Build multi-part body
        final String BOUNDARY = "**************_" + System.currentTimeMillis() + "_**************";
        byte[] buffer = new byte[10240];
        int numRead = 0;
        DataOutputStream dout = null;

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        dout = new DataOutputStream(bytesOut);
        byte[] result = null;
        try {
            // Writing the data of the stream to the multipart stream
            // The message part
            dout.writeBytes("--");
            dout.writeBytes(BOUNDARY);
            dout.writeBytes("\r\n");
            dout.writeBytes("Content-Disposition: form-data; name=\"message\"\r\n");
            dout.writeBytes("Content-Type: application/json; charset=utf-8\r\n");
            dout.writeBytes("\r\n");
            // The JSON is encoded as UTF-8 bytes. The header lines go through writeBytes, which
            // keeps only the low byte of each char, so they must stay ASCII.
            dout.write(messageJson.getBytes("utf-8"));

            // The file part
            dout.writeBytes("\r\n--" + BOUNDARY + "\r\n");
            dout.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n");
            dout.writeBytes("Content-Type: application/octet-stream\r\n");
            dout.writeBytes("\r\n");

            // Copy the input stream into the body
            while ((numRead = is.read(buffer)) != -1) {
                // This writes straight into bytesOut and skips dout. The order is still kept,
                // because DataOutputStream passes each write through to bytesOut without
                // buffering.
                bytesOut.write(buffer, 0, numRead);
            }
            dout.writeBytes("\r\n");

            // The boundary followed by "--" marks the end of the multipart body.
            dout.writeBytes("\r\n--" + BOUNDARY + "--" + "\r\n");

            result = bytesOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Only the byte buffer is closed here; the input stream stays open and remains the
                // caller's to close.
                bytesOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
