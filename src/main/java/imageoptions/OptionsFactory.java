package imageoptions;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options for the thumbnails of video and audio files. They are kept in the memory cache
 * only: the disk cache would hold a copy of the whole media file, not of its thumbnail.
 */
public class OptionsFactory {

	public static DisplayImageOptions createVideoOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).build();
	}

	public static DisplayImageOptions createAudioOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).build();
	}
}
