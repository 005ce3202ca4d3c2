package fr.alnelin.catalog.objects;

import android.content.Context;
import android.widget.ImageView;

/**
 * The page's zoom layer: the same image, laid out like the NormalPage, whose image matrix tells
 * where the image sits. The app never zooms, so it stays hidden.
 */
public class ZoomPage extends NormalPage {

	public ZoomPage(Context context) {
		super(context);
	}
}
