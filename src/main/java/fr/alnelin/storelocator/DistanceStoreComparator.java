package fr.alnelin.storelocator;

import java.util.Comparator;

/**
 * Orders stores nearest first. Stores without a distance (no location known) come last, in the
 * order they were in.
 */
public class DistanceStoreComparator implements Comparator<StoreItem> {

	@Override
	public int compare(StoreItem lhs, StoreItem rhs) {
		if (lhs.getDistance() == null || rhs.getDistance() == null) {
			return (lhs.getDistance() == null ? 1 : 0) - (rhs.getDistance() == null ? 1 : 0);
		}
		return Double.compare(lhs.getDistance(), rhs.getDistance());
	}
}
