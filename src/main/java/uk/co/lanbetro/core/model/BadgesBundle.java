/*
 * Loads badge groups from the bundle's metadata.json. Each group's place ids are resolved to
 * loaded place bundles, and its image name to a path from the media library. The result replaces
 * the held list only when every group parses; otherwise the previous list stays and mError keeps
 * its value, so the bundle manager rejects a first load that fails.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;

/**
 * The app's single bundle of badge groups. Its metadata lists the groups as
 * {"badgeGroups": [{"id", "label", "imageFileName", "order", "hideOnBadgeGroupsScreen",
 * "places": [place bundle ids]}]}.
 */
public class BadgesBundle extends LanbeTroBundle {

    public static final String TAG = "BadgesBundle";
    public static final String CONTAINER = "BadgeGroups";

    private List<BadgeGroup> mBadgeGroups = new ArrayList<>();

    public BadgesBundle(Context context, String bundleId, String container) {
        super(context, bundleId, container, false);
    }

    @Override
    public void loadBundle() {
        JSONArray groups;
        try {
            // A failure to read the file, or a missing badgeGroups array, returns with mError
            // still set.
            groups = SDMetaLoader.load(getLocalizedPathToBundle()).getJSONArray("badgeGroups");
        } catch (Exception e) {
            Log.e(TAG, "Could not load badge groups bundle " + getBundleId(), e);
            return;
        }

        List<BadgeGroup> badgeGroups = new ArrayList<>();
        try {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String id = group.getString("id");
                // Without an image name, group "gold" uses "badge_gold"; the label likewise falls
                // back to the id.
                String imageFileName = group.optString("imageFileName", "badge_" + id);

                // Places that cannot be loaded are left out.
                List<PageBundle> places = new ArrayList<>();
                JSONArray placeIds = group.optJSONArray("places");
                for (int j = 0; placeIds != null && j < placeIds.length(); j++) {
                    // Each place is loaded and cached through the bundle manager; ids that do not
                    // exist or fail to load give null.
                    PageBundle place = LanbeTroBundleManager.getBundle(getContext(), placeIds.getString(j),
                            PageBundle.CONTAINER, null, PageBundle.class);
                    if (place != null) {
                        places.add(place);
                    }
                }
                File image = MediaLibrary.INSTANCE.pathForImageNamed(imageFileName);
                BadgeGroup badgeGroup = new BadgeGroup(id, group.optString("label", id), imageFileName, places,
                        image != null ? image.getAbsolutePath() : "");
                badgeGroup.setOrder(group.optInt("order", 0));
                badgeGroup.setHideOnBadgeGroupsScreen(group.optBoolean("hideOnBadgeGroupsScreen", false));
                badgeGroups.add(badgeGroup);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error loading badge groups bundle " + getBundleId(), e);
            // One malformed group discards every group parsed in this pass.
            return;
        }
        mBadgeGroups = badgeGroups;
        mError = false;
    }

    public List<BadgeGroup> getBadgeGroups() {
        return mBadgeGroups;
    }

    public BadgeGroup getBadgeGroupWithId(String id) {
        // A linear search that returns the first group whose id matches, or null when none does.
        for (BadgeGroup badgeGroup : mBadgeGroups) {
            if (badgeGroup.getId().equals(id)) {
                return badgeGroup;
            }
        }
        return null;
    }
}
