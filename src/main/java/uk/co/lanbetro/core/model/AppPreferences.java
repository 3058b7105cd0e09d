/*
 * Reads and writes one SharedPreferences file through getter and setter pairs: four one-shot
 * flags, a timestamp and a set of section names. Every getter supplies a default when the key was
 * never written, so a fresh install sees each intro and prompt as not yet shown. That default is
 * false for the flags and an empty set for the sections. Every setter uses apply, which commits in
 * memory at once and writes to disk in the background.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * App-wide flags and values that outlive a session: which intros and prompts have been shown,
 * when the server content was last updated, and the sections chosen for partial sync.
 */
public class AppPreferences {

    private static final String PREFS = "AppPreferences";
    private static final String PREF_LOCATION_DENIED_ALERT_SHOWN = "LocationDeniedAlertShown";
    private static final String PREF_SHOWN_BADGES_INTRO = "ShownBadgesIntro";
    private static final String PREF_TREASURE_HUNT_INTRO_SHOWN = "TreasureHuntIntroShown";
    private static final String PREF_MAP_KEY_SHOWN = "MapKeyShown";
    private static final String PREF_LAST_UPDATED_ON_SERVER = "LastUpdatedOnServer";
    private static final String PREF_PARTIAL_SYNC_SECTIONS = "PartialSyncSections";

    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLocationDeniedAlertShown() {
        return mPreferences.getBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, false);
    }

    public void setLocationDeniedAlertShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, shown).apply();
    }

    public boolean getShownBadgesIntro() {
        return mPreferences.getBoolean(PREF_SHOWN_BADGES_INTRO, false);
    }

    public void setShownBadgesIntro(boolean shown) {
        mPreferences.edit().putBoolean(PREF_SHOWN_BADGES_INTRO, shown).apply();
    }

    public boolean isTreasureHuntIntroShown() {
        return mPreferences.getBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, false);
    }

    public void setTreasureHuntIntroShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, shown).apply();
    }

    public boolean isMapKeyShown() {
        return mPreferences.getBoolean(PREF_MAP_KEY_SHOWN, false);
    }

    public void setMapKeyShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_MAP_KEY_SHOWN, shown).apply();
    }

    /**
     * The server's last-update time of the content now on the device; the epoch if never updated.
     */
    public Date getLastUpdatedOnServer() {
        return new Date(mPreferences.getLong(PREF_LAST_UPDATED_ON_SERVER, 0L));
    }

    public void setLastUpdatedOnServer(Date date) {
        // Stored as milliseconds since the epoch; a null date throws before anything is written.
        mPreferences.edit().putLong(PREF_LAST_UPDATED_ON_SERVER, date.getTime()).apply();
    }

    public Set<String> getPartialSyncSections() {
        // The returned set is a fresh copy, so callers may change it without touching the set
        // SharedPreferences holds.
        return new HashSet<>(mPreferences.getStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<String>()));
    }

    public void setPartialSyncSections(Set<String> sections) {
        // Copied before storing, so later changes to the caller's set do not alter what was saved.
        mPreferences.edit().putStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<>(sections)).apply();
    }
}
