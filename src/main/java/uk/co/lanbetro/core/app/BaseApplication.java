package uk.co.lanbetro.core.app;

import android.app.Application;
import android.location.Location;

import uk.co.lanbetro.core.BundleDatabase;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.AnalyticsService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The application. Sets up once what every screen relies on: the theme, the language, the bundle
 * database, the media library, analytics and, when the theme enables them, the beacons. It also
 * keeps the last known location for code that has no activity.
 */
public class BaseApplication extends Application {

    /**
     * Written by the location service and by every BaseActivity on each fix.
     */
    public static Location mLastKnownLocation;

    public static Location getLastLoc() {
        return mLastKnownLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Theme theme = Theme.getInstance();
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);
        BundleDatabase.Companion.setup(this);
        MediaLibrary.INSTANCE.setup(this, false, false);
        AnalyticsManager.INSTANCE.addService(new AnalyticsService());

        // The beacon manager must be set up before any screen ranges; the configuration is then
        // downloaded and monitoring starts.
        if (theme.getBoolean("modules.beacons.enabled")) {
            BeaconManager.INSTANCE.setup(this);
            BeaconManager.INSTANCE.updateAndStart();
        }
    }
}
