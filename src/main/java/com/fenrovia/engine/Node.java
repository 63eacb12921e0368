/*
 * Holds an id with its coordinates. compareTo uses only the id, so a sort or binary search finds a
 * node by id, and nodes with equal ids compare as equal.
 */
package com.fenrovia.engine;

/**
 * A node of an OSM map file, ordered by id so MapView can find the nodes of a way.
 */
class Node implements Comparable<Node> {
    final int id;
    final double longitude;
    final double latitude;

    /**
     * Takes longitude before latitude, the reverse of GeoPoint's constructor.
     */
    Node(int id, double longitude, double latitude) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public int compareTo(Node other) {
        return Integer.compare(id, other.id);
    }
}
