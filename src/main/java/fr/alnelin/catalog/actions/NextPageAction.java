/*
 * Moves the target catalog one page forward through GoToPageAction.showPage, which shows and
 * fetches that page only when it is in range.
 */
package fr.alnelin.catalog.actions;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.objects.Catalog;

import java.util.Map;

/** Shows the next page ("nextPage"); nothing on the last one. */
public class NextPageAction extends AbstractAction {

	public NextPageAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		Catalog catalog = (Catalog) getTargetObject();
		// On the last page the target equals getPagesNr, e.g. 10 pages: 9 + 1 = 10, so showPage
		// returns unchanged.
		GoToPageAction.showPage(catalog, catalog.getCurrentPage() + 1);
		endAndClearAction();
	}

	@Override
	protected void endAction() {
	}
}
