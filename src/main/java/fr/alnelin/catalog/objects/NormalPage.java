package fr.alnelin.catalog.objects;

import android.content.Context;
import android.widget.ImageView;

import fr.alnelin.catalog.abstracts.AbstractContainer;

/** The page as shown: an ImageView of the page image, fitted and centred. */
public class NormalPage extends AbstractContainer {

	public NormalPage(Context context) {
		super(context);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(image);
	}
}
