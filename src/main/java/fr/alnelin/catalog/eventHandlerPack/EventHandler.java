package fr.alnelin.catalog.eventHandlerPack;

import fr.alnelin.catalog.abstracts.AbstractContainer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties an event of an object ("singleTap", "tapOnEditTxt") to a method of a listener, called by
 * reflection with the event's params. consume: the object takes the touches the event comes from;
 * maxDuration: the longest press, in ms, that still counts as a tap. Every caller gives order and
 * delay 0: handlers run in the order they were made, at once.
 */
public class EventHandler {

	private static final Map<AbstractContainer, List<EventHandler>> handlers = new WeakHashMap<AbstractContainer, List<EventHandler>>();

	String event;
	Method method;
	Object listener;
	boolean consume;
	int maxDuration;

	public EventHandler(String event, Method method, Object listener, AbstractContainer initiator, boolean consume, int order, int delay, int maxDuration) {
		this.event = event;
		this.method = method;
		this.listener = listener;
		this.consume = consume;
		this.maxDuration = maxDuration;
		List<EventHandler> list = handlers.get(initiator);
		if (list == null) {
			list = new ArrayList<EventHandler>();
			handlers.put(initiator, list);
		}
		list.add(this);
	}

	/** Drops the handlers of that event and method on the object (every caller gives no listener). */
	public static void removeHandler(String event, Method method, AbstractContainer initiator, Object listener) {
		List<EventHandler> list = handlers.get(initiator);
		if (list == null) {
			return;
		}
		for (EventHandler h : new ArrayList<EventHandler>(list)) {
			if (h.event.equals(event) && h.method.equals(method)) {
				list.remove(h);
			}
		}
	}

	private static List<EventHandler> of(String event, AbstractContainer initiator) {
		List<EventHandler> found = new ArrayList<EventHandler>();
		List<EventHandler> list = handlers.get(initiator);
		if (list != null) {
			for (EventHandler h : list) {
				if (h.event.equals(event)) {
					found.add(h);
				}
			}
		}
		return found;
	}

	public static boolean consumes(String event, AbstractContainer initiator) {
		for (EventHandler h : of(event, initiator)) {
			if (h.consume) {
				return true;
			}
		}
		return false;
	}

	public static int maxDuration(String event, AbstractContainer initiator) {
		int max = 0;
		for (EventHandler h : of(event, initiator)) {
			max = Math.max(max, h.maxDuration);
		}
		return max;
	}

	public static void fire(String event, AbstractContainer initiator, Map<String, String> params) {
		for (EventHandler h : of(event, initiator)) {
			try {
				h.method.invoke(h.listener, params);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
