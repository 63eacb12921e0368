/*
 * Holds one drawable region: its tag fields, its points and the centre derived from them, an
 * optional icon and a PaintStyle. setPoints replaces the point list and recomputes the centre, so
 * the centre is current only while the points are set through it. compareTo sorts by priority,
 * then by a creation counter shared by all regions.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A region of a vector floor map as MapView draws it: a way or a feature with its tags, points,
 * icon and render style. Regions order by priority (the "stack" tag), then by creation, so
 * regions with a higher stack are drawn on top and equal stacks keep the file order. Two regions
 * compare equal only when they are the same region.
 */
public class Region implements Comparable<Region> {
    /**
     * Shared by every Region. AtomicLong gives each new region a distinct, increasing order even
     * when regions are created on several threads.
     */
    private static final AtomicLong created = new AtomicLong();

    public String name;
    public String chinese_t;
    public String chinese_s;
    public String english;
    public String japanese;
    public String type;
    public String subtype;
    public String url;
    public String uuid;
    public int priority;
    public int self;
    public byte level;
    /** Whether the label is shown. */
    public boolean showLabel = true;
    /** Whether the geometry is shown. */
    public boolean showRegion = true;
    public boolean clickable;
    public boolean trilateration;
    /** Whether the icon is centred on the region centre (otherwise it stands on it). */
    public boolean iconCenter;
    public double errorDistance;
    public final List<Integer> indices = new ArrayList<Integer>();
    public Drawable icon;

    /**
     * Taken at construction, so ties follow creation order, not the order in which regions are
     * added to a list.
     */
    private final long order = created.getAndIncrement();
    private PaintStyle style;
    /**
     * Starts empty, so isClosed is false and the centre is 0,0 until setPoints is called.
     */
    private List<GeoPoint> points = new ArrayList<GeoPoint>();
    private double centerLatitude;
    private double centerLongitude;

    public void setStyle(PaintStyle style) {
        this.style = style;
    }

    public PaintStyle getStyle() {
        return style;
    }

    /**
     * Also sets the centre, the mean of the points without a repeated closing point.
     */
    public void setPoints(List<GeoPoint> points) {
        // The list is stored, not copied, so later changes to it alter the points but not the
        // centre.
        this.points = points;
        // For example, a square given as five points, with the first repeated at the end, averages
        // only its four corners. Counting the repeat would pull the centre toward that corner.
        int count = isClosed() ? points.size() - 1 : points.size();
        double latitude = 0;
        double longitude = 0;
        for (int i = 0; i < count; i++) {
            latitude += points.get(i).latitude;
            longitude += points.get(i).longitude;
        }
        // An empty list gives a centre of 0,0 instead of the NaN that dividing by zero would
        // produce.
        centerLatitude = count == 0 ? 0 : latitude / count;
        centerLongitude = count == 0 ? 0 : longitude / count;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * A region is closed when it has at least three points and its last point is its first.
     */
    public boolean isClosed() {
        if (points.size() < 3)
            return false;
        GeoPoint first = points.get(0);
        GeoPoint last = points.get(points.size() - 1);
        // Uses exact double equality, so a closing point that differs by rounding leaves the
        // region open.
        return first.latitude == last.latitude && first.longitude == last.longitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    @Override
    public int compareTo(Region other) {
        if (priority != other.priority)
            return priority < other.priority ? -1 : 1;
        return Long.compare(order, other.order);
    }

    /**
     * A render rule of render.xml, found by its key (the "name" attribute). minZoomLevel is the
     * zoom from which geometry and icons show, maxZoomLevel the zoom from which labels show.
     */
    public static class PaintStyle implements Comparable<PaintStyle> {
        public String key;
        public byte minZoomLevel;
        public byte maxZoomLevel;
        public Paint strokePaint;
        public Paint fillPaint;
        public Paint labelPaint;
        public Paint highlightPaint;

        @Override
        public int compareTo(PaintStyle other) {
            // Orders styles by key so they can be sorted and searched by name.
            return key.compareTo(other.key);
        }
    }
}
