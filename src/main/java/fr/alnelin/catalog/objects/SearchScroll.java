package fr.alnelin.catalog.objects;

import android.content.Context;
import android.os.AsyncTask;

import fr.alnelin.R;
import fr.alnelin.catalog.actions.ShowSearchResultAction;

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

	public void setSearchRows(Vector<SummaryRow> searchRows) {
		this.searchRows = searchRows;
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
