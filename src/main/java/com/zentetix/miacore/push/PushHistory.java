/*
 * Decides whether an incoming push notification has been seen before, by checking it against a
 * list of past entries saved in an ObjectStore under the key "history_entries". The Object and
 * String overloads turn null fields into empty strings and build a HistoryEntry, then pass it to
 * the entry overload. That overload loads the list and compares the entry against it, and it
 * appends and re-saves the list only when the notification is new.
 */
package com.zentetix.miacore.push;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.ArrayList;

public class PushHistory {

	private ObjectStore objectStore;

	public PushHistory(Context context) {
		objectStore = new ObjectStore(context);
	}

	/**
	 * Each argument is turned into text with toString and null becomes "", so a Long sent time of
	 * 1500 is compared as "1500".
	 */
	public boolean isANewNotification(Object collapse_key, Object i, Object id, Object from,
			Object googleSentTime, Object googleMessageId) {
		String collapse_key_str = (collapse_key != null) ? collapse_key.toString() : "";
		String i_str = (i != null) ? i.toString() : "";
		String id_str = (id != null) ? id.toString() : "";
		String from_str = (from != null) ? from.toString() : "";
		String googleSentTime_str = (googleSentTime != null) ? googleSentTime.toString() : "";
		String googleMessageId_str = (googleMessageId != null) ? googleMessageId.toString() : "";
		return isANewNotification(collapse_key_str, i_str, id_str, from_str, googleSentTime_str,
				googleMessageId_str);
	}

	/**
	 * Nulls are replaced so the new entry never holds null, which lets the entry overload call
	 * equalsIgnoreCase on its fields without a null check.
	 */
	public boolean isANewNotification(String collapse_key, String i, String id, String from,
			String googleSentTime, String googleMessageId) {
		collapse_key = (collapse_key == null) ? "" : collapse_key;
		i = (i == null) ? "" : i;
		id = (id == null) ? "" : id;
		from = (from == null) ? "" : from;
		googleSentTime = (googleSentTime == null) ? "" : googleSentTime;
		googleMessageId = (googleMessageId == null) ? "" : googleMessageId;
		HistoryEntry entry = new HistoryEntry(collapse_key, i, id, from, googleSentTime,
				googleMessageId);
		return isANewNotification(entry);
	}

	/**
	 * Returns true only for a non-null entry that matches no stored entry, and only then writes to
	 * the store. A null argument returns false and leaves the store untouched.
	 */
	public boolean isANewNotification(HistoryEntry checkable) {
		if (checkable != null) {
			ArrayList<HistoryEntry> entries;
			if (objectStore.contains("history_entries")) {
				entries = (ArrayList<HistoryEntry>) objectStore.getList("history_entries", HistoryEntry.class);
			} else {
				entries = new ArrayList<PushHistory.HistoryEntry>();
			}
			// a notification is a duplicate if it shares a collapsible key, the sent time or the message id
			for (HistoryEntry entry : entries) {
				// Collapse key "news" matches a stored "NEWS", which makes it a duplicate unless
				// it is "do_not_collapse". Because missing fields become "", two notifications
				// that both lack a message id compare equal on that field. The i, id and from
				// fields are never compared.
				if ((checkable.getCollapse_key().equalsIgnoreCase(entry.getCollapse_key()) && !checkable
						.getCollapse_key().equalsIgnoreCase("do_not_collapse"))
						|| checkable.getGoogleSentTime().equalsIgnoreCase(entry.getGoogleSentTime())
						|| checkable.getGoogleMessageId().equalsIgnoreCase(
								entry.getGoogleMessageId())) {
					return false;
				}
			}
			// The whole list is rewritten on each new notification, and nothing here removes old
			// entries.
			entries.add(checkable);
			objectStore.storeList("history_entries", entries);
			return true;
		}
		return false;
	}

	/**
	 * An inner (non-static) class whose six fields are set only in the constructor and exposed
	 * read-only.
	 */
	class HistoryEntry {

		private String collapse_key;
		private String i;
		private String id;
		private String from;
		private String googleSentTime;
		private String googleMessageId;

		public HistoryEntry(String collapse_key, String i, String id, String from,
				String googleSentTime, String googleMessageId) {
			this.collapse_key = collapse_key;
			this.i = i;
			this.id = id;
			this.from = from;
			this.googleSentTime = googleSentTime;
			this.googleMessageId = googleMessageId;
		}

		public String getCollapse_key() {
			return collapse_key;
		}

		public String getI() {
			return i;
		}

		public String getId() {
			return id;
		}

		public String getFrom() {
			return from;
		}

		public String getGoogleSentTime() {
			return googleSentTime;
		}

		public String getGoogleMessageId() {
			return googleMessageId;
		}

	}

}
