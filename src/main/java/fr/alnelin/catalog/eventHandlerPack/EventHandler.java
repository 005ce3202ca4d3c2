package fr.alnelin.catalog.eventHandlerPack;

import android.os.Handler;
import android.os.Looper;

import fr.alnelin.catalog.abstracts.AbstractContainer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties an event of an object ("singleTap", "tapOnEditTxt") to a method of a listener, called by
 * reflection with the event's params. consume: the object takes the touches the event comes from;
 * order: handlers of one event run by ascending order; delay: ms before the call (0: at once);
 * maxDuration: the longest press, in ms, that still counts as a tap.
 */
public class EventHandler {

	private static final Map<AbstractContainer, List<EventHandler>> handlers = new WeakHashMap<AbstractContainer, List<EventHandler>>();

	String event;
	Method method;
	Object listener;
	boolean consume;
	int order;
	int delay;
	int maxDuration;

	public EventHandler(String event, Method method, Object listener, AbstractContainer initiator, boolean consume, int order, int delay, int maxDuration) {
		this.event = event;
		this.method = method;
		this.listener = listener;
		this.consume = consume;
		this.order = order;
		this.delay = delay;
		this.maxDuration = maxDuration;
		List<EventHandler> list = handlers.get(initiator);
		if (list == null) {
			list = new ArrayList<EventHandler>();
			handlers.put(initiator, list);
		}
		list.add(this);
		Collections.sort(list, new Comparator<EventHandler>() {
			@Override
			public int compare(EventHandler a, EventHandler b) {
				return a.order - b.order;
			}
		});
	}

	/** Drops the handlers of that event, method and object; a null listener matches any. */
	public static void removeHandler(String event, Method method, AbstractContainer initiator, Object listener) {
		List<EventHandler> list = handlers.get(initiator);
		if (list == null) {
			return;
		}
		for (EventHandler h : new ArrayList<EventHandler>(list)) {
			if (h.event.equals(event) && h.method.equals(method) && (listener == null || listener == h.listener)) {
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

	public static void fire(String event, AbstractContainer initiator, final Map<String, String> params) {
		for (final EventHandler h : of(event, initiator)) {
			if (h.delay > 0) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						h.call(params);
					}
				}, h.delay);
			} else {
				h.call(params);
			}
		}
	}

	void call(Map<String, String> params) {
		try {
			method.invoke(listener, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
