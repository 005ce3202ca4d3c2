package fr.alnelin.catalog.actions;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.objects.Catalog;

import java.io.File;
import java.util.Map;

/**
 * Shows the page of param new_position, or of param text (a page number as the catalog prints
 * it); a page outside the catalog is ignored.
 */
public class GoToPageAction extends AbstractAction {

	public GoToPageAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		String position = paramsObject.get("new_position");
		if (position == null) {
			position = paramsObject.get("text");
		}
		try {
			showPage((Catalog) getTargetObject(), Integer.parseInt(position.trim()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		endAndClearAction();
	}

	/** Shows that page and brings its image. */
	static void showPage(Catalog catalog, int page) {
		if (page < 0 || page >= catalog.getCatalogInfo().getPagesNr()) {
			return;
		}
		catalog.setCurrentPage(page);
		File folder = new File(catalog.getContext().getExternalFilesDir(null) + "/" + catalog.getCatalogInfo().getCatalogDesc());
		folder.mkdirs();
		FileManager.verifyCurrentPage(folder.getPath(), page, catalog.getCatalogInfo().getDwndAll());
	}

	@Override
	protected void endAction() {
	}
}
