/*
 * Loads a page or place bundle from its localized JSON file and exposes the parsed values, plus
 * the distance from a given location to the place's coordinates. loadBundle first fills the fields
 * that every bundle shares. If "type" is "place", it also reads coordinates, trigger radius, pin,
 * badge, beacon, map flag, categories and tour ids. mError is cleared only after every required
 * key parses. The distance methods measure metres with Location.distanceBetween, convert them to
 * kilometres or miles, and format the result using the user's unit preference.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

public class PageBundle extends LanbeTroBundle {

    /**
     * Values for mType: loadBundle sets PAGE_TYPE_PLACE only when the JSON "type" equals
     * TYPE_PLACE, and PAGE_TYPE_PAGE for any other string.
     */
    public static final int PAGE_TYPE_PAGE = 0;
    public static final int PAGE_TYPE_PLACE = 1;

    public static final String TYPE_PAGE = "page";
    public static final String TYPE_PLACE = "place";

    public static final String TAG = "PageBundle";
    public static final String UNKNOWN_LOCATION = "unknown";
    public static final String CONTAINER = "PageBundles";

    private String mTitle;
    private int mType;
    private double mLatitude, mLongitude;
    /**
     * Metres. Values loaded from JSON are raised to the theme's minimum trigger radius, but
     * setTriggerRadius stores its argument without that clamp.
     */
    private double mTriggerRadius;
    private String mPinName;

    private boolean mHasBadge;
    /**
     * Stays null when "badgeGroups" is absent or not an array; hasBadge(String) treats null as
     * belonging to no group.
     */
    private String[] mBadgeGroups;
    private String[] mCategories;

    private String mDescription;
    private String mBeaconId;
    private boolean mIncludeInDefaultMap;

    private String mSubtitle;
    private boolean mPinOnly;

    private String mMediaLibraryPin;

    /**
     * Remains null unless the JSON has "contentItems", so callers of getContentItems must handle
     * null.
     */
    private List<ContentItem> mContentItems;

    /**
     * Version and file size are seeded here, but loadBundle later overwrites mVersion with the
     * JSON "version" value.
     */
    public PageBundle(Context context, String bundleId, int version, long fileSize, Boolean showBadge) {
        super(context, bundleId, CONTAINER, showBadge);
        mVersion = version;
        mFileSize = fileSize;
    }

    /**
     * Always passes true for the badge flag and leaves version and file size at their defaults
     * until loadBundle reads the version.
     */
    public PageBundle(Context context, String bundleId, String container) {
        super(context, bundleId, container, true);
    }

    @Override
    public void loadBundle() {
        JSONObject bundleJSON;
        try {
            // If the file cannot be read, the error is logged and every field, including mError,
            // keeps its previous value.
            bundleJSON = SDMetaLoader.load(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load page bundle " + getBundleId(), e);
            return;
        }

        try {
            // "title", "version" and "type" are required. A missing one throws JSONException,
            // which skips all later assignments, while fields assigned before it keep their new
            // values.
            mTitle = bundleJSON.getString("title");
            mVersion = bundleJSON.getInt("version");
            setOrder(bundleJSON.has("order") ? bundleJSON.getInt("order") : 0);
            setSection(bundleJSON.has("section") ? bundleJSON.getString("section") : null);
            // A missing "pinOnly" key yields false, not an exception.
            setPinOnly(bundleJSON.has("pinOnly") && bundleJSON.getBoolean("pinOnly"));
            setSubtitle(bundleJSON.has("subtitle") ? bundleJSON.getString("subtitle") : null);

            if (bundleJSON.has("contentItems")) {
                mContentItems = ContentItemCollection.Companion.fromJsonArray(bundleJSON.getJSONArray("contentItems"));
            }

            if (bundleJSON.has("metadata")) {
                setMetadata(BundleMetadata.Companion.from(bundleJSON.getJSONObject("metadata")));
            }

            // The comparison is exact and case-sensitive, so "Place" is loaded as a page.
            if (bundleJSON.getString("type").equals(TYPE_PLACE)) {
                mType = PAGE_TYPE_PLACE;
                // Places also require latitude, longitude, triggerRadius, pinName and hasBadge; a
                // missing one aborts loading as above.
                mLatitude = bundleJSON.getDouble("latitude");
                mLongitude = bundleJSON.getDouble("longitude");
                mTriggerRadius = bundleJSON.getDouble("triggerRadius");
                mPinName = bundleJSON.getString("pinName");
                // Hyphens become underscores, so a pin named "north-gate" is stored as
                // "north_gate".
                if (mPinName != null) {
                    mPinName = mPinName.replace("-", "_");
                }

                // The minimum is read from the theme twice; if it were 50 and the JSON gave 20,
                // the stored radius would be 50.0.
                if (mTriggerRadius < Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius")) {
                    mTriggerRadius = Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius");
                }
                mHasBadge = bundleJSON.getBoolean("hasBadge");
                // "beacon" and "mediaLibraryPinName" are optional and become null when absent.
                mBeaconId = bundleJSON.has("beacon") ? bundleJSON.getString("beacon") : null;
                // Included on the map unless "onMap" is explicitly false
                mIncludeInDefaultMap = !(bundleJSON.has("onMap") && !bundleJSON.getBoolean("onMap"));
                mMediaLibraryPin = bundleJSON.has("mediaLibraryPinName") ? bundleJSON.getString("mediaLibraryPinName") : null;

                // Each optional array is wrapped separately so that a missing or malformed
                // "categories" yields null instead of aborting the whole load.
                try {
                    mCategories = JSONArrayToStringArray(bundleJSON.getJSONArray("categories"));
                } catch (JSONException e) {
                    mCategories = null;
                }

                try {
                    mBadgeGroups = JSONArrayToStringArray(bundleJSON.getJSONArray("badgeGroups"));
                } catch (JSONException e) {
                    mBadgeGroups = null;
                }

                try {
                    // The "tour" ids become the applicable content theme ids; when the key is
                    // missing an empty list is set, so places never leave this unset.
                    String[] tours = JSONArrayToStringArray(bundleJSON.getJSONArray("tour"));
                    List<String> list = new ArrayList<>();
                    Collections.addAll(list, tours);
                    setApplicableContentThemeIds(list);
                } catch (JSONException e) {
                    setApplicableContentThemeIds(new ArrayList<>());
                }
            } else {
                mType = PAGE_TYPE_PAGE;
            }
        } catch (JSONException jsone) {
            // Returns before mError is cleared, so a partly parsed bundle is still reported as
            // erroneous.
            Log.e(TAG, "Error loading page bundle" + getBundleId());
            return;
        }
        // Reached only when every required key parsed without a JSONException.
        mError = false;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public double getDistance(Location startPoint) {
        return getDistanceFrom(startPoint);
    }

    /**
     * A null start falls back to BaseApplication.getLastLoc(); if that is also null,
     * getDistanceFromString returns UNKNOWN_LOCATION.
     */
    public String getDistanceString(Context context, Location startLoc) {
        if (startLoc == null) {
            startLoc = BaseApplication.getLastLoc();
        }
        return getDistanceFromString(context, startLoc);
    }

    /**
     * Returns the sentinel -1.0 for a null start. For a page, whose coordinates default to 0.0,
     * the distance is measured to latitude 0, longitude 0.
     */
    public double getDistanceFrom(Location startPoint) {
        if (startPoint == null) {
            return -1.0;
        }
        // distanceBetween writes the distance in metres to index 0 and bearings to the later
        // slots; only the distance is returned.
        float[] results = new float[3];
        Location.distanceBetween(startPoint.getLatitude(), startPoint.getLongitude(), mLatitude, mLongitude, results);

        return results[0];
    }

    /**
     * The -1.0 sentinel is divided too, so a null start gives -0.001 km.
     */
    public double getDistanceFromKilometers(Location startPoint) {
        return getDistanceFrom(startPoint) / 1000.0;
    }

    public double getDistanceFromMiles(Location startPoint) {
        // Divides by the metres in a mile, so 5000 m becomes about 3.107 miles.
        return getDistanceFrom(startPoint) / 1609.344;
    }

    public String getDistanceFromString(Context context, Location startPoint) {
        if (startPoint == null) {
            return UNKNOWN_LOCATION;
        }

        // The preference key itself comes from the Localiser. A missing value defaults to "miles",
        // and any value other than "miles" produces kilometres.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String units = prefs.getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), "miles");
        if (units.equals("miles")) {
            // "#.##" keeps at most two decimals and drops trailing zeros: 3.10686 formats as
            // "3.11" and 2.0 as "2", using the default locale's separator.
            return new DecimalFormat("#.##").format(getDistanceFromMiles(startPoint)) + " miles";
        } else {
            return new DecimalFormat("#.##").format(getDistanceFromKilometers(startPoint)) + " km";
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /*
     * For all intents and purposes, location and page are essentially
     * the same i.e. they have a media object, description etc.
     * We just may want to behave slightly differently dependent on
     * which it actually is, e.g map vs list
     */
    public boolean isPage() {
        return (mType == PAGE_TYPE_PAGE);
    }

    /**
     * setType accepts any int, so a value other than the two constants makes both isPage and
     * isPlace false.
     */
    public boolean isPlace() {
        return (mType == PAGE_TYPE_PLACE);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Builds a new LatLng from the current coordinates on each call, so later setter calls are not
     * reflected in earlier results.
     */
    public LatLng getLatLonPoint() {
        return new LatLng(mLatitude, mLongitude);
    }

    public double getTriggerRadius() {
        return mTriggerRadius;
    }

    public void setTriggerRadius(double triggerRadius) {
        mTriggerRadius = triggerRadius;
    }

    public String getPinName() {
        return mPinName;
    }

    public void setPinName(String pin_name) {
        mPinName = pin_name;
    }

    public boolean hasBadge() {
        return mHasBadge;
    }

    public void setHasBadge(boolean hasBadge) {
        mHasBadge = hasBadge;
    }

    /**
     * Matches group names exactly and case-sensitively, returning false when no groups were
     * loaded.
     */
    public boolean hasBadge(String badgeGroup) {
        if (mBadgeGroups == null) {
            return false;
        }
        for (String thisGroup : mBadgeGroups) {
            if (thisGroup.equals(badgeGroup)) {
                return true;
            }
        }
        return false;
    }

    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    public void setBeaconId(String beaconId) {
        mBeaconId = beaconId;
    }

    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
        this.mIncludeInDefaultMap = includeInDefaultMap;
    }

    public boolean isPinOnly() {
        return mPinOnly;
    }

    public void setPinOnly(boolean pinOnly) {
        this.mPinOnly = pinOnly;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getMediaLibraryPin() {
        return mMediaLibraryPin;
    }

    public void setMediaLibraryPin(String mediaLibraryPin) {
        this.mMediaLibraryPin = mediaLibraryPin;
    }

    public List<ContentItem> getContentItems() {
        return mContentItems;
    }

    public void setContentItems(List<ContentItem> mContentItems) {
        this.mContentItems = mContentItems;
    }
}
