/*
 * A holder for one page of comments: an error, the comment array, display settings, a next value,
 * a count and a last comment, with the nested Error, Replies, Settings and UserCommentModel types.
 * The nested types are non-static inner classes, so each instance needs an enclosing
 * UserCommentWrapper to be created. Every mutator replaces data with a new array rather than
 * editing it in place. addComment prepends one entry, addCommentArray puts a batch before the
 * existing entries, removeComment filters, and orderComments reverses. getImagesUrls turns the
 * array into picture URLs.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.Arrays;

public class UserCommentWrapper {
	/**
	 * Inside this class, Error names the inner class below, not java.lang.Error.
	 */
	private Error error;
	private UserCommentModel data[];
	private Settings settings;
	private String next = "";
	private String count = "";
	private UserCommentModel last_comment;
	
	public UserCommentWrapper() {
		super();
		// Starts with an empty array. The full constructor may still store null, which is why the
		// mutators check for it.
		data = new UserCommentModel[0];
	}
	
	public UserCommentWrapper(Error error, UserCommentModel[] data, String next, String count, Settings settings, UserCommentModel last_comment) {
		super();
		this.error = error;
		this.data = data;
		this.next = next;
		this.count = count;
		this.settings = settings;
		this.last_comment = last_comment;
	}
	
	/**
	 * Drops every entry whose uniqueid matches, ignoring case. The new array holds only the
	 * remaining entries, so any number of entries may match.
	 */
	public void removeComment(String uniqueid){
		// uniqueid must be non-null, since compareToIgnoreCase throws on a null argument.
		if (this.data != null){
			int index = 0;
			// Sized to the full length as an upper bound, then trimmed to index kept entries. For
			// example, 3 entries with one match give index 2 and a length-2 array.
			UserCommentModel[] newCommentList = new UserCommentModel[this.data.length];
			for(UserCommentModel userCommentModel : this.data){
				if (userCommentModel.getUniqueid().compareToIgnoreCase(uniqueid) != 0){
					newCommentList[index++] = userCommentModel;
				}
			}
			this.data = Arrays.copyOf(newCommentList, index);
		}
		
	}
	
	/**
	 * A null data or null comments array counts as empty.
	 */
	public void addCommentArray(UserCommentModel[] comments){
		if (data == null){
			data = new UserCommentModel[0];
		}
		if (comments == null){
			comments = new UserCommentModel[0];
		}
		
		UserCommentModel[] newCommentList = new UserCommentModel[data.length + comments.length];
		
		int i = 0;
		// i keeps its value after this loop, so the second loop continues writing right after the
		// new batch. For example, data [A,B] with comments [X,Y] gives [X,Y,A,B].
		for (; i < comments.length; i++) {
			newCommentList[i] = comments[i];
			
		}
		for (UserCommentModel userCommentModel : data) {
			newCommentList[i++] = userCommentModel; 
		}
		data = newCommentList;
	}
	
	public void addComment(UserCommentModel comment){
		// A null data is treated as empty, so the first add yields a one-element array. A null
		// comment is stored as it is.
		if (data == null){
			data = new UserCommentModel[0];
		}
		
		UserCommentModel[] newCommentList = new UserCommentModel[data.length + 1];
		
		// existing comments move up one slot, the new one goes first
		for (int i = 0; i < data.length; i++) {
			newCommentList[i+1] = data[i];
		}
		newCommentList[0] = comment;
		data = newCommentList;
	}
	
	/**
	 * Reverses the array: [A,B,C] becomes [C,B,A], and calling it twice restores the order. Arrays
	 * of length 0 or 1 are left alone, since reversing would not change them.
	 */
	public void orderComments(){
		if (data != null && data.length > 1){
			UserCommentModel[] ordered = new UserCommentModel[data.length];
			int k = 0;
			for (int i = data.length; i > 0; i--) {
				UserCommentModel last = data[i-1];
				ordered[k++] = last;
			}
			
			data = ordered;
		}
	}
	
	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public UserCommentModel[] getData() {
		return data;
	}
	public void setData(UserCommentModel[] data) {
		this.data = data;
	}
	public String getNext() {
		return next;
	}
	public void setNext(String next) {
		this.next = next;
	}
	public Error getError() {
		return error;
	}
	public void setError(Error error) {
		this.error = error;
	}
	

	public UserCommentModel getLast_comment() {
		return last_comment;
	}

	public void setLast_comment(UserCommentModel last_comment) {
		this.last_comment = last_comment;
	}

	/**
	 * For each non-null comment in array order, adds its picture with a large-size query suffix,
	 * then its last reply's picture with a small-size suffix when that reply exists. A null or
	 * empty data gives an empty list.
	 */
	public ArrayList<String> getImagesUrls(){
		ArrayList<String> urls = new ArrayList<String>();
		if (data != null && data.length > 0){
			for (UserCommentModel model:data) {
				if (model != null){
					// getPicture returns an empty string for a null picture, so the result is then
					// only the suffix, never "null?type=…".
					String url = model.getPicture() + "?type=large&redirect=true";
					urls.add(url);
					if (model.getReplies() != null && model.getReplies().getLast_reply() != null){
						url = model.getReplies().getLast_reply().getPicture() + "?type=small&redirect=true";
						urls.add(url);
					}
				}
			}
		}
		return urls;
	}
	
	public class Error{
		private int code;
		private String message = "";
		
		public Error() {
			super();
		}
		public Error(int code, String message) {
			super();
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
	
	public class Replies{
		/**
		 * UserActionDialog shows its show-all button only when url is non-null and non-empty.
		 */
		private int count;
		private String url;
		private UserCommentModel last_reply;
		public Replies() {
			super();
		}
		public Replies(int count, String url, UserCommentModel last_reply) {
			super();
			this.count = count;
			this.url = url;
			this.last_reply = last_reply;
		}
		public int getCount() {
			return count;
		}
		
		public String getCountString() {
			// String.valueOf on an int returns its decimal form, for example 12 gives "12", and
			// the empty-string default is returned only if that call fails.
			String count_s = "";
			try {
				count_s = String.valueOf(count);
			} catch (Exception e) {
				
			}
			return count_s;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public UserCommentModel getLast_reply() {
			return last_reply;
		}
		public void setLast_reply(UserCommentModel last_reply) {
			this.last_reply = last_reply;
		}
		
		
	}
	
	public class Settings{
		/**
		 * All three flags default to false when no values are supplied.
		 */
		private boolean group_comments = false;
		private boolean enable_replies = false;
		private boolean highlight_owner = false;
		public Settings() {
			super();
		}
		public Settings(boolean group_comments, boolean enable_replies, boolean highlight_owner) {
			super();
			this.group_comments = group_comments;
			this.enable_replies = enable_replies;
			this.highlight_owner = highlight_owner;
		}
		public boolean isGroup_comments() {
			return group_comments;
		}
		public void setGroup_comments(boolean group_comments) {
			this.group_comments = group_comments;
		}
		public boolean isEnable_replies() {
			return enable_replies;
		}
		public void setEnable_replies(boolean enable_replies) {
			this.enable_replies = enable_replies;
		}
		public boolean isHighlight_owner() {
			return highlight_owner;
		}
		public void setHighlight_owner(boolean highlight_owner) {
			this.highlight_owner = highlight_owner;
		}

		
		
	}
	
	public class UserCommentModel{
		private String uniqueid = "";
		private String text = "";
		private String name = "";
		private String picture = "";
		private String time_ago = "";
		private String near_by = "";
		private String thread_id = "";
		private String style = "";
		private String at = "";
		/**
		 * UserActionDialog compares this with 1: a value of 1 offers delete instead of reply, and
		 * any other value offers reply if allowed.
		 */
		private int owned;
		
		private Replies replies;
		
		private Error error;
		
		public UserCommentModel() {
			super();
		}
		
		public UserCommentModel(String uniqueid, String text, String name, String picture, String time_ago, String near_by, String thread_id, String style, String at, int owned, Replies replies, Error error) {
			super();
			this.uniqueid = uniqueid;
			this.text = text;
			this.name = name;
			this.picture = picture;
			this.time_ago = time_ago;
			this.near_by = near_by;
			this.thread_id = thread_id;
			this.style = style;
			this.at = at;
			this.owned = owned;
			this.replies = replies;
			this.error = error;
		}
		
		public String getAt() {
			return at;
		}


		public void setAt(String at) {
			this.at = at;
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
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPicture() {
			// Never returns null, so callers may append to the result directly, as getImagesUrls
			// does.
			return picture == null ? "" : picture;
		}
		public void setPicture(String picture) {
			this.picture = picture;
		}
		public String getTime_ago() {
			return time_ago;
		}
		public void setTime_ago(String time_ago) {
			this.time_ago = time_ago;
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
		public int getOwned() {
			return owned;
		}
		public void setOwned(int owned) {
			this.owned = owned;
		}
		public String getStyle() {
			return style;
		}
		public void setStyle(String style) {
			this.style = style;
		}
		public Replies getReplies() {
			return replies;
		}
		public void setReplies(Replies replies) {
			this.replies = replies;
		}
		
		
	}
}
