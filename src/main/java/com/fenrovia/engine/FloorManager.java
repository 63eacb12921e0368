/*
 * Loads a venue's floors from floorlist.xml, joins every floor's route vertices into one graph of
 * TransitNode objects, and builds walking paths from a region to a position on it. loadFloors
 * parses the list, sorts the floors, appends one label per floor, then calls buildRouteGraph,
 * which fills routeNodes and links transfer regions across floors. buildPath and buildPathTracked
 * snap a position onto the nearest graph edge with findNearestNode, run
 * TransitRouteSearch.findPath, then follow the previous links it leaves into a list of
 * SAILS.GeoNode. Both path builders share prevStart and prevEnd to skip repeated searches, and
 * share the previous links those searches write. Distance helpers sum scaled per-floor distances
 * along such lists, and parseBeacon turns one beacon element into a Beacon.
 */
package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import com.fenrovia.engine.Beacon.BeaconIdentity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * FloorManager class is used to handle the movement across regions in multiple floors.
 * It provides the method to find path across floors and load multifloor maps from disk
 */
class FloorManager
{
    String venueId;
    String venueName;
    File directory;

    /**
     * Floor chosen through setSelectedFloor; getSelectedFloor reports it only while pinned is
     * true, and clearSelectedFloor resets both fields together.
     */
    private FloorMapData pinnedFloor;
    private boolean pinned;

    /**
     * When true, addFloor creates and inserts a new floor; when false, addFloor only selects an
     * existing floor by number.
     */
    boolean editMode;
    /**
     * The floor currently held in memory (while editing/viewing a particular floor).
     */
    FloorMapData currentFloor;

    //TODO possible concurrent access (locks?)
    /**
     * List of floors in this venue.
     */
    List<FloorMapData> floors;

    //TODO possible concurrent access (locks?)
    List<LocationRegion> transferRegions;

    List<ApKey> wifiAps;
    List<Beacon> beacons;
    /**
     * Entry 0 is the "+ FLOOR" item added by the constructor and by addFloor, so the label of
     * floors.get(i) sits at index i + 1 after a rebuild.
     */
    List<String> floorLabels;
    List<Beacon> wifiBeacons;
    List<Beacon> bleBeacons;

    LongSparseArray<SparseArray<Double>> floorPowers;
    SparseArray<Double> floorScales;

    long loadTime;

    /**
     * One TransitNode per vertex of every floor, filled by buildRouteGraph; findRouteNode,
     * findNearestNode and findClosestNode scan it and findPath receives it whole.
     */
    List<TransitNode> routeNodes;

    /**
     * prevEnd is the search source last used by buildPath and prevStart the one last kept by
     * buildPathTracked; each method sets the other's field to null after searching.
     */
    TransitNode prevStart, prevEnd;

    /**
     * Merged from each loaded floor's regionsByUuid in file order, so a key found on two floors
     * keeps the region of the floor read later.
     */
    HashMap<String, LocationRegion> regionsByName;

    /**
     * Set to true, together with lastPath, only when buildPath or buildPathTracked returns a list;
     * a null return leaves both unchanged.
     */
    private boolean hasPath;

    private List<SAILS.GeoNode> lastPath;

    /**
     * Every int falls in one of the five branches, so the result is never null: -12 gives "B12",
     * -3 gives "B03", 0 gives "Lobby", 5 gives "F05" and 12 gives "F12".
     */
    public static String formatFloorLabel(int floor)
    {
        String floorString = null;
        if (floor <= -10)
            floorString = "B" + Integer.toString(-floor);
        else if (floor > -10 && floor < 0)
            floorString = "B0" + Integer.toString(-floor);
        else if (floor == 0)
            floorString = "Lobby";
        else if (floor < 10 && floor > 0)
            floorString = "F0" + Integer.toString(floor);
        else if (floor >= 10)
            floorString = "F" + Integer.toString(floor);

        return floorString;
    }

    public String getVenueId()
    {
        return venueId;
    }

    FloorManager(String venueId, String venueName)
    {
        this.editMode = false;
        this.directory = null;
        // currentFloor starts as a placeholder floor numbered 0 with id "0", so it is not null
        // before addFloor selects a real floor.
        this.currentFloor = new FloorMapData(this, "0", "initial", "initail", 0);
        this.floors = new ArrayList<>();
        this.transferRegions = new ArrayList<>();
        this.wifiAps = new ArrayList<>();
        this.venueId = venueId;
        this.beacons = new ArrayList<>();
        this.floorLabels = new ArrayList<>();
        this.wifiBeacons = new ArrayList<>();
        this.bleBeacons = new ArrayList<>();
        // floorPowers stays null here, unlike the other collections, which all start empty.
        this.floorPowers = null;
        this.floorScales = new SparseArray<Double>();
        this.loadTime = System.currentTimeMillis();
        this.routeNodes = new ArrayList<>();
        this.pinnedFloor = null;
        this.pinned = false;
        this.venueName = venueName;

        this.prevStart = null;
        this.prevEnd = null;
        // The "+ FLOOR" item holds index 0 so that floor labels start at index 1.
        this.floorLabels.add(0, "+ FLOOR");
        this.regionsByName = new HashMap<>();
    }

    /**
     * In edit mode the result is the label index of the floor whose directoryName equals
     * shortname; with sorted floor numbers -1, 0 and a new floor 2 named "f2", the new floor sits
     * at list index 2 and the result is 3. Outside edit mode it returns 1 when a floor numbered
     * floornumber exists, else 0.
     */
    int addFloor(int floornumber, String shortname, String floorname)
    {
        int id = 0;
        if (editMode)
        {
            FloorMapData entry = new FloorMapData(this, "0", shortname, floorname, floornumber);
            entry.markLoaded();
            floors.add(entry);
            currentFloor = entry;
            // Sorting uses FloorMapData's natural order, and the labels below are rebuilt from the
            // sorted list so label positions follow floor positions.
            Collections.sort(floors);
            floorLabels.clear();
            floorLabels.add(0, "+ FLOOR");
            int index = 0;
            for(FloorMapData mapData: floors)
            {
                if (mapData.description != null && !mapData.description.isEmpty())
                    floorLabels.add(formatFloorLabel(mapData.sortIndex) + "   " + mapData.description);
                else
                    floorLabels.add(formatFloorLabel(mapData.sortIndex));
                // When several floors share this directoryName the last match in sorted order sets
                // id.
                if (mapData.directoryName.equals(shortname))
                    id = index + 1;//"+ FLOOR" item
                index++;
            }
        }
        else
        {
            for(FloorMapData floorMapData: floors)
            {
                // No break here, so if several floors share the number, the last one in the list
                // becomes current.
                if (floorMapData.sortIndex == floornumber)
                {
                    currentFloor = floorMapData;
                    id = 1;
                }
            }
        }

        return id;
    }

    /**
     * load floors from the floor list file in the given directory and build the route graph
     * @param directory the source directory
     * @return true, if the floor list was read
     */
    boolean loadFloors(File directory)
    {
        // Missing or unreadable inputs return false without throwing; parse errors, bad numbers
        // and I/O failures instead leave through sneakyThrow below.
        if (!(directory.isDirectory() && directory.canRead()))
            return false;

        File file = new File(directory, "floorlist.xml");
        if (!file.exists())
            return false;

        try (FileInputStream inputStream = new FileInputStream(file))
        {
            InputStreamReader reader = new InputStreamReader(inputStream);

            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(reader);
            parser.nextTag();
            // The root element must be FloorList with no namespace, or require throws and the
            // error propagates.
            parser.require(XmlPullParser.START_TAG, "", "FloorList");

            String floorId, floordir, desc;
            int number;
            FloorMapData floorMapData = null;
            // Reads the children of FloorList until its end tag; text and other non-start events
            // are passed over, and elements other than floor are skipped with their whole subtree.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("floor"))
                {
                    // Defaults are reset for each floor element, so an attribute missing here
                    // never inherits the previous floor's value.
                    floorId = "0";
                    number = 0;
                    floordir = null;
                    desc = null;

                    for(int i = 0; i < parser.getAttributeCount(); i++)
                    {
                        if (parser.getAttributeName(i).equals("id"))
                        {
                            floorId = parser.getAttributeValue(i);
                        }
                        else if (parser.getAttributeName(i).equals("number"))
                        {
                            number = Integer.parseInt(parser.getAttributeValue(i));
                        }
                        else if (parser.getAttributeName(i).equals("desc"))
                        {
                            desc = parser.getAttributeValue(i);
                        }
                        else if (parser.getAttributeName(i).equals("name"))
                        {
                            floordir = parser.getAttributeValue(i);
                        }
                    }

                    // A floor is kept only with an id other than "0" and a name attribute;
                    // otherwise the element is read and dropped.
                    if (!floorId.equals("0") && floordir != null)
                    {
                        floorMapData = new FloorMapData(this, floorId, floordir, desc, number);
                    }
                    if(floorMapData != null)
                    {
                        floors.add(floorMapData);
                        regionsByName.putAll(floorMapData.regionsByUuid);
                    }

                    // Reset so the next element starts with no floor and a dropped element cannot
                    // add the previous one again.
                    floorMapData = null;

                    // Moves from the floor's start tag to its end tag, so the loop's next call
                    // reads the following sibling.
                    parser.nextTag();
                } else
                    skipElement(parser);
            }
            // Labels are appended after existing entries, in sorted floor order, following the "+
            // FLOOR" item from the constructor.
            Collections.sort(floors);
            for (FloorMapData floorMapData1 : floors)
            {
                if (floorMapData1.description != null && !floorMapData1.description.isEmpty())
                {
                    floorLabels.add(formatFloorLabel(floorMapData1.sortIndex) + "   " + floorMapData1.description);
                }
                else
                    floorLabels.add(formatFloorLabel(floorMapData1.sortIndex));
            }
            // Built after sorting, once every floor in the list is present, since links may point
            // to any floor.
            buildRouteGraph();
            return true;
        }
        catch (Throwable e)
        {
            // sneakyThrow always throws, so this throw is never reached; it only tells the
            // compiler that the method ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * build topology based on the given floor maps, include vertices in regions
     */
    private void buildRouteGraph()
    {
        // Keys join the floor's directoryName and the vertex index with a "/", so vertex numbers
        // only need to be unique within a floor, and floors "1" and "11" keep apart.
        HashMap<String, TransitNode> map = new HashMap<>();
        // First pass collects every transfer region on every floor before any linking, so the
        // third pass can find targets on floors later in the list.
        for(FloorMapData floorMapData : floors)
        {
            for (LocationRegion region : floorMapData.regions)
            {
                if (region.type != null && region.type.equals("transfer"))
                    transferRegions.add(region);

            }
        }
        // Second pass creates all nodes first, because a vertex's neighbors may come later in the
        // same floor's list.
        for(FloorMapData floorMapData : floors)
        {
            for (RouteNode vertex : floorMapData.vertices)
            {
                TransitNode transitNode = new TransitNode(vertex, floorMapData);
                routeNodes.add(transitNode);
                map.put(floorMapData.directoryName + "/" + transitNode.index, transitNode);
            }
        }
        for(FloorMapData floorMapData : floors)
        {
            for (RouteNode vertex : floorMapData.vertices)
            {
                // Same-floor edges copy each RouteNode's neighbor list as it stands, so an edge
                // exists only in the direction the vertex lists it.
                TransitNode transitNode = map.get(floorMapData.directoryName + "/" + vertex.index);
                for (RouteNode route: vertex.neighbors)
                {
                    TransitNode neighbor = map.get(floorMapData.directoryName + "/" + route.index);
                    transitNode.neighbors.add(neighbor);
                }
                if (vertex.region != null)
                {
                    if (vertex.region.type != null && vertex.region.type.equals("transfer"))
                    {
                        // connect the path nodes of the target transfer regions back to this vertex
                        if(!vertex.region.goToList.isEmpty())
                        for(int curRef : vertex.region.goToList)
                        {
                            // goToList holds the self values of target transfer regions. Example:
                            // a vertex in region 7 on floor "1" lists 9, and region 9 on floor "2"
                            // has path nodes 3 and 4, so nodes "2/3" and "2/4" gain this vertex as
                            // a neighbor, an edge from floor 2 into floor 1.
                            LocationRegion found = findTransferRegion(curRef);
                            if (found != null && found.pathNodes != null)
                            {
                                for(RouteNode connectionNode: found.pathNodes)
                                {
                                    // The key uses found.getFloorName(); if that differs from the
                                    // directoryName used when keys were built, the lookup returns
                                    // null and the link is skipped.
                                    TransitNode neighborNode = map.get(found.getFloorName() + "/" + connectionNode.index);
                                    if(neighborNode != null)
                                    {
                                        neighborNode.neighbors.add(transitNode);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first node with this vertex index on the floor with this
     * sortIndex, or null when none matches.
     */
    private TransitNode findRouteNode(int index, int floor)
    {
        if(routeNodes == null)
            return null;
        TransitNode entry = null;
        for(TransitNode node : routeNodes)
        {
            if(node.index == index && node.floor.sortIndex == floor)
            {
                entry = node;
                break;
            }
        }
        return entry;
    }

    /**
     * Linear scan returning the first transfer region whose self equals regref, or null when the
     * list is empty or none matches.
     */
    private LocationRegion findTransferRegion(int regref)
    {
        if(transferRegions == null || transferRegions.isEmpty())
            return null;

        LocationRegion region = null;
        for(LocationRegion reg : transferRegions)
        {
            if(reg.self == regref)
            {
                region = reg;
                break;
            }
        }
        return region;
    }

    /**
     * Path from the region's start node to the point on the graph nearest (lon, lat) on floor
     * current, or null when any node cannot be found or no route links them. currentRegion must
     * not be null, since its fields are read directly.
     */
    List<SAILS.GeoNode> buildPath(double lon, double lat, FloorMapData current, LocationRegion currentRegion)
    {
        if (current == null)
            return null;
        TransitNode segStart = null, segEnd = null;

        // A region already linked reuses the node cached in linkedNode; otherwise its first path
        // node is used, and failing that, a node near its center.
        if (currentRegion.pathLinked)
        {
            segStart = currentRegion.linkedNode;
        }
        else
        {
            if ((currentRegion.pathNodes != null && currentRegion.pathNodes.size() != 0))
                segStart = findRouteNode(currentRegion.pathNodes.get(0).index, currentRegion.getFloorNumber());
            else
            {
                segStart = findNearestNode(currentRegion.centerLongitude, currentRegion.centerLatitude, currentRegion.getFloorNumber());
                if (segStart != null)
                {
                    currentRegion.linkedNode = segStart;
                    // The cached node is the snapped point's previous, the nearer endpoint of the
                    // closest edge, so linkedNode holds a node from routeNodes rather than the
                    // synthetic point.
                    currentRegion.linkedNode = currentRegion.linkedNode.previous;
                    currentRegion.pathLinked = true;
                    segStart = currentRegion.linkedNode;
                }
                else
                    return null;
            }
        }


        TransitNode nearest = findNearestNode(lon, lat, current.sortIndex);
        if (nearest == null)
            return null;
        // nearest is a synthetic point from findNearestNode that is not in routeNodes; its
        // previous, the nearer edge endpoint, becomes the search source.
        segEnd = nearest.previous;
        if (segStart == null)
            return null;

        // The search is rerun only when the end node changes; otherwise the previous links left by
        // the last search are reused. A search rewrites the links buildPathTracked reuses.
        if (segEnd != prevEnd)
        {
            TransitRouteSearch.findPath(routeNodes, segEnd, segStart, false);
            prevEnd = segEnd;
            prevStart = null;
        }

        List<SAILS.GeoNode> nodes = new ArrayList<>();

        // Follows previous links from segStart until a node has none, giving one GeoNode per node
        // with its floor number, name, description and region.
        TransitNode transitNode = segStart;
        while (true)
        {
            SAILS.GeoNode entry = new SAILS.GeoNode(transitNode.getLongitude(), transitNode.getLatitude());
            entry.floornumber = transitNode.floor.sortIndex;
            entry.floorname = transitNode.floor.directoryName;
            entry.floorDesc = transitNode.floor.description;
            entry.BelongsRegion = transitNode.region;
            nodes.add(entry);
            if (transitNode.previous != null)
            {
                transitNode = transitNode.previous;
            }
            else
            {
                break;
            }
        }
        // The walk must stop at segEnd, the source passed to findPath; stopping elsewhere means no
        // route connects the two ends, so null is returned.
        if (transitNode != segEnd)
            return null;
        else
        {
            // the nearest point is not a node of the map, add it at the end
            SAILS.GeoNode entry2 = new SAILS.GeoNode(nearest.getLongitude(), nearest.getLatitude());
            entry2.floornumber = nearest.floor.sortIndex;
            entry2.floorname = nearest.floor.directoryName;
            entry2.floorDesc = nearest.floor.description;
            entry2.BelongsRegion = nearest.region;
            nodes.add(entry2);
        }

        // deal with the end of the path, remove redundant node
        List<SAILS.GeoNode> temp = new ArrayList<>(nodes);
        if (temp.size() >= 2)
        {
            int x = temp.size() - 2;
            for (int i = 0; i <= x; i++)
            {
                if (currentRegion.isInRegion(temp.get(i).longitude, temp.get(i).latitude) &&
                        currentRegion.isInRegion(temp.get(i + 1).longitude, temp.get(i + 1).latitude))
                {
                    nodes.remove(temp.get(i));
                }
                else
                {
                    break;
                }
            }
        }
        lastPath = nodes;
        hasPath = true;
        return nodes;
    }

    /**
     * Reverse of buildPath: the list starts at (lon, lat) itself, then the snapped point, and runs
     * back to the region's start node. traverse is passed to findPath and also decides whether
     * prevStart is kept.
     */
    List<SAILS.GeoNode> buildPathTracked(double lon, double lat, FloorMapData current, LocationRegion currentRegion, boolean traverse)
    {
        if (current == null)
            return null;
        TransitNode segStart = null, segEnd = null;

        if (currentRegion.pathLinked)
        {
            segStart = currentRegion.linkedNode;
        }
        else
        {
            if ((currentRegion.pathNodes != null && currentRegion.pathNodes.size() != 0))
                segStart = findRouteNode(currentRegion.pathNodes.get(0).index, currentRegion.getFloorNumber());
            else
            {
                segStart = findNearestNode(currentRegion.centerLongitude, currentRegion.centerLatitude, currentRegion.getFloorNumber());
                if (segStart != null)
                {
                    currentRegion.linkedNode = segStart;
                    currentRegion.linkedNode = currentRegion.linkedNode.previous;
                    currentRegion.pathLinked = true;
                    segStart = currentRegion.linkedNode;
                }
                else
                    return null;
            }
        }


        // segEnd here is the synthetic snapped point; the search below targets its previous, the
        // nearer edge endpoint.
        segEnd = findNearestNode(lon, lat, current.sortIndex);
        if (segEnd == null)
            return null;

        // The search is skipped when the start matches the last one, and the previous links from
        // that search are reused for the new end point. A search rewrites the links buildPath
        // reuses.
        if (segStart != prevStart)
        {
            TransitRouteSearch.findPath(routeNodes, segStart, segEnd.previous, traverse);
            prevEnd = null;
            // prevStart is cleared when the point is exactly the region center, or when a traverse
            // search stopped at this end point and left farther nodes unlinked, so the next call
            // searches again.
            if (!traverse && !(currentRegion.getCenterLatitude() == lat && currentRegion.getCenterLongitude() == lon))
                //keep previous start to avoid calc the same thing
                prevStart = segStart;
            else
                prevStart = null;
        }

        List<SAILS.GeoNode> nodes = new ArrayList<>();
        // The raw position goes first and gets no BelongsRegion, unlike the graph nodes after it.
        SAILS.GeoNode entry0 = new SAILS.GeoNode(lon, lat);
        entry0.floornumber = current.sortIndex;
        entry0.floorname = current.directoryName;
        entry0.floorDesc = current.description;
        nodes.add(entry0);

        TransitNode transitNode = segEnd;

        // skip the node after the nearest point when the nearest point links directly to the one after it
        TransitNode afterNearEnd = transitNode.previous != null ? transitNode.previous.previous : null;
        if (transitNode.neighbors.contains(afterNearEnd))
            transitNode.previous = afterNearEnd;

        while (true)
        {
            SAILS.GeoNode entry = new SAILS.GeoNode(transitNode.getLongitude(), transitNode.getLatitude());
            entry.floornumber = transitNode.floor.sortIndex;
            entry.floorname = transitNode.floor.directoryName;
            entry.floorDesc = transitNode.floor.description;
            entry.BelongsRegion = transitNode.region;
            nodes.add(entry);
            if (transitNode.previous != null)
            {
                transitNode = transitNode.previous;
            }
            else
            {
                break;
            }
        }
        // The walk must end at segStart, the search source; any other end means no route, so null
        // is returned.
        if (transitNode != segStart)
            return null;

        // deal with the end of the path, remove redundant node
        List<SAILS.GeoNode> temp = new ArrayList<>(nodes);
        // Trims the tail: while the last node and the one before it both lie in currentRegion, the
        // last node is dropped. For P0 to P4 with P2, P3 and P4 inside, P4 and P3 go and the path
        // ends at P2, the first node inside the region.
        if (temp.size() >= 2)
        {
            for (int i = temp.size() - 1; i > 0; i--)
            {
                if (currentRegion.isInRegion(temp.get(i).longitude, temp.get(i).latitude) &&
                        currentRegion.isInRegion(temp.get(i - 1).longitude, temp.get(i - 1).latitude))
                {
                    nodes.remove(temp.get(i));
                }
                else
                {
                    break;
                }
            }
        }
        lastPath = nodes;
        hasPath = true;
        return nodes;
    }

    /**
     * Checks each same-floor edge once and keeps the one nearest (lon, lat): distance to the
     * perpendicular foot when that foot lies within the edge's bounding box, else to the nearer
     * endpoint. Returns a new node at that edge's foot, not added to routeNodes, or null when the
     * floor has no edges.
     */
    TransitNode findNearestNode(double lon, double lat, int floor)
    {
        HashMap<TransitNode, HashMap<TransitNode, TransitNode>> map = new HashMap<>();
        TransitNode nodeA = null, nodeB = null;
        double minDistance = Double.MAX_VALUE;
        double nearestLon, nearestLat;
        TransitNode possible = null;

        for(TransitNode transitNode : routeNodes)
        {
            if(transitNode.floor.sortIndex != floor)
                continue;

            for (TransitNode neighbor : transitNode.neighbors)
            {
                if (neighbor.floor.sortIndex != floor)
                    continue;

                // map records handled edges, keyed first by the far end, so the edge B to A is
                // skipped once A to B has been handled.
                HashMap<TransitNode, TransitNode> inner = map.get(neighbor);
                if (inner == null)
                {
                    inner = new HashMap<>();
                    map.put(neighbor, inner);
                }
                if (inner.get(transitNode) != null)
                    continue;

                double ny1 = transitNode.getLatitude();
                double ny2 = neighbor.getLatitude();

                double nx1 = transitNode.getLongitude();
                double nx2 = neighbor.getLongitude();

                // projection of the point onto the line through the edge
                double intercept = -(ny2 - ny1) / (nx2 - nx1) * nx1 + ny1;
                double k = (ny2 - ny1) / (nx2 - nx1);
                double j = lon * (1.0 / k) + lat;

                // Foot of the perpendicular from (lon, lat). The edge line is y = k·x + intercept
                // and the perpendicular through the point is y = -x/k + j, so they cross at y =
                // (intercept + k²·j)/(k²+1). For the edge (0,0)-(2,2) and the point (2,0): k = 1,
                // intercept = 0, j = 2, so proY = 1.
                double proY = intercept / (k * k + 1.0) + k * k * j / (k * k + 1.0);
                // Horizontal edge: the foot shares the edge's latitude. Vertical edge: the foot
                // shares the point's latitude.
                if (ny2 == ny1)
                {
                    proY = ny1;
                }
                else if (nx1 == nx2)
                {
                    proY = lat;
                }

                // From y = -x/k + j, x = -(y - j)·k; continuing the example above, proX = -(1 -
                // 2)·1 = 1, so the foot is (1, 1), inside the edge.
                double proX = -(proY - j) * k;
                // Horizontal edge: the foot takes the point's longitude. Vertical edge: it takes
                // the edge's longitude.
                if (ny2 == ny1)
                {
                    proX = lon;
                }
                else if (nx1 == nx2)
                {
                    proX = nx1;
                }

                double distanceTo1 = SAILSLocationManager.vincentyDistance(lon, lat, nx1, ny1);
                double distanceTo2 = SAILSLocationManager.vincentyDistance(lon, lat, nx2, ny2);

                // Starts as the distance to the nearer endpoint; only the last branch below
                // replaces it with the distance to the foot.
                double curDistance = (distanceTo1 > distanceTo2 ? distanceTo2 : distanceTo1);

                // The empty branches are cases where the foot falls outside the edge's bounding
                // box on one side, so the endpoint distance stands.
                if ((proX > nx1 && proX > nx2))
                {

                }
                else if (proX < nx1 && proX < nx2)
                {

                }
                else if (proY < ny1 && proY < ny2)
                {

                }
                else if (proY > ny1 && proY > ny2)
                {

                }
                else
                {
                    //ONLY consider when proY&proX are IN this insideEdge,
                    // instead of its mirror line,(outside which distance has
                    // already been covered in the loop)
                    curDistance = SAILSLocationManager.vincentyDistance(lon, lat, proX, proY);
                }

                if (curDistance < minDistance)
                {
                    minDistance = curDistance;
                    nearestLon = proX;
                    nearestLat = proY;
                    possible = new TransitNode(new RouteNode(0, nearestLon, nearestLat), transitNode.floor);
                    // nodeA is the endpoint nearer the query point; a tie goes to transitNode.
                    if (distanceTo1 > distanceTo2) // the point is closer to the neighbor
                    {
                        nodeB = transitNode;
                        nodeA = neighbor;
                    }
                    else
                    {
                        nodeA = transitNode;
                        nodeB = neighbor;
                    }
                }

                HashMap<TransitNode, TransitNode> inner2 = map.get(transitNode);
                if (inner2 == null)
                {
                    inner2 = new HashMap<>();
                    map.put(transitNode, inner2);
                }
                inner2.put(neighbor, transitNode);
            }
        }

        if (possible == null)
            return null;
        // previous points to the nearer endpoint so path walks continue from there; both endpoints
        // become neighbors for the skip test in buildPathTracked.
        possible.previous = nodeA;
        possible.neighbors.add(nodeA);
        possible.neighbors.add(nodeB);
        return possible;
    }

    /**
     * Nearest vertex on the floor by plain node distance, ignoring edges; the first node wins a
     * tie, and null comes back when the floor has no vertices.
     */
    @Deprecated
    TransitNode findClosestNode(double lon, double lat, int floor)
    {
        TransitNode nearest = null;

        double closestDistance = Double.MAX_VALUE;
        for(TransitNode vertex : routeNodes)
        {
            if (vertex.floor.sortIndex != floor)
                continue;
            double distance = SAILSLocationManager.vincentyDistance(lon, lat, vertex.getLongitude(), vertex.getLatitude());
            if(distance < closestDistance)
            {
                closestDistance = distance;
                nearest = vertex;
            }
        }

        return nearest;
    }

    /**
     * Divides the Vincenty distance by the floor's mapScale: 30 with a scale of 2 gives 15. If no
     * floor has this number, scale stays 0 and the double division yields Infinity, or NaN for a
     * zero distance.
     */
    double distanceOnFloor(double lon1, double lat1, double lon2, double lat2, int floor)
    {
        double distance = SAILSLocationManager.vincentyDistance(lon1, lat1, lon2, lat2);
        double scale = 0;
        for (FloorMapData mapData: floors)
        {
            if (mapData.sortIndex == floor)
            {
                scale = mapData.mapScale;
                break;
            }
        }
        return distance / scale;
    }

    /**
     * Sums scaled distances over consecutive pairs whose floor numbers match, skipping pairs that
     * change floor: floors 1, 1, 2, 2 count pairs 0-1 and 2-3. The break once index reaches size -
     * 1 keeps trace.get(index + 1) in range.
     */
    double sameFloorDistance(List<SAILS.GeoNode> trace)
    {
        double distance = 0;
        if (trace.size() < 2)
            return distance;
        int index = 0;
        for(SAILS.GeoNode geoNode: trace)
        {
            if (trace.get(index + 1).floornumber == geoNode.floornumber)
                distance += distanceOnFloor(geoNode.longitude, geoNode.latitude,
                        trace.get(index + 1).longitude, trace.get(index + 1).latitude, geoNode.floornumber);
            index++;
            if (index == trace.size() - 1)
                break;
        }
        return distance;
    }

    /**
     * Like sameFloorDistance but stops at the first floor change: floors 1, 1, 2, 2 count only the
     * pair 0-1.
     */
    double initialFloorDistance(List<SAILS.GeoNode> trace)
    {
        double distance = 0;
        if (trace.size() < 2)
            return distance;
        int index = 0;
        for(SAILS.GeoNode geoNode: trace)
        {
            if (trace.get(index + 1).floornumber == geoNode.floornumber)
                distance += distanceOnFloor(geoNode.longitude, geoNode.latitude,
                        trace.get(index + 1).longitude, trace.get(index + 1).latitude, geoNode.floornumber);
            else
                return distance;
            index++;
            if (index == trace.size() - 1)
                break;
        }
        return distance;
    }

    /**
     * The parser must sit on the beacon's start tag: lat and lon come from its attributes, then
     * each child tag element supplies a key in its first attribute and a value in its second,
     * matched ignoring case. Returns null unless the type's required ids are nonzero.
     */
    Beacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Geographical location longitude
        double lon = 0;

        // Geographic location latitude
        double lat = 0;

        String btleMac = null;
        String wifiMac = null;

        long btleId = 0;
        long wifiId = 0;

        // Type of the beacon ["BEACON_TYPE"]
        // 1:WIFI beacon, 2:BLE beacon, 3:BLE & WIFI beacon
        int beaconType = 0;

        String btleName = null;
        String wifiSsid = null;

        FloorMapData floorMapData = null;
        int btlePower = 0;
        int wifiPower = 0;

        //optional
        String ibeacon_prefix = null;
        String ibeacon_uuid = null;
        String ibeacon_major = null;
        String ibeacon_minor = null;
        int ibeacon_1mtxpower = 0;
        String push_link = null;
        String store_link = null;
        String push_name = null;

        for(int i = 0; i < parser.getAttributeCount(); i++)
        {
            if(parser.getAttributeName(i).equals("lat"))
            {
                lat = Double.parseDouble(parser.getAttributeValue(i));
            }
            else if(parser.getAttributeName(i).equals("lon"))
            {
                lon = Double.parseDouble(parser.getAttributeValue(i));
            }
        }
        Beacon result;
        int floorNumber;
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if(parser.getName().equals("tag"))
            {
                if(parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE"))
                {
                    beaconType = Integer.parseInt(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI"))
                {
                    wifiMac = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI"))
                {
                    wifiId = Long.parseLong(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID"))
                {
                    wifiSsid = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI"))
                {
                    wifiPower = Integer.parseInt(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE"))
                {
                    btleMac = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE"))
                {
                    btleId = Long.parseLong(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE"))
                {
                    btleName = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE"))
                {
                    btlePower = Integer.parseInt(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("STORE_LINK"))
                {
                    store_link = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK"))
                {
                    push_link = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME"))
                {
                    push_name = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX"))
                {
                    ibeacon_prefix = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID"))
                {
                    ibeacon_uuid = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR"))
                {
                    ibeacon_major = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR"))
                {
                    ibeacon_minor = parser.getAttributeValue(1);
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER"))
                {
                    ibeacon_1mtxpower = Integer.parseInt(parser.getAttributeValue(1));
                }
                else if(parser.getAttributeValue(0).equalsIgnoreCase("FLOOR"))
                {
                    // The floor is resolved against floors as loaded at this moment; with no floor
                    // of this number, floorMapData stays null.
                    floorNumber = Integer.parseInt(parser.getAttributeValue(1));
                    for(FloorMapData mapData: floors)
                    {
                        if(mapData.sortIndex == floorNumber)
                        {
                            floorMapData = mapData;
                            break;
                        }
                    }
                }
                // Moves to the tag element's end tag so the loop continues with the next sibling.
                parser.nextTag();
            }
            else
            {
                skipElement(parser);
            }
        }
        result = new Beacon();

        if(store_link != null) result.store_link = store_link;
        if(push_link != null) result.push_link = push_link;
        if(push_name != null) result.push_name = push_name;
        // identity is built only when IBEACON_PREFIX was given; the other iBeacon parts may still
        // be null or 0.
        if(ibeacon_prefix != null) result.identity = new BeaconIdentity(ibeacon_prefix,ibeacon_uuid,ibeacon_major,ibeacon_minor,ibeacon_1mtxpower);

        // Type 1 needs a nonzero WiFi id, type 2 a nonzero BLE id and type 3 both; any other mix,
        // including a missing BEACON_TYPE, yields null and drops the link fields set above.
        if (beaconType == 1 && wifiId != 0)//wifi beacon
        {
            result.longitude = lon;
            result.latitude = lat;
            result.floor = floorMapData;
            result.wifiMac = wifiMac;
            result.wifiId = wifiId;
            result.wifiSsid = wifiSsid;
            result.wifiPower = wifiPower;
            result.beaconType = beaconType;
        }
        else if (beaconType == 2 && btleId != 0)//bluetooth only
        {
            result.longitude = lon;
            result.latitude = lat;
            result.floor = floorMapData;
            result.mac = btleMac;
            result.id = btleId;
            result.name = btleName;
            result.btlePower = btlePower;
            result.beaconType = beaconType;
        }
        else if (beaconType == 3 && (btleId != 0 && wifiId != 0))
        {
            result.longitude = lon;
            result.latitude = lat;
            result.floor = floorMapData;
            result.wifiMac = wifiMac;
            result.wifiId = wifiId;
            result.wifiSsid = wifiSsid;
            result.wifiPower = wifiPower;
            result.mac = btleMac;
            result.id = btleId;
            result.name = btleName;
            result.btlePower = btlePower;
            result.beaconType = beaconType;
        }
        else
        {
            result = null;

        }

        return result;
    }

    /**
     * Requires a start tag, else IllegalStateException, and leaves the parser on its matching end
     * tag. For <a><b/></a> depth runs 1, 2 at b's start, 1 at b's end, 0 at a's end.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;


        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
        return;
    }

    /**
     * Empties only the floor list; labels, route nodes, transfer regions and regionsByName keep
     * their contents.
     */
    void clearFloors()
    {
        floors.clear();
    }

    /**
     * index is matched against sortIndex, a floor number rather than a list position, and every
     * floor with that number is removed; removal goes through the iterator so the loop can keep
     * iterating.
     */
    void removeFloor(int index)
    {
        Iterator<FloorMapData> iterator = floors.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().sortIndex == index)
                iterator.remove();
        }
    }

    void setSelectedFloor(FloorMapData floor)
    {
        pinnedFloor = floor;
        pinned = true;
    }

    FloorMapData getSelectedFloor()
    {
        return pinned ? pinnedFloor : null;
    }


    void clearSelectedFloor()
    {
        pinnedFloor = null;
        pinned = false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so callers need not declare checked
        // exceptions; the cast is erased at run time, so the original throwable is thrown
        // unchanged.
        throw (T) thrown;
    }
}
