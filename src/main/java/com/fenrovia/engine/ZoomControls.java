/*
 * Wraps an android.widget.ZoomControls that is added as a child of the MapView. Its buttons call
 * mapView.zoomIn and zoomOut, and onZoomLevelChange enables or disables them against the stored
 * limits. Changing a limit rechecks the buttons at the current zoom. MapView drives measuring and
 * layout through measureControls, getControlsWidth, getControlsHeight and layoutControls.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The zoom limits of a MapView (0 to 22 unless set) and its on-screen zoom buttons. The buttons
 * sit at the bottom right, are hidden until setShowZoomControls(true), and are disabled at the
 * limits.
 */
public class ZoomControls {
    private final MapView mapView;
    private final android.widget.ZoomControls buttons;
    private float zoomLevelMin = 0.0F;
    private float zoomLevelMax = 22.0F;

    ZoomControls(Context context, final MapView mapView) {
        this.mapView = mapView;
        this.buttons = new android.widget.ZoomControls(context);
        // Uses GONE rather than INVISIBLE, so hidden buttons take no space and the size getters
        // report 0.
        this.buttons.setVisibility(View.GONE);
        this.buttons.setOnZoomInClickListener(v -> mapView.zoomIn());
        this.buttons.setOnZoomOutClickListener(v -> mapView.zoomOut());
        mapView.addView(this.buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setShowZoomControls(boolean show) {
        buttons.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public float getZoomLevelMin() {
        return zoomLevelMin;
    }

    public float getZoomLevelMax() {
        return zoomLevelMax;
    }

    public void setZoomLevelMin(float zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
        // Setting a limit does not move the map into the new range. It only updates the buttons.
        onZoomLevelChange(mapView.getMapViewPosition().getZoomLevel());
    }

    public void setMaxZoomLevel(float zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
        onZoomLevelChange(mapView.getMapViewPosition().getZoomLevel());
    }

    /**
     * Enables each button only while its direction can still zoom. Off the UI thread the change
     * is posted to it.
     */
    void onZoomLevelChange(final float zoomLevel) {
        Runnable update = () -> {
            // The comparisons are strict. For example, with a maximum of 22, zoom 22 disables
            // zoom-in but 21.5 leaves it enabled.
            buttons.setIsZoomInEnabled(zoomLevel < zoomLevelMax);
            buttons.setIsZoomOutEnabled(zoomLevel > zoomLevelMin);
        };
        // mapView.post queues the update for the UI thread. The update then reads the limits as
        // they are at that time but uses the zoom captured now.
        if (AndroidUtils.currentThreadIsUiThread())
            update.run();
        else
            mapView.post(update);
    }

    void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
        buttons.measure(widthMeasureSpec, heightMeasureSpec);
    }

    int getControlsWidth() {
        // A hidden control reports 0 so that MapView leaves no room for it.
        return buttons.getVisibility() == View.GONE ? 0 : buttons.getMeasuredWidth();
    }

    int getControlsHeight() {
        return buttons.getVisibility() == View.GONE ? 0 : buttons.getMeasuredHeight();
    }

    void layoutControls(boolean changed, int left, int top, int right, int bottom) {
        int width = buttons.getMeasuredWidth();
        int height = buttons.getMeasuredHeight();
        // Coordinates are relative to the MapView, so right-left and bottom-top are its width and
        // height. For example, a 1080x1920 view with 200x100 buttons places them at
        // (880,1820)-(1080,1920).
        buttons.layout(right - left - width, bottom - top - height, right - left, bottom - top);
    }
}
