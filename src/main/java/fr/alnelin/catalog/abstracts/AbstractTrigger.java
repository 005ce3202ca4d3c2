package fr.alnelin.catalog.abstracts;

import fr.alnelin.catalog.actions.AbstractAction;
import fr.alnelin.catalog.actions.ActionManager;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.objects.ActionDescInfo;

import java.util.List;
import java.util.Map;

/**
 * Listens to one event of its initiator (activate/deactivate) and runs the action its
 * description names, with the event's params, when the event comes. No description gives params
 * of its own.
 */
public abstract class AbstractTrigger {

	protected AbstractContainer initiatorObj;
	protected ActionDescInfo actionDescInfo;

	public AbstractTrigger(AbstractContainer initiator, ActionDescInfo actionDescInfo, String params) {
		this.initiatorObj = initiator;
		this.actionDescInfo = actionDescInfo;
	}

	public abstract void activate();

	public abstract void deactivate();

	protected void executeAction(Map<String, String> eventParams) {
		QueueHandler queue = QueueHandler.addQueue(null, false, null, null, false);
		List<AbstractAction> actions = ActionManager.getInstance().getAction(actionDescInfo.getActionName(), initiatorObj, initiatorObj,
				actionDescInfo.getTargetId(), actionDescInfo.getActionName(), actionDescInfo.getConfirmation(), eventParams);
		for (AbstractAction action : actions) {
			queue.addItemToQueue(action);
		}
		queue.startQueue();
	}
}
