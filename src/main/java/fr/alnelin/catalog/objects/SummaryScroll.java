package fr.alnelin.catalog.objects;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import fr.alnelin.catalog.actions.GoToSummaryAction;

import java.util.Vector;

/** The summary rows, scrolling. */
public class SummaryScroll extends ScrollContainer {

	/**
	 * A thumbnail task working for the open summary, cancelled when the summary closes; none is
	 * started in this app (the summary's own task is GoToSummaryAction.dwn_imageTask).
	 */
	public static AsyncTask<Context, Integer, Void> dwn_imageTask;

	private Vector<SummaryRow> summaryRows = new Vector<SummaryRow>(0);
	private GoToSummaryAction summaryAction;

	public SummaryScroll(Context context) {
		super(context);
	}

	public Vector<SummaryRow> getSummaryRows() {
		return summaryRows;
	}

	/** Drops the rows, their images released. */
	public void removeRows() {
		for (SummaryRow summaryRow : summaryRows) {
			// Page rows have three children and text-only rows have one, so more than one
			// child means an image sits at index 2.
			if (summaryRow.getChildCount()>1) {
				((ImageView)summaryRow.getChildAt(2)).setImageBitmap(null);
				((ImageView)summaryRow.getChildAt(2)).setImageDrawable(null);
			}
			summaryRow.removeAllViews();
			items.remove(summaryRow);
		}
		summaryRows = new Vector<SummaryRow>(0);
		removeAllViews();
	}

	/** The action that opened the panel, which builds its rows. */
	public GoToSummaryAction getSummaryAction() {
		return summaryAction;
	}

	public void setSummaryAction(GoToSummaryAction summaryAction) {
		this.summaryAction = summaryAction;
	}
}
