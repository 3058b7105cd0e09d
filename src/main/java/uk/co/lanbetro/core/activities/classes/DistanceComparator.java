package uk.co.lanbetro.core.activities.classes;

import android.location.Location;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places nearest first from a location. Without a location the order is kept.
 */
public class DistanceComparator implements Comparator<PageBundle> {

    private final Location mLocation;

    public DistanceComparator(Location location) {
        mLocation = location;
    }

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        return Double.compare(lhs.getDistanceFrom(mLocation), rhs.getDistanceFrom(mLocation));
    }
}
