/*
 * Lets the user view and overwrite the value at one byte offset of the file open in
 * HexEditorActivity, as hex, decimal or text, over one, two or four bytes, in big- or
 * little-endian order. refreshValue reads through a read helper, which fetches bytes with
 * activity.readBytes and records them in bufferBytes and readLength, then fills the edit box.
 * saveValue turns the edited text back into bytes with hexToBytes, decimalToBytes or textToBytes
 * and passes them to activity.writeBytes unless they equal the bytes last read. Changing an option
 * swaps the input filter and rereads; the arrow buttons step the offset by one byte.
 */
package org.test.flashtest.editor.hex.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.inputfilter.DigitLimitFilter;
import app.inputfilter.HexLimitFilter;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;

public class HexInputEditDialog extends RoundCornerDialog implements View.OnClickListener {

    private HexEditorActivity activity;
    /**
     * Current file position; the arrow buttons change it, and reads and writes use it.
     */
    private long offset;

    private TextView offsetView;
    private TextView offsetValueView;
    private Button leftButton;
    private Button rightButton;
    private EditText inputEdit;
    private RadioGroup typeRadioGroup;
    private RadioGroup sizeRadioGroup;
    private RadioGroup endianRadioGroup;
    private RadioButton hexRadio;
    private RadioButton decimalRadio;
    private RadioButton textRadio;
    private RadioButton size1Radio;
    private RadioButton size2Radio;
    private RadioButton size4Radio;
    private RadioButton bigEndianRadio;
    private RadioButton littleEndianRadio;
    private RadioButton extraRadio;
    private ViewGroup optionLayout;
    private ViewGroup foldIconLayout;
    private ImageView foldIconView;

    /**
     * Whether the type, size and byte-order options are expanded; starts collapsed.
     */
    private boolean optionsVisible;

    /**
     * Raw bytes from the last successful read, in file order, with readLength counting them;
     * saveValue compares new bytes against these to skip writes that change nothing. Four bytes
     * fit the widest size offered.
     */
    private byte[] bufferBytes;
    private int readLength;

    private ImageButton saveButton;

    public HexInputEditDialog(HexEditorActivity ctx, int offset) {
        super(ctx);
        optionsVisible = false;
        this.bufferBytes = new byte[4];
        this.activity = ctx;
        this.offset = offset;
    }

    /**
     * Must run after setContentView, since it looks views up in the inflated layout; every option
     * change goes through updateInputFilter.
     */
    private void initViews() {
        offsetView = (TextView) findViewById(R.id.offsetTv);
        offsetValueView = (TextView) findViewById(R.id.offsetValueTv);
        leftButton = (Button) findViewById(R.id.leftBtn);
        rightButton = (Button) findViewById(R.id.rightBtn);
        inputEdit = (EditText) findViewById(R.id.inputEd);
        typeRadioGroup = (RadioGroup) findViewById(R.id.radiogroup1);
        sizeRadioGroup = (RadioGroup) findViewById(R.id.radiogroup2);
        endianRadioGroup = (RadioGroup) findViewById(R.id.radiogroup3);
        hexRadio = (RadioButton) findViewById(R.id.radio1);
        decimalRadio = (RadioButton) findViewById(R.id.radio2);
        textRadio = (RadioButton) findViewById(R.id.radio3);
        size1Radio = (RadioButton) findViewById(R.id.radio4);
        size2Radio = (RadioButton) findViewById(R.id.radio5);
        size4Radio = (RadioButton) findViewById(R.id.radio6);
        bigEndianRadio = (RadioButton) findViewById(R.id.radio7);
        littleEndianRadio = (RadioButton) findViewById(R.id.radio8);
        extraRadio = (RadioButton) findViewById(R.id.radio9);

        optionLayout = (ViewGroup) findViewById(R.id.optionLayout);
        foldIconLayout = (ViewGroup) findViewById(R.id.foldIconLayout);
        foldIconView = (ImageView) findViewById(R.id.foldIconIv);
        saveButton = (ImageButton) findViewById(R.id.saveBtn);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        foldIconLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateInputFilter();
            }
        });
        sizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateInputFilter();
            }
        });
        endianRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateInputFilter();
            }
        });

        // Until an option changes, input is limited to two hex digits, one byte's worth.
        inputEdit.setFilters(new InputFilter[] { new HexLimitFilter(2) });
    }

    /**
     * Sets the input limit from the chosen type and size, then rereads so the box shows the value
     * in the new format. Hex allows two digits per byte; decimal allows 3, 5 or 10 digits, the
     * widths of 255, 65535 and 4294967295; text allows one character per byte. With no size
     * checked, one byte is assumed.
     */
    private void updateInputFilter() {
        int typeRadioId = typeRadioGroup.getCheckedRadioButtonId();
        int sizeRadioId = this.sizeRadioGroup.getCheckedRadioButtonId();
        int endianRadioId = this.endianRadioGroup.getCheckedRadioButtonId();
        int length = 1;
        if (sizeRadioId == size1Radio.getId()) {
            length = 1;
        } else if (sizeRadioId == size2Radio.getId()) {
            length = 2;
        } else if (sizeRadioId == size4Radio.getId()) {
            length = 4;
        }
        if (typeRadioId == hexRadio.getId()) {
            int max = 2 * length;
            inputEdit.setFilters(new InputFilter[] { new HexLimitFilter(max) });
        } else if (typeRadioId == decimalRadio.getId()) {
            int num = 0;
            if (length == 1) {
                num = 3;
            } else if (length == 2) {
                num = 5;
            } else {
                num = 10;
            }
            inputEdit.setFilters(new InputFilter[] { new DigitLimitFilter(num) });
        } else if (typeRadioId == textRadio.getId()) {
            inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
        }

        boolean bigEndian = true;
        if (endianRadioId == bigEndianRadio.getId()) {
            bigEndian = true;
        } else if (endianRadioId == littleEndianRadio.getId()) {
            bigEndian = false;
        }
        refreshValue(offset);
    }

    /**
     * Turns each character into one byte by keeping the low 8 bits of its code; returns null for
     * empty text, or after a warning toast for text longer than byteLength. Shorter text is padded
     * with zero bytes: big-endian puts the characters at the end in order, little-endian reverses
     * them at the front. For "AB" in 4 bytes, big-endian gives [0, 0, 'A', 'B'] and little-endian
     * ['B', 'A', 0, 0].
     */
    private byte[] textToBytes(String str, int byteLength, boolean bigEndian) {
        byte[] ret = null;
        if (str == null || str.length() == 0) {
            return ret;
        }

        int valueLen = str.length();
        int valueidx = 0;
        int bufidx = 0;

        // check
        if (byteLength == 1 && valueLen > 1) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return ret;
        } else if (byteLength == 2 && valueLen > 2) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return ret;
        } else if (byteLength == 4 && valueLen > 4) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return ret;
        }

        ret = new byte[byteLength];

        if (bigEndian) {
            int diff = byteLength - valueLen;
            if (diff >= 0) {
                valueidx = diff;
            }
            for (int i = 0; i < byteLength && i < valueLen; i++) {
                ret[valueidx + i] = (byte) str.charAt(i);
            }
        } else {
            int diff = byteLength - valueLen;
            if (diff >= 0) {
                valueidx = diff;
            }
            int i = 0;
            bufidx = byteLength - 1;
            while (i < byteLength && i < valueLen) {
                ret[bufidx - (valueidx)] = (byte) str.charAt(i);
                bufidx--;
                i++;
            }
        }
        return ret;
    }

    /**
     * Each read helper calls this first, so a read that fails leaves readLength at zero and
     * saveValue's no-change check cannot match stale bytes.
     */
    private void clearBuffer() {
        // reset input source
        for (int i = 0; i < this.bufferBytes.length; i++) {
            this.bufferBytes[i] = 0;
        }
        this.readLength = 0;
    }

    /**
     * Parses the text as a decimal number and packs it into byteLength bytes in the chosen order,
     * returning null after a toast when it exceeds 32 bits or needs more bytes than chosen. For
     * example, 300 with one byte warns that 2 are needed, and 4660 (0x1234) with two bytes gives
     * [0x12, 0x34] big-endian or [0x34, 0x12] little-endian.
     */
    private byte[] decimalToBytes(String str, int byteLength, boolean bigEndian) {
        byte[] ret = null;
        if (str == null || str.length() == 0) {
            return ret;
        }

        long value = Long.parseLong(str);
        if (value > 0xFFFFFFFFL) {
            Toasts.showResToastDuration(this.activity, R.string.too_big_overflow, Toast.LENGTH_LONG);
            return null;
        }
        // Keeps the low 32 bits, so 4294967295 becomes -1 here; the masks and shifts below still
        // recover the same four bytes.
        int iv = (int) value;

        int valueLen = 0;
        if (byteLength == 1) {
            if (iv > 0xff && iv <= 0xffff) {
                valueLen = 2;
                String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
                Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
                return ret;
            } else if (iv > 0xffff) {
                valueLen = 4;
                String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
                Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
                return ret;
            }
            ret = new byte[1];
            ret[0] = (byte) iv;
        } else if (byteLength == 2) {
            if (iv > 0xffff) {
                valueLen = 4;
                String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
                Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
                return ret;
            }
            ret = new byte[2];
            if (bigEndian) {
                ret[0] = (byte) ((iv & 0x0000FF00) >> 8);
                ret[1] = (byte) (iv & 0x000000FF);
            } else {
                ret[0] = (byte) (iv & 0x000000FF);
                ret[1] = (byte) ((iv & 0x0000FF00) >> 8);
            }
        } else if (byteLength == 4) {
            if (value > 0xFFFFFFFFL) {
                Toasts.showResToastDuration(this.activity, R.string.too_big_overflow, Toast.LENGTH_LONG);
                return null;
            }
            ret = new byte[4];
            if (bigEndian) {
                // Casting to byte keeps only the low 8 bits, so the sign bits that the arithmetic
                // right shift brings in drop out.
                ret[0] = (byte) ((iv & 0xFF000000) >> 24);
                ret[1] = (byte) ((iv & 0x00FF0000) >> 16);
                ret[2] = (byte) ((iv & 0x0000FF00) >> 8);
                ret[3] = (byte) (iv & 0x000000FF);
            } else {
                ret[0] = (byte) (iv & 0x000000FF);
                ret[1] = (byte) ((iv & 0x0000FF00) >> 8);
                ret[2] = (byte) ((iv & 0x00FF0000) >> 16);
                ret[3] = (byte) ((iv & 0xFF000000) >> 24);
            }
        }
        return ret;
    }

    /**
     * Reads an int's 32 bits as an unsigned value, e.g. -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int x) {
        return ((long) x) & 0xffffffffL;
    }

    /**
     * Left-pads the hex text with zeros to two digits per byte, then parses it two digits at a
     * time, storing bytes in order for big-endian or from the end for little-endian. For "1A3"
     * with two bytes the text becomes "01A3", giving [0x01, 0xA3] big-endian or [0xA3, 0x01]
     * little-endian. Empty text gives null, and when the digit count halved exceeds byteLength a
     * toast is shown and null returned.
     */
    private byte[] hexToBytes(String str, int byteLength, boolean bigEndian) {
        if (str == null || str.length() == 0) {
            return null;
        }

        int diff = byteLength * 2 - str.length();
        for (int i = 0; i < diff; i++) {
            str = "0" + str;
        }
        int valueLen = str.length() / 2;
        // An odd digit count can only remain here when the text was already longer than byteLength
        // * 2; a leading zero lets it split into whole pairs.
        if (str.length() % 2 == 1) {
            str = "0" + str;
        }

        // check
        if (byteLength == 1 && valueLen > 1) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return null;
        } else if (byteLength == 2 && valueLen > 2) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return null;
        } else if (byteLength == 4 && valueLen > 4) {
            String warning = String.format("Wrong byte length %d: need: %d", byteLength, valueLen);
            Toasts.showToastDuration(this.activity, warning, Toast.LENGTH_LONG);
            return null;
        }

        byte[] ret = new byte[valueLen];
        if (bigEndian) {
            for (int i = 0; i < valueLen; i++) {
                ret[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            // reverseByte is the same array as ret, so this loop fills ret from its last index
            // backward.
            byte[] reverseByte = ret;
            for (int i = 0, c = reverseByte.length - 1; i < reverseByte.length; i++, c--) {
                ret[c] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return ret;
    }

    /**
     * Shows or hides the option groups and flips the fold arrow to match.
     */
    private void setOptionsVisible(boolean show) {
        this.optionsVisible = show;
        if (show) {
            optionLayout.setVisibility(View.VISIBLE);
            foldIconView.setImageResource(R.drawable.hex_up_arrow1);
        } else {
            optionLayout.setVisibility(View.GONE);
            foldIconView.setImageResource(R.drawable.hex_down_arrow1);
        }
    }

    /**
     * Shows the offset as at least eight uppercase hex digits, e.g. 255 as 000000FF.
     */
    private void updateOffsetView(long offset) {
        String valueStr = String.format("%08X", offset);
        this.offsetValueView.setText(valueStr);
    }

    /**
     * Reads the value at offset in the chosen size, type and byte order and puts it, fully
     * selected, in the edit box so typing replaces it. Any byte order other than big-endian counts
     * as little-endian. Returns false, leaving the box untouched, when a read helper throws
     * because readBytes returned fewer bytes than asked.
     */
    private boolean refreshValue(long offset) {
        boolean succ = true;
        int typeRadioId = typeRadioGroup.getCheckedRadioButtonId();
        int sizeRadioId = this.sizeRadioGroup.getCheckedRadioButtonId();
        int endianRadioId = this.endianRadioGroup.getCheckedRadioButtonId();
        int length = 1;
        if (sizeRadioId == size1Radio.getId()) {
            length = 1;
        } else if (sizeRadioId == size2Radio.getId()) {
            length = 2;
        } else if (sizeRadioId == size4Radio.getId()) {
            length = 4;
        }
        boolean bigEndian;
        if (endianRadioId == bigEndianRadio.getId()) {
            bigEndian = true;
        } else {
            littleEndianRadio.getId();
            bigEndian = false;
        }
        try {
            String text = "";
            if (typeRadioId == hexRadio.getId()) {
                if (length == 1) {
                    text = String.format("%02X", readUnsignedByte(offset));
                } else if (length == 2) {
                    text = String.format("%04X", readUnsignedShort(offset, bigEndian));
                } else if (length == 4) {
                    // %08X prints an int's raw 32 bits, so a negative value shows as e.g. FFFFFFFF
                    // rather than with a minus sign.
                    text = String.format("%08X", readInt4(offset, bigEndian));
                }
                this.inputEdit.setText(text);
            } else if (typeRadioId == decimalRadio.getId()) {
                if (length == 1) {
                    text = String.valueOf(readUnsignedByte(offset));
                } else if (length == 2) {
                    text = String.valueOf(readUnsignedShort(offset, bigEndian));
                } else if (length == 4) {
                    // Widened to unsigned so four 0xFF bytes show as 4294967295 instead of -1.
                    text = String.valueOf(toUnsignedLong(readInt4(offset, bigEndian)));
                }
                this.inputEdit.setText(text);
            } else if (typeRadioId == textRadio.getId()) {
                if (length == 1) {
                    text = readChar1(offset);
                } else if (length == 2) {
                    text = readString2(offset, bigEndian);
                } else if (length == 4) {
                    text = readString4(offset, bigEndian);
                }
                this.inputEdit.setText(text);
            }
            int len = this.inputEdit.length();
            this.inputEdit.setSelection(0, len);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            succ = false;
        }
        return succ;
    }

    /**
     * Converts the trimmed edit text with the converter for the chosen type; each returns null for
     * empty input or, after its own toast, for a value that does not fit, and then nothing is
     * written.
     */
    private void saveValue() {
        String resultStr = inputEdit.getText().toString();
        int resLen = resultStr.length();
        int typeRadioId = typeRadioGroup.getCheckedRadioButtonId();
        int sizeRadioId = sizeRadioGroup.getCheckedRadioButtonId();
        int endianRadioId = endianRadioGroup.getCheckedRadioButtonId();
        int byteLength = 1;
        if (sizeRadioId == size1Radio.getId()) {
            byteLength = 1;
        } else if (sizeRadioId == size2Radio.getId()) {
            byteLength = 2;
        } else if (sizeRadioId == size4Radio.getId()) {
            byteLength = 4;
        }
        resultStr = resultStr.trim();

        boolean bigEndian;
        if (endianRadioId == bigEndianRadio.getId()) {
            bigEndian = true;
        } else {
            littleEndianRadio.getId();
            bigEndian = false;
        }

        byte[] datas = null;
        if (typeRadioId == hexRadio.getId()) {
            datas = hexToBytes(resultStr, byteLength, bigEndian);
        } else if (typeRadioId == decimalRadio.getId()) {
            datas = decimalToBytes(resultStr, byteLength, bigEndian);
        } else if (typeRadioId == textRadio.getId()) {
            datas = textToBytes(resultStr, byteLength, bigEndian);
        }
        if (datas == null) {
            return;
        }

        // if bufferBytes and datas are same
        if ((offset + datas.length) <= activity.getFileSize() && this.readLength == byteLength) {
            boolean equals = true;
            for (int i = 0; i < readLength; i++) {
                if (this.bufferBytes[i] != datas[i]) {
                    equals = false;
                    break;
                }
            }
            if (equals) {
                return;
            }
        }
        activity.writeBytes(offset, datas, datas.length);

        Toasts.showResToastDuration(this.activity, R.string.saved, Toast.LENGTH_SHORT);
    }

    /**
     * Reads four bytes and makes a four-character string, each byte cast to a char, reversing the
     * order for little-endian; throws if fewer than four bytes come back. The cast sign-extends,
     * so 0x41 gives 'A' and a byte of 0x80 or above gives a char from U+FF80 to U+FFFF.
     */
    public final String readString4(long offset, boolean bigEndian) throws Exception {
        clearBuffer();
        int maxlen = 4;
        byte[] datas = new byte[maxlen];
        int readLen = activity.readBytes(offset, datas, maxlen, true);
        if (readLen != maxlen) {
            throw new Exception();
        }
        // copy to buffer
        for (int i = 0; i < maxlen; i++) {
            this.bufferBytes[i] = datas[i];
        }
        this.readLength = readLen;

        // convert
        String str = "";
        if (bigEndian) {
            str = str + (char) datas[0] + (char) datas[1] + (char) datas[2] + (char) datas[3];
        } else {
            str = str + (char) datas[3] + (char) datas[2] + (char) datas[1] + (char) datas[0];
        }
        return str;
    }

    /**
     * Assembles four bytes into an int, masking each with 0xFF so negative bytes do not
     * sign-extend. Bytes 12 34 56 78 give 0x12345678 big-endian or 0x78563412 little-endian;
     * throws if fewer than four bytes come back.
     */
    public final int readInt4(long offset, boolean bigEndian) throws Exception {
        clearBuffer();
        int maxlen = 4;
        byte[] datas = new byte[maxlen];
        int readLen = activity.readBytes(offset, datas, maxlen, true);
        if (readLen != maxlen) {
            throw new Exception();
        }

        // copy to buffer
        for (int i = 0; i < maxlen; i++) {
            this.bufferBytes[i] = datas[i];
        }
        this.readLength = readLen;

        // convert
        int val = 0;
        if (bigEndian) {
            val = ((datas[0] & 0xFF) << 24) + ((datas[1] & 0xFF) << 16) + ((datas[2] & 0xFF) << 8) + (datas[3] & 0xFF);
        } else {
            val = ((datas[3] & 0xFF) << 24) + ((datas[2] & 0xFF) << 16) + ((datas[1] & 0xFF) << 8) + (datas[0] & 0xFF);
        }
        return val;
    }

    /**
     * The arrows move the offset by one and reread; if the read fails the offset is put back and
     * the offset label is left as it was. Left stops at zero; right has no bound here and depends
     * on the read failing past the end.
     */
    @Override
    public void onClick(View v) {
        if (this.leftButton == v) {
            if (this.offset > 0) {
                this.offset = this.offset - 1;
                boolean succ = refreshValue(offset);
                if (succ) {
                    updateOffsetView(offset);
                } else {
                    this.offset = this.offset + 1;
                }
            }
        } else if (this.rightButton == v) {
            this.offset = this.offset + 1;
            boolean succ = refreshValue(offset);
            if (succ) {
                updateOffsetView(offset);
            } else {
                this.offset = this.offset - 1;
            }
        } else if (this.foldIconLayout == v) {
            setOptionsVisible(!optionsVisible);
        } else if (this.saveButton == v) {
            saveValue();
        }
    }

    /**
     * The layout must be set before initViews looks up views, and the views must exist before the
     * offset and value are shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor_input_edit);

        this.initViews();
        updateOffsetView(this.offset);
        refreshValue(this.offset);
        setOptionsVisible(this.optionsVisible);
    }

    /**
     * Reads one byte and returns it as a one-character string, using the same sign-extending char
     * cast as readString4.
     */
    public final String readChar1(long offset) throws Exception {
        this.clearBuffer();
        int byteLength = 1;
        byte[] datas = new byte[byteLength];
        int readLen = activity.readBytes(offset, datas, byteLength, true);
        if (readLen != byteLength) {
            throw new Exception();
        }

        // copy to buffer
        this.bufferBytes[0] = datas[0];
        this.readLength = readLen;

        // convert
        return String.valueOf((char) datas[0]);
    }

    /**
     * Masks with 0xFF to return 0 to 255, e.g. byte -1 gives 255.
     */
    public final int readUnsignedByte(long offset) throws Exception {
        this.clearBuffer();
        byte[] datas = new byte[1];
        int readLen = activity.readBytes(offset, datas, 1, true);
        if (readLen != 1) {
            throw new Exception();
        }

        // copy to buffer
        this.bufferBytes[0] = datas[0];
        this.readLength = readLen;

        // convert
        return datas[0] & 0xFF;
    }

    /**
     * Two-byte form of readString4, swapping the characters for little-endian.
     */
    public final String readString2(long offset, boolean bigEndian) throws Exception {
        this.clearBuffer();
        int maxlen = 2;
        byte[] datas = new byte[maxlen];
        int readLen = activity.readBytes(offset, datas, maxlen, true);
        if (readLen != maxlen) {
            throw new Exception();
        }

        // copy to buffer
        for (int i = 0; i < maxlen; i++) {
            this.bufferBytes[i] = datas[i];
        }
        this.readLength = readLen;

        // convert
        String str = "";
        if (bigEndian) {
            str = str + (char) datas[0] + (char) datas[1];
        } else {
            str = str + (char) datas[1] + (char) datas[0];
        }
        return str;
    }

    /**
     * Bytes 0x12 0x34 give 4660 (0x1234) big-endian or 13330 (0x3412) little-endian; throws if
     * fewer than two bytes come back.
     */
    public final int readUnsignedShort(long offset, boolean bigEndian) throws Exception {
        this.clearBuffer();
        int maxlen = 2;
        byte[] datas = new byte[maxlen];
        int readLen = activity.readBytes(offset, datas, maxlen, true);
        if (readLen != maxlen) {
            throw new Exception();
        }

        // copy to buffer
        for (int i = 0; i < maxlen; i++) {
            this.bufferBytes[i] = datas[i];
        }
        this.readLength = readLen;

        // convert
        int val = 0;
        if (bigEndian) {
            val = ((datas[0] & 0xFF) << 8) + (datas[1] & 0xFF);
        } else {
            val = ((datas[1] & 0xFF) << 8) + (datas[0] & 0xFF);
        }
        return val;
    }
}
