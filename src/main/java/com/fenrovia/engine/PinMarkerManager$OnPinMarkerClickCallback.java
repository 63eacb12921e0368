package com.fenrovia.engine;

/**
 * Receives the region-marker pair of the pin that was clicked.
 */
public interface PinMarkerManager$OnPinMarkerClickCallback {
	void OnClick(MarkerManager$LocationRegionMarker regionMarker);
}
