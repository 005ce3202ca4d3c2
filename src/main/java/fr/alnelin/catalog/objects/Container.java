package fr.alnelin.catalog.objects;

import android.content.Context;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/** A plain frame of the screen (the main frame, the bars). */
public class Container extends AbstractContainer {

	public Container(Context context) {
		super(context);
	}
}
