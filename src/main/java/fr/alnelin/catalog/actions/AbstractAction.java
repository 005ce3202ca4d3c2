package fr.alnelin.catalog.actions;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;

import java.util.Map;

/**
 * An action run by a queue on its target. confirmation: the queue waits for the action to confirm
 * its end (endAndClearAction) before it starts the next one.
 */
public abstract class AbstractAction {

	private AbstractContainer callerObject;
	private AbstractContainer initiatorObject;
	private Object targetObject;
	private Boolean confirmation;
	protected Map<String, String> paramsObject;
	private QueueHandler queue;

	public AbstractAction(AbstractContainer callerObject, AbstractContainer initiatorObject, Object targetObject, Boolean confirmation, Map<String, String> paramsObject) {
		this.callerObject = callerObject;
		this.initiatorObject = initiatorObject;
		this.targetObject = targetObject;
		this.confirmation = confirmation;
		this.paramsObject = paramsObject;
	}

	public Object getTargetObject() {
		return targetObject;
	}

	public AbstractContainer getInitiatorObject() {
		return initiatorObject;
	}

	public boolean getConfirmation() {
		return confirmation != null && confirmation;
	}

	public void setQueue(QueueHandler queue) {
		this.queue = queue;
	}

	public abstract void startAction();

	/** What the action does once ended (nothing by default). */
	protected void endAction() {
	}

	/** Ends the action and lets its queue go on. */
	public void endAndClearAction() {
		endAction();
		QueueHandler q = queue;
		queue = null;
		if (q != null) {
			q.actionEnded(this);
		}
	}
}
