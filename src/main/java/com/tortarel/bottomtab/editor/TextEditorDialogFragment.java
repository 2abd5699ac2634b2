/*
 * Full-screen dialog for entering text and choosing its color. newInstance stores the initial text
 * and color in the arguments and shows the dialog. onViewCreated fills the edit field, applies the
 * color and picks a light background for black text or a dark one for any other color. It then
 * forces the keyboard open and moves the cursor to the end after a short delay. A swatch tap
 * recolors the text and reports the color; the done button hides the keyboard, closes the dialog
 * and reports the text with the current color.
 */
package com.tortarel.bottomtab.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.StringUtils;

public class TextEditorDialogFragment extends DialogFragment {
    /**
     * Tag under which the fragment manager registers the shown dialog.
     */
    private static final String TAG = "b";
    private TextEditorListener listener;
    private InputMethodManager inputMethodManager;
    private TextView doneButton;
    private EditText editText;
    private ViewGroup rootLayout;
    /**
     * Current text color; it starts as white, is replaced by the argument and then by each pick,
     * and is the color sent with onTextDone.
     */
    private int textColor = Color.WHITE;

    public static TextEditorDialogFragment newInstance(final AppCompatActivity activity, @Nullable String inputText, @ColorInt int colorCode) {
        final Bundle args = new Bundle();
        args.putString("input_text", inputText);
        args.putInt("color_code", colorCode);
        final TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    public interface TextEditorListener {
        void onTextDone(final String inputText, @ColorInt int colorCode);

        void onColorChanged(final int colorCode);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ph_ed_text_editor_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // By onStart the dialog window exists. The window fills the screen both ways, and its
            // transparent background lets rootLayout's color show through.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = view.findViewById(R.id.rootLayout);
        editText = view.findViewById(R.id.dialog_add_text_edit);
        doneButton = view.findViewById(R.id.add_text_done_tv);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getArguments() != null) {
            final String inputText = getArguments().getString("input_text");
            editText.setText(inputText);
            // For example, color_code Color.BLACK selects the light background. A missing key
            // gives white, which selects the dark one.
            textColor = getArguments().getInt("color_code", TextSetting.TextColor.getDefaultValue());
            @ColorInt int backgroundColor;
            if (textColor == Color.BLACK) {
                backgroundColor = ContextCompat.getColor(getContext(), R.color.text_editor_light_background);
            } else {
                backgroundColor = ContextCompat.getColor(getContext(), R.color.text_editor_drak_background);
            }
            rootLayout.setBackgroundColor(backgroundColor);
        }
        final RecyclerView addTextColorPickerRecyclerView = view.findViewById(R.id.add_text_color_picker_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL,
                false);
        addTextColorPickerRecyclerView.setLayoutManager(layoutManager);
        addTextColorPickerRecyclerView.setHasFixedSize(true);
        final ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());
        colorPickerAdapter.setOnColorSelectedListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(final int colorCode) {
                //Update text color
                textColor = colorCode;
                editText.setTextColor(colorCode);
                // The background swap sits inside the listener check, so without a listener the
                // text is recolored but the background stays as it was.
                if (listener != null) {
                    listener.onColorChanged(textColor);
                    @ColorInt int backgroundColor;
                    if (textColor == Color.BLACK) {
                        backgroundColor = ContextCompat.getColor(getContext(), R.color.text_editor_light_background);
                    } else {
                        backgroundColor = ContextCompat.getColor(getContext(), R.color.text_editor_drak_background);
                    }
                    rootLayout.setBackgroundColor(backgroundColor);
                }

            }
        });
        // Set before setAdapter, so the first bind already borders the starting color.
        colorPickerAdapter.setSelectedColor(textColor);
        addTextColorPickerRecyclerView.setAdapter(colorPickerAdapter);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
                final String inputText = editText.getText().toString();
                // When StringUtils.isNotEmpty rejects the text, the dialog is still dismissed but
                // onTextDone is not called.
                if(!StringUtils.isNotEmpty(inputText)){
                    return;
                }
                if (listener != null) {
                    listener.onTextDone(inputText, textColor);
                }
            }
        });
        editText.setTextColor(textColor);
        //show keyboard
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // This runs 200 ms later, when the fragment may already be removed, so moveCursorToEnd
        // checks that before touching the view.
        editText.postDelayed(()-> moveCursorToEnd(), 200);

    }

    /**
     * For example, text "abc" gives the selection (3, 3), which puts the cursor after "c". Empty
     * text only takes focus.
     */
    private void moveCursorToEnd(){
        if(!isAdded()||isDetached()){
            return;
        }
        editText.requestFocus();
        final CharSequence text = editText.getText();
        if (text != null) {
            int len = text.length();
            if (len > 0) {
                editText.setSelection(len, len); //set cursor at end of text
            }
        }
    }

    public void setListener(final TextEditorListener listener) {
        this.listener = listener;
    }

    /**
     * Default text color, used when the arguments lack "color_code".
     */
    public enum TextSetting {
        TextColor(Color.WHITE);

        private int defaultValue;

        TextSetting(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }
}
