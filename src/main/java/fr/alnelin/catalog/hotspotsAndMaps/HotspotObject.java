package fr.alnelin.catalog.hotspotsAndMaps;

import android.content.Context;

import java.util.List;

/** A hotspot of a page: an area over a product, with its links. */
public class HotspotObject extends PageArea {

	public HotspotObject(Context context, float x, float y, float width, float height) {
		super(context, x, y, width, height);
	}

	public List<RefObject> getListRefHotspot() {
		return getRefs();
	}
}
