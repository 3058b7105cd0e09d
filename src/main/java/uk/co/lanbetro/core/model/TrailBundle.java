/*
 * Builds a trail in two stages. loadBundle first reads fields, content theme ids, a
 * waypoint-index-to-place map and optional defined waypoints from metadata.json, then reads a
 * track and fallback waypoints from the KML file. Defined waypoints, when there are any, replace
 * the KML ones in every waypoint query. Place links merge each waypoint's own id with the index
 * map. mError is cleared once the JSON parses; a KML problem is only logged.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;

/**
 * A trail: its details from metadata.json, its track and waypoints from trail.kml beside it, and
 * the place bundles its waypoints stand for. Badge groups carry its tags, passwords among them.
 */
public class TrailBundle extends LanbeTroBundle {

    public static final String TAG = "TrailBundle";
    public static final String CONTAINER = "Trails";
    public static final String KML_FILE = "trail.kml";

    private String mTitle;
    private String mDescription;
    private String mSummary;
    private String mDistance = "";
    private String mTimeTaken = "";
    private double mLatitude, mLongitude;
    private boolean mIncludeInDefaultMap = true;
    private String[] mBadgeGroups = new String[0];
    private String mPin;
    private String mMediaLibraryWaypointPinName;
    private String mMediaLibraryTrailStartPinName;
    private String mPrimaryColor;
    private String mSecondaryColor;
    private String mBannerImageName;
    private Map<Integer, String> mWaypointPlaceMap = new HashMap<>();
    private List<DefinedWaypoint> mDefinedWaypoints = new ArrayList<>();

    private List<Waypoint> mTrackPoints = new ArrayList<>();
    private List<DefinedWaypoint> mKmlWaypoints = new ArrayList<>();

    /**
     * The constructor the bundle manager calls by reflection.
     */
    public TrailBundle(Context context, String bundleId, String container) {
        super(context, bundleId, container, true);
    }

    /**
     * Builds an unloaded trail in the Trails container with a known version and file size; a later
     * load keeps that version unless the metadata gives one.
     */
    public TrailBundle(Context context, String bundleId, int version, long fileSize) {
        super(context, bundleId, CONTAINER, true);
        mVersion = version;
        mFileSize = fileSize;
    }

    @Override
    public void loadBundle() {
        JSONObject json;
        try {
            json = SDMetaLoader.load(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load trail bundle " + getBundleId(), e);
            return;
        }

        // Title is the one required string. A JSONException anywhere in this block leaves the
        // fields assigned before it in place, but mError stays true.
        try {
            mTitle = json.getString("title");
            mVersion = json.optInt("version", mVersion);
            setOrder(json.optInt("order", 0));
            setSection(string(json, "section"));
            mDescription = string(json, "description");
            mSummary = string(json, "summary");
            mDistance = json.optString("distance", "");
            mTimeTaken = json.optString("timeTaken", "");
            // Missing coordinates default to 0, which isLocationAvailable treats as no position.
            mLatitude = json.optDouble("latitude", 0);
            mLongitude = json.optDouble("longitude", 0);
            mIncludeInDefaultMap = json.optBoolean("onMap", true);
            // A missing array gives an empty array, so a reload without tags clears the old ones.
            mBadgeGroups = json.has("badgeGroups") ? JSONArrayToStringArray(json.getJSONArray("badgeGroups")) : new String[0];
            mPin = string(json, "pin");
            mMediaLibraryWaypointPinName = string(json, "mediaLibraryWaypointPinName");
            mMediaLibraryTrailStartPinName = string(json, "mediaLibraryTrailStartPinName");
            mPrimaryColor = string(json, "primaryColor");
            mSecondaryColor = string(json, "secondaryColor");
            mBannerImageName = string(json, "bannerImageName");
            if (json.has("tour")) {
                // Only a present list replaces the default empty one, which the manager's
                // getBundles treats as available under any theme.
                setApplicableContentThemeIds(new ArrayList<>(Arrays.asList(JSONArrayToStringArray(json.getJSONArray("tour")))));
            }

            mWaypointPlaceMap = new HashMap<>();
            JSONObject placeMap = json.optJSONObject("waypointPlaces");
            if (placeMap != null) {
                for (Iterator<String> keys = placeMap.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Keys are waypoint indices written as text, so {"2": "place-7"} links index
                    // 2; a non-numeric key throws NumberFormatException and fails the load.
                    mWaypointPlaceMap.put(Integer.parseInt(key), placeMap.getString(key));
                }
            }

            mDefinedWaypoints = new ArrayList<>();
            JSONArray waypoints = json.optJSONArray("waypoints");
            for (int i = 0; waypoints != null && i < waypoints.length(); i++) {
                JSONObject item = waypoints.getJSONObject(i);
                // Latitude and longitude are required for each waypoint; name, summary and
                // placeBundleId may be absent or null.
                DefinedWaypoint waypoint = new DefinedWaypoint(string(item, "name"), string(item, "summary"),
                        item.getDouble("latitude"), item.getDouble("longitude"));
                waypoint.setPlaceBundleId(string(item, "placeBundleId"));
                mDefinedWaypoints.add(waypoint);
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "Error loading trail bundle " + getBundleId(), e);
            return;
        }

        // Read only after the JSON succeeds; its outcome does not affect mError.
        loadKml(new File(getLocalizedPathToBundle(), KML_FILE));
        mError = false;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // Null for both a missing key and an explicit JSON null.
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * LineString coordinates become the track; Point placemarks become waypoints, named by their
     * name and description. A missing or unreadable file leaves both empty.
     */
    private void loadKml(File kml) {
        // Both lists are replaced first, so a reload never keeps points from an earlier file.
        mTrackPoints = new ArrayList<>();
        mKmlWaypoints = new ArrayList<>();
        if (!kml.exists()) {
            return;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
            // getElementsByTagName searches all descendants in document order, so placemarks
            // nested in folders are found, and the LineStrings of every placemark join one track
            // in that order.
            NodeList placemarks = document.getElementsByTagName("Placemark");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Element placemark = (Element) placemarks.item(i);
                NodeList lines = placemark.getElementsByTagName("LineString");
                for (int j = 0; j < lines.getLength(); j++) {
                    mTrackPoints.addAll(coordinates((Element) lines.item(j)));
                }
                NodeList points = placemark.getElementsByTagName("Point");
                if (points.getLength() > 0) {
                    // Only the first Point of a placemark is used; a placemark with both a line
                    // and a point adds to the track and to the waypoints.
                    List<Waypoint> position = coordinates((Element) points.item(0));
                    if (!position.isEmpty()) {
                        mKmlWaypoints.add(new DefinedWaypoint(childText(placemark, "name"), childText(placemark, "description"),
                                position.get(0).getLatitude(), position.get(0).getLongitude()));
                    }
                }
            }
        } catch (Exception e) {
            // An error such as a bad number in a coordinate tuple stops the walk but keeps the
            // points already added.
            Log.e(TAG, "Could not read " + kml, e);
        }
    }

    private static List<Waypoint> coordinates(Element element) {
        List<Waypoint> points = new ArrayList<>();
        String text = childText(element, "coordinates");
        if (text == null) {
            return points;
        }
        // Each tuple is "longitude,latitude[,altitude]"; tuples are separated by white space.
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length < 2) {
                continue;
            }
            Waypoint point = new Waypoint();
            point.setLongitude(Double.parseDouble(parts[0]));
            point.setLatitude(Double.parseDouble(parts[1]));
            points.add(point);
        }
        return points;
    }

    private static String childText(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        // Takes the first matching descendant, not only a direct child, and trims its text.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /**
     * The defined waypoints when the trail has them, otherwise the points of its KML file.
     */
    private List<DefinedWaypoint> waypoints() {
        // Any defined waypoint hides every KML waypoint; the two sources are never mixed.
        return mDefinedWaypoints.isEmpty() ? mKmlWaypoints : mDefinedWaypoints;
    }

    public List<Waypoint> getWayPoints() {
        // A new list each call; getTrackPoints below returns the held list itself.
        return new ArrayList<Waypoint>(waypoints());
    }

    public List<Waypoint> getTrackPoints() {
        return mTrackPoints;
    }

    public String getWaypointTitle(int index) {
        List<DefinedWaypoint> waypoints = waypoints();
        // Out-of-range indices, including negative ones, give null.
        return index >= 0 && index < waypoints.size() ? waypoints.get(index).getName() : null;
    }

    public String getWaypointDescription(int index) {
        List<DefinedWaypoint> waypoints = waypoints();
        return index >= 0 && index < waypoints.size() ? waypoints.get(index).getSummary() : null;
    }

    /**
     * One entry per waypoint: the id of its place bundle, or "" when it has none. A waypoint's own
     * link comes first, then the waypoint index map.
     */
    public String[] getPlaceIdsWithLinkedWaypoints() {
        List<DefinedWaypoint> waypoints = waypoints();
        int count = waypoints.size();
        // Only with KML waypoints can the index map extend the array: with two of them and the map
        // {0: "place-a", 4: "place-b"}, count is 5 and the result is ["place-a", "", "", "",
        // "place-b"].
        if (mDefinedWaypoints.isEmpty()) {
            for (Integer index : mWaypointPlaceMap.keySet()) {
                count = Math.max(count, index + 1);
            }
        }
        String[] ids = new String[count];
        // With defined waypoints, count is their number, so map keys beyond it are ignored and the
        // map only fills waypoints that have no id of their own.
        for (int i = 0; i < count; i++) {
            String id = i < waypoints.size() ? waypoints.get(i).getPlaceBundleId() : null;
            if (id == null) {
                id = mWaypointPlaceMap.get(i);
            }
            ids[i] = id != null ? id : "";
        }
        return ids;
    }

    public String getPlaceIdForWaypoint(int index) {
        String[] ids = getPlaceIdsWithLinkedWaypoints();
        // Rebuilds the full array on each call; an empty entry becomes null.
        return index >= 0 && index < ids.length && !ids[index].isEmpty() ? ids[index] : null;
    }

    public int getWaypointIndexForLinkedPlace(PageBundle place) {
        // The first linked index, or -1 when the place is linked to none; a null place throws
        // NullPointerException.
        return Arrays.asList(getPlaceIdsWithLinkedWaypoints()).indexOf(place.getBundleId());
    }

    /**
     * Fills box with south-west latitude and longitude, then north-east latitude and longitude,
     * around the track and waypoints, or around the trail's own position when it has neither.
     */
    public void getBoundingBoxForRoute(double[] box) {
        // Track points come first, then whichever waypoints waypoints() picks.
        List<Waypoint> points = new ArrayList<>(mTrackPoints);
        points.addAll(waypoints());
        // The box must hold at least four values. It is seeded with the trail's own position,
        // which is kept only when there are no points.
        box[0] = box[2] = mLatitude;
        box[1] = box[3] = mLongitude;
        for (int i = 0; i < points.size(); i++) {
            double latitude = points.get(i).getLatitude();
            double longitude = points.get(i).getLongitude();
            if (i == 0) {
                // The first point replaces the seed, so the trail's position does not widen the
                // box; points (51.0, -1.0) and (51.2, -1.4) give {51.0, -1.4, 51.2, -1.0}.
                box[0] = box[2] = latitude;
                box[1] = box[3] = longitude;
            }
            box[0] = Math.min(box[0], latitude);
            box[1] = Math.min(box[1], longitude);
            box[2] = Math.max(box[2], latitude);
            box[3] = Math.max(box[3], longitude);
        }
    }

    public boolean isLocationAvailable() {
        // (0, 0) is the default when the metadata has no coordinates, so it reads as no position.
        return mLatitude != 0 || mLongitude != 0;
    }

    @Override
    public File getBadgePath() {
        return iconFile("icon");
    }

    public String getRouteDescription() {
        // Returns the same value as getDescription.
        return mDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getDistance() {
        return mDistance;
    }

    public void setDistance(String distance) {
        mDistance = distance;
    }

    public String getTimeTaken() {
        return mTimeTaken;
    }

    public void setTimeTaken(String timeTaken) {
        mTimeTaken = timeTaken;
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

    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
        mIncludeInDefaultMap = includeInDefaultMap;
    }

    public String[] getBadgeGroups() {
        // The held array itself; Bundles reads it as the trail's tags.
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public String getMediaLibraryWaypointPinName() {
        return mMediaLibraryWaypointPinName;
    }

    public void setMediaLibraryWaypointPinName(String mediaLibraryWaypointPinName) {
        mMediaLibraryWaypointPinName = mediaLibraryWaypointPinName;
    }

    public String getMediaLibraryTrailStartPinName() {
        return mMediaLibraryTrailStartPinName;
    }

    public void setMediaLibraryTrailStartPinName(String mediaLibraryTrailStartPinName) {
        mMediaLibraryTrailStartPinName = mediaLibraryTrailStartPinName;
    }

    public String getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    public String getBannerImageName() {
        return mBannerImageName;
    }

    public void setBannerImageName(String bannerImageName) {
        mBannerImageName = bannerImageName;
    }

    public Map<Integer, String> getWaypointPlaceMap() {
        // The live map, so changes made through it affect getPlaceIdsWithLinkedWaypoints.
        return mWaypointPlaceMap;
    }

    public void setWaypointPlaceMap(Map<Integer, String> waypointPlaceMap) {
        mWaypointPlaceMap = waypointPlaceMap;
    }

    public List<DefinedWaypoint> getDefinedWaypoints() {
        // Setting a non-empty list makes every waypoint query use it in place of the KML
        // waypoints.
        return mDefinedWaypoints;
    }

    public void setDefinedWaypoints(List<DefinedWaypoint> definedWaypoints) {
        mDefinedWaypoints = definedWaypoints;
    }
}
