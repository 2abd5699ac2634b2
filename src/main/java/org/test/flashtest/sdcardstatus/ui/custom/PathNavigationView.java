package org.test.flashtest.sdcardstatus.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrolling breadcrumb of the folder a browser dialog shows: one clickable segment
 * per path part, "›" between them. Tapping a segment reports the path up to it, as
 * DrivePathNavigationView does without its drive button.
 */
public class PathNavigationView extends HorizontalScrollView {

    public interface PathClickListener {
        void onPathClick(String fullPath, int index);
    }

    private final LinearLayout pathLayout;
    private String path = "";
    private boolean darkMode = false;
    private PathClickListener listener;

    public PathNavigationView(Context context) {
        this(context, null);
    }

    public PathNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        pathLayout = new LinearLayout(context);
        pathLayout.setOrientation(LinearLayout.HORIZONTAL);
        pathLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(pathLayout);
    }

    public void setText(String text) {
        path = text == null ? "" : text;
        rebuildSegments();
    }

    public void setDarkMode(boolean enabled) {
        if (darkMode != enabled) {
            darkMode = enabled;
            rebuildSegments();
        }
    }

    public void setOnPathClickListener(PathClickListener listener) {
        this.listener = listener;
    }

    /**
     * "/storage/emulated/0" gives the segments "storage", "emulated", "0"; tapping "emulated"
     * reports "storage/emulated" with index 1.
     */
    private void rebuildSegments() {
        pathLayout.removeAllViews();
        final List<String> parts = new ArrayList<String>();
        for (String part : path.split(File.separator)) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < parts.size(); i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(parts.get(i));
            segment.setTextColor(darkMode ? Color.WHITE : Color.BLACK);
            segment.setPadding(padding, padding, padding, padding);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPathClick(join(parts, index), index);
                    }
                }
            });
            pathLayout.addView(segment);
            if (i < parts.size() - 1) {
                TextView separator = new TextView(getContext());
                separator.setText("›");
                separator.setTextColor(darkMode ? 0xFFAAAAAA : 0xFF666666);
                separator.setPadding(padding, padding, padding, padding);
                pathLayout.addView(separator);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private static String join(List<String> parts, int last) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                sb.append(File.separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
