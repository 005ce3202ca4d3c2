package fr.alnelin.catalog.objects;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;

import fr.alnelin.catalog.abstracts.AbstractContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The catalog: its pages are its first children (child i is page i), the panels the actions open
 * come after them. It holds the modes the actions read and set; 3D, zoom, diaporama and favourites
 * are never entered in this app.
 */
public class Catalog extends AbstractContainer {

	private final CatalogInfo catalogInfo;
	private boolean isInSummary, isInSearch, isInIndexAZ, isIn3DMode;
	private int currentPage;
	private int pageDwnd;
	private final List<String> inProgress = Collections.synchronizedList(new ArrayList<String>());
	private String[] tree;
	private int lenghtTree;

	public Catalog(Context context, CatalogInfo catalogInfo) {
		super(context);
		this.catalogInfo = catalogInfo;
	}

	public CatalogInfo getCatalogInfo() {
		return catalogInfo;
	}

	public boolean getIsInSummary() {
		return isInSummary;
	}

	public void setIsInSummary(boolean isInSummary) {
		this.isInSummary = isInSummary;
	}

	public boolean getIsInSearch() {
		return isInSearch;
	}

	public void setIsInSearch(boolean isInSearch) {
		this.isInSearch = isInSearch;
	}

	public boolean getIsInIndexAZ() {
		return isInIndexAZ;
	}

	public void setIsInIndexAZ(boolean isInIndexAZ) {
		this.isInIndexAZ = isInIndexAZ;
	}

	public boolean getIsIn3DMode() {
		return isIn3DMode;
	}

	public void setIsIn3DMode(boolean isIn3DMode) {
		this.isIn3DMode = isIn3DMode;
	}

	public boolean getIsInZoomMode() {
		return false;
	}

	public boolean getIsInDiapoMode() {
		return false;
	}

	public boolean getIsInFavoritesList() {
		return false;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Shows that page alone; the other pages let their images go. */
	public void setCurrentPage(int page) {
		for (int i = 0; i < catalogInfo.getPagesNr(); i++) {
			Page p = (Page) getChildAt(i);
			p.setVisibility(i == page ? View.VISIBLE : View.GONE);
			if (i != page) {
				p.clearImage();
			}
		}
		currentPage = page;
	}

	public Page getCurrentPageObj() {
		return (Page) getChildAt(currentPage);
	}

	/** The URLs being downloaded. */
	public List<String> getInProgress() {
		return inProgress;
	}

	/** How many page images are in the catalog folder. */
	public int getPageDwnd() {
		return pageDwnd;
	}

	public void setPageDwnd(int pageDwnd) {
		this.pageDwnd = pageDwnd;
	}

	public int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public int getMemoryClass() {
		return ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** The labels of the summary chapters opened, level by level. */
	public String[] getTree() {
		return tree;
	}

	public void setTree(String[] tree) {
		this.tree = tree;
	}

	/** How many summary chapters are open (0: the first level shows). */
	public int getLenghtTree() {
		return lenghtTree;
	}

	public void setLenghtTree(int lenghtTree) {
		this.lenghtTree = lenghtTree;
	}
}
