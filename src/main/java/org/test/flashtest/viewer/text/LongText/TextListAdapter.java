/*
 * Supplies the rows of a list-based text viewer. For each row, getView hands a reusable buffer and
 * the position to the SchemeChangeListener's onSchemeChanged, which fills in that line's text.
 * getView then styles the text using display settings held in fields. When tags are enabled, the
 * buffer holds marker sequences that getView removes; in colorized mode it also uses the type
 * letter after each marker to color the next fragment from the current ColorScheme. Style setters
 * only store values, and most of them reach a row only when that row view is inflated. setCount
 * and reset notify observers through the adapter's own DataSetObservable.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.text.LongText.ColorScheme.ColorSchemeId;
import org.test.flashtest.viewer.text.LongText.ColorScheme.TokenType;
import org.test.flashtest.viewer.text.LongText.control.UnderlinedTextView;

public class TextListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * indexOf matches this literally, so the backslash is part of the searched text and the marker
     * is 8 characters long. Each marker is followed by three more characters, and the first of
     * those is the token type.
     */
    public static String TAG_MARKER = "\\[Tag@#_";

    /**
     * Stored as the tag of every row view. numberView is null for rows built from the plain
     * layout, and getView relies on that to tell the two layouts apart. text is one buffer per
     * view, refilled for each position the view shows.
     */
    static class ViewHolder {
        TextView numberView;

        UnderlinedTextView textView;

        TextContainer.TextBuffer text;
    }

    /**
     * Number of rows reported to the list; set only through setCount and reset, which also notify
     * observers.
     */
    private int count = 0;

    /**
     * Source of row text, called once for every row bound.
     */
    private SchemeChangeListener provider;

    private LayoutInflater inflater;

    private Context context;

    private boolean showLineNumbers = false;

    private boolean tagsEnabled = false;

    private boolean colorized = false;

    private int textColor;

    private int backgroundColor;

    private int textSize = 0;

    /**
     * Extra bottom padding for each row, derived from font metrics; shared by all rows and
     * recomputed only when the text size changes.
     */
    private float lineSpacingExtra = 0;

    /**
     * Text size for which lineSpacingExtra was last computed. Zero forces a recompute on the next
     * inflation.
     */
    private int lastTextSize = 0;

    private Typeface typeface = Typeface.DEFAULT;

    /**
     * Set by setTypeface; when non-null it overrides the family chosen by setFontFamily.
     */
    private Typeface customTypeface;

    private boolean backgroundHighlight = false;

    /**
     * Opaque ARGB color used for the background span of a checked row.
     */
    private int highlightColor = 0xff98c415;

    private boolean underline = false;

    private int underlineColor = 0xff98c415;

    private boolean nightMode = false;

    private ColorScheme colorScheme = ColorScheme.createDefaultScheme();

    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public TextListAdapter(Context c, SchemeChangeListener adapter) {
        provider = adapter;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = c;
        // 14 goes to TextView.setTextSize(float), which reads the value as scaled pixels.
        textSize = Integer.parseInt("14");
        textColor = 0xffffffff;
        backgroundColor = 0xff000000;
    }

    private void showToast(final String txt, boolean bLong) {
        try {
            Toasts.showToastDuration(context, txt, bLong ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    public void setUnderline(boolean visible) {
        this.underline = visible;
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
    }

    /**
     * {@inheritDoc}
     */
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Leaves style settings and colorized as they are; getView still uses colorized to pick scheme
     * colors for the row background, text and line numbers.
     */
    void reset() {
        tagsEnabled = false;
        count = 0;
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        // No item objects exist; row content comes from the provider in getView instead.
        return null;
    }

    public long getItemId(int position) {
        // Ids are 1-based, so row 0 has id 1. They are not stable across data changes (see
        // hasStableIds).
        return position + 1L;
    }

    public boolean isColorized() {
        return colorized;
    }

    /**
     * {@inheritDoc}
     */
    public int getItemViewType(int position) {
        // One type is reported even though two layouts exist; getView checks numberView on a
        // recycled view to decide whether it can be reused.
        return 0;
    }

    public SchemeChangeListener getProvider() {
        return provider;
    }

    /**
     * Builds a row with fixed black-on-white colors that ignores tags, highlighting and the color
     * scheme. Only the text size and the family typeface are read, and only when a new view is
     * inflated. wrap adds anti-alias and bitmap-filter paint flags to new views only.
     */
    public View getTextView(int position, View convertView, ViewGroup parent, boolean wrap) {
        ViewHolder viewHolder;
        if (convertView == null) {
            View view = inflater.inflate(R.layout.text_item, null);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);
            viewHolder.textView = (UnderlinedTextView) view.findViewById(androidx.loader.R.id.text);
            viewHolder.textView.setTextSize(textSize);
            viewHolder.textView.setTypeface(typeface);
            viewHolder.textView.setTextColor(0xff000000);
            if (wrap)
                viewHolder.textView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            view.setBackgroundColor(0xffffffff);
            viewHolder.text = new TextContainer.TextBuffer();
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            // The provider writes this position's text into the view's buffer. If it throws an
            // Exception or an OutOfMemoryError, the row is cleared, garbage collection is
            // requested, a toast is shown and the blank view is still returned, so the list keeps
            // laying out. The Error needs its own catch because it is not an Exception.
            provider.onSchemeChanged(viewHolder.text, position);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            viewHolder.textView.setText("");
            SystemUtils.requestGarbageCollection();
            showToast(context.getString(R.string.error_textviewer), false);
            return convertView;
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            viewHolder.textView.setText("");
            SystemUtils.requestGarbageCollection();
            showToast(context.getString(R.string.error_outof_memory_textviewer), false);
            return convertView;
        }

        viewHolder.textView.setText(viewHolder.text);

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * @see Adapter#getView
     * @see #getTextView
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Local copies start from the plain settings and take scheme colors only when colorized is
        // set and the scheme defines that token type.
        int textColor = this.textColor;
        int lineNumberColor = this.textColor;
        int backgroundColor = this.backgroundColor;
        if (colorized) {
            if (colorScheme.hasColor(TokenType.BACKGROUND))
                backgroundColor = colorScheme.getBackgroundColor();
            if (colorScheme.hasColor(TokenType.CODE))
                textColor = colorScheme.getCodeColor();
            if (colorScheme.hasColor(TokenType.LINE_NUMBER))
                lineNumberColor = colorScheme.getLineNumberColor();
        }

        ViewHolder viewHolder;
        // Toggle simple mode / line number mode
        if (showLineNumbers) {
            // A recycled view is replaced when it came from the plain layout, which has no number
            // view.
            if (convertView == null
                    || ((ViewHolder) convertView.getTag()).numberView == null) {
                View view = inflater.inflate(R.layout.text_item_line, null);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);
                viewHolder.textView = (UnderlinedTextView) view.findViewById(androidx.loader.R.id.text);
                viewHolder.numberView = (TextView) view.findViewById(R.id.number);
                viewHolder.textView.setTextSize(textSize);
                // The number column gets a typeface only when a custom one is set; otherwise it
                // keeps the layout's default.
                if (customTypeface != null) {
                    viewHolder.textView.setTypeface(customTypeface);
                    viewHolder.numberView.setTypeface(customTypeface);
                } else {
                    viewHolder.textView.setTypeface(typeface);
                }
                viewHolder.numberView.setTextColor(lineNumberColor);
                viewHolder.textView.setTextColor(textColor);
                view.setBackgroundColor(backgroundColor);
                // Font metrics are read once for each text size. For example, ascent -11, descent
                // 3 and leading 0 give lineSpace 14; a multiplier resource of 1.2 then gives 2.8,
                // which the int cast turns into 2 pixels of padding. If reading the resource
                // throws, the error is logged and the previous lineSpacingExtra stays in use.
                // lastTextSize has already been updated, so no retry happens until the size
                // changes.
                if (lastTextSize != textSize) {
                    lastTextSize = textSize;
                    // set the line spacing based on the default line spacing of
                    // the text font size
                    try {
                        Paint.FontMetrics fm = viewHolder.textView.getPaint().getFontMetrics();
                        float lineSpace = Math.abs(fm.leading) + Math.abs(fm.ascent)
                                + Math.abs(fm.descent);

                        TypedValue outValue = new TypedValue();
                        context.getResources().getValue(R.dimen.text_line_spacing_multiplier,
                                outValue, true);

                        lineSpacingExtra = lineSpace * (outValue.getFloat() - 1.0f);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                // Bottom padding on both columns adds the extra line spacing while keeping numbers
                // level with their text.
                viewHolder.textView.setPadding(0, 0, 0, (int) lineSpacingExtra);
                viewHolder.numberView.setPadding(0, 0, 0, (int) lineSpacingExtra);
                viewHolder.text = new TextContainer.TextBuffer();

                convertView = view;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Displayed numbers are 1-based with a trailing space as a gap, so position 0 shows "1
            // ".
            viewHolder.numberView.setText(String.valueOf(position + 1) + " ");
        } else {
            // In plain mode any recycled view is reused as it stands.
            if (convertView == null) {
                View view = inflater.inflate(R.layout.text_item, null);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);
                viewHolder.textView = (UnderlinedTextView) view.findViewById(androidx.loader.R.id.text);
                viewHolder.textView.setTextSize(textSize);
                if (customTypeface != null) {
                    viewHolder.textView.setTypeface(customTypeface);
                } else {
                    viewHolder.textView.setTypeface(typeface);
                }
                viewHolder.textView.setTextColor(textColor);
                view.setBackgroundColor(backgroundColor);
                if (lastTextSize != textSize) {
                    lastTextSize = textSize;
                    // set the line spacing based on the default line spacing of
                    // the text font size
                    try {
                        Paint.FontMetrics fm = viewHolder.textView.getPaint().getFontMetrics();
                        float lineSpace = Math.abs(fm.leading) + Math.abs(fm.ascent)
                                + Math.abs(fm.descent);
                        TypedValue outValue = new TypedValue();
                        context.getResources().getValue(R.dimen.text_line_spacing_multiplier,
                                outValue, true);

                        lineSpacingExtra = lineSpace * (outValue.getFloat() - 1.0f);
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                viewHolder.textView.setPadding(0, 0, 0, (int) lineSpacingExtra);
                viewHolder.text = new TextContainer.TextBuffer();

                convertView = view;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
        }

        try {
            provider.onSchemeChanged(viewHolder.text, position);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            viewHolder.textView.setText("");
            SystemUtils.requestGarbageCollection();
            showToast(context.getString(R.string.error_textviewer), false);
            return convertView;
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            viewHolder.textView.setText("");
            SystemUtils.requestGarbageCollection();
            showToast(context.getString(R.string.error_outof_memory_textviewer), false);
            return convertView;
        }

        // A recycled view may still carry the underline from an earlier checked row, so it is
        // removed before highlighting is worked out again.
        if (viewHolder.textView.isUnderlined())
            viewHolder.textView.clearUnderline();

        if (this.tagsEnabled) {
            // Display text without token sequences
            String rawString = viewHolder.text.toString();
            String cookedString = "";
            int fragmentStartIndex = 0;
            // 8 marker characters plus 3 trailing characters, so 11 characters are dropped per
            // marker.
            int tagMarkerLength = TAG_MARKER.length() + 3;
            do {
                int tagMarkerIndex = rawString.indexOf(TAG_MARKER, fragmentStartIndex);
                if (tagMarkerIndex == -1)
                    break;
                // fragmentStartIndex is still 0 until a marker has been passed, so this copies
                // only the text between markers. A string with no marker is copied whole by the
                // tail step below.
                if (fragmentStartIndex != 0)
                    cookedString += rawString.substring(fragmentStartIndex, tagMarkerIndex);
                // Example: with M as the marker, raw M+"fxx"+"int"+M+"axx"+" x" has markers at 0
                // and 14. The first sets the start to 11, the second copies raw[11,14) "int" and
                // sets the start to 25, and the tail adds " x", giving "int x".
                fragmentStartIndex = tagMarkerIndex + tagMarkerLength;
            } while (true);
            if (fragmentStartIndex < rawString.length())
                cookedString += rawString.substring(fragmentStartIndex);

            if (colorized) {
                // Display colorized from tokens
                char lastTokenType = 'a';
                if (cookedString.length() > 0) {
                    // Spans are set on the marker-free text, so raw indices must be shifted back
                    // by the marker characters removed before them.
                    Spannable text = new SpannableString(cookedString);
                    fragmentStartIndex = 0;
                    int offset = 0;
                    do {
                        int tagMarkerIndex = rawString.indexOf(TAG_MARKER, fragmentStartIndex);
                        if (tagMarkerIndex == -1)
                            break;

                        // A span is set only once a previous marker has supplied a type. It covers
                        // the fragment from the previous marker's end to this marker's start,
                        // shifted into cooked positions by offset.
                        if (fragmentStartIndex != 0) {
                            switch (lastTokenType) {
                                case 'c':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getAnnotationColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'd':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getDocColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                // 'e' and 'j' both get the doc-keyword color plus bold; 'g' below
                                // gets the same color without bold.
                                case 'e':
                                case 'j':
                                    text.setSpan(
                                            new ForegroundColorSpan(colorScheme
                                                    .getDocKeywordColor()), fragmentStartIndex
                                                    - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    text.setSpan(new StyleSpan(Typeface.BOLD), fragmentStartIndex
                                            - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'f':
                                    text.setSpan(
                                            new ForegroundColorSpan(colorScheme
                                                    .getKeywordColor()), fragmentStartIndex
                                                    - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    text.setSpan(new StyleSpan(Typeface.BOLD), fragmentStartIndex
                                            - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'g':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getDocKeywordColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'h':
                                    text.setSpan(
                                            new ForegroundColorSpan(colorScheme
                                                    .getCharacterColor()), fragmentStartIndex
                                                    - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'l':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getStringColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'o':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getNumberColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                                case 'q':
                                    text.setSpan(new ForegroundColorSpan(colorScheme.getLineCommentColor()),
                                            fragmentStartIndex - offset, tagMarkerIndex - offset,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break;
                            }
                            // Resets the type so it colors only its own fragment and no later one.
                            lastTokenType = 'a';
                        }

                        fragmentStartIndex = tagMarkerIndex + tagMarkerLength;
                        // offset grows by 11 for every marker passed, whatever its earlier value.
                        // In the example, after the first marker offset is 11 and type is 'f', so
                        // "int" spans raw 11..14, which is cooked 0..3, in bold keyword color.
                        // After the second marker offset is 22 and type is 'a'.
                        offset = offset > 0 ? offset + tagMarkerLength : tagMarkerLength;
                        // The type is read only when the raw string extends past the marker's
                        // three trailing characters, which keeps charAt in range for a marker cut
                        // short at the end.
                        if (rawString.length() > fragmentStartIndex) {
                            // the token type is the first character following the marker
                            lastTokenType = rawString.charAt(fragmentStartIndex - 3);
                        }
                    } while (true);
                    // Colors the last fragment, from after the final marker to the end of the
                    // cooked text, with that marker's type.
                    if (fragmentStartIndex < rawString.length()) {
                        switch (lastTokenType) {
                            case 'c':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getAnnotationColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'd':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getDocColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'e':
                            case 'j':
                                text.setSpan(
                                        new ForegroundColorSpan(colorScheme
                                                .getDocKeywordColor()), fragmentStartIndex - offset,
                                        cookedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new StyleSpan(Typeface.BOLD), fragmentStartIndex
                                        - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'f':
                                text.setSpan(
                                        new ForegroundColorSpan(colorScheme.getKeywordColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new StyleSpan(Typeface.BOLD), fragmentStartIndex
                                        - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'g':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getDocKeywordColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'h':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getCharacterColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'l':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getStringColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'o':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getNumberColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'q':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getLineCommentColor()),
                                        fragmentStartIndex - offset, cookedString.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                        }
                    }
                    viewHolder.textView.setText(text);
                } else {
                    // An empty cooked string is set directly, because there is nothing to span.
                    viewHolder.textView.setText(cookedString);
                }
                // In colorized mode a checked row gets a translucent gray background on the text
                // view, and the underline and highlight settings are skipped. The background is
                // reset to transparent otherwise because views are recycled.
                viewHolder.textView
                        .setBackgroundColor(((ListView) parent).isItemChecked(position) ? 0x88888888
                                : 0x00000000);
                return convertView;
            }

            // Highlight text
            if (((ListView) parent).isItemChecked(position)
                    && (backgroundHighlight || underline)) {
                if (cookedString.length() > 0) {
                    if (underline)
                        viewHolder.textView.setUnderline(underlineColor);
                    if (backgroundHighlight) {
                        Spannable backHighlighter = new SpannableString(cookedString);
                        backHighlighter.setSpan(new BackgroundColorSpan(highlightColor), 0,
                                cookedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.textView.setText(backHighlighter);
                        return convertView;
                    }
                }
            }

            viewHolder.textView.setText(cookedString);
            return convertView;
        }

        // Highlight text
        if (((ListView) parent).isItemChecked(position)
                && (backgroundHighlight || underline)) {
            if (viewHolder.text.length() > 0) {
                if (underline)
                    viewHolder.textView.setUnderline(underlineColor);
                if (backgroundHighlight) {
                    Spannable backHighlighter = new SpannableString(viewHolder.text);
                    backHighlighter.setSpan(new BackgroundColorSpan(highlightColor), 0,
                            backHighlighter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.textView.setText(backHighlighter);
                    return convertView;
                }
            }
        }
        viewHolder.textView.setText(viewHolder.text);
        return convertView;
    }

    /**
     * Read only when a row view is inflated; recycled rows keep their old background.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public void notifyDataSetChanged() {
        // Uses the adapter's own observable, paired with the overridden register and unregister
        // methods, so observers registered here are the ones notified.
        dataSetObservable.notifyChanged();
    }

    /**
     * Notifies the attached observers that the underlying data is no longer
     * valid or available.
     */
    public void notifyDataSetInvalidated() {
        dataSetObservable.notifyInvalidated();
    }

    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the soft keyboard for the clicked view.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public void setTagsEnabled(boolean tagsEnabled) {
        this.tagsEnabled = tagsEnabled;
    }

    public void setTypeface(Typeface tf) {
        // Like the other style setters, this takes effect only on rows inflated afterwards.
        this.customTypeface = tf;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setTextSize(int size) {
        this.textSize = size;
        // Makes the next inflated row recompute lineSpacingExtra for the new size.
        this.lastTextSize = 0;// forces the line spacing to be recomputed
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public void setFontFamily(String fontFamily) {
        // An unrecognized label falls back to Normal, which selects Typeface.DEFAULT through the
        // default branch.
        ActTextPreference.FontType font = ActTextPreference.FontType.fromLabel(fontFamily);
        if (font == null)
            font = ActTextPreference.FontType.Normal;
        switch (font) {
            case SansSerif:
                typeface = Typeface.SANS_SERIF;
                break;
            case Serif:
                typeface = Typeface.SERIF;
                break;
            case Monospace:
                typeface = Typeface.MONOSPACE;
                break;
            default:
                typeface = Typeface.DEFAULT;
                break;
        }
    }

    void setCount(int count) {
        this.count = count;
        // Notifies observers so the list queries getCount again and rebinds its rows.
        notifyDataSetChanged();
    }

    public void setShowLineNumbers(boolean state) {
        // Switching modes causes plain recycled rows to be replaced by the line-number layout in
        // getView.
        showLineNumbers = state;
    }

    public void applyColorScheme(boolean nightMode, boolean codeMode) {
        this.nightMode = nightMode;
        // colorized follows codeMode only if tags are already enabled when this is called, so
        // setTagsEnabled must come first.
        if (tagsEnabled)
            this.colorized = codeMode;
        else
            this.colorized = false;
        // The old scheme is cleared before a new one is built and assigned.
        if (colorScheme != null)
            colorScheme.clear();
        // The theme comes from the global ViewerSettings; an unrecognized value falls back to
        // Default.
        ColorSchemeId id = ColorSchemeId.fromValue(ViewerSettings
                .getInstance().syntaxHighlightTheme);
        if (id == null)
            id = ColorSchemeId.Default;
        switch (id) {
            case Eclipse:
                this.colorScheme = ColorScheme.createEclipseScheme();
                break;
            case Kawa:
                this.colorScheme = ColorScheme.createKawaScheme();
                break;
            case Monochrome:
                this.colorScheme = ColorScheme.createMonochromeScheme();
                break;
            default:
                // nightMode changes the scheme only for the Default theme, choosing dark or
                // default there.
                if (nightMode)
                    this.colorScheme = ColorScheme.createDarkScheme();
                else
                    this.colorScheme = ColorScheme.createDefaultScheme();
                break;
        }
    }

    public void setBackgroundHighlight(boolean state) {
        // Decides, together with underline, how a checked row is marked in getView.
        backgroundHighlight = state;
    }
}
