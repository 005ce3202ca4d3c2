package fr.alnelin.catalogs;

import java.util.ArrayList;

/**
 * One node of the catalogue home summary: a group (label, page, colour and image) with its
 * entries, or an entry (label and page). catalogs.SummaryHandler builds the tree.
 */
public class SpecialObject {
	String lib;
	String page;
	String alpha;
	int colorWithAlpha;
	String img;
	ArrayList<SpecialObject> objects = new ArrayList<SpecialObject>();
	boolean selected = false;

	public String getLib() {
		return lib;
	}

	public String getPage() {
		return page;
	}

	public int getColorWithAlpha() {
		return colorWithAlpha;
	}

	public String getImg() {
		return img;
	}

	public ArrayList<SpecialObject> getObjects() {
		return objects;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
