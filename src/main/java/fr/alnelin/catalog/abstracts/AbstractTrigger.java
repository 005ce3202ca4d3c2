package fr.alnelin.catalog.abstracts;

import fr.alnelin.catalog.actions.AbstractAction;
import fr.alnelin.catalog.actions.ActionManager;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.objects.ActionDescInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to one event of its initiator (activate/deactivate) and runs the action its
 * description names when the event comes. params ("key=value;key=value") are given to the action
 * with the event's own params.
 */
public abstract class AbstractTrigger {

	protected AbstractContainer initiatorObj;
	protected ActionDescInfo actionDescInfo;
	protected String params;

	public AbstractTrigger(AbstractContainer initiator, ActionDescInfo actionDescInfo, String params) {
		this.initiatorObj = initiator;
		this.actionDescInfo = actionDescInfo;
		this.params = params;
	}

	public abstract void activate();

	public abstract void deactivate();

	protected void executeAction(Map<String, String> eventParams) {
		Map<String, String> actionParams = new HashMap<String, String>();
		if (params != null) {
			for (String pair : params.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					actionParams.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		if (eventParams != null) {
			actionParams.putAll(eventParams);
		}
		QueueHandler queue = QueueHandler.addQueue(null, false, null, null, false);
		List<AbstractAction> actions = ActionManager.getInstance().getAction(actionDescInfo.getActionName(), initiatorObj, initiatorObj,
				actionDescInfo.getTargetId(), actionDescInfo.getActionName(), actionDescInfo.getConfirmation(), actionParams);
		for (AbstractAction action : actions) {
			queue.addItemToQueue(action);
		}
		queue.startQueue();
	}
}
