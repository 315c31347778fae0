/*
 * Turns each rotation-vector sensor event into a compass heading in degrees and hands it to the
 * shared RouteOverlayView. Samples arriving within the view's update interval are dropped.
 * Otherwise the vector becomes a rotation matrix, whose axes are remapped to match the current
 * display rotation, and the azimuth is read from it and normalized into [0, 360). All scratch
 * arrays and timing fields live on the view, so the listener holds no state of its own. The view
 * then recomputes its heading and schedules a redraw.
 */
package app.overlay;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

// Fused rotation vector heading, axis-remapped for the current screen
// orientation.
public final class HeadingListener implements SensorEventListener {

    public final RouteOverlayView compassView;

    public HeadingListener(RouteOverlayView compassView) {
        this.compassView = compassView;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        var view = compassView;
        long now = SystemClock.elapsedRealtime();
        // Once a target heading exists, samples within the update interval are skipped
        if (!Double.isNaN(view.smoothedHeadingTarget)
                && now - view.lastFrameTime < view.compassInterval) {
            return;
        }
        view.lastFrameTime = now;

        float[] values = event.values;
        float[] gravity = view.gravityValues;
        float[] orientation = view.orientationValues;
        float[] matrix = view.rotationMatrix;
        // With a 9-element destination this fills a 3x3 rotation matrix, which is the size the
        // copy in the default branch relies on.
        SensorManager.getRotationMatrixFromVector(matrix, values);

        var display = view.getDisplay();
        // A view not attached to a window has no display, so the natural orientation is assumed.
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90 ->
                    SensorManager.remapCoordinateSystem(matrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, orientation);
            case Surface.ROTATION_180 ->
                    SensorManager.remapCoordinateSystem(matrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, orientation);
            case Surface.ROTATION_270 ->
                    SensorManager.remapCoordinateSystem(matrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, orientation);
            // The natural orientation needs no remap, but the matrix is still copied so the next
            // step always reads from orientation.
            default ->
                    System.arraycopy(matrix, 0, orientation, 0, 9);
        }

        // Writes azimuth, pitch and roll in radians into gravity; index 0 is the azimuth in [-π,
        // π].
        SensorManager.getOrientation(orientation, gravity);
        double heading = Math.toDegrees(gravity[0]);
        // Folds negative angles into range, for example -90 % 360 = -90, then +360 = 270, then %
        // 360 = 270.
        view.rawHeading = (heading % 360 + 360) % 360;
        view.updateHeading();
        view.postInvalidateOnAnimation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
