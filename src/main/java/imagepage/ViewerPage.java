package imagepage;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.bitmapcache.ViewerSettings;
import app.otg.SafFile;
import gifimage.GifDrawable;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

/**
 * One page of the image viewer: the picture of one file, decoded by a worker the viewer lends
 * (ViewerContainer), turned by the page's angle and zoomed by touch.
 */
public class ViewerPage extends Fragment {
    public ViewTouchImage imageView;
    public String filePath;
    int fileType;
    boolean microscopeMode;
    SafFile safFile;
    private int position;
    private int angle;
    private String transitionName;
    private ProgressBar progress;

    public static ViewerPage newInstance(ViewerContainer container, int fileType, String path, int position,
                                         int savedAngle, String transitionName, boolean microscopeMode) {
        ViewerPage page = new ViewerPage();
        Bundle args = new Bundle();
        args.putInt("file_type", fileType);
        args.putString("file_path", path);
        args.putInt("position", position);
        args.putInt("angle", savedAngle);
        args.putString("transition_name", transitionName);
        args.putBoolean("microscope", microscopeMode);
        page.setArguments(args);
        return page;
    }

    public static ViewerPage newInstanceForSaf(ViewerContainer container, SafFile file, int position,
                                               int savedAngle, String transitionName) {
        ViewerPage page = newInstance(container, 0, file.getAbsolutePath(), position, savedAngle, transitionName, false);
        page.safFile = file;
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fileType = args.getInt("file_type");
            filePath = args.getString("file_path");
            position = args.getInt("position");
            angle = args.getInt("angle", -1);
            transitionName = args.getString("transition_name");
            microscopeMode = args.getBoolean("microscope");
        }
        if (savedInstanceState != null) {
            angle = savedInstanceState.getInt("angle", angle);
        }
        // A page never turned by the user takes the viewer's rotation setting.
        if (angle < 0) {
            angle = ViewerSettings.getInstance().screenRotation;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        imageView = new ViewTouchImage(inflater.getContext());
        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(inflater.getContext());
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (!TextUtils.isEmpty(transitionName)) {
            ViewCompat.setTransitionName(imageView, transitionName);
        }
        imageView.setZoomListener(new ViewTouchImage.ZoomListener() {
            @Override
            public void onZoomChanged(float scale, int imageWidth) {
                ViewerContainer container = getContainer();
                if (container != null) {
                    container.showZoomLabel(scale, imageWidth);
                }
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewerContainer container = getContainer();
        if (container != null && container.getDecodeWorker() != null) {
            container.getDecodeWorker().enqueue(this);
        }
    }

    private ViewerContainer getContainer() {
        return getActivity() instanceof ViewerContainer ? (ViewerContainer) getActivity() : null;
    }

    boolean isDetachedPage() {
        return imageView == null || !isAdded();
    }

    void onDecoded(Bitmap bitmap, boolean gif) {
        if (isDetachedPage()) {
            return;
        }
        progress.setVisibility(View.GONE);
        if (bitmap != null) {
            imageView.setImageDrawable(gif ? new GifDrawable(getResources(), bitmap) : new BitmapDrawable(getResources(), bitmap));
            imageView.setAngle(angle);
        }
        ViewerContainer container = getContainer();
        if (container != null) {
            container.onTransitionReady(position);
        }
    }

    public ViewTouchImage getTouchImage() {
        return imageView;
    }

    /**
     * The rotate button: the page turns a quarter clockwise and returns its new angle, which the
     * viewer keeps for the file so the page comes back turned.
     */
    public int saveState() {
        angle = (angle + 90) % 360;
        if (imageView != null) {
            imageView.setAngle(angle);
        }
        return angle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("angle", angle);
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
