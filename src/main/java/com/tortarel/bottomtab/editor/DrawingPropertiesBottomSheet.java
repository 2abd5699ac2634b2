/*
 * Bottom sheet for brush settings: the opacity and size seek bars report each change straight to a
 * Listener, and a row of ColorPickerAdapter swatches reports color picks. newInstance packs size,
 * color and opacity into the arguments and shows the sheet right away. onViewCreated reads the
 * arguments back, using the BrushSetting default for any missing key. The Listener is set with
 * setListener on the fragment newInstance returns; until it is set, seek bar moves and color taps
 * reach no one.
 */
package com.tortarel.bottomtab.editor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.emoji.SafeBottomSheetDialogFragment;

public class DrawingPropertiesBottomSheet extends SafeBottomSheetDialogFragment implements
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "DrawingPropertiesBottomSheet";
    private Listener listener;
    private int selectedColor = Color.WHITE;

    /**
     * The returned fragment is already being shown. Its callbacks read the listener field only
     * when events arrive, so calling setListener on it after this method returns still takes
     * effect.
     */
    public static DrawingPropertiesBottomSheet newInstance(final AppCompatActivity activity, int size, int color, int opacity) {
        final Bundle args = new Bundle();
        args.putInt("brush_size", size);
        args.putInt("color_code", color);
        args.putInt("opacity", opacity);

        final DrawingPropertiesBottomSheet fragment = new DrawingPropertiesBottomSheet();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(org.dalvero.zipperplus.R.layout.ph_ed_drawing_properties_dialog, container, false);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // One handler serves both bars, so the view id chooses the callback. The value passed on
        // is the raw progress within the range each SeekBar has in the layout.
        switch (seekBar.getId()) {
            case org.dalvero.zipperplus.R.id.sbOpacity -> {
                if (listener != null) {
                    listener.onOpacityChanged(progress);
                }
            }
            case org.dalvero.zipperplus.R.id.sbSize -> {
                if (listener != null) {
                    listener.onSizeChanged(progress);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView colorPickerRecyclerView = view.findViewById(org.dalvero.zipperplus.R.id.rvColors);
        final SeekBar opacitySeekBar = view.findViewById(org.dalvero.zipperplus.R.id.sbOpacity);
        final SeekBar brushSizeSeekBar = view.findViewById(org.dalvero.zipperplus.R.id.sbSize);
        // The listeners are attached before the setProgress calls below. Restoring the argument
        // values can therefore fire onProgressChanged with fromUser false and pass those values on
        // to the listener.
        opacitySeekBar.setOnSeekBarChangeListener(this);
        brushSizeSeekBar.setOnSeekBarChangeListener(this);

        colorPickerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL,
                false));
        colorPickerRecyclerView.setHasFixedSize(true);
        final ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());
        colorPickerAdapter.setOnColorSelectedListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                selectedColor = color;
                // With a listener set, picking a color closes the sheet first and then reports the
                // color. With no listener, only the field and the border change and the sheet
                // stays open.
                if (listener != null) {
                    dismiss();
                    listener.onColorChanged(color);
                }
            }
        });
        colorPickerRecyclerView.setAdapter(colorPickerAdapter);
        // Each key falls back on its own; for example, arguments without "opacity" give an opacity
        // of 100 while keeping the given size and color.
        if (getArguments() != null) {
            brushSizeSeekBar.setProgress(getArguments().getInt("brush_size", BrushSetting.BrushSize.getDefaultValue()));
            opacitySeekBar.setProgress(getArguments().getInt("opacity", BrushSetting.Opacity.getDefaultValue()));
            selectedColor = getArguments().getInt("color_code", BrushSetting.BrushColor.getDefaultValue());
        }
        // Set before any row has been laid out, so the first bind already borders the initial
        // color.
        colorPickerAdapter.setSelectedColor(selectedColor);
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onOpacityChanged(int opacity);

        void onSizeChanged(int size);

        void onColorChanged(int colorCode);
    }

    /**
     * Defaults for keys missing from the arguments. BrushColor matches the starting value of
     * selectedColor, so with or without arguments the initial selection is white unless a color is
     * given.
     */
    public enum BrushSetting {
        BrushSize(10),
        BrushColor(Color.WHITE),
        Opacity(100);

        private int defaultValue;

        BrushSetting(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }

}
