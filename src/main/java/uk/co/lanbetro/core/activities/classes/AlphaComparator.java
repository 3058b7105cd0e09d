/*
 * Compares places by title text.
 */
package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by title, ignoring case.
 */
public class AlphaComparator implements Comparator<PageBundle> {

    @Override
    public int compare(PageBundle lhs, PageBundle rhs) {
        // String.valueOf turns a null title into the text "null", so it sorts as that text instead
        // of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(lhs.getTitle()), String.valueOf(rhs.getTitle()));
    }
}
