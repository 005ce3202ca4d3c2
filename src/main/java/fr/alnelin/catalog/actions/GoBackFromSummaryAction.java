package fr.alnelin.catalog.actions;

import android.content.Context;
import android.os.AsyncTask;

import fr.alnelin.catalog.SummaryHandler;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.SearchScroll;
import fr.alnelin.catalog.objects.SummaryRow;
import fr.alnelin.catalog.objects.SummaryScroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A tap on a summary or search result row (params startPointX, startPointY in the rows'
 * coordinates): leaves the search and the summary, then shows the row's page. Search rows hold
 * file numbers, so the offset is taken off. A summary chapter's row shows its entries instead.
 */
public class GoBackFromSummaryAction extends AbstractAction {

	/**
	 * A page image task working for the row tapped, cancelled when the summary closes; none is
	 * started in this app (the page is brought by goToPage, a chapter's thumbnails by
	 * GoToSummaryAction.setAdapter).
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
		if (row == null) {
			endAndClearAction();
			return;
		}
		// A row without a page is a summary chapter: the panel shows its entries.
		if (row.getChildCount() < 3) {
			showChapter(catalog, (SummaryScroll) getInitiatorObject(), row.getPosition());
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

	/**
	 * Shows the entries of the chapter at that position of the level shown, built as the first
	 * level is, and keeps the path to it in the catalog's tree.
	 */
	private void showChapter(Catalog catalog, SummaryScroll scroll, int position) {
		String[] tree = catalog.getTree();
		int level = catalog.getLenghtTree();
		tree[level] = entries(tree, level).get(position);
		ArrayList<String> chapter = entries(tree, level + 1);
		if (GoToSummaryAction.dwn_imageTask != null) {
			GoToSummaryAction.dwn_imageTask.cancel(true);
		}
		scroll.removeRows();
		scroll.scrollTo(0, 0);
		// setAdapter empties the tree, so the path is set after it
		scroll.getSummaryAction().setAdapter(chapter);
		catalog.setTree(tree);
		catalog.setLenghtTree(level + 1);
	}

	/** The entries of the summary level under the first labels of the path (level 0: the first level). */
	private static ArrayList<String> entries(String[] path, int level) {
		switch (level) {
		case 0:
			return SummaryHandler.getListeGrp2();
		case 1:
			return SummaryHandler.getListeGrp3(path[0]);
		case 2:
			return SummaryHandler.getListeGrp4(path[0], path[1]);
		case 3:
			return SummaryHandler.getListeGrp5(path[0], path[1], path[2]);
		default:
			return SummaryHandler.getListeGrp6(path[0], path[1], path[2], path[3]);
		}
	}

	@Override
	protected void endAction() {
	}
}
