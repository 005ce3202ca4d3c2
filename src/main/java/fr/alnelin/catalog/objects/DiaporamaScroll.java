package fr.alnelin.catalog.objects;

import android.content.Context;

import java.util.Vector;

/** The strip of page thumbnails of the diaporama mode (never entered in this app). */
public class DiaporamaScroll extends ScrollContainer {

	private Vector<DiaporamaPage> diapoPages = new Vector<DiaporamaPage>(0);

	public DiaporamaScroll(Context context) {
		super(context);
	}

	public Vector<DiaporamaPage> getDiapoPages() {
		return diapoPages;
	}

	public void setDiapoPages(Vector<DiaporamaPage> diapoPages) {
		this.diapoPages = diapoPages;
	}
}
