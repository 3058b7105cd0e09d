// Stand-in for the Estimote beacon SDK's BeaconManager (the SDK scans Bluetooth on a device): keeps
// the regions it is asked to monitor and range and hands its listeners what the "air" holds.
// Test hook: BeaconManager.setBeaconsInRange(beacons) says which beacons can be heard now; every
// connected manager then reports, per ranged region, the beacons matching it, and enters or exits
// each monitored region as matching beacons appear or vanish. A region started for ranging also
// gets one scan of what is in range, posted to the main looper.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {
    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);

        void onExitedRegion(BeaconRegion region);
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    private static final List<BeaconManager> CONNECTED = new ArrayList<>();
    private static List<Beacon> beaconsInRange = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<BeaconRegion> rangedRegions = new LinkedHashSet<>();
    /** Monitored regions by identifier, with whether the device is inside each. */
    private final Map<String, BeaconRegion> monitoredRegions = new LinkedHashMap<>();
    private final Set<String> insideRegions = new LinkedHashSet<>();
    private BeaconMonitoringListener monitoringListener;
    private BeaconRangingListener rangingListener;
    private boolean connected;

    public BeaconManager(Context context) {
    }

    /** Says which beacons can be heard from now on, and lets every connected manager scan them. */
    public static void setBeaconsInRange(List<Beacon> beacons) {
        beaconsInRange = new ArrayList<>(beacons);
        for (BeaconManager manager : new ArrayList<>(CONNECTED)) {
            manager.scan();
        }
    }

    /** Binds the scanning service; here it is ready at once. */
    public void connect(ServiceReadyCallback callback) {
        if (!connected) {
            connected = true;
            CONNECTED.add(this);
        }
        callback.onServiceReady();
    }

    /** Unbinds the service, which stops all monitoring and ranging. */
    public void disconnect() {
        connected = false;
        CONNECTED.remove(this);
        rangedRegions.clear();
        monitoredRegions.clear();
        insideRegions.clear();
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    public void startMonitoring(BeaconRegion region) {
        monitoredRegions.put(region.getIdentifier(), region);
        insideRegions.remove(region.getIdentifier());
        if (connected) {
            scanMonitored(region);
        }
    }

    public void stopMonitoring(String regionIdentifier) {
        monitoredRegions.remove(regionIdentifier);
        insideRegions.remove(regionIdentifier);
    }

    public void startRanging(final BeaconRegion region) {
        rangedRegions.add(region);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && rangedRegions.contains(region)) {
                    scanRanged(region);
                }
            }
        });
    }

    public void stopRanging(BeaconRegion region) {
        rangedRegions.remove(region);
    }

    private void scan() {
        if (!connected) {
            return;
        }
        for (BeaconRegion region : new ArrayList<>(rangedRegions)) {
            scanRanged(region);
        }
        for (BeaconRegion region : new ArrayList<>(monitoredRegions.values())) {
            scanMonitored(region);
        }
    }

    private void scanRanged(BeaconRegion region) {
        if (rangingListener != null) {
            rangingListener.onBeaconsDiscovered(region, matching(region));
        }
    }

    private void scanMonitored(BeaconRegion region) {
        List<Beacon> found = matching(region);
        boolean wasInside = insideRegions.contains(region.getIdentifier());
        if (!found.isEmpty() && !wasInside) {
            insideRegions.add(region.getIdentifier());
            if (monitoringListener != null) {
                monitoringListener.onEnteredRegion(region, found);
            }
        } else if (found.isEmpty() && wasInside) {
            insideRegions.remove(region.getIdentifier());
            if (monitoringListener != null) {
                monitoringListener.onExitedRegion(region);
            }
        }
    }

    private static List<Beacon> matching(BeaconRegion region) {
        List<Beacon> found = new ArrayList<>();
        for (Beacon beacon : beaconsInRange) {
            if ((region.getProximityUUID() == null || region.getProximityUUID().equals(beacon.getProximityUUID()))
                    && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                    && (region.getMinor() == null || region.getMinor() == beacon.getMinor())) {
                found.add(beacon);
            }
        }
        return Collections.unmodifiableList(found);
    }
}
