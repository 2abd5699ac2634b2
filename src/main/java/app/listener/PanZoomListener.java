package app.listener;

/**
 * Callback for pan/zoom gestures plus loading and playback state changes.
 */
public interface PanZoomListener {
    void onPanZoom(ResolverListAdapter adapter, float scale, float focusX, float focusY);

    void onLoadingChanged(boolean loading);

    void onPlayingChanged(boolean playing);
}
