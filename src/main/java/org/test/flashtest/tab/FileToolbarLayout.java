/*
 * Builds a row of eleven square image buttons, with view ids 10 to 20, whose icons come from one
 * of three drawable sets picked from ViewerSettings. Every button sends clicks and touches here,
 * and only the button with id 15 also sends long clicks. Clicks on ids 10, 11 and 12 first go
 * through selectTab, which checks that button, unchecks the others in that group and shows or
 * hides the rest of the row. Every click, long click and touch is then passed on, by id, to the
 * matching listener if one is set. A change of selected tab is reported separately through
 * TabChangeListener.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.bitmapcache.ViewerSettings;

import java.util.ArrayList;
import java.util.Iterator;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.AppLog;

public class FileToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Holds every button in creation order. selectTab, clickButton, setCheckButton and init all
     * look buttons up here by view id.
     */
    private ArrayList<ToolbarButton> toolbarButtons;
    /**
     * Width and height are both set from the same dimension in init, so every button is square.
     */
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Starts at -1, which no button uses, so the first selectTab call always counts as a change
     * and notifies onTabChangeListener.
     */
    private int selectedId;

    /**
     * Assigned once by init and read by outside code. Each holds the button created with the id
     * listed in init.
     */
    public ToolbarButton explorerButton;
    public ToolbarButton searchButton;
    public ToolbarButton historyButton;
    public ToolbarButton checkButton;
    public ToolbarButton refreshButton;
    public ToolbarButton sortTabButton;
    public ToolbarButton deleteButton;
    public ToolbarButton createFolderButton;
    public ToolbarButton systemButton;
    public ToolbarButton mediaScanButton;
    public ToolbarButton clearCacheButton;

    /**
     * Every constructor creates the list before calling init, because createButton adds to it.
     * Moving init above that assignment would throw a NullPointerException.
     */
    public FileToolbarLayout(Context context) {
        super(context);
        this.toolbarButtons = new ArrayList<>();
        this.selectedId = -1;
        init(context);
    }

    public FileToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.toolbarButtons = new ArrayList<>();
        this.selectedId = -1;
        init(context);
    }

    public FileToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.toolbarButtons = new ArrayList<>();
        this.selectedId = -1;
        init(context);
    }

    /**
     * Picks the drawable set, creates the buttons in a fixed order and then applies each button's
     * starting background. It adds views each time it runs, so a second call would add another
     * eleven buttons.
     */
    public void init(Context context) {
        int slected_normal, slected_pressed;
        int refresh_normal, refresh_pressed;
        int sort_normal, sort_pressed;
        int delete_normal, delete_pressed;
        int create_nomral, create_pressed;
        int system_nomral, system_pressed;
        int mediascan_nomral, mediascan_pressed;
        int clearcache_nomral, clearcache_pressed;
        int search_slected_normal, history_slected_normal, check_slected_normal;
        int search_slected_pressed, history_slected_pressed, check_slected_pressed;


        Resources res = context.getResources();
        // The dimension is truncated to whole pixels. For example, 48.7 becomes 48.
        buttonWidth = buttonHeight = (int) res.getDimension(org.dalvero.zipperplus.R.dimen.scroll_tabact_toolbar_layout_height);

        // With altIconPack off, the plain drawables are used whatever the theme. With it on,
        // appTheme 2 or 3 selects the "_wh__2" set and any other value selects the "__2" set.
        if (ViewerSettings.getInstance().altIconPack) {
            int brightness = ViewerSettings.getInstance().appTheme;
            if (brightness == 2 || brightness == 3) {
                slected_normal = org.dalvero.zipperplus.R.drawable.tab_explorer_normal_selector_wh__2;
                slected_pressed = org.dalvero.zipperplus.R.drawable.tab_explorer_ov_icon_wh__2;
                refresh_normal = org.dalvero.zipperplus.R.drawable.tab_refresh_selector_wh__2;
                refresh_pressed = org.dalvero.zipperplus.R.drawable.tab_refresh_selector_wh__2;
                search_slected_normal = org.dalvero.zipperplus.R.drawable.tab_search_normal_selector_wh__2;
                search_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_search_ov_icon_wh__2;
                history_slected_normal = org.dalvero.zipperplus.R.drawable.tab_history_normal_selector_wh__2;
                history_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_history_ov_icon_wh__2;
                check_slected_normal = org.dalvero.zipperplus.R.drawable.tab_check_normal_selector_wh__2;
                check_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_check_checked_selector_wh__2;
                sort_normal = org.dalvero.zipperplus.R.drawable.tab_sort_selector_wh__2;
                sort_pressed = org.dalvero.zipperplus.R.drawable.tab_sort_selector_wh__2;
                delete_normal = org.dalvero.zipperplus.R.drawable.tab_del_selector_wh__2;
                delete_pressed = org.dalvero.zipperplus.R.drawable.tab_del_selector_wh__2;
                create_nomral = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector_wh__2;
                create_pressed = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector_wh__2;
                system_nomral = org.dalvero.zipperplus.R.drawable.tab_system_selector_wh__2;
                system_pressed = org.dalvero.zipperplus.R.drawable.tab_system_selector_wh__2;
                mediascan_nomral = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector_wh__2;
                mediascan_pressed = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector_wh__2;
                clearcache_nomral = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector_wh__2;
                clearcache_pressed = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector_wh__2;
            } else {
                slected_normal = org.dalvero.zipperplus.R.drawable.tab_explorer_normal_selector__2;
                slected_pressed = org.dalvero.zipperplus.R.drawable.tab_explorer_ov_icon__2;
                refresh_normal = org.dalvero.zipperplus.R.drawable.tab_refresh_selector__2;
                refresh_pressed = org.dalvero.zipperplus.R.drawable.tab_refresh_selector__2;
                search_slected_normal = org.dalvero.zipperplus.R.drawable.tab_search_normal_selector__2;
                search_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_search_ov_icon__2;
                history_slected_normal = org.dalvero.zipperplus.R.drawable.tab_history_normal_selector__2;
                history_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_history_ov_icon__2;
                check_slected_normal = org.dalvero.zipperplus.R.drawable.tab_check_normal_selector__2;
                check_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_check_checked_selector__2;
                sort_normal = org.dalvero.zipperplus.R.drawable.tab_sort_selector__2;
                sort_pressed = org.dalvero.zipperplus.R.drawable.tab_sort_selector__2;
                delete_normal = org.dalvero.zipperplus.R.drawable.tab_del_selector__2;
                delete_pressed = org.dalvero.zipperplus.R.drawable.tab_del_selector__2;
                create_nomral = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector__2;
                create_pressed = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector__2;
                system_nomral = org.dalvero.zipperplus.R.drawable.tab_system_selector__2;
                system_pressed = org.dalvero.zipperplus.R.drawable.tab_system_selector__2;
                mediascan_nomral = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector__2;
                mediascan_pressed = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector__2;
                clearcache_nomral = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector__2;
                clearcache_pressed = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector__2;
            }
        } else {
            slected_normal = org.dalvero.zipperplus.R.drawable.tab_explorer_normal_selector;
            slected_pressed = org.dalvero.zipperplus.R.drawable.tab_explorer_ov_icon;
            refresh_normal = org.dalvero.zipperplus.R.drawable.tab_refresh_selector;
            refresh_pressed = org.dalvero.zipperplus.R.drawable.tab_refresh_selector;
            search_slected_normal = org.dalvero.zipperplus.R.drawable.tab_search_normal_selector;
            search_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_search_ov_icon;
            history_slected_normal = org.dalvero.zipperplus.R.drawable.tab_history_normal_selector;
            history_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_history_ov_icon;
            check_slected_normal = org.dalvero.zipperplus.R.drawable.tab_check_normal_selector;
            check_slected_pressed = org.dalvero.zipperplus.R.drawable.tab_check_checked_selector;
            sort_normal = org.dalvero.zipperplus.R.drawable.tab_sort_selector;
            sort_pressed = org.dalvero.zipperplus.R.drawable.tab_sort_selector;
            delete_normal = org.dalvero.zipperplus.R.drawable.tab_del_selector;
            delete_pressed = org.dalvero.zipperplus.R.drawable.tab_del_selector;
            create_nomral = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector;
            create_pressed = org.dalvero.zipperplus.R.drawable.tab_createfolder_selector;
            system_nomral = org.dalvero.zipperplus.R.drawable.tab_system_selector;
            system_pressed = org.dalvero.zipperplus.R.drawable.tab_system_selector;
            mediascan_nomral = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector;
            mediascan_pressed = org.dalvero.zipperplus.R.drawable.tab_mediascan_selector;
            clearcache_nomral = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector;
            clearcache_pressed = org.dalvero.zipperplus.R.drawable.tab_clearcache_selector;
        }

        // Ids 10 to 13 are the buttons that onClick and selectTab treat as tabs (10 to 12) or list
        // in the visibility rules (10 to 13).
        explorerButton = createButton(context, 10, slected_normal, slected_pressed, true);

        searchButton = createButton(context, 11, search_slected_normal, search_slected_pressed, true);
        historyButton = createButton(context, 12, history_slected_normal, history_slected_pressed, true);
        checkButton = createButton(context, 13, check_slected_normal, check_slected_pressed, true);

        // Ids 14 to 20 are action buttons. selectTab only hides or shows them and never checks or
        // unchecks them.
        refreshButton = createButton(context, 14, refresh_normal, refresh_pressed, false);
        sortTabButton = createButton(context, 15, sort_normal, sort_pressed, false);
        deleteButton = createButton(context, 16, delete_normal, delete_pressed, false);

        createFolderButton = createButton(context, 17, create_nomral, create_pressed, false);
        systemButton = createButton(context, 18, system_nomral, system_pressed, false);
        mediaScanButton = createButton(context, 19, mediascan_nomral, mediascan_pressed, false);
        clearCacheButton = createButton(context, 20, clearcache_nomral, clearcache_pressed, false);

        // No button is checked yet, so each one gets its normal background resource, if that id is
        // above zero.
        Iterator buttonIterator = this.toolbarButtons.iterator();
        while (buttonIterator.hasNext()) {
            ToolbarButton button = (ToolbarButton) buttonIterator.next();
            button.refreshBackground();
        }
    }

    /**
     * Creates one button, registers this layout as its listener, stores its two resources, adds it
     * to toolbarButtons and appends it to the layout. Its place in the row follows the call order
     * in init.
     */
    private ToolbarButton createButton(Context ctx, int tabid, int drawableResId, int drawableResIdPush, boolean click) {
        ToolbarButton toolbarbutton = new ToolbarButton(ctx);
        toolbarbutton.setId(tabid);
        toolbarbutton.setCheckEnable(click);
        toolbarbutton.setOnClickListener(this);
        toolbarbutton.setOnTouchListener(this);
        // Only the sort button reacts to long clicks
        if (tabid == 15) {
            toolbarbutton.setOnLongClickListener(this);
        }
        // This only records the resource ids. Nothing shows until refreshBackground or setChecked
        // runs, which init does after all buttons exist.
        toolbarbutton.setImageButtons(drawableResId, drawableResIdPush);
        toolbarbutton.setCheckEnable(true);
        toolbarButtons.add(toolbarbutton);
        // Every button gets the same square size from buttonWidth and buttonHeight.
        addView(toolbarbutton, new LayoutParams(buttonWidth, buttonHeight));
        return toolbarbutton;
    }

    /**
     * Walks every button once. The button matching the id is checked, and the other buttons with
     * ids 10 to 12 are unchecked. Visibility is set from the matched id. Only onClick calls this,
     * and only for ids 10, 11 and 12.
     */
    private void selectTab(int slectedId) {
        Iterator buttonIterator = this.toolbarButtons.iterator();
        while (true) {
            if (buttonIterator.hasNext()) {
                ToolbarButton button = (ToolbarButton) buttonIterator.next();
                int buttonId = button.getId();
                if (buttonId == slectedId) {
                    button.setChecked(true);
                    // The listener runs before selectedId is updated, and only on a real change.
                    // Clicking the selected tab again re-checks it and reapplies visibility
                    // without notifying.
                    if (this.selectedId != slectedId) {
                        if (this.onTabChangeListener != null) {
                            this.onTabChangeListener.onTabChanged(slectedId);
                        }
                        this.selectedId = slectedId;
                    }
                    // Each selectable tab shows only the buttons that apply to it
                    switch (slectedId) {
                        // Tab 10 makes every button visible again, undoing what tabs 11 or 12 hid.
                        case 10:
                            for (ToolbarButton toolbarButton : toolbarButtons) {
                                toolbarButton.setVisibility(View.VISIBLE);
                            }
                            // This continue resumes the outer while loop, not the switch, so the
                            // remaining buttons are still visited and unchecked. A break here
                            // would have the same effect; a return would leave later tabs checked.
                            continue;
                        // Tab 11 keeps ids 10 to 13 visible. For example, ids 14 to 20 become
                        // INVISIBLE, which keeps their space, so the visible buttons do not shift
                        // position.
                        case 11:
                            Iterator tabIter = this.toolbarButtons.iterator();
                            while (tabIter.hasNext()) {
                                ToolbarButton toolbarButton = (ToolbarButton) tabIter.next();
                                int tabid = toolbarButton.getId();
                                if (tabid != 10 && tabid != 11 && tabid != 12 && tabid != 13) {
                                    toolbarButton.setVisibility(View.INVISIBLE);
                                } else {
                                    toolbarButton.setVisibility(View.VISIBLE);
                                }
                            }
                            continue;
                        // Tab 12 also hides id 13, leaving only the three tab buttons 10, 11 and
                        // 12 visible.
                        case 12:
                            tabIter = this.toolbarButtons.iterator();
                            while (tabIter.hasNext()) {
                                ToolbarButton toolbarButton = (ToolbarButton) tabIter.next();
                                int tabid = toolbarButton.getId();
                                if (tabid != 10 && tabid != 11 && tabid != 12) {
                                    toolbarButton.setVisibility(View.INVISIBLE);
                                } else {
                                    toolbarButton.setVisibility(View.VISIBLE);
                                }
                            }
                            continue;
                    }
                } else {
                    // Only the tab group is unchecked. Id 13 and the action buttons keep whatever
                    // checked state they had.
                    if (buttonId == 10 || buttonId == 11 || buttonId == 12) {
                        button.setChecked(false);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Simulates a tap on the first button with the given id. performClick goes through onClick, so
     * ids 10 to 12 also change tabs and the click listener fires. An unknown id does nothing.
     */
    public void clickButton(int tabid) {
        Iterator iterator = this.toolbarButtons.iterator();
        while (iterator.hasNext()) {
            ToolbarButton toolbarbutton = (ToolbarButton) iterator.next();
            if (tabid == toolbarbutton.getId()) {
                toolbarbutton.performClick();
                break;
            }
        }
    }

    /**
     * Swaps the sort button's drawables to match the sort scope, using the same icon-set rules as
     * init. Both drawable slots get the same resource, so the icon is the same checked or not.
     */
    public void updateSortIcon(FileBrowserActivity.ApplyScope mode) {
        try {
            // A null mode makes the switch throw a NullPointerException. That exception is caught
            // below and only logged, and the icon stays unchanged.
            switch (mode) {
                case Undefined:
                case Default:
                    if (ViewerSettings.getInstance().altIconPack) {
                        int brightness = ViewerSettings.getInstance().appTheme;
                        if (brightness == 2 || brightness == 3) {
                            this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_selector_wh__2, org.dalvero.zipperplus.R.drawable.tab_sort_selector_wh__2);
                        } else {
                            this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_selector__2, org.dalvero.zipperplus.R.drawable.tab_sort_selector__2);
                        }
                    } else {
                        this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_selector, org.dalvero.zipperplus.R.drawable.tab_sort_selector);
                    }
                    break;
                case AllApply:
                case FolderOnlyApply:
                    if (ViewerSettings.getInstance().altIconPack) {
                        int brightness = ViewerSettings.getInstance().appTheme;
                        if (brightness == 2 || brightness == 3) {
                            this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector_wh__2, org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector_wh__2);
                        } else {
                            this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector__2, org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector__2);
                        }
                    } else {
                        this.sortTabButton.setImageButtons(org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector, org.dalvero.zipperplus.R.drawable.tab_sort_chansed_selector);
                    }
            }
            // Needed because setImageButtons only stores the ids. refresh applies the new resource
            // to the background.
            this.sortTabButton.refresh();
        } catch (Exception e) {
            // Any failure, including a null sortTabButton if init never ran, is logged and not
            // rethrown.
            AppLog.logThrowable(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The view id is the tab id given in createButton.
        int btnId = v.getId();
        switch (btnId) {
            case 10:
            case 11:
            case 12:
                // Tab selection runs before the click listener, so the listener already sees the
                // new checked states and visibility.
                selectTab(btnId);
                break;
        }

        // Every button id, tab or action, reaches the listener.
        if (onTabClickListener != null) {
            onTabClickListener.onTabClick(btnId);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only id 15 has this listener registered, so in practice this is always the sort button.
        int id = view.getId();
        // With no listener it returns false, which leaves the long press unconsumed, so Android
        // still delivers a normal click on release.
        return this.onTabClickListener != null ? this.onTabClickListener.onTabLongClick(id) : false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        if (this.onTabTouchListener != null) {
            // The listener's boolean result is ignored.
            this.onTabTouchListener.onTabTouch(id, view, event);
        }

        // Always false, so the button still handles the touch itself: pressed state, click and
        // long click all keep working.
        return false;
    }

    /**
     * Each slot holds one listener. The setters below replace the previous one, and null turns
     * that callback off.
     */
    private FileToolbarLayout.TabChangeListener onTabChangeListener;
    private FileToolbarLayout.TabClickListener onTabClickListener;
    private FileToolbarLayout.TabTouchListener onTabTouchListener;

    /**
     * Sets the checked state of the first button with this id. It does not touch selectedId,
     * visibility or any listener, unlike a click.
     */
    public void setCheckButton(int id, boolean checked) {
        for (ToolbarButton toolbarButton : toolbarButtons) {
            int toolbarId = toolbarButton.getId();
            if (id == toolbarId) {
                toolbarButton.setChecked(checked);
                break;
            }
        }
    }

    public void setOnTabChangeListener(FileToolbarLayout.TabChangeListener onTabChangeListener) {
        this.onTabChangeListener = onTabChangeListener;
    }

    public void setOnTabClickListener(FileToolbarLayout.TabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    public void setOnTabTouchListener(FileToolbarLayout.TabTouchListener onTabTouchListener) {
        this.onTabTouchListener = onTabTouchListener;
    }

    /**
     * Receives the new tab id (10, 11 or 12) only when the selection changes.
     */
    public interface TabChangeListener {
        void onTabChanged(int tabId);
    }

    /**
     * onTabLongClick's result becomes onLongClick's return value, so returning true stops the
     * normal click that would follow.
     */
    public interface TabClickListener {
        void onTabClick(int tabId);

        boolean onTabLongClick(int tabId);
    }

    /**
     * The boolean returned here is discarded by onTouch.
     */
    public interface TabTouchListener {
        boolean onTabTouch(int tabId, View view, MotionEvent event);
    }

    /**
     * Same object as the public sortTabButton field, or null before init has run.
     */
    public ToolbarButton getSortTabButton() {
        return this.sortTabButton;
    }

}
