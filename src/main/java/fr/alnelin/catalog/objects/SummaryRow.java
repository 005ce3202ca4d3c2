package fr.alnelin.catalog.objects;

import android.content.Context;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/** A row of the summary or of the search results, leading to its page. */
public class SummaryRow extends AbstractContainer {

	private int position;
	private int pageNr;

	public SummaryRow(Context context) {
		super(context);
	}

	/** Its place in the list it belongs to. */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public int getPageNr() {
		return pageNr;
	}

	public void setPageNr(int pageNr) {
		this.pageNr = pageNr;
	}
}
