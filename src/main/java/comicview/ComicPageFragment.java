package comicview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

import app.comic.zip.FolderPageSource;
import app.comic.zip.PageSource;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.viewer.comic.ViewTouchGifImage;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

/**
 * One page of the comic viewer: the picture of one entry of the book, read from the viewer's page
 * source off the UI thread at screen size. A GIF page of a folder plays.
 */
public class ComicPageFragment extends Fragment {
    public String entryName;
    private int position;
    private DisplayImageOptions options;
    private ViewTouchGifImage imageView;
    private ProgressBar progress;

    public static ComicPageFragment newInstance(ComicViewerContainer container, String entryName, int position,
                                                DisplayImageOptions options) {
        ComicPageFragment page = new ComicPageFragment();
        page.entryName = entryName;
        page.position = position;
        page.options = options;
        Bundle args = new Bundle();
        args.putString("entry_name", entryName);
        args.putInt("position", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            entryName = getArguments().getString("entry_name");
            position = getArguments().getInt("position");
        }
        if (options == null) {
            options = new DisplayImageOptions.Builder().considerExifParams(true).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout layout = new FrameLayout(context);
        imageView = new ViewTouchGifImage(context);
        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!(getActivity() instanceof ComicViewerContainer)) {
            return;
        }
        final PageSource source = ((ComicViewerContainer) getActivity()).getPageSource();
        if (source == null || entryName == null) {
            return;
        }
        if (source instanceof FolderPageSource && entryName.toLowerCase().endsWith(".gif")) {
            imageView.setMovie(new File(entryName));
            progress.setVisibility(View.GONE);
            return;
        }
        final Context appContext = view.getContext().getApplicationContext();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final ImageSize size = new ImageSize(dm.widthPixels, dm.heightPixels);
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = source.loadBitmap(appContext, entryName, options, size);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
                final Bitmap result = bitmap;
                final ViewTouchGifImage target = imageView;
                if (target != null) {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView == null) {
                                return;
                            }
                            progress.setVisibility(View.GONE);
                            if (result != null) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    });
                }
            }
        });
    }

    public ViewTouchImage getTouchImage() {
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView = null;
        }
    }
}
