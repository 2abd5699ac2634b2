/*
 * Builds a menu of ScanItem rows, each showing a name and a count, with thin dividers between
 * rows. The click listener set beforehand is attached to every row, and each row's tag holds its
 * ScanItem so the listener can tell which item was tapped.
 */
package app.ui.permission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.DensityUtil;

import app.model.ScanItem;

public class PermissionMenuView {

    private Context context;
    private LayoutInflater inflater;

    private View rootView;

    private ViewGroup menuLayout;

    private View.OnClickListener itemClickListener;

    public PermissionMenuView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.appperm_view_menu, null);
        menuLayout = rootView.findViewById(R.id.layout_menu);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Only rows created by later setItems calls get this listener; rows already added keep the one
     * they had, which is null if none was set.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Appends rows without removing earlier children, so calling it twice shows the items twice.
     * Every element must be a ScanItem or the cast throws ClassCastException, and an empty list
     * adds nothing.
     */
    public void setItems(List itemLs) {
        // One params object is shared by every divider: full width, 0.8 dp high with the pixel
        // value truncated by the int cast, and 16 dp margins on each side.
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(context, 0.8f));
        vlp.rightMargin = (int) DensityUtil.dpToPx(context, 16);
        vlp.leftMargin = (int) DensityUtil.dpToPx(context, 16);

        for (int i = 0, li = itemLs.size(); i < li; i++) {
            ScanItem item = (ScanItem) itemLs.get(i);

            View pmvItem = inflater.inflate(R.layout.appperm_item_menu, null);
            pmvItem.setOnClickListener(itemClickListener);
            pmvItem.setTag(item);

            TextView tmpTV = pmvItem.findViewById(R.id.text_name);
            tmpTV.setText(item.getName());

            tmpTV = pmvItem.findViewById(R.id.text_count);
            tmpTV.setText(String.valueOf(item.getCount()));

            menuLayout.addView(pmvItem);

            //divider를 넣는다.
            if (i < li - 1) {//마지막 항목 뒤에는 divider를 넣지 않는다.
                // With three items the layout gets row, divider, row, divider, row.
                View vLine = new View(context);
                vLine.setLayoutParams(vlp);
                // An ARGB color whose alpha 0x1a (26 of 255, about 10 percent) is applied over
                // black.
                vLine.setBackgroundColor(0x1a000000);
                menuLayout.addView(vLine);
            }
        }
    }
}
