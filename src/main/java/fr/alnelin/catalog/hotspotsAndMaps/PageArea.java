package fr.alnelin.catalog.hotspotsAndMaps;

import android.content.Context;

import fr.alnelin.catalog.abstracts.AbstractContainer;

import java.util.List;
import java.util.Vector;

/**
 * An area of a page image with its links. Its rectangle is in image pixels; placed on the shown
 * page (fitTo), its position and size are the displayed ones, relative to the image.
 */
public abstract class PageArea extends AbstractContainer {

	private final float imageX, imageY, imageWidth, imageHeight;
	private final List<RefObject> refs = new Vector<RefObject>(0);

	public PageArea(Context context, float imageX, float imageY, float imageWidth, float imageHeight) {
		super(context);
		this.imageX = imageX;
		this.imageY = imageY;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		fitTo(1);
	}

	public void fitTo(float scale) {
		setXPos("" + imageX * scale);
		setYPos("" + imageY * scale);
		setObjectSize("" + imageWidth * scale, "" + imageHeight * scale);
	}

	protected List<RefObject> getRefs() {
		return refs;
	}

	public void addRef(RefObject ref) {
		refs.add(ref);
	}
}
