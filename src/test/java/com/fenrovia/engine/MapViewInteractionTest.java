/*
 * Drives a SAILSMapView through MapViewHarness, which turns latitude and longitude into screen
 * points, fakes taps, presses and pinches, and draws the view into a bitmap whose pixels are then
 * checked. Each test builds its own harness and loads a floor before anything else. Listeners
 * append strings to a list, so the asserted list is also the order in which the callbacks fired.
 * The routing tests set a start and a target on the view's PathRoutingManager and call
 * enableHandler. They then run the main looper with idle or idleUntil before checking the
 * RoutingLog, the distance and how many route-coloured pixels lie around chosen points.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs V4 to V6: taps and presses reach the app's listeners, markers and pins show, and a route is
 * drawn on each of its floors and reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w180dp-h320dp-xhdpi")
public class MapViewInteractionTest {
    /**
     * The ARGB value h.count looks for as the drawn route line; if the route colour the view
     * paints changes, this value must change with it.
     */
    static final int ROUTE = 0xFF4990E2;

    @Test
    public void tellsTheListenersWhatWasTappedOrHeld() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        // Floor "1" must be shown before the taps, because the Bakery, the Bookshop and the empty
        // point are looked up on the browsed floor.
        view.loadFloorMap("1");
        final List<String> heard = new ArrayList<>();
        // The listener gets every region under the point and records only the first, so the store
        // has to come before the mall region that contains it.
        view.setOnRegionClickListener(regions -> heard.add("tap " + regions.get(0).label));
        view.setOnClickNothingListener(() -> heard.add("nothing"));
        // A long press expects at least two regions under the finger, the store first and the
        // enclosing mall second; a single region would throw IndexOutOfBoundsException inside the
        // callback.
        view.setOnRegionLongClickListener(regions -> heard.add("hold " + regions.get(0).label + "," + regions.get(1).label));
        h.tap(h.screen(25.03033, 121.54030));
        // This point is outside every store, so it reaches the click-nothing listener and not the
        // region listener.
        h.tap(h.screen(25.03020, 121.54025));
        // Held for 700 ms, the press counts as a long click and not as a tap.
        h.press(h.screen(25.03033, 121.54030), 700);
        // on a turned map the store under the finger is still the one reported
        view.setRotationAngle(120);
        // h.screen projects through the rotation, so the tap lands on the Bookshop as it is shown
        // after the 120 degree turn.
        h.tap(h.screen(25.03007, 121.54045));
        assertEquals(Arrays.asList("tap Bakery", "nothing", "hold Bakery,Sample Mall", "tap Bookshop"), heard);

        heard.clear();
        // Once a map click listener is set, the same tap over the Bakery adds only the map entry,
        // so the map listener takes the tap instead of the region listeners.
        view.setOnMapClickListener((x, y) -> heard.add("map " + x + "," + y));
        int[] at = h.screen(25.03033, 121.54030);
        h.tap(at);
        // The expected text is built from the same array that was tapped, so the listener must
        // report exactly the tapped pixel.
        assertEquals(Arrays.asList("map " + at[0] + "," + at[1]), heard);
    }

    @Test
    public void drawsRegionMarkersAndDropsPins() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        view.loadFloorMap("1");
        LocationRegion bookshop = h.region("Bookshop");
        // The marker is a 20 px square. The check 10 px above the region centre falls inside it
        // wherever the view anchors it over that point.
        view.getMarkerManager().setLocationRegionMarker(bookshop, h.square(Color.MAGENTA, 20));
        int[] marker = h.screen(bookshop.getCenterLatitude(), bookshop.getCenterLongitude());
        assertEquals(Color.MAGENTA, h.draw().getPixel(marker[0], marker[1] - 10));
        // The marker belongs to the Bookshop's floor, so it is gone on floor 2; floor 1 is then
        // loaded again so the pin below lands on floor 1.
        view.loadFloorMap("2");
        assertNotEquals(Color.MAGENTA, h.draw().getPixel(marker[0], marker[1] - 10));
        view.loadFloorMap("1");

        final List<String> pins = new ArrayList<>();
        PinMarkerManager pinMarkers = view.getPinMarkerManager();
        // A tap on the map with no pin under it drops a pin drawn with the cyan square, and the
        // callback reports the floor of the pin's region.
        pinMarkers.setOnPinMarkerGenerateCallback(h.square(Color.CYAN, 20), pin -> pins.add("dropped on " + pin.locationRegion.getFloorName()));
        pinMarkers.setOnPinMarkerClickCallback(pin -> pins.add("tapped"));
        int[] spot = h.screen(25.03020, 121.54040);
        h.tap(spot);
        assertEquals(Color.CYAN, h.draw().getPixel(spot[0], spot[1] - 10));
        // Tapping inside the pin's square calls the click callback instead of dropping a second
        // pin, so the list ends with exactly two entries.
        h.tap(new int[]{spot[0], spot[1] - 10});
        assertEquals(Arrays.asList("dropped on 1", "tapped"), pins);
        // a region of the app's own is on no floor: a look-up by screen point passes over it
        LocationRegion loose = new LocationRegion();
        // The GeoNode here takes longitude first, then latitude.
        loose.setVertexList(Arrays.asList(new SAILS.GeoNode(121.54010, 25.03010)));
        view.getMarkerManager().setLocationRegionMarker(loose, h.square(Color.YELLOW, 20));
        pinMarkers.setRegionMarker(loose, h.square(Color.YELLOW, 20));
        // The loose region has a marker too, but it has no floor, so the look-up at the Bookshop
        // marker returns the Bookshop alone.
        assertEquals(Arrays.asList(bookshop), view.getMarkerManager().getLocationRegionByMarkerXY(marker[0], marker[1] - 10));
        // The pin look-up still finds the pin dropped on floor 1 at the same point.
        assertEquals("1", pinMarkers.getLocationRegionByMarkerXY(spot[0], spot[1] - 10).get(0).getFloorName());
    }

    @Test
    public void drawsTheRouteOnEachFloorAndReportsIt() throws Exception {
        MapViewHarness h = new MapViewHarness();
        final SAILSMapView view = h.view;
        view.loadFloorMap("1");
        PathRoutingManager routing = view.getRoutingManager();
        LocationRegion bakery = h.region("Bakery"), cafe = h.region("Cafe");
        routing.setStartRegion(bakery);
        routing.setTargetRegion(cafe);
        routing.setStartMakerDrawable(h.square(Color.GREEN, 16));
        routing.setTargetMakerDrawable(h.square(Color.RED, 16));
        // the app shows the target floor as soon as the route is drawn
        MapViewHarness.RoutingLog log = new MapViewHarness.RoutingLog() {
            @Override
            public void onPathDrawFinish() {
                if (!contains("drawn"))
                    view.loadFloorMap("2");
                super.onPathDrawFinish();
            }
        };
        routing.setOnRoutingUpdateListener(log);
        // enableHandler returns true when routing starts; the route is computed and drawn on the
        // looper during the idle that follows.
        assertTrue(routing.enableHandler());
        MapViewHarness.idle(500);
        // The first three log entries come in this order: the distance (the same value
        // getPathDistance returns), then success, then drawn.
        assertEquals(Arrays.asList("distance " + routing.getPathDistance(), "success", "drawn"), log.subList(0, 3));
        // This is the same 79 ± 2 m that RoutingTest gets for a route from the Bakery's point to
        // the Cafe.
        assertEquals(79, routing.getPathDistance(), 2);
        // the drawn route holds each node once, the first one on 2F too
        List<SAILS.GeoNode> drawn = routing.getCurrentAllPathRoundNodes();
        // Neighbouring nodes may share coordinates only on different floors, as at the lift, so a
        // node repeated at a floor change passes but a doubled node on one floor fails.
        for (int i = 0; i + 1 < drawn.size(); i++) {
            SAILS.GeoNode a = drawn.get(i), b = drawn.get(i + 1);
            assertFalse(a.floornumber == b.floornumber && a.latitude == b.latitude && a.longitude == b.longitude);
        }
        // 2F: the line from the lift to the Cafe, with the target marker
        int[] target = h.screen(cafe.getCenterLatitude(), cafe.getCenterLongitude());
        // Drawing is asynchronous, so the test waits for the red target marker before the
        // asserting read below.
        MapViewHarness.idleUntil(() -> h.draw().getPixel(target[0], target[1] - 8) == Color.RED);
        assertEquals(Color.RED, h.draw().getPixel(target[0], target[1] - 8));
        // Floor 2 shows many route pixels around the corridor point and almost none around the
        // point further east, which the route does not pass.
        assertTrue(h.count(ROUTE, h.screen(25.03020, 121.54018), 60, 4) > 100);
        assertTrue(h.count(ROUTE, h.screen(25.03020, 121.54045), 30, 4) < 10);
        // 1F: the line with white arrows along the corridor to the lift, the start marker
        view.loadFloorMap("1");
        int[] start = h.screen(bakery.getCenterLatitude(), bakery.getCenterLongitude());
        // Going back to floor 1 redraws that floor's part of the route; the test waits for the
        // green start marker before checking it.
        MapViewHarness.idleUntil(() -> h.draw().getPixel(start[0], start[1] - 8) == Color.GREEN);
        assertEquals(Color.GREEN, h.draw().getPixel(start[0], start[1] - 8));
        int[] corridor = h.screen(25.03020, 121.54018);
        assertTrue(h.count(ROUTE, corridor, 60, 4) > 100);
        // White pixels inside the corridor's route band are the arrows, which floor 1 is expected
        // to draw.
        assertTrue(h.count(Color.WHITE, corridor, 60, 2) > 5);
    }

    @Test
    public void routesFromMyLocationUntilTheUserArrives() throws Exception {
        MapViewHarness h = new MapViewHarness();
        SAILSMapView view = h.view;
        // The simulated user stands on floor 1 while floor 2 is shown, so the view has to change
        // floor by itself once routing starts.
        h.simulate("1", 121.54015, 25.03020, 0);
        view.loadFloorMap("2");
        PathRoutingManager routing = view.getRoutingManager();
        routing.setStartRegion(PathRoutingManager.MY_LOCATION);
        routing.setTargetRegion(h.region("Bookshop"));
        MapViewHarness.RoutingLog log = new MapViewHarness.RoutingLog();
        routing.setOnRoutingUpdateListener(log);
        routing.enableHandler();
        MapViewHarness.idle(500);
        // the view goes to the user's floor and follows the user
        assertEquals("1", view.getCurrentBrowseFloorName());
        // Routing from MY_LOCATION switches the view to both flags together, centre lock and
        // heading follow.
        assertEquals(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING, view.getMode());
        assertTrue(log.contains("success"));
        assertTrue(h.count(ROUTE, h.screen(25.03020, 121.54038), 20, 4) > 20);
        // Moving the simulated user into the Bookshop makes the next routing tick report arrival
        // and turn routing off.
        h.sails.setSimulationLongitude(121.54045);
        h.sails.setSimulationLatitude(25.03007);
        MapViewHarness.idle(300);
        assertEquals("arrived Bookshop", log.get(log.size() - 1));
        assertFalse(routing.isRoutingEnable());
    }

    @Test
    public void routesBetweenRegionsOfAFloorWithoutAMap() throws Exception {
        MapViewHarness h = new MapViewHarness();
        // Every floor loses its vector map before anything is loaded, so the route below is found
        // from the path data alone.
        for (FloorMapData floor : h.sails.locationManager.initialFloorMap.floors)
            floor.vectorMapFile = null;
        PathRoutingManager routing = h.view.getRoutingManager();
        routing.setStartRegion(h.region("Cafe"));
        routing.setTargetRegion(h.region("Toy Shop"));
        MapViewHarness.RoutingLog log = new MapViewHarness.RoutingLog();
        routing.setOnRoutingUpdateListener(log);
        routing.enableHandler();
        MapViewHarness.idle(500);
        assertTrue(log.contains("success"));
    }
}
