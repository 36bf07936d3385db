/*
 * Describes a tag by category, subcategory, numeric id and two flags marking it as a user tag or
 * an app tag, filled either through setters or through the nested Builder.
 */
package com.tordemex.konotor.model;

public class Tag {
	private String category;
	private String subCategory;
	private long tagId;
	/**
	 * The two flags are independent booleans; nothing here stops both being true or both false.
	 */
	private boolean isUserTag;
	private boolean isAppTag;
	public static final int TAG_TYPE_LAST_LOGIN = -1; 
	public static final int TAG_TYPE_DID_NOT_LOGIN = -2;
	public static final int TAG_TYPE_CREATED = -3;
	public boolean isUserTag() {
		return isUserTag;
	}
	public void setUserTag(boolean isUserTag) {
		this.isUserTag = isUserTag;
	}
	public boolean isAppTag() {
		return isAppTag;
	}
	public void setAppTag(boolean isAppTag) {
		this.isAppTag = isAppTag;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getSubCategory() {
		return subCategory;
	}
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	public long getTagId() {
		return tagId;
	}
	public void setTagId(long tagId) {
		this.tagId = tagId;
	}
	
	/**
	 * Chained methods store each value and return this builder; unset values stay null, 0 or false
	 * in the built Tag.
	 */
	public static class Builder {
		private String category;
		private String subCategory;
		private long tagId;
		private boolean isUserTag;
		private boolean isAppTag;

		public Builder isAppTag(boolean isAppTag) {
			this.isAppTag = isAppTag;
			return this;
		}
		
		public Builder isUserTag(boolean isUserTag) {
			this.isUserTag = isUserTag;
			return this;
		}
		
		public Builder category(String category) {
			this.category = category;
			return this;
		}
		
		public Builder subCategory(String subCategory) {
			this.subCategory = subCategory;
			return this;
		}
		
		public Builder tagId(long tagId) {
			this.tagId = tagId;
			return this;
		}
		
		/**
		 * Returns a new Tag on each call with all five builder values copied, so reusing the
		 * builder does not alter tags already built.
		 */
		public Tag build() {
			Tag tag = new Tag();
			tag.category = category;
			tag.subCategory = subCategory;
			tag.tagId = tagId;
			tag.isUserTag = isUserTag;
			tag.isAppTag = isAppTag;
			return tag;
		}
	}

}
