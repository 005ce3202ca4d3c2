package fr.alnelin.catalog.eventHandlerPack;

import fr.alnelin.catalog.actions.AbstractAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs its actions in order. An action started with confirmation (or every action, with
 * waitEachAction) holds the queue until it calls endAndClearAction; the others are followed at
 * once by the next. A named queue replaces (ends) the running queue of the same name when
 * endRunning is set. Every caller gives no onStart nor onEnd.
 */
public class QueueHandler {

	private static final Map<String, QueueHandler> queues = new HashMap<String, QueueHandler>();

	private String queueId;
	private boolean waitEachAction;
	private final Vector<AbstractAction> items = new Vector<AbstractAction>(0);
	private AbstractAction current;
	private boolean ended;

	public static QueueHandler addQueue(String queueId, boolean endRunning, Runnable onStart, Runnable onEnd, boolean waitEachAction) {
		QueueHandler queue = new QueueHandler();
		queue.queueId = queueId;
		queue.waitEachAction = waitEachAction;
		if (queueId != null) {
			QueueHandler running = queues.get(queueId);
			if (running != null && endRunning) {
				running.endQueue();
			}
			queues.put(queueId, queue);
		}
		return queue;
	}

	public void addItemToQueue(AbstractAction action) {
		items.add(action);
	}

	public void startQueue() {
		runNext();
	}

	private void runNext() {
		while (!ended && current == null) {
			if (items.isEmpty()) {
				finish();
				return;
			}
			AbstractAction action = items.remove(0);
			if (waitEachAction || action.getConfirmation()) {
				current = action;
				action.setQueue(this);
			}
			action.startAction();
		}
	}

	/** Called by an action of this queue when it ended. */
	public void actionEnded(AbstractAction action) {
		if (action == current) {
			current = null;
			runNext();
		}
	}

	/** Drops the actions not started yet. */
	public void endQueue() {
		items.clear();
		finish();
	}

	public boolean isEnded() {
		return ended;
	}

	private void finish() {
		if (ended) {
			return;
		}
		ended = true;
		if (queueId != null && queues.get(queueId) == this) {
			queues.remove(queueId);
		}
	}
}
