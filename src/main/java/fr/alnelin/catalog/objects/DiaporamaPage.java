package fr.alnelin.catalog.objects;

import android.content.Context;
import android.widget.ImageView;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/** A page thumbnail of the diaporama (child 0 its ImageView). */
public class DiaporamaPage extends AbstractContainer {

	public DiaporamaPage(Context context) {
		super(context);
		addView(new ImageView(context));
	}
}
