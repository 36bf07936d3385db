/*
 * Carries one message upload as a value that can't be changed once built: its fields are private
 * and have no setters. The nested Builder collects the app id, user alias, message and up to three
 * input streams, and build copies them into a new request.
 */
package com.tordemex.konotor.client;

import com.tordemex.konotor.model.Message;

import java.io.InputStream;

/**
 * One message upload: the message, who sends it, and the streams of its attached audio file,
 * picture and picture thumbnail (each may be null).
 */
public class FeedbackRequest
{
    private String appId;
    private String userId;
    private String identifier;
    private Message message;
    private InputStream fileStream;
    private InputStream picStream;
    private InputStream picThumbStream;

    /**
     * Private, so requests come only from Builder.build.
     */
    private FeedbackRequest()
    {
    }

    public String getAppId()
    {
        return appId;
    }

    /**
     * The user alias set through {@link Builder#setUserAlias(String)}.
     */
    public String getUserId()
    {
        return userId;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public Message getMessage()
    {
        return message;
    }

    public InputStream getFileStream()
    {
        return fileStream;
    }

    public InputStream getPicStream()
    {
        return picStream;
    }

    public InputStream getPicThumbStream()
    {
        return picThumbStream;
    }

    /**
     * Nothing is checked here or in build, so any value never set stays null in the built request.
     */
    public static final class Builder
    {
        private String appId;
        private String userAlias;
        private Message message;
        private InputStream fileStream;
        private InputStream picStream;
        private InputStream thumbStream;

        public Builder setAppId(String appId)
        {
            this.appId = appId;
            return this;
        }

        public Builder setMessage(Message message)
        {
            this.message = message;
            return this;
        }

        public Builder setFileStream(InputStream fileStream)
        {
            this.fileStream = fileStream;
            return this;
        }

        public Builder setUserAlias(String userAlias)
        {
            this.userAlias = userAlias;
            return this;
        }

        public Builder setThumbStream(InputStream thumbStream)
        {
            this.thumbStream = thumbStream;
            return this;
        }

        public Builder setPicStream(InputStream picStream)
        {
            this.picStream = picStream;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so the builder can be
         * changed and built again without touching earlier requests. The streams are passed by
         * reference, so two requests built with the same stream share it, and reading through one
         * advances the other.
         */
        public FeedbackRequest build()
        {
            FeedbackRequest request = new FeedbackRequest();
            request.appId = appId;
            // The builder's alias becomes the request's userId.
            request.userId = userAlias;
            request.message = message;
            request.fileStream = fileStream;
            request.picStream = picStream;
            request.picThumbStream = thumbStream;
            return request;
        }
    }
}
