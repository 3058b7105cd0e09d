// Stand-in for ARCore's ArCoreApk (the served com.google.ar:core reaches native Android code that
// cannot load here): a device can do AR only if it declares the AR camera feature
// (android.hardware.camera.ar), which Robolectric's package manager reports only when set.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final String FEATURE_CAMERA_AR = "android.hardware.camera.ar";
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_INSTALLED
    }

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        if (context != null && context.getPackageManager().hasSystemFeature(FEATURE_CAMERA_AR)) {
            return Availability.SUPPORTED_INSTALLED;
        }
        return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
