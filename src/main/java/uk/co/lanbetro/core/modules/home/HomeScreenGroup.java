package uk.co.lanbetro.core.modules.home;

import androidx.annotation.Nullable;

/**
 * A group of link-screen items; a group without a title is shown without a header.
 */
public class HomeScreenGroup {

    @Nullable
    private final String title;
    private final HomeScreenItem[] items;

    public HomeScreenGroup(@Nullable String title, HomeScreenItem[] items) {
        this.title = title;
        this.items = items;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public HomeScreenItem[] getItems() {
        return items;
    }
}
