/*
 * Shows the rotate and crop tool tiles and forwards each tap to a RotateCropListener. onCreateView
 * inflates the layout, finds both tiles and attaches handlers that call onRotateLeftClick or
 * onCropClick.
 */
package editor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.filelist.BaseFragment;
import app.listen.LifecycleListener;

import org.dalvero.zipperplus.R;

public class RotateCropFragment extends BaseFragment implements LifecycleListener {

    /**
     * Supplied through setListener; the handlers call it directly, so it must be set before the
     * view can be tapped.
     */
    private RotateCropListener listener;

    private ViewGroup rotateLeftView;
    private ViewGroup cropView;

    public interface RotateCropListener {
        void onCropClick();
        void onRotateLeftClick();
    }

    /**
     * LifecycleListener hooks with empty bodies, so showing or hiding the panel does no work.
     */
    public void onShow() {
    }

    public void onHide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ph_ed_fragment_rotate_crop, null);

        rotateLeftView = view.findViewById(R.id.imgRotateLeft);
        cropView = view.findViewById(R.id.imgCrop);

        rotateLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRotateLeftClick();
            }
        });

        cropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCropClick();
            }
        });

        return view;
    }

    public void setListener(RotateCropListener listener) {
        this.listener = listener;
    }
}
