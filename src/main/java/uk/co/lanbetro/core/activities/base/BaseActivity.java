package uk.co.lanbetro.core.activities.base;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.LocationCountdownNotifier;
import uk.co.lanbetro.core.modules.audio.PersistentAudioButton;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.treasurehunt.BeaconFinder;
import uk.co.lanbetro.core.services.LocationHelper;

/**
 * Base of every activity. It runs a location helper while resumed, ranges for the beacons its
 * fragments ask for, and tells its fragments about both. Activities whose layout has a
 * persistent_audio_button also get the persistent audio button.
 */
public class BaseActivity extends AppCompatActivity implements LocationHelper.LocationHelperDelegate {

    public static final String TAG = "uk.co.lanbetro.core.activities.base.BaseActivity";

    /**
     * Sent after every permission result, so screens waiting for a permission can move on.
     */
    public static final String BROADCAST_PERMISSION_CHANGED = "BROADCAST_PERMISSION_CHANGED";

    protected LocationHelper mLocationHelper;
    public PersistentAudioButton mPersistentAudioButton;
    private BeaconFinder mBeaconFinder;
    private PageBundle mClosestBeaconPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLocationHelper();
    }

    protected void createLocationHelper() {
        mLocationHelper = new LocationHelper(this, this);
    }

    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    /**
     * Whether location updates run while this activity is resumed.
     */
    protected boolean isLocationManagerEnabled() {
        return true;
    }

    protected boolean disablePersistentAudioButton() {
        return false;
    }

    /**
     * Call after setContentView.
     */
    protected void setupPersistentAudioButton() {
        FloatingActionButton button = findViewById(R.id.persistent_audio_button);
        mPersistentAudioButton = new PersistentAudioButton(button, disablePersistentAudioButton());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLocationManagerEnabled()) {
            mLocationHelper.connect();
        }
        if (mPersistentAudioButton != null) {
            mPersistentAudioButton.onResume(this);
        }
        // Ranging stopped on pause starts again.
        if (mBeaconFinder != null) {
            startBeaconFinder();
        }
    }

    @Override
    protected void onPause() {
        mLocationHelper.pause();
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
        }
        if (mPersistentAudioButton != null) {
            mPersistentAudioButton.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mLocationHelper.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PERMISSION_CHANGED));
    }

    @Override
    public void onLocationHelperConnected() {
    }

    /**
     * Says that the app cannot see the location and offers the app's system settings, where
     * location can be allowed.
     */
    @Override
    public void userDeniedAccessToLocation() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.location_denied_message)
                .setPositiveButton(R.string.location_denied_settings, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Keeps the fix as the app's last known location, lets the countdown notifier schedule from it
     * and tells the fragments. Never asks for the request to be renewed.
     */
    @Override
    public boolean locationUpdated(Location location) {
        BaseApplication.mLastKnownLocation = location;
        new LocationCountdownNotifier(this, location).setupCountdown();
        for (BaseFragment fragment : baseFragments()) {
            fragment.locationUpdated();
        }
        return false;
    }

    /**
     * (Re)starts ranging for the beacons the fragments ask for.
     */
    public void startBeaconFinder() {
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
        }
        List<Beacon> beacons = new ArrayList<>();
        for (BaseFragment fragment : baseFragments()) {
            beacons.addAll(fragment.getBeaconsToFind());
        }
        mBeaconFinder = new BeaconFinder(this, beacons);
        mBeaconFinder.start((beacon, immediate) -> {
            beaconFound(beacon, immediate);
            return Unit.INSTANCE;
        });
    }

    private void beaconFound(Beacon beacon, boolean immediate) {
        mClosestBeaconPlace = null;
        if (beacon != null) {
            List<PageBundle> places = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
            for (PageBundle place : places) {
                if (beacon.getInternalID().equals(place.getBeaconId())) {
                    mClosestBeaconPlace = place;
                    break;
                }
            }
        }
        for (BaseFragment fragment : baseFragments()) {
            fragment.onBeaconFound(beacon, immediate);
        }
    }

    /**
     * The place of the beacon found last, or null when none is in range.
     */
    public PageBundle getClosestBeaconPlace() {
        return mClosestBeaconPlace;
    }

    private List<BaseFragment> baseFragments() {
        List<BaseFragment> fragments = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isAdded()) {
                fragments.add((BaseFragment) fragment);
            }
        }
        return fragments;
    }
}
