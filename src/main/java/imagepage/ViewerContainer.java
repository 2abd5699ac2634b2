package imagepage;

/**
 * The image viewer as its pages see it: it lends them a decode worker and shows what they report.
 */
public interface ViewerContainer {

    DecodeWorker getDecodeWorker();

    void showZoomLabel(float scale, int imageWidth);

    void onTransitionReady(int position);
}
