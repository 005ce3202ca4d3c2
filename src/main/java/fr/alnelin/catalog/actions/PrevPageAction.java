/*
 * Moves the target catalog one page back through GoToPageAction.showPage, which shows and fetches
 * that page only when it is in range.
 */
package fr.alnelin.catalog.actions;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.objects.Catalog;

import java.util.Map;

/** Shows the previous page ("prevPage"); nothing on the first one. */
public class PrevPageAction extends AbstractAction {

	public PrevPageAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		Catalog catalog = (Catalog) getTargetObject();
		// On page 0 the target is -1, which showPage rejects, so the first page stays shown and
		// nothing is fetched.
		GoToPageAction.showPage(catalog, catalog.getCurrentPage() - 1);
		endAndClearAction();
	}

	@Override
	protected void endAction() {
	}
}
