package fr.alnelin.catalog.hotspotsAndMaps;

import android.content.Context;

import java.util.List;

/** A map area of a page, with its links. */
public class MapObject extends PageArea {

	public MapObject(Context context, float x, float y, float width, float height) {
		super(context, x, y, width, height);
	}

	public List<RefObject> getListRefMap() {
		return getRefs();
	}
}
