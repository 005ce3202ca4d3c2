/*
 * Keeps one shared registry, made on first use, mapping internal ids to containers; an unknown or
 * removed id gives null, and an id added twice keeps only the last object.
 */
package fr.alnelin.catalog.managers;

import fr.alnelin.catalog.abstracts.AbstractContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * The catalog's objects by internal id.
 */
public class ScopingManager {

	private static ScopingManager instance;
	private final Map<String, AbstractContainer> objects = new HashMap<String, AbstractContainer>();

	/**
	 * Synchronized so that two first calls on separate threads cannot make two registries.
	 */
	public static synchronized ScopingManager getInstance() {
		if (instance == null) {
			instance = new ScopingManager();
		}
		return instance;
	}

	public void addObject(String id, AbstractContainer object) {
		objects.put(id, object);
	}

	public AbstractContainer getObjectById(String id) {
		return objects.get(id);
	}

	public void removeObject(String id) {
		objects.remove(id);
	}

	/** Drops every object (a new catalog registers its own). */
	public void clear() {
		objects.clear();
	}
}
