/*
 * Shows the editor's main tool bar and turns taps on its pencil, eraser, emoji and text tiles into
 * calls on an EditorListener. The host supplies that listener through setListener. onCreateView
 * inflates the layout, looks up the four tiles and gives each one a click handler that forwards to
 * the matching listener method.
 */
package editor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.filelist.BaseFragment;
import app.listen.LifecycleListener;

import org.dalvero.zipperplus.R;

public class EditorMainFragment extends BaseFragment implements LifecycleListener {

    /**
     * Set by the host; each click handler calls it directly, so it must be non-null before the
     * first tap.
     */
    private EditorListener listener;

    private ViewGroup pencilView;
    private ViewGroup eraserView;
    private ViewGroup emojiView;
    private ViewGroup textView;

    /**
     * One callback per tool tile, each fired by that tile's click handler.
     */
    public interface EditorListener {
        void onTextClick();
        void onEraserClick();
        void onEmojiClick();
        void onPencilClick();
    }

    public EditorMainFragment() {
        // Required empty public constructor
    }

    public void onShow() {
    }

    public void onHide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ph_ed_fragment_editor_main, null);

        // These fields are filled only in onCreateView and stay null before it.
        pencilView = view.findViewById(R.id.imgPencil);
        eraserView = view.findViewById(R.id.btnEraser);
        emojiView = view.findViewById(R.id.imgEmoji);
        textView = view.findViewById(R.id.imgText);

        emojiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEmojiClick();
            }
        });

        pencilView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPencilClick();
            }
        });

        eraserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEraserClick();
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTextClick();
            }
        });

        return view;
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }
}
