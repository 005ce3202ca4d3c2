/*
 * Compares SearchItem objects through getWord alone, so "Apple" and "apple" compare as equal.
 */
package fr.alnelin.utils;

import fr.alnelin.catalog.objects.SearchItem;

import java.util.Comparator;

/**
 * Orders index words alphabetically, ignoring case.
 */
public class StringComparator implements Comparator<SearchItem> {

	@Override
	public int compare(SearchItem a, SearchItem b) {
		return a.getWord().compareToIgnoreCase(b.getWord());
	}
}
