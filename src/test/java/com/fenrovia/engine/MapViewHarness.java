/*
 * Puts a SAILSMapView into a Robolectric Activity, bound to a SAILS with the sample building
 * loaded, and acts as the user on it. screen maps a geo point to view pixels with the same
 * Mercator, density and rotation steps the overlays use. draw, pixel and count render the view
 * into a fresh bitmap and read colours from it. Gestures are built as MotionEvents and dispatched
 * to the view, with times taken from one static clock. Work posted to the main looper runs only
 * when idle or idleUntil advances it, so callers idle after changes.
 */
package com.fenrovia.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.ScreenDensity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/**
 * A SAILSMapView shown in an Activity with the sample building loaded from the map cloud
 * stand-in, and what a user does with it: look at its pixels, tap, drag and pinch.
 */
final class MapViewHarness {
    /**
     * setup drives the activity through its start, so it can host a content view.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final SAILS sails;
    /**
     * Not final, because a test can replace it with a view from newView.
     */
    SAILSMapView view;

    MapViewHarness() throws Exception {
        sails = SampleBuilding.loadInto(new SAILS(activity));
        view = newView();
    }

    /**
     * The view is attached and the looper idled before setSAILSEngine, so the engine is bound to a
     * view that has been laid out.
     */
    SAILSMapView newView() {
        SAILSMapView mapView = new SAILSMapView(activity);
        activity.setContentView(mapView);
        idle(0);
        mapView.setSAILSEngine(sails);
        return mapView;
    }

    /**
     * Advances the looper clock by millis and runs every task due by then.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Idles until done holds, 5 s at most: some redraws wait for 250 ms of real time. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds: 100 ms of looper time plus 50 ms of real sleep each, so at most 5 s of
        // looper time and 2.5 s of real time.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
    }

    /** Puts the simulated user at a point with a heading. */
    void simulate(String floor, double longitude, double latitude, double heading) {
        // Simulation mode, so the position comes from these setters rather than from radios.
        sails.setMode(SAILS.SIMULATION);
        sails.setSimulationFloor(floor);
        sails.setSimulationLongitude(longitude);
        sails.setSimulationLatitude(latitude);
        sails.setSimulationUserHeading(heading);
    }

    LocationRegion region(String label) {
        // The first region with that label; throws if none has it.
        return sails.findRegionByLabel(label).get(0);
    }

    /** Where a geo point is on the screen, as the overlays draw it. */
    int[] screen(double latitude, double longitude) {
        float zoom = view.getMapViewPosition().getZoomLevel();
        GeoPoint center = view.getMapViewPosition().getCenter();
        // Offsets from the map centre in Mercator pixels at the current zoom, times density to get
        // screen pixels.
        double dx = (MercatorProjection.longitudeToPixelX(longitude, zoom) - MercatorProjection.longitudeToPixelX(center.longitude, zoom)) * ScreenDensity.density;
        double dy = (MercatorProjection.latitudeToPixelY(latitude, zoom) - MercatorProjection.latitudeToPixelY(center.latitude, zoom)) * ScreenDensity.density;
        // Rotates the offset by the view's angle around the view's centre; at 90°, dx = 10, dy = 0
        // becomes 10 pixels straight down.
        double angle = Math.toRadians(view.getRotationAngle());
        return new int[]{(int) Math.round(view.getWidth() / 2 + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (int) Math.round(view.getHeight() / 2 + dx * Math.sin(angle) + dy * Math.cos(angle))};
    }

    Bitmap draw() {
        // A new bitmap on every call, so pixel and count always see the current state.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour the user sees at a geo point. */
    int pixel(double latitude, double longitude) {
        int[] p = screen(latitude, longitude);
        // A point that falls off the view makes getPixel throw.
        return draw().getPixel(p[0], p[1]);
    }

    /** How many pixels near a colour lie in the box of half sizes rx, ry around a screen point. */
    int count(int color, int[] at, int rx, int ry) {
        Bitmap bitmap = draw();
        int n = 0;
        // The box is clamped to the bitmap; fully inside it covers (2·rx+1) × (2·ry+1) pixels,
        // e.g. 11 × 7 for rx 5, ry 3.
        for (int x = Math.max(0, at[0] - rx); x <= Math.min(bitmap.getWidth() - 1, at[0] + rx); x++)
            for (int y = Math.max(0, at[1] - ry); y <= Math.min(bitmap.getHeight() - 1, at[1] + ry); y++)
                if (close(color, bitmap.getPixel(x, y), 40)) n++;
        return n;
    }

    static boolean close(int expected, int actual, int tolerance) {
        // Every channel, alpha included, must lie within the tolerance.
        return Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= tolerance
                && Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    /** A square of one colour anchored at its bottom centre, as markers are. */
    Drawable square(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // DENSITY_NONE keeps the drawable from scaling the bitmap by screen density, so size stays
        // in pixels.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        return Marker.boundCenterBottom(new BitmapDrawable(activity.getResources(), bitmap));
    }

    /** The routing callbacks in the order they came, e.g. "distance 79", "success". */
    static class RoutingLog extends ArrayList<String> implements PathRoutingManager.OnRoutingUpdateListener {
        public void onArrived(LocationRegion region) { add("arrived " + region.label); }
        public void onRouteSuccess() { add("success"); }
        public void onRouteFail() { add("fail"); }
        public void onPathDrawFinish() { add("drawn"); }
        public void onTotalDistanceRefresh(int distance) { add("distance " + distance); }
        public void onReachNearestTransferDistanceRefresh(int distance, int nodeType) { }
        public void onSwitchFloorInfoRefresh(List<PathRoutingManager.SwitchFloorInfo> infoList, int idx) { }
        public void onPathRearranged() { add("rearranged"); }
    }

    /**
     * Static and shared: each gesture adds 1000 ms, so no two gestures share a down time and each
     * lies a second after the last.
     */
    private static long clock = 1000000L;

    private boolean touch(long downTime, long time, int action, float[] xy) {
        // xy holds x, y pairs; pointer i gets id i and the i-th pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all otherwise 0.
        return view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A press held for the given time, then the 195 ms until a tap is reported. */
    void press(int[] at, long millis) {
        // The up comes millis after the down, so a longer hold is sent as a longer press.
        long down = clock += 1000;
        touch(down, down, MotionEvent.ACTION_DOWN, new float[]{at[0], at[1]});
        touch(down, down + millis, MotionEvent.ACTION_UP, new float[]{at[0], at[1]});
        idle(200);
    }

    void tap(int[] at) {
        press(at, 50);
    }

    /**
     * The second down comes 50 ms after the first up; the 400 ms idle lets delayed tap handling
     * finish.
     */
    void doubleTap(int[] at) {
        long down = clock += 1000;
        float[] xy = {at[0], at[1]};
        touch(down, down, MotionEvent.ACTION_DOWN, xy);
        touch(down, down + 50, MotionEvent.ACTION_UP, xy);
        touch(down + 100, down + 100, MotionEvent.ACTION_DOWN, xy);
        touch(down + 100, down + 150, MotionEvent.ACTION_UP, xy);
        idle(400);
    }

    /**
     * Starts at the view's centre with one move; it does not idle, so callers idle afterwards.
     */
    void drag(float dx, float dy) {
        long down = clock += 1000;
        float x = view.getWidth() / 2, y = view.getHeight() / 2;
        touch(down, down, MotionEvent.ACTION_DOWN, new float[]{x, y});
        touch(down, down + 100, MotionEvent.ACTION_MOVE, new float[]{x + dx, y + dy});
        touch(down, down + 300, MotionEvent.ACTION_UP, new float[]{x + dx, y + dy});
    }

    /**
     * Two fingers from `from` to `to` (x0, y0, x1, y1 each): the first move takes the baseline.
     */
    void pinch(float[] from, float[] to) {
        long down = clock += 1000;
        touch(down, down, MotionEvent.ACTION_DOWN, new float[]{from[0], from[1]});
        // Puts pointer index 1 into the action's index bits, so this POINTER_DOWN adds the second
        // finger; from carries both.
        touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        touch(down, down + 20, MotionEvent.ACTION_MOVE, from);
        touch(down, down + 300, MotionEvent.ACTION_MOVE, to);
        // The second finger lifts first, then the last up carries only the first finger.
        touch(down, down + 310, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        touch(down, down + 320, MotionEvent.ACTION_UP, new float[]{to[0], to[1]});
    }
}
