package org.test.flashtest.editor.hex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dalvero.zipperplus.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.editor.hex.HexEditorActivity;

/** The byte edit dialog reads and writes values in the chosen type, size and byte order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class HexInputEditDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HexEditorActivity editor;

    /** Opens the editor on a file holding "Hello" and the byte dialog at offset 0. */
    private HexInputEditDialog dialogOnHello() throws Exception {
        File f = tmp.newFile("data.bin");
        Files.write(f.toPath(), "Hello".getBytes(StandardCharsets.US_ASCII));
        editor = Robolectric.buildActivity(HexEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HexEditorActivity.class).putExtra("filepath", f.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HexInputEditDialog dialog = new HexInputEditDialog(editor, 0);
        dialog.show();
        return dialog;
    }

    @Test
    public void decimalLittleEndianWordIsReadAndWrittenLowByteFirstAndOverflowIsRefused() throws Exception {
        HexInputEditDialog dialog = dialogOnHello();
        EditText value = dialog.findViewById(R.id.inputEd);
        ((RadioGroup) dialog.findViewById(R.id.radiogroup1)).check(R.id.radio2);
        ((RadioGroup) dialog.findViewById(R.id.radiogroup2)).check(R.id.radio5);
        ((RadioGroup) dialog.findViewById(R.id.radiogroup3)).check(R.id.radio8);
        assertEquals("25928", value.getText().toString()); // 48 65 read as 0x6548

        value.setText("258");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals(Byte.valueOf((byte) 2), editor.modifiedBytes.get(0L));
        assertEquals(Byte.valueOf((byte) 1), editor.modifiedBytes.get(1L));

        ((RadioGroup) dialog.findViewById(R.id.radiogroup2)).check(R.id.radio4);
        value.setText("300");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals(Byte.valueOf((byte) 2), editor.modifiedBytes.get(0L));
        assertEquals(2, editor.modifiedBytes.size());
    }

    @Test
    public void textShorterThanTheSizeIsWrittenAfterLeadingZeros() throws Exception {
        HexInputEditDialog dialog = dialogOnHello();
        ((RadioGroup) dialog.findViewById(R.id.radiogroup1)).check(R.id.radio3);
        ((RadioGroup) dialog.findViewById(R.id.radiogroup2)).check(R.id.radio5);
        ((RadioGroup) dialog.findViewById(R.id.radiogroup3)).check(R.id.radio7);
        ((EditText) dialog.findViewById(R.id.inputEd)).setText("A");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals(Byte.valueOf((byte) 0), editor.modifiedBytes.get(0L));
        assertEquals(Byte.valueOf((byte) 'A'), editor.modifiedBytes.get(1L));
    }
}
