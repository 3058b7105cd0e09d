package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by their order along the route.
 */
public class RouteOrderComparator implements Comparator<PageBundle> {

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        return Integer.compare(lhs.getOrder(), rhs.getOrder());
    }
}
