/*
 * Static helpers for spherical Web Mercator. x grows linearly with longitude and y follows the
 * Mercator log formula, both scaled by the world size 256 * 2^zoom. Pixel (0,0) is the top-left
 * corner, at longitude -180 and the northern edge.
 */
package com.fenrovia.engine.core.util;

/**
 * Web-Mercator conversions between degrees and pixels for 256-pixel tiles at a fractional zoom
 * level. The pixel/degree conversions are inverses of each other.
 */
public final class MercatorProjection {
    private static final int TILE_SIZE = 256;
    /**
     * Equatorial circumference in meters, used only for the ground resolution.
     */
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    private MercatorProjection() {
    }

    /**
     * Width and height of the whole world map in pixels: 256 * 2^zoom.
     */
    public static long getMapSize(float zoomLevel) {
        // Truncated to a whole number. For example, zoom 2 gives 1024 and zoom 2.5 gives 1448.
        return (long) (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    /**
     * Meters per pixel at the given latitude and zoom level.
     */
    public static double calculateGroundResolution(double latitude, float zoomLevel) {
        // For example, at the equator and zoom 0 this is about 156543 meters per pixel, and at
        // latitude 60 it is half that.
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    public static double longitudeToPixelX(double longitude, float zoomLevel) {
        return (longitude + 180) / 360 * (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    public static double latitudeToPixelY(double latitude, float zoomLevel) {
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        // For example, latitude 0 gives y = 0.5, the vertical middle, which is 128 pixels at zoom
        // 0.
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        return y * (TILE_SIZE * Math.pow(2, zoomLevel));
    }

    public static double pixelXToLongitude(double pixelX, float zoomLevel) {
        return 360 * (pixelX / (TILE_SIZE * Math.pow(2, zoomLevel)) - 0.5);
    }

    public static double pixelYToLatitude(double pixelY, float zoomLevel) {
        double y = 0.5 - pixelY / (TILE_SIZE * Math.pow(2, zoomLevel));
        // Reverses latitudeToPixelY. For example, pixel 128 at zoom 0 gives y = 0, atan(1) = π/4,
        // and latitude 90 - 90 = 0.
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
