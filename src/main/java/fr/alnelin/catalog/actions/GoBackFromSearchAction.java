/*
 * Closes the search on the Catalog target. It cancels a running search download, removes the
 * result rows, and removes the search panel unless a summary is open. It then clears the search
 * flag, hides the keyboard and moves focus to the main frame's parent. With dwndAll "y" it runs
 * FileManager's check again for the current page. The action ends itself at the end of
 * startAction, so a queue waiting on confirmation goes on straight away.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.SearchScroll;

import java.io.File;
import java.util.Map;

/**
 * Leaves the search ("goBackFromSearch"): the result rows go, and so does the panel the index
 * search opened (an open summary keeps its own).
 */
public class GoBackFromSearchAction extends AbstractAction {

	public GoBackFromSearchAction(AbstractContainer caller, AbstractContainer initiator, Object target, Boolean confirmation, Map<String, String> params) {
		super(caller, initiator, target, confirmation, params);
	}

	@Override
	public void startAction() {
		Catalog catalog = (Catalog) getTargetObject();
		if (ShowSearchResultAction.dwn_Task != null) {
			// cancel(true) also interrupts the task's thread if it is running.
			ShowSearchResultAction.dwn_Task.cancel(true);
		}
		SearchScroll searchScroll = (SearchScroll) ScopingManager.getInstance().getObjectById("searchScroll");
		if (searchScroll != null) {
			searchScroll.removeFrom(catalog);
		}
		AbstractContainer searchView = ScopingManager.getInstance().getObjectById("searchView");
		if (searchView != null && searchView.getParent() == catalog && !catalog.getIsInSummary()) {
			catalog.removeView(searchView);
			// Removed from the items list as well as the view tree, so the row hit test over items
			// stops seeing it too.
			catalog.items.remove(searchView);
		}
		catalog.setIsInSearch(false);

		InputMethodManager imm = (InputMethodManager) ((Activity) catalog.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden and focus moves to the FrameLayout that holds the main frame,
		// which takes focus from the search field.
		imm.hideSoftInputFromWindow(catalog.getWindowToken(), 0);
		((FrameLayout) ScopingManager.getInstance().getObjectById("mainframe").getParent()).requestFocus();

		if ("y".equals(catalog.getCatalogInfo().getDwndAll())) {
			// Same folder path that CatalogActivity builds from the catalog's description name.
			File folder = new File(catalog.getContext().getExternalFilesDir(null) + "/" + catalog.getCatalogInfo().getCatalogDesc());
			folder.mkdirs();
			FileManager.verifyCurrentPage(folder.getPath(), catalog.getCurrentPage(), catalog.getCatalogInfo().getDwndAll());
		}
		endAndClearAction();
	}

	@Override
	protected void endAction() {
	}
}
