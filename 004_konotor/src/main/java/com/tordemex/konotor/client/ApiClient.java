package com.tordemex.konotor.client;

import com.tordemex.konotor.client.api.ApiEndpoints;
import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResponse;
import com.tordemex.konotor.client.http.HttpResult;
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

/**
 * ApiClient builds the API requests using {@link ApiEndpoints} by putting user specific params into urls
 */
public final class ApiClient
{
    /**
     * Access token which is required for API calls
     */
    private static volatile String accessToken = null;

    /**
     * Creates a multipart payload from the given request and posts it to the feedback endpoint of the user
     *
     * @param userFeedbackRequest
     */
    public static Message sendFeedbackByUserId(final FeedbackRequest userFeedbackRequest)
    {
        // Addresses the user by the id in the path: appUrl + appId + "/user/" + userId +
        // "/feedback/message?t=TOKEN".
        return postFeedback(userFeedbackRequest, false);
    }

    private static Message sendFeedbackByIdentifier(final FeedbackRequest userFeedbackRequest)
    {
        return postFeedback(userFeedbackRequest, true);
    }

    /**
     * @param feedbackRequest
     * @param preferIdentifier Address the user by identifier instead of user id
     */
    private static Message postFeedback(FeedbackRequest feedbackRequest,
                                        boolean preferIdentifier)
    {
        String appId = feedbackRequest.getAppId();
        String alias = feedbackRequest.getUserId();
        String identifier = feedbackRequest.getIdentifier();
        Message message = feedbackRequest.getMessage();

        InputStream fileStream = feedbackRequest.getFileStream();
        InputStream picStream = feedbackRequest.getPicStream();
        InputStream thumbStream = feedbackRequest.getPicThumbStream();

        // This check sits outside the try, so its RuntimeException reaches the caller unwrapped.
        ensureAccessToken();

        try
        {
            ConversationSerializer serializer = new ConversationSerializer();
            String url;

            if (preferIdentifier)
            {
                url = ApiEndpoints.appUrl + appId + "/user/identifier/" + identifier +
                        "/feedback/message?";
            }
            else
            {
                url = ApiEndpoints.appUrl + appId + "/user/" + alias +
                        "/feedback/message?";
            }
            /**
             * Set the access token
             */
            url = withAccessToken(url);

            String json = serializer.toJson(message);

            MultipartRequest multipart = new MultipartRequest(url, "utf-8");
            // The file part is always added. The picture and thumbnail parts are added only when
            // their streams are non-null, each with its MIME type taken from the message.
            multipart.addFilePart("file", "file", fileStream, null);
            multipart.addFormField("message", json);

            if (picStream != null)
            {
                multipart.addFilePart("picFile", "picFile", picStream, message.getPicMimeFormat());
            }

            if (thumbStream != null)
            {
                multipart.addFilePart("picThumbFile", "picThumbFile", thumbStream,
                        message.getPicThumbMimeFormat());
            }

            HttpResult result = multipart.execute();
            String respBody = HttpClient.readBody(result);
            int sc = result.getResponse().getStatusCode();
            // Only 201 counts as success here. Any other status becomes an ApiException carrying
            // the status and the response body.
            if (sc != 201)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }

            // The message returned is the server's parsed copy, not the one that was sent.
            message = serializer.fromJson(respBody, Message.class);
            return message;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates/replaces the user on the server
     *
     * @param ur
     */
    public static User createUser(final CreateUserRequest ur, final String appId)
    {
        try
        {
            ensureAccessToken();
            User u = ur.getUser();
            String url = ApiEndpoints.appUrl + appId + "/user?";

            ConversationSerializer serializer = new ConversationSerializer();
            String data = serializer.toJson(ur);

            /**
             * Set the access token
             */
            url = withAccessToken(url);

            HttpResult result = HttpClient.post(url, data);

            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            // The body is read before the status check so it can be put into the exception
            // message.
            String respBody = HttpClient.readBody(result);

            if (sc != 201)
            {
                /**
                 * Not modified: the user from the request is returned
                 */
                if (sc == 304)
                {
                    return u;
                }
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }

            // On 201 the server's copy of the user replaces the one from the request.
            u = serializer.fromJson(respBody, User.class);
            return u;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the message read flag to true.
     *
     * @param appId          The app owning the user
     * @param user           user id for the app whose feedback this comes
     * @param feedbackMsgId  The feedback sent from the user.
     */
    private static void markMessageRead(final String appId, final String user,
                                        final String feedbackMsgId)
    {
        try
        {
            ensureAccessToken();
            String url = ApiEndpoints.appUrl + appId + "/user/" + user +
                    "/feedback/message/" + feedbackMsgId + "/status?read=1&";

            /**
             * Set the access token
             */
            url = withAccessToken(url);


            HttpResult result = HttpClient.put(url);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            String respBody = HttpClient.readBody(result);

            if (sc != 200)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sends a mark report to the server denoting the state of the messages shown the user.
     *
     * @param appId
     * @param marketingId
     */
    public static void updateMarketingStatus(final String appId,
                                             final long marketingId,
                                             final String user,
                                             final int seen,
                                             final int delivered,
                                             final int clicked)
    {
        try
        {
            ensureAccessToken();

            // With seen=1, delivered=1, clicked=0 the URL ends
            // "/status?seen=1&delivered=1&clicked=0&", and the token is appended after that.
            String url = ApiEndpoints.appUrl + appId + "/user/" + user + "/message/marketing/"
                    + marketingId + "/status?" +
                    "seen=" + seen + "&" +
                    "delivered=" + delivered + "&" +
                    "clicked=" + clicked + "&";

            /**
             * Set the access token
             */
            url = withAccessToken(url);


            HttpResult result = HttpClient.put(url);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            String respBody = HttpClient.readBody(result);

            if (sc != 200)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Updates with the current user data.
     *
     * @param ur
     * @param appId
     */
    public static HttpResult updateUser(final CreateUserRequest ur, final String appId)
    {
        return sendUserUpdate(ur, appId, true);
    }

    /**
     * Updates with the current user data and waits for complete process on server-side.
     *
     * @param ur
     * @param appId
     */
    private static HttpResult updateUserSync(final CreateUserRequest ur,
                                             final String appId)
    {
        return sendUserUpdate(ur, appId, false);
    }

    /**
     * Sends user update request
     *
     * @param async If false, the request asks the server to finish processing before responding.
     * @param ur                {@link CreateUserRequest}
     * @param appId
     *
     * @return Http response sent from the server
     */
    private static HttpResult sendUserUpdate(final CreateUserRequest ur, final String appId,
                                             boolean async)
    {
        try
        {
            ensureAccessToken();
            ConversationSerializer serializer = new ConversationSerializer();
            String data = serializer.toJson(ur);
            String alias = ur.getUser().getAlias();
            // The trailing "?" lets the optional "sync=true&" and then "t=TOKEN" be appended
            // without further separators.
            String url = ApiEndpoints.appUrl + appId + "/user/" + alias + "?";
            if (!async)
            {
                url += "sync=true&";//Wait for the process to finish on server.
            }
            /**
             * Set the access token
             */
            url = withAccessToken(url);

            HttpResult result = HttpClient.put(url, data);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            String respBody = HttpClient.readBody(result);

            if (sc != 200)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }
            return result;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Gets all conversations available for given {@code user} after the given {@code lastMessageId}
     *
     * @param appId
     * @param user
     * @param lastMessageId Will fetch conversations containing messages after this id
     */
    private static GetAllConversationResponse getConversations(final String appId,
                                                               final String user,
                                                               final long lastMessageId)
    {
        try
        {
            ensureAccessToken();
            ConversationSerializer serializer = new ConversationSerializer();
            String url =
                    ApiEndpoints.appUrl + appId + "/user/" + user + "/conversation?";

            /**
             * Set the access token
             */
            url = withAccessToken(url);

            // messageAfter comes after the token, giving
            // ".../conversation?t=TOKEN&messageAfter=42" for lastMessageId 42.
            HttpResult result = HttpClient.get(url + "&messageAfter=" + lastMessageId);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            String respBody = HttpClient.readBody(result);

            if (sc != 200)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }

            GetAllConversationResponse response =
                    serializer.fromJson(respBody, GetAllConversationResponse.class);
            return response;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Get specific conversation by id.
     *
     * @param appId
     * @param user           The given user id that owns the conversation
     * @param conversationId
     * @param lastMessageId
     */
    public static Conversation getConversation(final String appId,
                                               final String user,
                                               final String conversationId,
                                               final long lastMessageId)
    {
        try
        {
            ensureAccessToken();
            ConversationSerializer serializer = new ConversationSerializer();
            String url =
                    ApiEndpoints.appUrl + appId + "/user/" + user + "/conversation/" +
                            conversationId + "?";

            /**
             * Set the access token
             */
            url = withAccessToken(url);

            HttpResult result = HttpClient.get(url + "&messageAfter=" + lastMessageId);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();
            String respBody = HttpClient.readBody(result);

            if (sc != 200)
            {
                throw new ApiException("sc: " + sc + " m: " + respBody);
            }

            Conversation conversation = serializer.fromJson(respBody, Conversation.class);
            return conversation;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Registers the device's push (GCM) registration id for the user
     *
     * @param appId
     * @param user
     * @param notificationId
     */
    public static boolean registerPushId(final String appId, final String user,
                                               final String notificationId)
    {
        try
        {
            ensureAccessToken();
            String url = ApiEndpoints.appUrl + appId + "/user/" + user + "/notification?";
            /**
             * Set the access token
             */
            url = withAccessToken(url);

            // A non-200 status is reported as false and not thrown; only failures while sending
            // throw. The body is not read.
            HttpResult result = HttpClient
                    .put(url + "&notification_id=" + notificationId + "&notification_type=1");
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();

            if (sc != 200)
            {
                return false;
            }

            return true;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks if the given {@code user} of {@code appId} has unseen notifications or conversations
     *
     * @param appId
     * @param user
     */
    public static boolean hasActivity(final String appId, final String user)
    {
        try
        {
            ensureAccessToken();
            String url = ApiEndpoints.appUrl + appId + "/user/" + user + "/activity?";

            /**
             * Set the access token
             */
            url = withAccessToken(url);

            // The status code alone is the answer: 200 gives true, and any other status gives
            // false.
            HttpResult result = HttpClient.put(url);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();

            if (sc != 200)
            {
                return false;
            }

            return true;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static boolean registerClient(String appId, String user)
    {
        try
        {
            ensureAccessToken();
            String url = ApiEndpoints.appUrl + appId + "/user/" + user + "/client?";
            /**
             * Set the access token
             */
            url = withAccessToken(url);

            // The fixed client parameters follow the token, giving
            // ".../client?t=TOKEN&clientVersion=403&clientType=1".
            url += "&";
            url += "clientVersion=" + clientVersion + "&";
            url += "clientType=1";

            HttpResult result = HttpClient.put(url);
            HttpResponse resp = result.getResponse();
            int sc = resp.getStatusCode();

            if (sc != 200)
            {
                return false;
            }
            return true;
        }
        catch (ApiException ae)
        {
            throw ae;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Guards every request, so no URL is built with "t=null".
     */
    private static void ensureAccessToken()
    {
        if (accessToken == null)
        {
            throw new RuntimeException("Access token has not been set");
        }
    }

    /**
     * Sets the member variable
     *
     * @param token
     */
    public static void setAccessToken(String token)
    {
        accessToken = token;
    }

    /**
     * The client version registerClient reports: 403 for this release; a flavour sets its own.
     */
    public static int clientVersion = 403;

    /**
     * Appends the token
     *
     * @param url
     */
    private static String withAccessToken(String url)
    {
        // Every URL passed in ends with "?" or "&", so "t=" always starts a new query parameter;
        // "/user?" becomes "/user?t=TOKEN".
        url += "t=" + accessToken;
        return url;
    }

    /**
     * Generates a multipart body with the json payload and the contents of {@code fileStream}
     *
     * @param jsonPayload The attachment details in json
     * @param fileStream  Multipart attachment
     *
     * @return The body bytes, or null if writing failed
     */
    private static byte[] buildMultipartBody(String jsonPayload,
                                             InputStream fileStream)
    {
        // the boundary string
        String boundary = "**************_" + System.currentTimeMillis() + "_**************";

        byte[] result = null;
        byte[] buffer = new byte[10240];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bos);

        try
        {
            request.writeBytes("--");
            request.writeBytes(boundary);
            request.writeBytes("\r\n");
            // request parameter part
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"" + "message" + "\"\r\n");
            request.writeBytes("Content-Type: application/json; charset=utf-8\r\n");
            request.writeBytes("\r\n");
            request.write(jsonPayload.getBytes("utf-8"));

            request.writeBytes("\r\n--" + boundary + "\r\n");
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"" +
                            "file" + "\"\r\n");
            request.writeBytes("Content-Type: application/octet-stream\r\n");
            request.writeBytes("\r\n");

            int size = 0;
            // The file bytes go to bos directly while the headers go through request.
            // DataOutputStream does not buffer, so both still land in bos in the order they were
            // written.
            while ((size = fileStream.read(buffer)) != -1)
            {
                bos.write(buffer, 0, size);
            }

            request.writeBytes("\r\n");
            final String endString = "\r\n--" + boundary + "--\r\n";
            request.writeBytes(endString);

            result = bos.toByteArray();
        }
        catch (IOException e)
        {
            // On an IOException the partial body is dropped and null is returned.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
