package fr.alnelin.catalog.actions;

import android.util.Log;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.ActionDescInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the action classes by type and the descriptions of action sets (what setActionString
 * binds), and builds the actions asked for.
 */
public class ActionManager {

	private static final String TAG = "ActionManager";
	private static ActionManager instance;

	private final Map<String, Class<? extends AbstractAction>> actionTypes = new HashMap<String, Class<? extends AbstractAction>>();
	private final Map<String, List<ActionDescInfo>> actionDescs = new HashMap<String, List<ActionDescInfo>>();

	public static synchronized ActionManager getInstance() {
		if (instance == null) {
			instance = new ActionManager();
		}
		return instance;
	}

	public void registerAction(String type, Class<? extends AbstractAction> actionClass) {
		actionTypes.put(type, actionClass);
	}

	public void addActionDesc(String id, ActionDescInfo desc) {
		List<ActionDescInfo> list = actionDescs.get(id);
		if (list == null) {
			list = new ArrayList<ActionDescInfo>();
			actionDescs.put(id, list);
		}
		list.add(desc);
	}

	public List<ActionDescInfo> getActionDescs(String id) {
		List<ActionDescInfo> list = actionDescs.get(id);
		return list != null ? list : new ArrayList<ActionDescInfo>();
	}

	/** Drops every registration (a new catalog registers its own). */
	public void clear() {
		actionTypes.clear();
		actionDescs.clear();
	}

	/**
	 * The actions of that type for the object registered under targetId; none when the type or
	 * the target is unknown.
	 */
	public List<AbstractAction> getAction(String name, AbstractContainer caller, AbstractContainer initiator, String targetId, String type, Boolean confirmation, Map<String, String> params) {
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		Class<? extends AbstractAction> actionClass = actionTypes.get(type);
		Object target = ScopingManager.getInstance().getObjectById(targetId);
		if (actionClass == null || target == null) {
			Log.w(TAG, "no action " + name + " for " + targetId);
			return actions;
		}
		try {
			actions.add(actionClass.getConstructor(AbstractContainer.class, AbstractContainer.class, Object.class, Boolean.class, Map.class)
					.newInstance(caller, initiator, target, confirmation, params));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return actions;
	}
}
