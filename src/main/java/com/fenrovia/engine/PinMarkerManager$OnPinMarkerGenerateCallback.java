package com.fenrovia.engine;

/**
 * Called at most once per arming, after the new pin has been added and shown.
 */
public interface PinMarkerManager$OnPinMarkerGenerateCallback {
	void OnGenerate(MarkerManager$LocationRegionMarker regionMarker);
}
