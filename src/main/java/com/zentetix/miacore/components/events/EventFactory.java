/*
 * Routes callbacks by event Type. The constructor creates one EventMap per Type except NULL, and
 * each method forwards to the map whose type matches.
 */
package com.zentetix.miacore.components.events;

import java.util.ArrayList;

public class EventFactory {
	private ArrayList<EventMap> maps;
	
	public EventFactory() {
		maps = new ArrayList<EventMap>();
		
		maps.add(new EventMap(Type.WILL_APPEAR));
		maps.add(new EventMap(Type.DID_APPEAR));
		maps.add(new EventMap(Type.WILL_DISAPPEAR));
		maps.add(new EventMap(Type.DID_DISAPPEAR));
		maps.add(new EventMap(Type.SEND_DATA));
		maps.add(new EventMap(Type.SEND_OUTPUT_DATA));
	}
	
	/**
	 * Registering under NULL has no effect, since no map holds that type, and registering the same
	 * executable twice makes it run twice.
	 */
	public void registerEvent(Type type, Executable executable) {
		for (EventMap map : maps) {
			if (map.getType() == type) {
				map.registerEvent(executable);
			}
		}
	}
	
	public void unregisterEvent(Type type, Executable executable) {
		for (EventMap map : maps) {
			if (map.getType() == type) {
				map.unregisterEvent(executable);
			}
		}
	}
	
	public void executeEventsOfType(Type type, Object obj) {
		for (EventMap map : maps) {
			if (map.getType() == type) {
				map.executeEvents(obj);
			}
		}
	}
}
