/*
 * Wraps the fused location provider so a caller receives high-accuracy fixes through a
 * LocationHelperDelegate. connect() creates the client once and, when location permission is
 * already held, builds a twelve-hour LocationRequest, checks the device location settings, and
 * only then registers mLocationCallback. pause() undoes all of that and clears the request. Each
 * fix is stored as the last known location and passed to the delegate; a true return asks for the
 * request to be renewed. A handler timer stops updates when the request expires, and only the
 * activity constructor can show the permission prompt or a settings-resolution dialog.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.AppPreferences;

public class LocationHelper {

    private static final String TAG = "uk.co.lanbetro.core.services.LocationHelper";

    /**
     * Shared by the permission prompt and the settings-resolution dialog, so a result carrying
     * this code can come from either one.
     */
    private final static int REQUEST_PERMISSION_ACCESS_LOCATION = 1002;

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, used both as the request's expiration and as the delay
     * before mExpiredRunnable pauses updates.
     */
    private final static long EXPIRATION_DURATION = 1000 * 60 * 60 * 12; // 12 hours

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * helper; it only carries mExpiredRunnable.
     */
    private final Handler mHandler = new Handler();

    private final AppCompatActivity mActivity;
    private final Context mContext;
    private final LocationHelperDelegate mDelegate;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Defaults are in milliseconds (5 s fastest, 30 s normal); the setters change them, but only a
     * request built afterwards picks them up.
     */
    private long mLocationRequestFastestInterval = 5 * 1000;
    private long mLocationRequestInterval = 30 * 1000;
    /**
     * Non-null from when requestLocationUpdates builds a request until pause() clears it; the
     * settings-check listener reads it to tell whether updates were cancelled in the meantime.
     */
    private LocationRequest mCurrentLocationRequest;
    /**
     * True while updates are requested or being set up; it stops connect() from starting twice and
     * pause() from removing twice.
     */
    private boolean mLocationUpdatesActive;

    public LocationHelper(final AppCompatActivity activity, LocationHelperDelegate delegate) {
        // The application context is kept for services and preferences, while the activity itself
        // is needed for the permission prompt and the settings dialog.
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mDelegate = delegate;
    }

    /**
     * Without an activity, askForPermission can never prompt, so updates start only if permission
     * was granted elsewhere.
     */
    public LocationHelper(final Context context, LocationHelperDelegate delegate) {
        mActivity = null;
        mContext = context.getApplicationContext();
        mDelegate = delegate;
    }

    /**
     * Can be called repeatedly: the client is created once, and updates are requested only when
     * none are active.
     */
    public void connect() {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        if (!mLocationUpdatesActive) {
            requestLocationUpdates(false);
        }
    }

    public void disconnect() {
        if (mLocationUpdatesActive) {
            pause();
        }
    }

    /**
     * Does nothing unless a client exists and updates are active; otherwise it removes the
     * callback, cancels the expiry timer and drops the request, so the next requestLocationUpdates
     * builds a fresh one.
     */
    public void pause() {
        if (mFusedLocationClient != null && mLocationUpdatesActive) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mHandler.removeCallbacks(mExpiredRunnable);
            mLocationUpdatesActive = false;
            mCurrentLocationRequest = null;
        }
    }

    /**
     * Reads a boolean preference that defaults to true when it has never been set.
     */
    public boolean isAlertAtPlacesOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean(mContext.getString(R.string.pref_check_alert_at_places), true);
    }

    /**
     * Only the first grant entry is checked, which is fine location given the order
     * askForPermission requests them in. On a grant the delegate is told before updates start; on
     * a denial the denied flag is stored, so askForPermission never prompts again, and the
     * delegate is told.
     */
    public void handleOnRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mDelegate != null) {
                        mDelegate.onLocationHelperConnected();
                    }
                    try {
                        requestLocationUpdates(false);
                    } catch (SecurityException ex) {
                        showLocationPermissionDenied();
                    }
                } else {
                    // was denied
                    AppPreferences appPreferences = new AppPreferences(mContext);
                    appPreferences.setLocationDeniedAlertShown(true);
                    showLocationPermissionDenied();
                }
            }
        }
    }

    /**
     * Both fine and coarse permission must be granted; if either is missing the result is false.
     */
    public boolean isAuthorised() {
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true, and tells the delegate, only when both permissions are already held. Otherwise
     * it may start an asynchronous prompt whose answer arrives later through
     * handleOnRequestPermissionResult, and it still returns false now.
     */
    public boolean askForPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mDelegate != null) {
                mDelegate.onLocationHelperConnected();
            }
            return true;
        }

        // only show permission window once
        AppPreferences appPreferences = new AppPreferences(mContext);
        if (mActivity != null && !appPreferences.isLocationDeniedAlertShown()) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_ACCESS_LOCATION);
        }
        return false;
    }

    private void requestLocationUpdates(boolean checkLast) throws SecurityException {
        // Stops at once when permission is missing, so the code below runs only after
        // askForPermission has passed.
        if (!askForPermission()) return;

        // we already have a location request that is still valid, so we can just return
        if (mCurrentLocationRequest != null &&
                (mCurrentLocationRequest.getExpirationTime() -
                        SystemClock.elapsedRealtime() > AlarmManager.INTERVAL_HOUR)) {
            // Expiration time is on the elapsedRealtime clock, so a renewal 3 hours into a 12-hour
            // request (9 hours left) returns here. One made after 11 hours 10 minutes (50 minutes
            // left) falls through and rebuilds the request.
            return;
        }

        // Clears any previous registration and expiry timer before the new request replaces them.
        pause();
        // This is set before the asynchronous settings check resolves; a failed check clears it
        // again, so a later connect() tries anew.
        mLocationUpdatesActive = true;

        mCurrentLocationRequest = new LocationRequest();
        mCurrentLocationRequest.setExpirationDuration(EXPIRATION_DURATION);
        mCurrentLocationRequest.setFastestInterval(mLocationRequestFastestInterval);
        mCurrentLocationRequest.setInterval(mLocationRequestInterval);
        mCurrentLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings check runs asynchronously; updates are registered only in its success
        // listener.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mCurrentLocationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // A pause or disconnect before the check ended cleared the request: nothing to start.
                if (mCurrentLocationRequest == null) {
                    return;
                }
                if (mFusedLocationClient == null) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
                }
                // Removing first keeps mLocationCallback from being registered twice when an
                // earlier request is still attached.
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                mFusedLocationClient.requestLocationUpdates(mCurrentLocationRequest, mLocationCallback, null);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Clears the active flag and the request so a later connect() retries. A
                // resolvable failure shows the system dialog only when an activity is present; a
                // helper without one simply stays paused.
                pause();
                if (e instanceof ResolvableApiException && mActivity != null) {
                    try {
                        // Handle result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mActivity, REQUEST_PERMISSION_ACCESS_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });

        // Posted even before the settings check resolves; pause() cancels it, so it stops only a
        // request left running for the full 12 hours.
        mHandler.postDelayed(mExpiredRunnable, EXPIRATION_DURATION);

        // A cached fix is delivered through mLocationListener, which feeds the delegate like a
        // live update.
        if (checkLast) {
            Log.d(TAG, "Getting last known location");
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null && mLocationListener != null) {
                        mLocationListener.onLocationChanged(location);
                    }
                }
            });
        }
    }

    /**
     * Runs after EXPIRATION_DURATION to release updates once the request has expired.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    /**
     * Used only to replay the cached last location in requestLocationUpdates.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Location updated: " + location);
            mLastKnownLocation = location;
            if (mDelegate.locationUpdated(location)) {
                // the delegate asked for the location request to be renewed
                requestLocationUpdates(false);
            }
        }
    };

    /**
     * Receives live fixes; only the newest fix of each batch is kept and passed on. A true return
     * from the delegate renews the request, which the expiry check rebuilds only in the request's
     * last hour.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            Location location = locationResult.getLastLocation();
            mLastKnownLocation = location;

            if (mDelegate.locationUpdated(location)) {
                // the delegate asked for the location request to be renewed
                requestLocationUpdates(false);
            }
        }
    };

    /**
     * Written by both callbacks and returned by getLastKnownLocation; it is null until the first
     * fix.
     */
    private Location mLastKnownLocation;

    private void showLocationPermissionDenied() {
        mDelegate.userDeniedAccessToLocation();
    }

    public long getLocationRequestFastestInterval() {
        return mLocationRequestFastestInterval;
    }

    public void setLocationRequestFastestInterval(long locationRequestFastestInterval) {
        this.mLocationRequestFastestInterval = locationRequestFastestInterval;
    }

    public long getLocationRequestInterval() {
        return mLocationRequestInterval;
    }

    public void setLocationRequestInterval(long locationRequestInterval) {
        this.mLocationRequestInterval = locationRequestInterval;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    /**
     * Implemented by the caller; locationUpdated returns true to ask for the location request to
     * be renewed.
     */
    public interface LocationHelperDelegate {
        void onLocationHelperConnected();

        void userDeniedAccessToLocation();

        boolean locationUpdated(Location location);
    }
}
