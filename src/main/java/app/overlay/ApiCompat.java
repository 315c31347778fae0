/*
 * Static wrappers that forward to API 31 platform calls, so callers can keep them behind a version
 * check. They cover fused high-accuracy location requests, content-info builders and
 * rounded-corner lookups on window insets, and each method makes exactly one platform call.
 */
package app.overlay;

import android.content.ClipData;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

/**
 * Wrappers for platform APIs that were added in API level 31.
 */
public abstract class ApiCompat {
    /**
     * Starts a builder with a one-second interval; callers still set the quality and call build.
     */
    public static LocationRequest.Builder newLocationRequestBuilder() {
        // update interval in milliseconds
        return new LocationRequest.Builder(1000L);
    }

    public static LocationRequest.Builder setHighQuality(LocationRequest.Builder builder) {
        return builder.setQuality(LocationRequest.QUALITY_HIGH_ACCURACY);
    }

    /**
     * Updates arrive on executor, and this same listener object is later needed to remove them.
     */
    public static void requestFusedUpdates(LocationManager self, LocationRequest request, Executor executor, LocationUpdateListener callback) {
        self.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request, executor, callback);
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    /**
     * The platform returns null when the display reports no rounded corner at that position, so
     * callers must handle null.
     */
    static public RoundedCorner getTopLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    static public RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

}
