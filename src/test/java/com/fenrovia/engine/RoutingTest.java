/*
 * Routes across the sample building with a SAILS engine in simulation mode, where the simulated
 * floor and coordinates become the fix. setUp loads the building, switches to simulation and puts
 * the user in the Bakery on floor 1, and each test moves the user with at(). The static
 * PathRoutingManager.routeMode is shared by every SAILS and view, so it is reset before and after
 * each test. Distances are checked against walked(), which adds up only the same-floor steps, so a
 * floor change through the lifts costs nothing. Other tests cover distance sorting, the route
 * cache, the lock-path settings, a building whose folder names can collide with path node ids, and
 * the path builders and RouteSearch directly.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapcloud.MapCloudServer;

/**
 * Jobs E6 and E5 on the sample building: simulation mode gives the fix, and routes run from it or
 * between regions, across floors through the lifts.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SAILS sails;

    @Before
    public void setUp() throws Exception {
        // routeMode is static and outlives each test, so a test that sets STAIR_ONLY would
        // otherwise affect the tests after it.
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
        sails = SampleBuilding.loadInto(new SAILS(RuntimeEnvironment.getApplication()));
        sails.setMode(SAILS.SIMULATION);
        // The starting point lies inside the Bakery on floor 1, which is what the first test's
        // region and floor checks rely on.
        at("1", 121.54030, 25.03033);
    }

    @After
    public void tearDown() {
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
    }

    /** Puts the simulated user at a point of a floor, as an app in simulation mode does. */
    private void at(String floor, double longitude, double latitude) {
        // Setting the floor, longitude and latitude in turn must raise a floor-change event only
        // for a floor that differs, as the first test shows with exactly one change.
        sails.setSimulationFloor(floor);
        sails.setSimulationLongitude(longitude);
        sails.setSimulationLatitude(latitude);
    }

    private LocationRegion region(String uuid) {
        return sails.getLocationRegionByUUID(uuid);
    }

    @Test
    public void simulationReportsTheGivenPositionAsTheFix() {
        sails.setSimulationUserHeading(135);
        assertTrue(sails.isLocationFix());
        assertEquals(121.54030, sails.getLongitude(), 0);
        assertEquals(25.03033, sails.getLatitude(), 0);
        assertEquals("1", sails.getFloor());
        assertEquals(1, sails.getFloorNumber());
        assertEquals(135, sails.getUserHeading(), 0);
        assertTrue(sails.isInThisBuilding());
        // The fix lies inside both the Bakery and the mall region, and the Bakery comes first.
        assertEquals(Arrays.asList("Bakery", "Sample Mall"), labels(sails.getCurrentInRegions()));
        assertTrue(sails.amIHere(region("bakery-1f")));
        assertFalse(sails.amIHere(region("bookshop-1f")));

        List<String> changes = new ArrayList<>();
        sails.setOnFloorChangeListener(changes::add);
        at("2", 121.54045, 25.03007);
        // Moving to floor 2 reports "2" once, even though at() sets three values.
        assertEquals(Arrays.asList("2"), changes);
        assertEquals(2, sails.getFloorNumber());
        assertEquals(Arrays.asList("Toy Shop", "Sample Mall"), labels(sails.getCurrentInRegions()));
    }

    @Test
    public void routesFromTheFixToAStoreOnTheOtherFloorThroughTheLifts() {
        SAILS.RoutingInfo route = sails.route3D(region("cafe-2f"));
        assertTrue(route.success);
        assertEquals(79, route.getDistance(), 2);
        // The route distance equals the sum of its same-floor legs within 1 m, so the lift
        // transfer adds no length.
        assertEquals(route.getDistance(), walked(route.getPathNodes()), 1);
        List<SAILS.GeoNode> path = route.getPathNodes();
        SAILS.GeoNode first = path.get(0);
        SAILS.GeoNode last = path.get(path.size() - 1);
        assertEquals(1, first.floornumber);
        assertEquals(121.54030, first.longitude, 0);
        assertEquals("2", last.floorname);
        assertTrue(region("cafe-2f").isInRegion(last.longitude, last.latitude));
        // The node before the floor change belongs to "Lift 1F" and the next one to "Lift 2F", so
        // the route changes floor at the lift.
        int change = floorChange(path);
        assertEquals("Lift 1F", path.get(change).BelongsRegion.label);
        assertEquals("Lift 2F", path.get(change + 1).BelongsRegion.label);
        assertEquals(2, path.get(change + 1).floornumber);

        // The quick route and the single-distance call must return exactly the same distance as
        // route3D, with no tolerance.
        assertEquals(route.getDistance(), sails.route3DQuick(region("cafe-2f"), true).getDistance());
        assertEquals(route.getDistance(), sails.getSingleRouteDistance(region("cafe-2f")));
    }

    @Test
    public void routesBetweenRegionsAndMeasuresDistances() {
        SAILS.RoutingInfo route = sails.route3D(region("bookshop-1f"), region("cafe-2f"));
        assertTrue(route.success);
        assertEquals(94, route.getDistance(), 2);
        assertEquals(route.getDistance(), walked(route.getPathNodes()), 1);
        SAILS.RoutingInfo sameFloor = sails.route3D(region("bakery-1f"), region("bookshop-1f"));
        assertEquals(44, sameFloor.getDistance(), 2);
        assertEquals(-1, floorChange(sameFloor.getPathNodes()));
        assertEquals(sameFloor.getDistance(), sails.getSingleRouteDistance(region("bakery-1f"), region("bookshop-1f")));

        // 0.0006 degrees of longitude at latitude 25.03 is about 60.6 m.
        assertEquals(60.6, sails.getMapDistanceByLngLat(121.54000, 25.03, 121.54060, 25.03), 0.5);
        assertEquals(32, sails.getLinearDistance(region("bakery-1f"), region("bookshop-1f")), 1);
        // Regions on different floors have no straight-line distance and give Integer.MAX_VALUE; a
        // region the user is inside gives 0.
        assertEquals(Integer.MAX_VALUE, sails.getLinearDistance(region("bakery-1f"), region("cafe-2f")));
        assertEquals(0, sails.getLinearDistance(region("bakery-1f")));
        assertEquals(Integer.MAX_VALUE, sails.getLinearDistance(region("cafe-2f")));
    }

    @Test
    public void theRouteDistanceFollowsTheUserWalkingAway() {
        at("1", 121.54025, 25.03020);
        int near = sails.getSingleRouteDistance(region("cafe-2f"));
        at("1", 121.54055, 25.03020);
        int far = sails.getSingleRouteDistance(region("cafe-2f"));
        // Moving 0.0003 degrees east, about 30 m at this latitude, makes the route 30 m longer.
        assertEquals(near + 30, far, 2);
    }

    @Test
    public void aSavedRouteIsFollowedFromWhereTheUserWalked() {
        // With no saved path the call routes afresh and gives route3D's distance.
        SAILS.RoutingInfo saved = sails.route3DwithSavedRoutedPath(null, region("cafe-2f"));
        assertEquals(sails.route3D(region("cafe-2f")).getDistance(), saved.getDistance());

        at("1", 121.54015, 25.03021);
        SAILS.RoutingInfo next = sails.route3DwithSavedRoutedPath(saved.getPathNodes(), region("cafe-2f"));
        assertTrue(next.success);
        // The user stands 0.00001 degrees north of the saved path. offset 1 and the first node
        // taken onto the path's latitude, with the user's longitude kept, show the route resuming
        // from where the user walked, about 29 m shorter.
        assertEquals(1, next.offset);
        SAILS.GeoNode snapped = next.getPathNodes().get(0);
        assertEquals(121.54015, snapped.longitude, 1e-9);
        assertEquals(25.03020, snapped.latitude, 1e-9);
        assertEquals(saved.getDistance() - 29, next.getDistance(), 2);
        assertEquals(walked(next.getPathNodes()), next.getDistance(), 1);
    }

    @Test
    public void aRouteModeThatForbidsTheOnlyTransferFindsNoRoute() {
        SAILSMapView view = new SAILSMapView(RuntimeEnvironment.getApplication());
        // Before a view is attached, setLockPathEnable returns false; once setSAILSEngine has run,
        // the setters reach the view's routing manager.
        assertFalse(sails.setLockPathEnable(true));
        view.setSAILSEngine(sails);
        assertTrue(sails.setLockPathEnable(false));
        assertFalse(view.getRoutingManager().lockPathEnabled);
        assertTrue(sails.setLockPathParameter(8, 20));
        // The first setLockPathParameter argument becomes offsetThreshold.
        assertEquals(8, view.getRoutingManager().offsetThreshold, 0);

        assertTrue(sails.route3D(region("cafe-2f")).success);
        view.getRoutingManager().setRouteMode(PathRoutingManager.STAIR_ONLY);
        SAILS.RoutingInfo route = sails.route3D(region("cafe-2f"));
        // With STAIR_ONLY the only floor change is a lift, so the cross-floor route fails with
        // null path nodes while a same-floor route still succeeds.
        assertFalse(route.success);
        assertNull(route.getPathNodes());
        assertTrue(sails.route3D(region("bookshop-1f")).success);

        // The route cache keeps a route found before the mode changed until it is cleared.
        view.getRoutingManager().setRouteMode(PathRoutingManager.NORMAL_ROUTING);
        at("1", 121.54025, 25.03020);
        assertTrue(sails.route3D(region("cafe-2f")).success);
        // Setting the static mode directly after a route was found leaves the cached route in use;
        // only clearRouteCache makes the search run again and fail.
        PathRoutingManager.routeMode = PathRoutingManager.STAIR_ONLY;
        assertTrue(sails.route3D(region("cafe-2f")).success);
        sails.clearRouteCache();
        assertFalse(sails.route3D(region("cafe-2f")).success);
    }

    @Test
    public void regionsSortByWalkingDistanceNearestFirst() {
        at("1", 121.54025, 25.03020);
        List<LocationRegion> stores = Arrays.asList(region("toyshop-2f"), region("cafe-2f"),
                region("bookshop-1f"), region("bakery-1f"));
        List<LocationRegion> sorted = sails.sortLocationRegionsByPathLength(stores);
        // Sorting is by walking distance from the user, and the input list keeps its order because
        // a new list is returned.
        assertEquals(Arrays.asList("Bakery", "Bookshop", "Cafe", "Toy Shop"), labels(sorted));
        assertEquals("Toy Shop", stores.get(0).label);
        // Sorting also writes updatedLength and changeFloorCount into each region; the Cafe needs
        // one floor change.
        assertEquals(19.4, region("bakery-1f").updatedLength, 1);
        assertEquals(1, region("cafe-2f").changeFloorCount);

        // A region with no route sorts last.
        PathRoutingManager.routeMode = PathRoutingManager.STAIR_ONLY;
        sorted = sails.sortLocationRegionsByPathLength(Arrays.asList(region("cafe-2f"), region("bookshop-1f")));
        assertEquals(Arrays.asList("Bookshop", "Cafe"), labels(sorted));
        // A region with no route gets updatedLength -1 and still sorts after the reachable ones.
        assertEquals(-1, region("cafe-2f").updatedLength, 0);
        // Many of them (a list long enough for merge sorting) still sort last, in their order.
        List<LocationRegion> many = new ArrayList<>();
        // 32 entries in alternating order; the 16 Bookshops must fill positions 0 to 15 and the
        // Cafes follow from position 16.
        for (int i = 0; i < 16; i++) many.addAll(Arrays.asList(region("cafe-2f"), region("bookshop-1f")));
        sorted = sails.sortLocationRegionsByPathLength(many);
        assertEquals("Bookshop", sorted.get(15).label);
        assertEquals("Cafe", sorted.get(16).label);
    }

    @Test
    public void floorsWhoseFolderNamesShareDigitsKeepTheirOwnPaths() throws Exception {
        // floor 2 in folder "11", floor 1's path nodes numbered 11-17: "1" + "11" reads as "11" + "1"
        File buildings = temp.newFolder();
        Path mall = buildings.toPath().resolve("split-mall");
        CloudBuildingTest.copy(SampleBuilding.BUILDINGS.toPath().resolve(SampleBuilding.ID), mall);
        Files.move(mall.resolve("2"), mall.resolve("11"));
        edit(mall.resolve("floorlist.xml"), "name=\"2\"", "name=\"11\"");
        // The group keeps the attribute name, so id="5" becomes id="15" and ref="5" becomes
        // ref="15".
        edit(mall.resolve("1/path.xml"), "(id|ref)=\"", "$1=\"1");
        MapCloudServer cloud = MapCloudServer.start(buildings, 0);
        try {
            sails = new SAILS(RuntimeEnvironment.getApplication());
            sails.setServerURL(cloud.baseUrl());
            // The building is loaded from the local cloud server, and load is expected to give
            // null.
            assertNull(SampleBuilding.load(sails, SampleBuilding.TOKEN, "split-mall"));
        } finally {
            // The server is stopped even when the load fails, so its port does not stay open into
            // later tests.
            cloud.stop();
        }
        sails.setMode(SAILS.SIMULATION);
        at("1", 121.54030, 25.03033);
        SAILS.RoutingInfo route = sails.route3D(region("cafe-2f"));
        assertTrue(route.success);
        assertEquals(79, route.getDistance(), 2);
        // The route still reaches the Cafe and ends on the floor stored as "11", so the two
        // floors' paths stay apart.
        assertEquals("11", route.getPathNodes().get(route.getPathNodes().size() - 1).floorname);
    }

    private static void edit(Path file, String regex, String replacement) throws IOException {
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // replaceAll takes a regex, so a replacement can use groups such as $1.
        Files.write(file, xml.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void routesToARegionFromBesideItsPathNodeAndThenFromFarther() {
        // the user's nearest path node is the Bakery's own, so the search starts where it ends
        at("1", 121.54031, 25.03030);
        assertTrue(sails.route3D(region("bakery-1f")).success);
        at("1", 121.54050, 25.03020);
        SAILS.RoutingInfo route = sails.route3D(region("bakery-1f"));
        assertTrue(route.success);
        assertEquals(route.getDistance(), walked(route.getPathNodes()), 1);
    }

    @Test
    public void eachPathBuilderSearchesAgainAfterTheOtherRan() {
        FloorManager graph = sails.locationManager.initialFloorMap;
        FloorMapData first = region("bakery-1f").floor;
        // buildPath and buildPathTracked work on the same graph, so each length is taken first and
        // then compared after the other builder has run.
        double built = walked(graph.buildPath(121.54050, 25.03020, first, region("cafe-2f")));
        double tracked = walked(graph.buildPathTracked(121.54010, 25.03020, first, region("bookshop-1f"), false));
        List<SAILS.GeoNode> again = graph.buildPath(121.54050, 25.03020, first, region("cafe-2f"));
        assertNotNull(again);
        // A repeated search must give the same length as the first within 1e-9, so nothing left in
        // the graph by the other search may change the result.
        assertEquals(built, walked(again), 1e-9);
        again = graph.buildPathTracked(121.54010, 25.03020, first, region("bookshop-1f"), false);
        assertNotNull(again);
        assertEquals(tracked, walked(again), 1e-9);
    }

    @Test
    public void aOneShotSearchFindsOnlyAReachableGoal() {
        RouteNode a = new RouteNode(1, 121.54005, 25.03020), b = new RouteNode(2, 121.54015, 25.03020);
        // Without an edge from a to b the goal cannot be reached and findPath returns false; once
        // b is a's neighbour it returns true.
        assertFalse(RouteSearch.findPath(Arrays.asList(a, b), a, b, true));
        a.neighbors.add(b);
        assertTrue(RouteSearch.findPath(Arrays.asList(a, b), a, b, true));
    }

    /** Index of the last node before the path changes floor, or -1. */
    private static int floorChange(List<SAILS.GeoNode> path) {
        // Only neighbouring nodes are compared, so a path that changes floor more than once
        // reports its first change.
        for (int i = 0; i + 1 < path.size(); i++) {
            if (path.get(i).floornumber != path.get(i + 1).floornumber) return i;
        }
        return -1;
    }

    /** Length of the path's same-floor steps in metres; a change of floor counts 0. */
    private double walked(List<SAILS.GeoNode> path) {
        double metres = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            SAILS.GeoNode a = path.get(i);
            SAILS.GeoNode b = path.get(i + 1);
            // A step between floors adds nothing, because the two nodes of a lift change lie on
            // different floors.
            if (a.floornumber == b.floornumber) {
                metres += sails.getMapDistanceByLngLat(a.longitude, a.latitude, b.longitude, b.latitude);
            }
        }
        return metres;
    }

    private static List<String> labels(List<LocationRegion> regions) {
        List<String> out = new ArrayList<>();
        for (LocationRegion region : regions) out.add(region.label);
        return out;
    }
}
