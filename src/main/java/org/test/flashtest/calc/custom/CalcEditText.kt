/*
 * Calculator input field that keeps a long expression wrapped by inserting line breaks before
 * operators, and reports text and positions as if those breaks were absent. A text watcher reruns
 * the wrapping after every edit. It uses a per-line character limit derived from the view width,
 * which is set in onSizeChanged or lazily on the first edit. Callers that parse or edit the
 * expression go through the break-free getters and convertToRawIndex, so the inserted newlines do
 * not shift their indices. The companion's helpers insert thousands separators into each run of
 * digits and dots in a string and do not touch view state.
 */
package org.test.flashtest.calc.custom

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.util.StringTokenizer
import org.test.flashtest.calc.AutofitEditText
import org.test.flashtest.calc.CalcMain

class CalcEditText @JvmOverloads constructor(
            context: Context, attrs: AttributeSet? = null,
            defStyleAttr: Int = android.R.attr.editTextStyle
            ) :
AutofitEditText(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Pattern with comma grouping every three integer digits and up to nine fraction digits.
         */
        @JvmField
        val format = DecimalFormat("###,###,###,###.#########")

        @JvmStatic
        fun formatNumber(numstr: String): String {
            return formatText(numstr); 
        }

        /**
         * Groups the integer part of one numeric run by threes and reattaches any fractional part
         * unchanged, e.g. "1234.5" becomes "1,234.5".
         */
        private fun addThousandsSeparators(str: String): String {
            val tokens = StringTokenizer(str, ".")
            val hasDecimal = tokens.countTokens() > 1
            // StringTokenizer drops an empty trailing token, so "12." yields one token and intnums
            // keeps the trailing dot; the check below peels it off so the dot stays at the end.
            val intnums = if (hasDecimal) tokens.nextToken() else str
            val decnums: String = if (hasDecimal) tokens.nextToken() else ""
            var grouped: String = ""; 
            var len: Int = intnums.length; 
            if (intnums[intnums.length-1] == '.') {
                len--; 
                grouped = "."; 
            }
            var cnt = 0; 
            // Walks right to left, putting a comma in front of every fourth digit, e.g. "1234567"
            // becomes "1,234,567"; cnt resets on any non-digit so grouping restarts after it.
            for (i : Int in len-1 downTo 0) {
                if (cnt == 3) {
                    grouped = "," + grouped
                    cnt = 0
                }
                grouped = intnums[i] + grouped; 
                if ('0' <= intnums[i] && intnums[i] < ':') {
                    cnt++; 
                } else {
                    cnt = 0; 
                }
            }
            if (decnums.length > 0) {
                grouped = grouped + "." + decnums; 
            }
            return grouped; 
        }

        /**
         * Collects consecutive digits and dots into sbnum and flushes each run through
         * addThousandsSeparators when another character arrives; other characters are copied as
         * they are, so "1234+56789" becomes "1,234+56,789". ':' is the character right after '9',
         * so the range test matches exactly 0 to 9.
         */
        private fun formatText(value: String): String {
            val sb: StringBuilder = StringBuilder(); 
            val sbnum: StringBuilder = StringBuilder(); 
            for (c in value) {
                if ('0' <= c && c < ':' || c == '.') {
                    sbnum.append(c); 
                } else {
                    if (sbnum.length > 0) {
                        val num = sbnum.toString(); 
                        sb.append(addThousandsSeparators(num))
                        sbnum.delete(0, sbnum.length)
                    }
                    sb.append(c); 
                }
            }
            // Flushes a numeric run that reaches the end of the string.
            if (sbnum.length > 0) {
                val num = sbnum.toString(); 
                sb.append(addThousandsSeparators(num))
            }
            return sb.toString(); 
        }
    }

    private var maxCharsPerLine = 0; // 1 라인에 최대한으로 들어갈 수 있는 글자 수, 넘치면 \n을 붙인다. 
    private var availableWidth: Int? = null; // EditText의 가용 너비 (paddings 제외) 
    /**
     * editable.replace inside applyLineBreaks fires afterTextChanged again; this flag makes that
     * nested call return at once.
     */
    private var updating = false;  // 무한루프 방지용

    init {
        // 텍스트 변경 감지
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (updating || s == null) return
                updating = true

                applyLineBreaks(s)

                updating = false
            }
        })
    }

    /**
     * 가용 너비에서 첫째자리부터 넣어도 1 라인에 최대한으로 들어갈 수 있는 글자 수 계산
     */
    private fun updateMaxChars() {
        // Nothing can be measured until the view has a positive inner width.
        if (availableWidth == null || availableWidth!! <= 0) return

        val paint = Paint()
        paint.textSize = textSize
        paint.typeface = typeface

        // 평균 글자 너비 계산
        val sampleText = "0123456789"
        // Average digit width drives the limit, e.g. availableWidth 500 and avgCharWidth 20 give
        // 500 × 0.95 / 20 = 23.75, truncated to 23 characters.
        val avgCharWidth = paint.measureText(sampleText) / sampleText.length

        // 여유 공간 포함 (95%) 최대 글자 수
        maxCharsPerLine = (availableWidth!! * 0.95f / avgCharWidth).toInt()

        // 최소 10자는 보장
        if (maxCharsPerLine < 10) maxCharsPerLine = 10;
    }

    /**
     * 줄바꿈 처리
     */
    private fun applyLineBreaks(editable: Editable) {
        // 가용 너비 계산
        if (availableWidth == null || availableWidth!! <= 0) {
            // Before the first layout the width can still be 0, so the check below returns without
            // wrapping; onSizeChanged supplies the real width later.
            availableWidth = width - paddingLeft - paddingRight
            updateMaxChars()
        }

        if (availableWidth == null || availableWidth!! <= 0) return

        val text = editable.toString()
        val breakChars = "+-×÷*/"

        if (text.isEmpty()) return
        if (maxCharsPerLine == 0) updateMaxChars()

        val result = StringBuilder()
        // 기존 \n을 모두 제거한 후 다시 나눈다
        val sb = text.replace("\n", "")

        var charCount = 0  // 현재 줄의 글자 수

        var i = 0;
        // At each operator, numCount counts the operator plus every following non-operator
        // character, i.e. the whole next term; with a limit of 10, "12345678+123" reaches '+' at
        // charCount 8, needs 8 + 4 > 10, and becomes "12345678\n+123".
        while (i < sb.length) {
            val c = sb[i]
            if (c.toString() in breakChars) {
                // 특수 문자 발견
                var numCount = 1  // 자신
                var j = i + 1

                // 뒤에 따라오는 숫자 세기
                while (j < sb.length && sb[j].toString() !in breakChars) {
                    numCount++
                    j++
                }

                // 현재 줄이 적절하지 않으면 줄 바꿈
                if (charCount > 0 && charCount + numCount > maxCharsPerLine) {
                    result.append('\n')
                    charCount = 0
                }

                // 특수 문자 추가
                result.append(c)
                charCount++
            } else {
                // 숫자, 문자 등 일반 문자 추가
                result.append(c)
                charCount++
            }
            i++; 
        }

        // 내용이 변경된 경우에만 업데이트
        val newText = result.toString()
        if (text != newText) {
            // The cursor is mapped by its count of non-newline characters before it, e.g. at the
            // end of "12345678+123" the count is 12, which lands after all 13 characters of the
            // wrapped text.
            val start = selectionStart
            // \n이 바뀌면서 커서 위치 보정: 기존 커서 앞의 \n을 빼고, 새 텍스트의 \n을 더한다
            val oldBreaks = text.substring(0, minOf(start, text.length)).count { it == '\n' }
            val posWithoutBreaks = start - oldBreaks
            var newPos = 0
            var seen = 0
            while (newPos < newText.length && seen < posWithoutBreaks) {
                if (newText[newPos] != '\n') seen++
                newPos++
            }
            // This replacement re-enters the watcher, which the updating flag absorbs.
            editable.replace(0, editable.length, newText)
            setSelection(newPos)
        }
    }

    /**
     * \n을 제외한 텍스트를 반환
     */
    fun getTextWithoutLineBreaks(): String {
        return getText().toString().replace("\n", "")
    }

    /**
     * \n을 제외한 Editable 생성
     */
    fun getEditableWithoutLineBreaks(): Editable {
        return Editable.Factory.getInstance().newEditable(getTextWithoutLineBreaks())
    }

    /**
     * 선택된 영역 시작 위치를 \n이 제외된 좌표로 계산한다. 
     */
    fun getSelectionStartWithoutLineBreaks(): Int {
        val text = getText().toString()
        val rawPos = getSelectionStart()
        // rawPos 까지의 \n 개수만 뺀다. 
        var count = 0

        // Only newlines strictly before the cursor are subtracted; minOf keeps the loop inside the
        // text.
        for (i in 0 until minOf(rawPos, text.length)) {
            if (text[i] == '\n') {
                count++
            }
        }

        return rawPos - count
    }

    /**
     * 선택된 영역 끝 위치를 \n이 제외된 좌표로 계산한다. 
     */
    fun getSelectionEndWithoutLineBreaks(): Int {
        val text = getText().toString()
        val rawPos = getSelectionEnd()

        var count = 0
        for (i in 0 until minOf(rawPos, text.length)) {
            if (text[i] == '\n') {
                count++
            }
        }

        return rawPos - count
    }

    /**
     * \n제외된 좌표를 실제 좌표로 변환합니다.
     */
    fun convertToRawIndex(positionWithoutBreaks: Int): Int {
        // Returns the earliest raw index that has exactly positionWithoutBreaks non-newline
        // characters before it, e.g. for "12\n+3" position 3 gives 4 and position 2 gives 2,
        // before the newline.
        val text = getText().toString()
        val textWithoutBreaks = getTextWithoutLineBreaks()

        if (positionWithoutBreaks >= textWithoutBreaks.length) {
            return text.length
        }

        var count = 0
        var rawIndex = 0

        for (i in text.indices) {
            if (count >= positionWithoutBreaks) {
                return rawIndex
            }
            if (text[i] != '\n') {
                count++
            }
            rawIndex++
        }

        return text.length
    }

    /**
     * clipboard paste 
     */
    fun onPaste() {
        // The paste has already been applied by super; the whole current text, newlines included,
        // is handed to the hosting CalcMain.
        val parent = getParent(); 
        if (parent is LinearLayout) {
            parent.setGravity(Gravity.RIGHT); 
        }
        invalidate(); 
        val ctx = getContext(); 
        if (ctx is CalcMain) {
            ctx.onPastedText(this.getText().toString()); 
        }
    }

    /**
     * clipboard cut 
     */
    fun onCut() {

    }

    /**
     * clipboard copy 
     */
    fun onCopy() {

    }

    /**
     * clipboard 메뉴 처리 
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        // super runs first, so for cut and paste the text has already changed when the hooks below
        // run.
        val ret = super.onTextContextMenuItem(id); 
        when (id) {
          android.R.id.cut -> {
            onCut(); 
          }
          android.R.id.copy -> {
            onCopy(); 
          }
          android.R.id.paste -> {
            onPaste(); 
          }
        }
        return ret; 
    }

    // 크기 변경 시 availableWidth 업데이트
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the character limit in step with the current inner width.
        availableWidth = w - paddingLeft - paddingRight
        updateMaxChars()
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
    }
}
