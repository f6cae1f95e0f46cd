/*
 * Keeps an ordered list of menu categories, each pairing a name with a list of child maps. addItem
 * finds a category through the private getItem, replaces its children and appends it only if it is
 * new. orderList then rebuilds the list to follow a given order of category names.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MIAMenuCollectionGroup {
	
	public class MIAMenuCollectionItem {
		private String category = "";
		private ArrayList<ConcurrentHashMap> childs = new ArrayList<ConcurrentHashMap>();
		
		public MIAMenuCollectionItem(String category, ArrayList<ConcurrentHashMap> childs) {
			this.category = category;
			this.childs = childs;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public ArrayList<ConcurrentHashMap> getChilds() {
			return childs;
		}

		public void setChilds(ArrayList<ConcurrentHashMap> childs) {
			this.childs = childs;
		}
		
		public String  toString(){
			return "# category : "+getCategory()+" childs : "+ getChilds().toString();
		}
		
	}
	
	private ArrayList<MIAMenuCollectionItem> items = new ArrayList<MIAMenuCollectionItem>();
	
	public MIAMenuCollectionGroup(){
	}
	
	
	/**
	 * A category already present is matched case-insensitively and its children replaced; the
	 * item is appended only when it is not yet in the list.
	 */
	public void addItem(String categoryName, ArrayList<ConcurrentHashMap> items){
		
		// Example: after addItem("News", a), a call to addItem("news", b) reuses the same entry,
		// keeps the name "News" and swaps its children for b.
		MIAMenuCollectionItem item = getItem(categoryName);
		item.setChilds(items);
		
		// The item class does not override equals, so contains compares references; a fresh item
		// from getItem is not in the list yet.
		if (!this.items.contains(item)) {
			this.items.add(item);
		}
	}
	
	
	public ArrayList<MIAMenuCollectionItem> getItems() {
		return items;
	}
	
	public void orderList(ArrayList<String> categoryOrder) {
		ArrayList<MIAMenuCollectionItem> tmpArray = new ArrayList<MIAMenuCollectionItem>(items.size());
		for(int i = 0; i < categoryOrder.size(); i++){
			String cat = categoryOrder.get(i);
			for(int j = 0; j < items.size(); j++){
				MIAMenuCollectionItem miaMenuCollectionItem = items.get(j);
				// Matching here is case-sensitive, unlike addItem. Categories not listed are
				// dropped, and a name listed twice adds its item twice. Example: items [A, B, C]
				// with order [C, A] gives [C, A].
				if(miaMenuCollectionItem.getCategory().compareTo(cat) ==0){
					tmpArray.add(miaMenuCollectionItem);
				}
			}
		}
		
		// Clearing first also empties any list a caller got earlier from getItems, since items
		// then points to a new copy.
		items.clear();
		// clone makes a shallow copy, so clearing tmpArray next leaves the new list intact.
		items = (ArrayList<MIAMenuCollectionItem>) tmpArray.clone();
		tmpArray.clear();
		
	}
	
	
	/**
	 * private methods
	 * 
	 * 
	 * */
	
	
	private MIAMenuCollectionItem getItem(String groupName) {
		MIAMenuCollectionItem item;
		for(int i = 0; i < items.size(); i++ ) {
			item = (MIAMenuCollectionItem)items.get(i);
			if(item.getCategory().compareToIgnoreCase(groupName) == 0){
				return item;
			}
		}
		
		// The new item is returned without being added to the list; addItem does the adding.
		item = new MIAMenuCollectionItem(groupName, new ArrayList<ConcurrentHashMap>(0));
		return item;
	}
	
	
	public  String  toString(){
		String toString = "";
		for(int i = 0; i  < items.size(); i++) {
			MIAMenuCollectionItem elem =  (MIAMenuCollectionItem)items.get(i);
			toString = toString + (i > 0 ? "\n" : "")+"" + elem.toString();
		}
		
		return toString;
	}

}
