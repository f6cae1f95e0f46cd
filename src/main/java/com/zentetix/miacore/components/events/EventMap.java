/*
 * Keeps the events of one Type in registration order and runs them in that order.
 */
package com.zentetix.miacore.components.events;

import java.util.ArrayList;
import java.util.Iterator;

public class EventMap {
	private Type type;
	private ArrayList<Event> events;
	
	public EventMap(Type type) {
		this.type = type;
		this.events = new ArrayList<Event>();
	}
	
	public void registerEvent(Executable e) {
		events.add(new Event.Builder().ofType(type).withExecutable(e).build());
	}
	
	/**
	 * Matches by reference and removes every entry holding that executable, deleting through the
	 * iterator while looping.
	 */
	public void unregisterEvent(Executable e) {
		Iterator<Event> it = events.iterator();
		while (it.hasNext()) {
			Event ev = it.next();
			if (ev.getExecutable() == e) {
				it.remove();
			}
		}
	}
	
	public Type getType() {
		return this.type;
	}
	
	public void executeEvents(Object obj) {
		for (Event ev : events) {
			ev.execute(obj);
		}
	}
}
