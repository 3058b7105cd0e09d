// Stand-in for the Google Maps SDK's BitmapDescriptor (the SDK needs Google Play services on a device):
// remembers the image a marker or overlay was given: a drawable resource, a bitmap or an asset name.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final String assetName;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String assetName) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.assetName = assetName;
    }

    /** The drawable resource id, or 0 when made from a bitmap or an asset. */
    public int getResourceId() {
        return resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getAssetName() {
        return assetName;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        if (assetName != null) return "BitmapDescriptor{asset " + assetName + "}";
        return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}
