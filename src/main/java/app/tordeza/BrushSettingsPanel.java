/*
 * Binds the brush-settings controls to one ShadowEffect and pushes every change to the
 * CustomBrushView preview through redrawCanvas. These controls are a size seek bar, a blur-radius
 * seek bar, a blur-style spinner and four preset buttons. The constructor builds its own
 * ShadowEffect from the one passed in, sets the controls from it, then wires the listeners.
 * Spinner position 0 means no blur, and positions 1 to 4 match NORMAL, SOLID, OUTER and INNER.
 * syncBlurStyle and ensureBlurRadius keep the spinner and radius bar in step, so a radius above 0
 * gets a style and a chosen style gets a radius of at least 1. The public brush field holds the
 * result.
 */
package app.tordeza;

import android.graphics.BlurMaskFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.paint2.ShadowEffect;
import org.dalvero.zipperplus.R;
import org.test.flashtest.fingerpainter.dialog.CustomBrushView;

public class BrushSettingsPanel implements View.OnClickListener {
    private SeekBar sizeSeekBar;
    private SeekBar blurSeekBar;
    private Spinner blurStyleSpinner;
    private CustomBrushView canvas;

    /**
     * Working brush edited by the controls. Preset buttons replace it with a new object, so
     * callers should read this field rather than keep an earlier reference.
     */
    public ShadowEffect brush;
    private BrushSelectDialog listener;
    private ImageButton pencilButton;
    private ImageButton brushButton;
    private ImageButton markerButton;
    private ImageButton penButton;

    public BrushSettingsPanel(BrushSelectDialog listener, ViewGroup parent, ShadowEffect brush) {
        this.listener = listener;
        // Edits go to a new ShadowEffect built from the argument, not to the argument instance
        // itself.
        this.brush = new ShadowEffect(brush);

        canvas = (CustomBrushView) parent.findViewById(R.id.canvas);
        sizeSeekBar = (SeekBar) parent.findViewById(R.id.brush_size);
        blurSeekBar = (SeekBar) parent.findViewById(R.id.brush_blur_radius);
        blurStyleSpinner = (Spinner) parent.findViewById(R.id.brush_blur_style);

        pencilButton = (ImageButton) parent.findViewById(R.id.preset_pencil);
        brushButton = (ImageButton) parent.findViewById(R.id.preset_brush);
        markerButton = (ImageButton) parent.findViewById(R.id.preset_marker);
        penButton = (ImageButton) parent.findViewById(R.id.preset_pen);

        // The radius is truncated for the bar, e.g. 12.7 shows as 12.
        sizeSeekBar.setProgress((int) brush.radius);
        blurSeekBar.setProgress(brush.spread);

        // Styles map to spinner positions 1 to 4. Any other value, including null, leaves the
        // spinner at its initial selection.
        if (brush.blurStyle == BlurMaskFilter.Blur.NORMAL)
            blurStyleSpinner.setSelection(1);
        else if (brush.blurStyle == BlurMaskFilter.Blur.SOLID)
            blurStyleSpinner.setSelection(2);
        else if (brush.blurStyle == BlurMaskFilter.Blur.OUTER)
            blurStyleSpinner.setSelection(3);
        else if (brush.blurStyle == BlurMaskFilter.Blur.INNER)
            blurStyleSpinner.setSelection(4);

        blurStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // A style other than position 0 first makes sure the radius bar is at least 1,
                // then rebuilds the blur from spinner position and radius. Position 0 zeroes the
                // bar and clears the blur.
                if (position > 0) {
                    ensureBlurRadius(id);
                    updateBrushFromControls();
                } else {
                    blurSeekBar.setProgress(0);
                    applyBlurFilter(null, 0);
                }
                redrawCanvas();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Size 0 is not allowed. Progress 0 snaps the bar back to 1, which calls this
                // listener again with fromUser false, so the size itself is then set in
                // onStopTrackingTouch.
                if (progress > 0) {
                    if (fromUser) {
                        setBrushSize(seekBar.getProgress());
                    }
                } else {
                    sizeSeekBar.setProgress(1);
                }
                redrawCanvas();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() > 0) {
                    setBrushSize(seekBar.getProgress());
                }
                redrawCanvas();
            }
        });
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here. The setProgress calls made by the spinner listener and
                // ensureBlurRadius arrive with fromUser false and are ignored, which avoids the
                // two controls driving each other.
                if (fromUser) {
                    // Adjusts the spinner before rebuilding, so that with a radius above 0 the
                    // style position read by updateBrushFromControls is normally at least 1.
                    syncBlurStyle(progress);
                    if (progress > 0) {
                        updateBrushFromControls();
                    } else {
                        applyBlurFilter(null, 0);
                    }
                    redrawCanvas();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                syncBlurStyle(seekBar.getProgress());
                if (seekBar.getProgress() > 0) {
                    updateBrushFromControls();
                } else {
                    applyBlurFilter(null, 0);
                }
                redrawCanvas();
            }
        });
        pencilButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        markerButton.setOnClickListener(this);
        penButton.setOnClickListener(this);
    }

    /**
     * Called after every change so the preview always shows the current brush object.
     */
    private void redrawCanvas() {
        canvas.setBrush(brush);
    }

    private void updateBrushFromControls() {
        updateBlur(blurStyleSpinner.getSelectedItemPosition(), blurSeekBar.getProgress());
    }

    /**
     * A radius above 0 with position 0 selected switches to position 1 and otherwise keeps the
     * chosen style. A radius of 0 forces position 0.
     */
    private void syncBlurStyle(int radius) {
        if (radius > 0) {
            if (blurStyleSpinner.getSelectedItemPosition() < 1) {
                blurStyleSpinner.setSelection(1);
            }
        } else {
            blurStyleSpinner.setSelection(0);
        }
    }

    /**
     * Nonpositive item ids return at once. Otherwise, e.g. picking a style while the bar is at 0
     * bumps it to 1, so the following update gets a nonzero radius.
     */
    private void ensureBlurRadius(long blurSpinnerStyle) {
        if (blurSpinnerStyle <= 0) {
            return;
        }

        if (blurSeekBar.getProgress() < 1) {
            blurSeekBar.setProgress(1);
        }
    }

    /**
     * Passes the raw spinner position and radius to ShadowEffect.setBlurType, which does the
     * position-to-style mapping.
     */
    public void updateBlur(int blurSpinnerStyle, int progress) {
        brush.setBlurType(blurSpinnerStyle, progress);
    }

    public void applyBlurFilter(BlurMaskFilter.Blur blur, int progress) {
        brush.setBlur(blur, progress);
    }

    public void setBrushSize(float size) {
        brush.setRadius(size);
    }

    @Override
    public void onClick(View v) {
        // Each preset keeps only the current color. The seek bars and spinner keep their
        // positions, and ids that match no preset just redraw.
        switch (v.getId()) {
            case R.id.preset_pencil:
                brush = new ShadowEffect(1, brush.color);
                break;
            case R.id.preset_brush:
                brush = new ShadowEffect(2, brush.color);
                break;
            case R.id.preset_marker:
                brush = new ShadowEffect(3, brush.color);
                break;
            case R.id.preset_pen:
                brush = new ShadowEffect(4, brush.color);
                break;
        }

        redrawCanvas();
    }
}
