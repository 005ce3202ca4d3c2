package fr.alnelin.catalog.objects;

import android.content.Context;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/** The panel behind the summary and search results. */
public class SearchView extends AbstractContainer {

	public SearchView(Context context) {
		super(context);
	}
}
