package com.tordemex.konotor.service.model;

/**
 * Answer of GET {appId}/user/{user}/conversation. Only the unused ApiClient.getConversations reads
 * it, and no caller looks into it, so it maps no fields.
 */
public class GetAllConversationResponse
{
}
