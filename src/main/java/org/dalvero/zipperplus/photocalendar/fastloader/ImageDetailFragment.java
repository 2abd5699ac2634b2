/*
 * Shows one image per page in a TouchImageView, with a rotate button and a zoom label whose
 * visibility the host controls. newInstance keeps the callback only in a WeakReference and puts
 * the image path, page position and angle in the arguments. onCreate reads those arguments,
 * onCreateView lets saved state override them and builds the views, and onActivityCreated queues a
 * LoadRequest on the callback's nextLoader. Rotating reports the new angle and position back to
 * the callback. onDestroy cancels the request and detaches the drawable.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.ui.ArgsClearingFragment;
import org.dalvero.zipperplus.R;

public class ImageDetailFragment extends ArgsClearingFragment implements View.OnClickListener {
    private String imageData;
    private TouchImageView imageView;
    private ViewGroup controlLayout;
    private ImageView rotateButton;
    private int position = 0;
    /**
     * Set only in newInstance, so a fragment made any other way has a null reference and never
     * queues a load; being weak, it does not keep the callback alive.
     */
    private WeakReference listenerRef;
    /**
     * -1 stands for an unknown angle and is also the default when the argument is missing.
     */
    private int angle = -1;
    private TextView zoomLabel;
    private LoadRequest loadRequest;

    public static ImageDetailFragment newInstance(ViewerCallback imageDetailListener, String imageUrl, int position, int angle) {
        final ImageDetailFragment fragmentFirst = new ImageDetailFragment();
        fragmentFirst.listenerRef = new WeakReference(imageDetailListener);

        // Supply image data, position and angle as arguments.
        final Bundle args = new Bundle();
        args.putString("extra_image_data", imageUrl);
        args.putInt("extra_position", position);
        args.putInt("extra_image_angle", angle);
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listenerRef == null || listenerRef.get() == null) {
            return;
        }
        // Kept in a field so onDestroy can mark it cancelled while it is still queued or loading.
        loadRequest = new LoadRequest(imageView, imageData, angle);
        if (listenerRef.get() == null || ((ViewerCallback) listenerRef.get()).nextLoader() == null) {
            return;
        }
        ((ViewerCallback) listenerRef.get()).nextLoader().enqueue(loadRequest);
    }

    @Override
    public void onClick(View v) {
        if (rotateButton == v) {
            if (listenerRef == null || listenerRef.get() == null) {
                return;
            }
            // Starts from the view's current angle, not the field, and wraps at a full turn: 270
            // gives (270 + 90) % 360 = 0.
            angle = (imageView.getAngle() + 90) % 360;
            imageView.setAngle(angle);
            ((ViewerCallback) listenerRef.get()).onRotationChanged(angle, position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageData = getArguments().getString("extra_image_data");
            position = getArguments().getInt("extra_position");
            angle = getArguments().getInt("extra_image_angle", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved values take priority; each default is the value already read from the
            // arguments, so a missing key changes nothing.
            imageData = savedInstanceState.getString("image_url", imageData);
            position = savedInstanceState.getInt("position", position);
            angle = savedInstanceState.getInt("angle", angle);
        }

        final View v = inflater.inflate(R.layout.show_album_detailpage_fast_fragment, container, false);
        imageView = (TouchImageView) v.findViewById(R.id.imageView);
        controlLayout = (ViewGroup) v.findViewById(R.id.controlLayout);
        rotateButton = (ImageView) v.findViewById(R.id.rotateIv);
        zoomLabel = (TextView) v.findViewById(R.id.zoomValueTv);
        rotateButton.setOnClickListener(this);
        imageView.setPosition(position);
        imageView.setAllowParentTouchIntercept(true);
        // The controls start hidden until the host calls setControlsVisible(true).
        controlLayout.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            if (loadRequest != null) {
                // The loader checks this flag before decoding, after decoding and again on the UI
                // thread, so the bitmap is never set on this destroyed view.
                loadRequest.cancelled = true;
            }
            if (imageView.getDrawable() != null) {
                // Clears the drawable's callback so it no longer refers to this view after
                // destruction.
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys differ from the argument keys; only onCreateView reads them back.
        outState.putString("image_url", imageData);
        outState.putInt("position", position);
        outState.putInt("angle", angle);
    }

    /**
     * zoomLabel exists only after onCreateView, so calling this earlier throws a
     * NullPointerException.
     */
    public void setZoomText(String zoomText) {
        zoomLabel.setText(zoomText);
    }

    /**
     * Visibility is changed only when it differs from the requested state, and hiding uses
     * INVISIBLE so the layout keeps its space.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            if (controlLayout.getVisibility() != View.VISIBLE) {
                controlLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (controlLayout.getVisibility() != View.INVISIBLE) {
                controlLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

}
