/*
 * Shows a rounded dialog with a grid of the preset colors and a tint checkbox, then reports the
 * tapped color with an alpha of 0x80 when tinted or 0xFF otherwise. The incoming color decides the
 * starting checkbox state and which swatch is marked. Checkbox clicks only restyle the adapter;
 * the alpha in the result is read from the checkbox at the moment of the tap.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;

public class ColorPickerDialog {

    private static final Integer[] colors = {
        0xF44336,
        0x795548,
        0x2196F3,
        0xFFFFFF,
        0xFF9800,
        0x673AB7,
        0xE91E63,
        0x4CAF50,
    };

    interface OnColorSelectedListener {

        void onColorSelected(int color);
    }

    void showColorPicker(final Context context, int color, final OnColorSelectedListener listener) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        // Tinted only when the color has eight hex digits and an alpha other than 0xFF: 0x80F44336
        // starts checked, while 0xFFF44336 and an alpha-less 0xF44336 do not.
        final boolean transparent = Integer.toHexString(color).length() == 8 && (color & 0xFF000000) != 0xFF000000;

        final List colorList = Arrays.asList(colors);
        final ColorGridAdapter adapter = new ColorGridAdapter(context, colorList);
        adapter.setSelectedColor(color);

        View panel = LayoutInflater.from(context).inflate(R.layout.material_colors_panel_layout, null);
        GridView gridView = (GridView) panel.findViewById(R.id.gridView);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setCacheColorHint(0x00000000);
        gridView.setAdapter(adapter);

        final CheckBox tintCheckBox = (CheckBox) panel.findViewById(R.id.tintChkBx);
        tintCheckBox.setChecked(transparent);

        tintCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setTransparent(tintCheckBox.isChecked());
            }
        });

        adapter.setTransparent(transparent);
        builder.setView(panel);
        // The item click listener is attached after show() because it needs the created dialog in
        // order to dismiss it.
        final AlertDialog dialog = builder.show();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, and any exception thrown by
                // either is logged rather than propagated.
                try {
                    dialog.dismiss();
                    Object item = adapter.getItem(position);

                    if (item != null) {
                        // When checked, 0x4CAF50 | 0x80000000 gives 0x804CAF50; when unchecked,
                        // the result is 0xFF4CAF50.
                        int color = ((int) item) | (tintCheckBox.isChecked() ? 0x80000000 : 0xFF000000);
                        Integer.toHexString(color);
                        listener.onColorSelected(color);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }
}
