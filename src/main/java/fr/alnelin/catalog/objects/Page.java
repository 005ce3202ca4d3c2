package fr.alnelin.catalog.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.hotspotsAndMaps.PageArea;

/**
 * One page of the catalog: child 0 the NormalPage and child 1 the ZoomPage (hidden), each with an
 * ImageView of the page image, child 2 the loading wheel, then the page's hotspots and maps.
 */
public class Page extends AbstractContainer {

	private final int pageNr;
	private float currentScaleFactor = 1;
	private final ProgressBar loading;

	public Page(Context context, int pageNr, int width, int height) {
		super(context);
		this.pageNr = pageNr;
		setParentSize(width, height);
		setObjectSize("" + width, "" + height);
		NormalPage normalPage = new NormalPage(context);
		normalPage.setParentSize(width, height);
		normalPage.setObjectSize("100%", "100%");
		addChild(normalPage);
		ZoomPage zoomPage = new ZoomPage(context);
		zoomPage.setParentSize(width, height);
		zoomPage.setObjectSize("100%", "100%");
		zoomPage.setVisibility(View.INVISIBLE);
		addChild(zoomPage);
		loading = new ProgressBar(context);
		int size = Math.min(width, height) / 6;
		loading.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
		loading.layout((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
		addView(loading);
	}

	public int getPageNr() {
		return pageNr;
	}

	/** Zoom of the page over its fitted size (1: not zoomed). */
	public float getCurrentScaleFactor() {
		return currentScaleFactor;
	}

	public void addArea(PageArea area) {
		area.setParentSize((int) getObjectWidth(), (int) getObjectHeight());
		addChild(area);
	}

	public boolean hasImage() {
		return ((ImageView) ((NormalPage) getChildAt(0)).getChildAt(0)).getDrawable() != null;
	}

	/**
	 * Shows the page image (decoded from an image of imageWidth x imageHeight pixels), fitted in
	 * the page, and places the page's areas on it (their positions are in image pixels, relative
	 * to the image).
	 */
	public void setImage(Bitmap bitmap, int imageWidth, int imageHeight) {
		((ImageView) ((NormalPage) getChildAt(0)).getChildAt(0)).setImageBitmap(bitmap);
		((ImageView) ((ZoomPage) getChildAt(1)).getChildAt(0)).setImageBitmap(bitmap);
		if (bitmap == null) {
			return;
		}
		loading.setVisibility(View.GONE);
		float scale = Math.min(getObjectWidth() / imageWidth, getObjectHeight() / imageHeight);
		for (int i = 3; i < getChildCount(); i++) {
			((PageArea) getChildAt(i)).fitTo(scale);
		}
		requestLayout();
	}

	public void clearImage() {
		((ImageView) ((NormalPage) getChildAt(0)).getChildAt(0)).setImageDrawable(null);
		((ImageView) ((ZoomPage) getChildAt(1)).getChildAt(0)).setImageDrawable(null);
		loading.setVisibility(View.VISIBLE);
	}
}
