package imagelistener;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while a RecyclerView is dragged or flung, as the loader's own
 * PauseOnScrollListener does for list views, and resumes it when the scroll settles.
 */
public class ImageScrollListener extends RecyclerView.OnScrollListener {

	private final ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;

	public ImageScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (newState == RecyclerView.SCROLL_STATE_DRAGGING && pauseOnScroll
				|| newState == RecyclerView.SCROLL_STATE_SETTLING && pauseOnFling) {
			imageLoader.pause();
		} else {
			imageLoader.resume();
		}
	}
}
