package uk.co.lanbetro.core.activities.classes;

import java.util.List;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * A badge group (tag) and the places that carry it. A user earns the group's badge once they hold
 * the badges of all its places.
 */
public class BadgeGroup {

    private final String mId;
    private final String mLabel;
    private final String mImageFileName;
    private final List<PageBundle> mPlaces;
    private final String mBadgeImagePath;
    private int mOrder;
    private boolean mHideOnBadgeGroupsScreen;

    public BadgeGroup(String id, String label, String imageFileName, List<PageBundle> places, String badgeImagePath) {
        mId = id;
        mLabel = label;
        mImageFileName = imageFileName;
        mPlaces = places;
        mBadgeImagePath = badgeImagePath;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The name of the drawable that stands in when the badge image file is missing.
     */
    public String getImageFileName() {
        return mImageFileName;
    }

    public String getBadgeImagePath() {
        return mBadgeImagePath;
    }

    public List<PageBundle> getPlaces() {
        return mPlaces;
    }

    public int getNumberOfPlaces() {
        return mPlaces.size();
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public boolean isHideOnBadgeGroupsScreen() {
        return mHideOnBadgeGroupsScreen;
    }

    public void setHideOnBadgeGroupsScreen(boolean hideOnBadgeGroupsScreen) {
        mHideOnBadgeGroupsScreen = hideOnBadgeGroupsScreen;
    }
}
