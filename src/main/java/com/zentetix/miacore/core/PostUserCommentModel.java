/*
 * Holds one user comment as plain fields with getters and setters, plus an optional nested Error
 * that carries a code and a message. A model built with the no-argument constructor returns ""
 * from every String getter, 0 from getOwned and null from getError until the setters are called.
 * The full constructor stores whatever it is given, nulls included.
 */
package com.zentetix.miacore.core;

public class PostUserCommentModel {

	/**
	 * Stays null unless it is passed to the constructor or set, so callers of getError() must
	 * handle null.
	 */
	private Error error;
	private String uniqueid = "";
	private String time_ago = "";
	private String text = "";
	private String near_by = "";
	private String thread_id = "";
	private String name = "";
	private String picture = "";
	private int owned;
	
	public PostUserCommentModel(){
		
	}
	
	public PostUserCommentModel(Error error, String uniqueid, String time_ago, String text, String near_by, String thread_id, String name, String picture, int owned){
		this.error = error;
		this.uniqueid = uniqueid;
		this.time_ago = time_ago;
		this.text = text;
		this.near_by = near_by;
		this.thread_id = thread_id;
		this.name = name;
		this.picture = picture;
		this.owned = owned;
	}
	
	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public String getUniqueid() {
		return uniqueid;
	}
	public void setUniqueid(String uniqueid) {
		this.uniqueid = uniqueid;
	}
	public String getTime_ago() {
		return time_ago;
	}
	public void setTime_ago(String time_ago) {
		this.time_ago = time_ago;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getNear_by() {
		return near_by;
	}
	public void setNear_by(String near_by) {
		this.near_by = near_by;
	}
	public String getThread_id() {
		return thread_id;
	}
	public void setThread_id(String thread_id) {
		this.thread_id = thread_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public int getOwned() {
		return owned;
	}
	public void setOwned(int owned) {
		this.owned = owned;
	}

	/**
	 * Inner and non-static, so creating one needs an enclosing model instance (outer.new
	 * Error(...)). code defaults to 0 and message to "".
	 */
	public class Error{
		
		private int code;
		private String message = "";
		
		public Error(){
			
		}
		
		public Error(int code, String message){
			this.code = code;
			this.message = message;
		}
		
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
	}
}
