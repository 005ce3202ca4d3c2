package fr.alnelin.catalog.objects;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import fr.alnelin.R;
import fr.alnelin.catalog.actions.ShowSearchResultAction;
import fr.alnelin.catalog.managers.ScopingManager;

import java.util.Vector;

/**
 * The search result rows, scrolling; dragged to the end while results remain, it loads the next
 * batch.
 */
public class SearchScroll extends ScrollContainer {

	private Vector<SummaryRow> searchRows = new Vector<SummaryRow>(0);

	public SearchScroll(Context context) {
		super(context);
		setBackgroundResource(R.drawable.catalog_summary_bkg);
	}

	public Vector<SummaryRow> getSearchRows() {
		return searchRows;
	}

	/** Drops the rows, their images released, and takes the results off the catalog. */
	public void removeFrom(Catalog catalog) {
		//release the row images before removing the previous results
		for(SummaryRow searchRow : searchRows){
			((ImageView)searchRow.getChildAt(2)).setImageBitmap(null);
			((ImageView)searchRow.getChildAt(2)).setImageDrawable(null);
			searchRow.removeAllViews();
			items.remove(searchRow);
		}
		searchRows = new Vector<SummaryRow>(0);
		removeAllViews();

		catalog.removeView(this);
		catalog.items.remove(this);

		ScopingManager.getInstance().removeObject(getInternalId());
	}

	@Override
	protected void onScrolledToEnd() {
		if (ShowSearchResultAction.rowsLoaded < ShowSearchResultAction.totalRowsToLoad
				&& (ShowSearchResultAction.dwn_Task == null || ShowSearchResultAction.dwn_Task.getStatus() == AsyncTask.Status.FINISHED)) {
			ShowSearchResultAction.dwn_Task = new ShowSearchResultAction.Dwn_task();
			ShowSearchResultAction.dwn_Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext());
		}
	}
}
