/*
 * Shows a bottom sheet holding a five-column grid of emoji strings from PhotoEditor, and reports
 * the tapped emoji to an optional listener. setupDialog inflates the layout and hooks a callback
 * into the sheet's BottomSheetBehavior, so that dragging the sheet hidden dismisses the fragment.
 * It then fills the grid with an EmojiAdapter. Each row's click handler passes the emoji at its
 * layout position to the listener, if one is set, and then dismisses the sheet.
 */
package app.emoji;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.util.ArrayList;

import org.dalvero.zipperplus.R;

public class EmojiStickerDialog extends SafeBottomSheetDialogFragment {

    private EmojiSelectListener listener;
    /**
     * Ties the sheet's hidden state to dismissing the fragment; slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    public void setListener(EmojiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.ph_ed_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);
        // The inflated view's parent is the sheet container the dialog supplies, and that
        // container's CoordinatorLayout params carry the behavior; the cast assumes this parent
        // layout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The callback is attached only when the behavior is a BottomSheetBehavior; with any other
        // behavior, hiding the sheet does not dismiss the fragment through this path.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        RecyclerView emojiRecyclerView = (RecyclerView) contentView.findViewById(org.dalvero.zipperplus.R.id.rvEmoji);
        // Five columns per row; creating the adapter here is what reads the emoji list from the
        // activity.
        emojiRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        emojiRecyclerView.setAdapter(new EmojiAdapter());
    }

    public interface EmojiSelectListener {
        void onEmojiSelected(String emojiPath);
    }

    public class EmojiAdapter extends RecyclerView.Adapter {

        /**
         * Loaded once, when the adapter is built; its elements are cast to strings both for
         * display and for the listener.
         */
        ArrayList emojis = PhotoEditor.getEmojis(getActivity());

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ph_ed_row_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindEmoji((EmojiViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }

        public void bindEmoji(EmojiViewHolder holder, int position) {

            holder.emojiTv.setText((CharSequence) emojis.get(position));
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {

            TextView emojiTv;

            EmojiViewHolder(View itemView) {
                super(itemView);
                emojiTv = itemView.findViewById(org.dalvero.zipperplus.R.id.txtEmoji);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // getLayoutPosition is read at click time, so a recycled holder
                            // reports the emoji it currently shows rather than the one it was
                            // first bound with.
                            listener.onEmojiSelected((String) emojis.get(getLayoutPosition()));
                        }
                        // Dismisses even when no listener is set, so every tap closes the sheet.
                        dismiss();
                    }
                });
            }
        }
    }
}
