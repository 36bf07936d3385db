package com.tordemex.konotor.config;

import com.google.gson.Gson;

/**
 * Maps objects to JSON and back with Gson: JSON names are the field names, and transient fields
 * are skipped. Errors surface as Gson's unchecked exceptions.
 */
public class ConversationSerializer {
	private static final Gson GSON = new Gson();

	public ConversationSerializer(){
	}

	public String toJson(Object object){
		return GSON.toJson(object);
	}

	public <T> T fromJson(String json, Class<T> type){
		return GSON.fromJson(json, type);
	}
}
