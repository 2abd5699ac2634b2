/*
 * A list view that keeps its own header and footer lists and wraps any adapter it is given, with
 * those lists, in HeaderViewListAdapterEx. Each constructor adds a blank 90 dp spacer as a footer,
 * so empty room follows the last item. Header and footer counts are taken from these two lists.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import org.test.flashtest.util.DensityUtil;

public class HeaderListView extends ObservableListView {
    private final String tag = "HeaderListView";

    /**
     * Lists of FixedViewInfo; nothing in this class adds a header, so getHeaderViewsCount returns
     * zero here.
     */
    private ArrayList headerViews = new ArrayList();
    private ArrayList footerViews = new ArrayList();

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpacerView(context);
    }

    public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSpacerView(context);
    }

    private void initSpacerView(Context context) {
        int height = (int) DensityUtil.dpToPx(context, 90.0F);

        View spacerView = new View(context);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        spacerView.setLayoutParams(lp);

        insertFooterView(spacerView);
    }

    @Override
    public int getFooterViewsCount() {
        return footerViews.size();
    }
    
    @Override
    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public void insertFooterView(View v) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = null;
        info.isSelectable = false;

        // The first footer stays last: the second goes to index 0 and later ones go just before
        // the last entry. Inserting A, B, C gives [A], then [B, A], then [B, C, A].
        if (footerViews.size() == 0) {
            footerViews.add(info);
        } else if (footerViews.size() == 1) {
            footerViews.add(0, info);
        } else {
            footerViews.add(footerViews.size() - 1, info);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new HeaderViewListAdapterEx(getContext(), headerViews, footerViews, adapter));
    }
}
