// Stand-in for the CameraView library's CameraView (the camera preview needs a device camera): a
// plain dark view that opens a pretend camera on start() and tells its callbacks that a capture
// session has started; stop() closes it.
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public abstract static class Callback {
        public void onCaptureSessionStarted(CameraView cameraView) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private boolean cameraOpened;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF303030);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /** Opens the camera (again, if it was open) and starts a capture session. */
    public void start() {
        cameraOpened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            if (!cameraOpened) {
                break;
            }
            callback.onCaptureSessionStarted(this);
        }
    }

    public void stop() {
        cameraOpened = false;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }
}
