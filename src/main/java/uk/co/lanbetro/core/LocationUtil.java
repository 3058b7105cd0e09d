package uk.co.lanbetro.core;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the current one.
 */
public class LocationUtil {

    private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
    private static final int SIGNIFICANT_ACCURACY_LOSS = 200;

    /**
     * A fix replaces the current one when there is none or it is over two minutes newer, and never
     * when it is over two minutes older. Otherwise it does when it is more accurate, newer and not
     * less accurate, or newer, from the same provider and at most 200 m less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > SIGNIFICANT_TIME) {
            return true;
        } else if (timeDelta < -SIGNIFICANT_TIME) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_LOSS;

        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }
}
