/*
 * Callbacks for pan and zoom updates carrying SensorData, and for changes in loading and playing
 * state.
 */
package app.listener;

public interface PanZoomListener {
    void onPanZoom(SensorData data, float dzPercent, float panV, float zoomV);

    void onLoadingChanged(boolean loading);

    void onPlayingChanged(boolean playing);
}
