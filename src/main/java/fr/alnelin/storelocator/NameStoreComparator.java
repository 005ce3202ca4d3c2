package fr.alnelin.storelocator;

import java.util.Comparator;

/**
 * Orders stores by label, ignoring case.
 */
public class NameStoreComparator implements Comparator<StoreItem> {

	@Override
	public int compare(StoreItem lhs, StoreItem rhs) {
		return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
	}
}
