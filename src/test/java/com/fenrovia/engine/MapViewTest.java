/*
 * Checks what a SAILSMapView shows by drawing it through MapViewHarness and reading pixels at
 * geographic points, using colour constants that must match the sample building's render theme.
 * One test covers floors in their render style over the base floor, a JPG floor, clearing the
 * view, the fallback style without a theme and a GeoJSON map. Another covers the user's location
 * marker, which shows only on the user's floor, and the centre-lock and heading-follow modes.
 * Others cover drag, double tap and pinch gestures and the zoom limits, and pause, save and
 * restore across a new view. Helpers meanRow and standsOn reduce a bitmap region to a vertical
 * position or an above-and-not-below check.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.fenrovia.engine.core.model.GeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Jobs V1 to V3 and V7: SAILSMapView shows floors, the user and follows touches, and comes back
 * after a restart, seen in the pixels it draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w180dp-h320dp-xhdpi")
public class MapViewTest {
    /**
     * Exact ARGB values the render theme gives stores; pixel checks compare them with ==, so any
     * change to the theme's colours must be copied here.
     */
    static final int STORE_FILL = 0xFFFFE0B2, STORE_STROKE = 0xFFFB8C00, STORE_TEXT = 0xFF5D4037;
    /**
     * CORRIDOR is what shows where no marker is drawn, LIFT_ICON is the lift symbol, and GROUND is
     * the base floor's ground outside the mall.
     */
    static final int CORRIDOR = 0xFFFFFFFF, LIFT_ICON = 0xFF2EA043, GROUND = 0xFF4CAF50;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsAFloorInItsRenderStyleOverTheBaseFloor() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        assertTrue(view.loadFloorMap("1"));
        assertEquals("1", view.getCurrentBrowseFloorName());
        // the Bakery filled and outlined in the store style, the Bookshop's label, the lift's icon
        assertEquals(STORE_FILL, h.pixel(25.03028, 121.54024));
        assertEquals(STORE_STROKE, h.pixel(25.03033, 121.54020));
        assertTrue(h.count(STORE_TEXT, h.screen(25.03007, 121.54045), 40, 20) > 30);
        // a label of two lines is centred on its point as a label of one line is
        int[] bookshop = h.screen(25.03007, 121.54045);
        // The mean row of the label's text pixels before the change, used as the centre of a
        // one-line label.
        double oneLine = meanRow(h.draw(), STORE_TEXT, bookshop);
        File map = h.sails.getFloorVectorFile("1"), twoLines = tmp.newFile("map.xml");
        // The Bookshop label is made longer in a copy of floor 1's map, which is loaded with the
        // render.xml kept beside the original map.
        Files.writeString(twoLines.toPath(), Files.readString(map.toPath()).replace("\"Bookshop\"", "\"Bookshop - Bookshop\""));
        view.setMapAndRenderFile(twoLines, new File(map.getParentFile(), "render.xml"));
        // The two-line label's text has to sit within 2 px of the one-line label's mean row.
        assertEquals(oneLine, meanRow(h.draw(), STORE_TEXT, bookshop), 2);
        int[] lift = h.screen(25.03020, 121.54005);
        // The lift icon is drawn above its point, so a symbol centred on the point would fail the
        // check below it.
        assertTrue(standsOn(LIFT_ICON, h.draw(), lift));
        // the ground of the base floor around the mall: plain under floor 1, dimmed under floor 2
        assertEquals(GROUND, h.pixel(25.03050, 121.53995));
        assertTrue(view.loadFloorMap("2"));
        // On floor 2 the same ground pixel is drawn over with a translucent colour, and must be
        // within 3 of the expected dimmed value.
        assertTrue(MapViewHarness.close(Color.argb(85, 60, 140, 64), h.pixel(25.03050, 121.53995), 3));
        // Floor 2 has a store filled at the Bakery's spot too, so the same point keeps the store
        // fill.
        assertEquals(STORE_FILL, h.pixel(25.03028, 121.54024));
        assertTrue(standsOn(LIFT_ICON, h.draw(), lift));

        assertTrue(view.isInMap(new GeoPoint(25.03050, 121.53995)));
        // This point lies further north than the one above and is outside the map.
        assertFalse(view.isInMap(new GeoPoint(25.03070, 121.53995)));
        float fitted = view.getMapViewPosition().getZoomLevel();
        view.getMapViewPosition().setZoomLevel(21);
        view.getMapViewPosition().setCenter(new GeoPoint(25.0300, 121.5400));
        // autoSetMapZoomAndView puts back the fitted zoom and the centre, whatever zoom and centre
        // were set before it.
        view.autoSetMapZoomAndView();
        assertEquals(fitted, view.getMapViewPosition().getZoomLevel(), 1e-3);
        assertEquals(25.03025, view.getMapViewPosition().getCenter().latitude, 1e-7);
        assertEquals(121.54030, view.getMapViewPosition().getCenter().longitude, 1e-7);
    }

    /** The mean row of the pixels near a colour in the box of half sizes 60, 45 around a point. */
    static double meanRow(Bitmap shown, int color, int[] at) {
        // Adds up the row of every pixel within 40 of the colour in a 121 by 91 px box; with no
        // such pixel n stays 0, the result is NaN and the caller's assertEquals fails.
        double rows = 0;
        int n = 0;
        for (int x = at[0] - 60; x <= at[0] + 60; x++)
            for (int y = at[1] - 45; y <= at[1] + 45; y++)
                if (MapViewHarness.close(color, shown.getPixel(x, y), 40)) {
                    rows += y;
                    n++;
                }
        return rows / n;
    }

    /** Whether an icon of this colour stands on the point: it is above it and not below. */
    static boolean standsOn(int color, Bitmap shown, int[] at) {
        // The icon must cover the pixel 12 px above the point and not the one 12 px below, so an
        // icon centred on the point or hanging below it fails.
        return shown.getPixel(at[0], at[1] - 12) == color && shown.getPixel(at[0], at[1] + 12) != color;
    }

    @Test
    public void showsAJpgFloorAndClearsTheOldFloor() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        assertTrue(view.loadFloorMap("1"));
        // floor 2 gets a JPG map instead of its vector map: blue with a black spot in the middle
        File jpg = tmp.newFile("2.jpg");
        // A 400 by 300 blue image with a black circle of radius 20 at its centre; a new Paint
        // draws opaque black.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        new Canvas(image).drawCircle(200, 150, 20, new Paint());
        try (OutputStream out = new FileOutputStream(jpg)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Floor "2" loses its vector map and gets the JPG, so getMapFormat has to report JPG for
        // that floor.
        for (FloorMapData floor : h.sails.locationManager.initialFloorMap.floors)
            if (floor.directoryName.equals("2")) {
                floor.vectorMapFile = null;
                floor.jpgMapFile = jpg;
            }
        assertEquals(SAILSMapView.SAILSMapFormat.JPG, h.sails.getMapFormat("2"));
        assertTrue(view.loadFloorMap("2"));
        Bitmap shown = h.draw();
        // The view centre shows the image centre, which is the black spot; 40 px to the right is
        // already outside the radius-20 circle and blue.
        assertTrue(MapViewHarness.close(Color.BLACK, shown.getPixel(view.getWidth() / 2, view.getHeight() / 2), 8));
        assertTrue(MapViewHarness.close(0xFF3366CC, shown.getPixel(view.getWidth() / 2 + 40, view.getHeight() / 2), 8));
        // A JPG floor has a minimum zoom level of 14.
        assertEquals(14, view.getMapZoomControls().getZoomLevelMin(), 0);

        // clear() takes the vector floor off the screen at once, leaving the base map; with a base
        // map loaded the view is fitted by the app
        assertTrue(view.loadFloorMap("1"));
        // The view is fitted first, so the Bakery's point is on screen for the pixel checks that
        // follow.
        view.autoSetMapZoomAndView();
        assertEquals(STORE_FILL, h.pixel(25.03028, 121.54024));
        // clear() removes the vector floor right away, leaving the base map's ground at the same
        // pixel.
        view.clear();
        assertEquals(GROUND, h.pixel(25.03028, 121.54024));
        // a map without a render theme is drawn in the fallback style: a green outline
        view.clearBaseMap();
        view.setMapAndRenderFile(h.sails.getFloorVectorFile("1"), null);
        assertTrue(Color.green(h.pixel(25.03033, 121.54020)) > 60);
        // a GeoJSON map: an empty goto is no transfer, a stack that is no number ends the load
        File json = tmp.newFile("map.json");
        String line = "\"geometry\": {\"type\": \"LineString\", \"coordinates\": [[121.5402, 25.0301], [121.5403, 25.0302]]}}";
        // Two features share the same line: the first has an empty goto, the second a stack that
        // is not a number.
        Files.writeString(json.toPath(), "{\"features\": [{\"properties\": {\"label\": \"Kiosk\", \"goto\": \"\"}, " + line
                + ", {\"properties\": {\"label\": \"Stall\", \"stack\": \"top\"}, " + line + "]}");
        view.setMapFile(json);
        // Only the feature before the bad stack becomes a region, so the load stops at the second
        // feature, while the empty goto does not reject the first.
        assertEquals(1, view.regionList.size());
        assertEquals("Kiosk", view.regionList.get(0).name);
    }

    @Test
    public void showsMyLocationOnItsFloorAndFollowsIt() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        view.loadFloorMap("1");
        h.simulate("1", 121.54015, 25.03020, 90);
        // the app's heading arrow: red tip half up, blue half down
        int[] arrow = new int[24 * 24];
        Arrays.fill(arrow, 0, 24 * 12, Color.RED);
        Arrays.fill(arrow, 24 * 12, 24 * 24, Color.BLUE);
        view.headingBitmap = Bitmap.createBitmap(arrow, 24, 24, Bitmap.Config.ARGB_8888);
        // The view takes its heading image from headingBitmap, which is set just before this call.
        view.setLocationMarker(0, 0, null, 24);
        MapViewHarness.idle(200);
        // heading 90: the arrow points east
        int[] me = h.screen(25.03020, 121.54015);
        Bitmap shown = h.draw();
        // With heading 90 the red half is 8 px east of the user and the blue half 8 px west, so
        // the image is turned 90 degrees clockwise.
        assertEquals(Color.RED, shown.getPixel(me[0] + 8, me[1]));
        assertEquals(Color.BLUE, shown.getPixel(me[0] - 8, me[1]));
        // only on the user's floor
        view.loadFloorMap("2");
        MapViewHarness.idle(200);
        // Floor 2 is not the user's floor, so the user's point shows the plain corridor.
        assertEquals(CORRIDOR, h.pixel(25.03020, 121.54015));
        view.loadFloorMap("1");
        // Hiding the marker clears it even on the user's own floor.
        view.setLocatorMarkerVisible(false);
        MapViewHarness.idle(200);
        assertEquals(CORRIDOR, h.pixel(25.03020, 121.54015));
        view.setLocatorMarkerVisible(true);

        final List<Integer> modes = new ArrayList<>();
        view.setOnModeChangedListener(new SAILSMapView.OnModeChangedListener() {
            @Override
            public void onModeChanged(int newMode) {
                modes.add(newMode);
            }
        });
        // The mode listener records this change and the one below.
        view.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
        h.sails.setSimulationLongitude(121.54045);
        // In centre-lock mode the map centre follows the simulated user within a second of looper
        // time.
        MapViewHarness.idle(1000);
        assertEquals(121.54045, view.getMapViewPosition().getCenter().longitude, 1e-7);
        assertEquals(25.03020, view.getMapViewPosition().getCenter().latitude, 1e-7);
        // with heading follow the map turns so the user heads up, and sits below the centre
        view.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        MapViewHarness.idle(1000);
        // A heading of 90 turns the map by -90, so the user faces up the screen.
        assertEquals(-90, view.getRotationAngle(), 0.1);
        me = h.screen(25.03020, 121.54045);
        assertEquals(view.getWidth() / 2, me[0], 2);
        // Under heading follow the user stays in the horizontal middle but sits more than 50 px
        // below the vertical centre.
        assertTrue(me[1] > view.getHeight() / 2 + 50);
        shown = h.draw();
        // The red tip 8 px above the user shows the arrow pointing up on the turned map.
        assertEquals(Color.RED, shown.getPixel(me[0], me[1] - 8));
        // The listener got exactly two values, one for each setMode call, and no extra change.
        assertEquals(Arrays.asList(1, 3), modes);
    }

    @Test
    public void pansZoomsAndTurnsWithGesturesAndSetters() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        MapViewPosition position = view.getMapViewPosition();
        view.loadFloorMap("1");
        final List<Float> zooms = new ArrayList<>();
        view.setOnZoomChangedListener(zooms::add);
        // a drag carries the map with the finger
        int[] bakery = h.screen(25.03033, 121.54030);
        // The drag moves the map 40 px right and 10 px up, and the Bakery's projected point moves
        // by the same amount.
        h.drag(40, -10);
        int[] moved = h.screen(25.03033, 121.54030);
        assertEquals(bakery[0] + 40, moved[0], 2);
        assertEquals(bakery[1] - 10, moved[1], 2);
        // The pixel 20 px left of and 20 px below the moved point is still in the store fill.
        assertEquals(STORE_FILL, h.draw().getPixel(moved[0] - 20, moved[1] + 20));
        // a double tap zooms in 0.7, fingers spread twice as far one level
        float fitted = position.getZoomLevel();
        // A double tap adds 0.7 to the zoom level.
        h.doubleTap(moved);
        assertEquals(fitted + 0.7, position.getZoomLevel(), 1e-3);
        // The finger gap grows from 100 px to 200 px, and a doubling adds one level, so the zoom
        // goes from fitted + 0.7 to fitted + 1.7.
        h.pinch(new float[]{130, 264, 230, 264}, new float[]{80, 264, 280, 264});
        assertEquals(fitted + 1.7, position.getZoomLevel(), 1e-3);
        // fingers turned a quarter turn the map with them
        h.pinch(new float[]{130, 264, 230, 264}, new float[]{180, 214, 180, 314});
        assertEquals(90, view.getRotationAngle(), 0.5);
        // zoom stays within its limits
        h.pinch(new float[]{175, 264, 185, 264}, new float[]{0, 264, 360, 264});
        assertEquals(22, position.getZoomLevel(), 0);
        // zoomOut animates 0.7 down, from 22 to 21.3, and the zoom listener's last value equals
        // the final level.
        view.zoomOut();
        MapViewHarness.idle(400);
        assertEquals(21.3, position.getZoomLevel(), 1e-3);
        assertEquals(position.getZoomLevel(), zooms.get(zooms.size() - 1), 0);
        position.setZoomLevel(3);
        // Zoom level 3 is below the floor's lowest allowed zoom, which is the fitted level minus
        // 0.25.
        assertEquals(fitted - 0.25, position.getZoomLevel(), 1e-3);

        view.setAnimatingToRotationAngle(0);
        MapViewHarness.idle(400);
        assertEquals(0, view.getRotationAngle(), 0);
        position.setZoomLevel(fitted);
        // After the rotation is undone, setCenter puts the point exactly at the view's horizontal
        // centre.
        position.setCenter(new GeoPoint(25.03007, 121.54045));
        int[] bookshop = h.screen(25.03007, 121.54045);
        assertEquals(view.getWidth() / 2, bookshop[0]);
        assertEquals(STORE_FILL, h.pixel(25.03002, 121.54037));
        // a step in by the position zooms one level and redraws
        shadowOf(view).clearWasInvalidated();
        position.zoomIn();
        assertEquals(fitted + 1, position.getZoomLevel(), 1e-3);
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void pausesAndComesBackAsItWas() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        // The simulated user has to be placed before the engine starts, so that routing from
        // MY_LOCATION has a fix.
        h.simulate("1", 121.54015, 25.03020, 0);
        h.sails.startLocatingEngine();
        view.loadFloorMap("1");
        PathRoutingManager routing = view.getRoutingManager();
        routing.setStartRegion(PathRoutingManager.MY_LOCATION);
        routing.setTargetRegion(h.region("Toy Shop"));
        MapViewHarness.RoutingLog log = new MapViewHarness.RoutingLog();
        routing.setOnRoutingUpdateListener(log);
        routing.enableHandler();
        MapViewHarness.idle(500);
        // a pause stops the engine and the routing loop, a resume starts both again
        view.onPause();
        assertFalse(h.sails.isLocationEngineStarted());
        // Log entries are routing ticks; no new entry during a second of looper time shows the
        // paused routing loop is stopped.
        int ticks = log.size();
        MapViewHarness.idle(1000);
        assertEquals(ticks, log.size());
        view.onResume();
        assertTrue(h.sails.isLocationEngineStarted());
        // After onResume the engine runs again and new ticks arrive within 2.5 s.
        MapViewHarness.idle(2500);
        assertTrue(log.size() > ticks);
        // Routing is turned off before the state is saved, so no route drawing is left to differ
        // between the two bitmaps.
        routing.disableHandler();

        view.setMode(SAILSMapView.FOLLOW_PHONE_HEADING);
        view.loadFloorMap("2");
        view.getMapViewPosition().setZoomLevel(19.5F);
        view.getMapViewPosition().setCenter(new GeoPoint(25.03025, 121.54040));
        view.setRotationAngle(30);
        view.onPause();
        // The bitmap drawn after onPause is the reference the restored view must match pixel for
        // pixel.
        Bitmap before = h.draw();
        Bundle state = new Bundle();
        view.onSaveInstanceState(state);
        // the activity is made anew and its view restored
        h.view = h.newView();
        h.view.loadSavedInstanceState(state);
        assertEquals("2", h.view.getCurrentBrowseFloorName());
        assertEquals(SAILSMapView.FOLLOW_PHONE_HEADING, h.view.getMode());
        assertEquals(30, h.view.getRotationAngle(), 1e-3);
        assertTrue(before.sameAs(h.draw()));
        // The engine was stopped by the onPause above; it runs again once the new view is made and
        // restored.
        assertTrue(h.sails.isLocationEngineStarted());
    }

    @Test
    public void aRotateGestureEndsHeadingFollowUnlessRotationIsOff() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        view.loadFloorMap("1");
        float[] from = {130, 264, 230, 264}, turned = {180, 214, 180, 314};
        // With rotation off, a turning pinch leaves the angle at 0.
        view.enableRotate(false);
        h.pinch(from, turned);
        assertEquals(0, view.getRotationAngle(), 0);
        view.enableRotate(true);
        view.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        h.pinch(from, turned);
        assertEquals(90, view.getRotationAngle(), 0.5);
        // A turning pinch with rotation on drops FOLLOW_PHONE_HEADING and keeps
        // LOCATION_CENTER_LOCK.
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK, view.getMode());
    }
}
