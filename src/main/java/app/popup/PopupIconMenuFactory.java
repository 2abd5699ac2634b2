/*
 * Turns a list of drawer entries into popup menu rows, pairing each entry's title with a drawable
 * picked by its numeric id and by the theme flag. A single method does the whole job. It casts the
 * raw display list to DrawerIconItem elements, chooses one of two parallel icon sets from the
 * flag, and appends one PopupItem per entry to the caller's output list in input order. Both
 * branches recognise the same 24 ids and differ only in the drawable resources they pass. Nothing
 * is kept between calls, and the output list is only appended to, never cleared, so rows from
 * earlier calls stay in it.
 */
package app.popup;

import android.content.Context;

import java.util.List;

import drawer.DrawerIconItem;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;

/**
 * Holds no fields, so any instance gives the same result for the same input and calls on separate
 * output lists don't affect each other.
 */
public class PopupIconMenuFactory {
    // Maps each item id to its icon; ids without an icon get 0 and no id.
    public void buildMenuItems(Context context, boolean isLightTheme, List displayList, List outList) {
        // The flag is checked once before looping, so every row from one call uses the same icon
        // set. A new id needs a case in both branches; otherwise the theme without the case sends
        // it to the default row.
        if (isLightTheme) {
            // The raw List is cast unchecked, so an element that isn't a DrawerIconItem throws
            // ClassCastException during iteration, after earlier rows have already been appended
            // to outList. A null displayList throws before anything is added, and an empty one
            // leaves outList unchanged.
            for (DrawerIconItem item : (List<DrawerIconItem>) displayList) {
                // Cases are matched by value, so their order here has no effect. The recognised
                // ids are 11, 12, 14 to 24, 26, 27, 28, 30, 33 to 36, 38, 39 and 100; ids such as
                // 13, 25, 29, 31, 32 and 37 reach the default.
                switch (item.getId()) {
                    case 30:
                        // Worked case: an entry with id 30 in the light theme becomes
                        // PopupItem(title, R.drawable.ic_calculator, 30), so the row carries both
                        // the icon and the id it came from.
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_calculator, item.getId()));
                        break;
                    case 11:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_photo_album_black_24dp, item.getId()));
                        break;
                    case 12:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_local_movies_black_24dp, item.getId()));
                        break;
                    case 100:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_perm_data_setting_black_24dp, item.getId()));
                        break;
                    case 38:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_sd_card_black_24dp, item.getId()));
                        break;
                    case 39:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_toys_black_24dp, item.getId()));
                        break;
                    case 14:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_place_black_24dp, item.getId()));
                        break;
                    case 15:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_photo_size_select_large_black_24dp, item.getId()));
                        break;
                    case 16:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_edit_black_24dp, item.getId()));
                        break;
                    case 17:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_panorama_black_24dp, item.getId()));
                        break;
                    case 18:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_find_in_page_black_24dp, item.getId()));
                        break;
                    case 19:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_broom, item.getId()));
                        break;
                    case 20:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_text_fields_black_24dp, item.getId()));
                        break;
                    case 21:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_folder_network, item.getId()));
                        break;
                    case 22:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_scale_balance, item.getId()));
                        break;
                    case 23:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_eyedropper, item.getId()));
                        break;
                    case 24:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_palette_black_24dp, item.getId()));
                        break;
                    case 34:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_compass_outline, item.getId()));
                        break;

                    // Ids 26, 27, 28 and 36 sit after 34 rather than in numeric order. This is
                    // harmless because a switch dispatches by value, but keep the same set of ids
                    // in the second branch when editing.
                    case 26:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_lan_connect, item.getId()));
                        break;
                    case 27:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_monetization_on_black_24dp, item.getId()));
                        break;
                    case 28:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_shield_24dp, item.getId()));
                        break;
                    case 36:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_iso_black_24dp, item.getId()));
                        break;
                    case 33:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_link_black_24dp, item.getId()));
                        break;
                    case 35:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_elevator, item.getId()));
                        break;
                    // Last case, so it needs no break. It uses the two-argument PopupItem
                    // constructor with resource 0, which no drawable entry in R uses. Any code
                    // that reads the row's icon must therefore handle 0 rather than pass it on as
                    // a real resource.
                    default:
                        outList.add(new PopupItem(item.getTitle(), 0));
                }
            }
        } else {
            // Mirrors the light branch id for id. Only the resource ids passed to PopupItem
            // change, so row order and the ids carried are the same whichever theme is active.
            for (DrawerIconItem item : (List<DrawerIconItem>) displayList) {
                switch (item.getId()) {
                    case 30:
                        // Worked case: id 30 in this branch becomes PopupItem(title,
                        // R.drawable.ic_calculator_white_36px, 30). Apart from the resource, the
                        // row matches the one the light branch builds for the same entry.
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_calculator_white_36px, item.getId()));
                        break;
                    case 11:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_photo_album_white_24dp_36px, item.getId()));
                        break;
                    case 12:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_local_movies_white_24dp_36px, item.getId()));
                        break;
                    case 100:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_perm_data_setting_white_24dp_36px, item.getId()));
                        break;
                    case 38:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_sd_card_white_24dp_36px, item.getId()));
                        break;
                    case 39:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_toys_white_24dp_36px, item.getId()));
                        break;
                    case 14:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_place_white_24dp_36px, item.getId()));
                        break;
                    case 15:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_photo_size_select_large_white_24dp_36px, item.getId()));
                        break;
                    case 16:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_edit_white_24dp_36px, item.getId()));
                        break;
                    case 17:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_panorama_white_24dp_36px, item.getId()));
                        break;
                    case 18:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_find_in_page_white_24dp_36px, item.getId()));
                        break;
                    case 19:
                        // Ids 19 and 36 use resources whose names carry a different size suffix
                        // from their neighbours. That only changes which drawable is referenced;
                        // the row still takes the title and id exactly as every other case does.
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_broom_white_32, item.getId()));
                        break;
                    case 20:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_text_fields_white_24dp_36px, item.getId()));
                        break;
                    case 21:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_folder_network_white_36, item.getId()));
                        break;
                    case 22:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_scale_balance_white_36, item.getId()));
                        break;
                    case 23:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_eyedropper_white_36px, item.getId()));
                        break;
                    case 24:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_palette_white_24dp_36px, item.getId()));
                        break;
                    case 34:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_compass_outline_white_36px, item.getId()));
                        break;

                    case 26:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_lan_connect_white_36px, item.getId()));
                        break;
                    case 27:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_monetization_on_white_24dp_36px, item.getId()));
                        break;
                    case 28:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_shield_white_36px, item.getId()));
                        break;
                    case 36:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_iso_white_24dp_32px, item.getId()));
                        break;
                    case 33:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_link_white_24dp_36px, item.getId()));
                        break;
                    case 35:
                        outList.add(new PopupItem(item.getTitle(), R.drawable.ic_elevator_white_36px, item.getId()));
                        break;
                    // Same fallback as the light branch: any unlisted id gives a title-only row
                    // with resource 0. An id added to only one branch lands here under the other
                    // theme.
                    default:
                        outList.add(new PopupItem(item.getTitle(), 0));
                }
            }
        }
    }
}
