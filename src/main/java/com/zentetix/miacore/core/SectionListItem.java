/*
 * Holds one list entry as a string map plus the name of its section; toString shows only the map.
 */
package com.zentetix.miacore.core;

import java.util.Map;

public class SectionListItem {
	public Map<String,String> map;
	public String mSection;
	
	public SectionListItem(Map<String,String> item, String section) {
		this.map = item;
		this.mSection = section;
	}
	
	@Override
	public String toString()
	{
		return map.toString();
	}

}
