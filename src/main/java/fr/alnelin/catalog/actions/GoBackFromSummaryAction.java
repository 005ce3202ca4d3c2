package fr.alnelin.catalog.actions;

import android.content.Context;
import android.os.AsyncTask;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.SearchScroll;
import fr.alnelin.catalog.objects.SummaryRow;

import java.util.HashMap;
import java.util.Map;

/**
 * A tap on a summary or search result row (params startPointX, startPointY in the rows'
 * coordinates): leaves the search and the summary, then shows the row's page. Search rows hold
 * file numbers, so the offset is taken off.
 */
public class GoBackFromSummaryAction extends AbstractAction {

	/**
	 * A page image task working for the row tapped, cancelled when the summary closes; none is
	 * started in this app (the page is brought by goToPage).
	 */
	public static AsyncTask<Context, Integer, Void> dwn_imageTask;

	public GoBackFromSummaryAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		Catalog catalog = (Catalog) getTargetObject();
		float x = Float.parseFloat(paramsObject.get("startPointX"));
		float y = Float.parseFloat(paramsObject.get("startPointY"));
		SummaryRow row = null;
		for (AbstractContainer item : getInitiatorObject().items) {
			if (item instanceof SummaryRow && x >= item.getXPos() && x < item.getXPos() + item.getObjectWidth()
					&& y >= item.getYPos() && y < item.getYPos() + item.getObjectHeight()) {
				row = (SummaryRow) item;
			}
		}
		// Rows without a page (summary chapters) lead nowhere.
		if (row == null || row.getChildCount() < 3) {
			endAndClearAction();
			return;
		}
		int page = row.getPageNr();
		if (getInitiatorObject() instanceof SearchScroll) {
			page -= catalog.getCatalogInfo().getOffset();
		}

		QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
		if (catalog.getIsInIndexAZ()) {
			catalog.setIsInIndexAZ(false);
		}
		Map<String, String> params = new HashMap<String, String>();
		if (getInitiatorObject() instanceof SearchScroll) {
			for (AbstractAction action : ActionManager.getInstance().getAction("goBackFromSearch", null, null, catalog.getInternalId(), "goBackFromSearch", false, params)) {
				mainQue.addItemToQueue(action);
			}
		}
		if (catalog.getIsInSummary()) {
			for (AbstractAction action : ActionManager.getInstance().getAction("goToSummary", null, null, catalog.getInternalId(), "goToSummary", false, params)) {
				mainQue.addItemToQueue(action);
			}
		}
		params.put("new_position", "" + page);
		for (AbstractAction action : ActionManager.getInstance().getAction("goToPage", null, getInitiatorObject(), catalog.getInternalId(), "goToPage", false, params)) {
			mainQue.addItemToQueue(action);
		}
		mainQue.startQueue();
		endAndClearAction();
	}

	@Override
	protected void endAction() {
	}
}
