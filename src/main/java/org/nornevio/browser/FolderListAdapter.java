/*
 * Binds the activity's remote file entries to list rows and changes their selected flags. Each
 * select method walks activity.selectedItems, the same list that getCount, getItem and getView
 * read. It sets each entry's selected flag but skips the "." and ".." folder entries, leaving
 * their flag as it was. getView reuses rows, loads an entry's details on first display through
 * activity.fillItemInfo, and draws the icon, size, date, highlight and check overlay from the
 * entry and the activity's display state. Data changes are signalled through the activity's
 * refreshing flag, which getCount consumes.
 */
package org.nornevio.browser;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.replace.RemoteFile;

import org.nornevio.FtpRemoteSiteActivity;
import org.dalvero.zipperplus.R;

///////////////////////////////////////////////////////////////////////////////

/**
 * List adapter for the remote file entries of the activity.
 *
 */
public class FolderListAdapter extends BaseAdapter {

    /**
     * Owner of the entry list, the refreshing flag, the display modes and the helpers this adapter
     * reads; the adapter keeps no list of its own.
     */
    private final FtpRemoteSiteActivity activity;

    /**
     * Name text colours of the first row bound, restored on each bind because the pending folder
     * row is recoloured and rows are reused.
     */
    private ColorStateList defaultTextColors;
    
    /**
     * Views of the row being bound; reassigned on every getView call and meaningful only during
     * it.
     */
    private ImageView iconView;
    private TextView nameView;
    private TextView infoView;
    private TextView sizeView;
    private ImageView checkView;

    /**
     * Constructor
     *
     */
    public FolderListAdapter(FtpRemoteSiteActivity activity) {
        super();
        this.activity = activity;
    }

    // ////////////////////////////////////////////////////////////////////

    /**
     * select all items
     *
     */
    public void selectAll() {
        // type 1 is a file, type 2 is a folder
        for (RemoteFile file : activity.selectedItems) {
        	// Entries of any other type are left unchanged rather than cleared.
        	if (file.type == 2 || file.type == 1 ) {
        		String filename = file.getName();
        		if (file.type == 2) {
        			// The current and parent folder entries are not selected; their flag stays as
        			// it was.
        			if (filename.equals(".") == true || filename.equals("..") == true) {
        				continue;
        			}
        		}
                file.selected = true;
            }
        }
    }

    /**
     * select items for file only
     *
     */
    public void selectFiles() {
        for (RemoteFile file : activity.selectedItems) {
        	String filename = file.getName();
            if (file.type == 2) {
    			if (filename.equals(".") == true || filename.equals("..") == true) {
    				continue;
    			}
            }
            // Any type other than folder counts as a file here, so entries of unknown type are
            // selected too.
            if (file.type != 2) {
                file.selected = true;
            } else {
                file.selected = false;
            }
        }
    }

    /**
     * select items by filter
     * @param filterType "all" or "file" or "folder"
     * @param prefix file prefix
     * @param suffix file suffix
     * @param contains text the file name contains
     */
    public void selectByFilter(String filterType, String prefix, String suffix, String contains) {
    	// An entry is selected when any non-empty criterion matches its lowercased name. The
    	// criteria themselves are not lowercased, so prefix "img" matches "IMG_1.JPG" but "IMG"
    	// matches nothing. With all three empty, every entry considered ends up unselected. A null
    	// criterion throws, and an unknown filterType changes nothing.
    	if ("all".equals(filterType) == true) {
            for (RemoteFile file : activity.selectedItems) {
            	String filename = file.getName();
                if (file.type == 2) {
        			if (filename.equals(".") == true || filename.equals("..") == true) {
        				continue;
        			}
                }
                // Cleared first, so an entry selected earlier that does not match now ends up
                // unselected.
                file.selected = false;
                if (prefix.length() > 0) {
                    // Example: prefix "a", suffix ".txt", name "Notes.TXT": the prefix fails, but
                    // "notes.txt" ends with ".txt", so the entry is selected.
                    if (file.getName().toLowerCase().startsWith(prefix)) {
                        file.selected = true;
                    }
                }
                if (suffix.length() > 0) {
                    if (file.getName().toLowerCase().endsWith(suffix)) {
                        file.selected = true;
                    }
                }
                if (contains.length() > 0) {
                    if (file.getName().toLowerCase().contains(contains)) {
                        file.selected = true;
                    }
                }
            }
    	} else if ("file".equals(filterType) == true) {
            for (RemoteFile file : activity.selectedItems) {
            	String filename = file.getName();
                if (file.type == 2) {
        			if (filename.equals(".") == true || filename.equals("..") == true) {
        				continue;
        			}
                }
                // Folders are cleared here and stay unselected, since only non-folder entries are
                // tested below.
                file.selected = false;
                if (file.type != 2) {
                    if (prefix.length() > 0) {
                        if (file.getName().toLowerCase().startsWith(prefix)) {
                            file.selected = true;
                        }
                    }
                    if (suffix.length() > 0) {
                        if (file.getName().toLowerCase().endsWith(suffix)) {
                            file.selected = true;
                        }
                    }
                    if (contains.length() > 0) {
                        if (file.getName().toLowerCase().contains(contains)) {
                            file.selected = true;
                        }
                    }
                }
            }
    	} else if ("folder".equals(filterType) == true) {
            for (RemoteFile file : activity.selectedItems) {
            	String filename = file.getName();
                if (file.type == 2) {
        			if (filename.equals(".") == true || filename.equals("..") == true) {
        				continue;
        			}
                }
                // Only folders can match in this branch; files and other types are cleared.
                file.selected = false;
                if (file.type == 2) {
                    if (prefix.length() > 0) {
                        if (file.getName().toLowerCase().startsWith(prefix)) {
                            file.selected = true;
                        }
                    }
                    if (suffix.length() > 0) {
                        if (file.getName().toLowerCase().endsWith(suffix)) {
                            file.selected = true;
                        }
                    }
                    if (contains.length() > 0) {
                        if (file.getName().toLowerCase().contains(contains)) {
                            file.selected = true;
                        }
                    }
                }
            }
    	}
    }

    /**
     * select items for folder only
     *
     */
    public void selectFolders() {
        for (RemoteFile file : activity.selectedItems) {
        	String filename = file.getName();
            if (file.type == 2) {
    			if (filename.equals(".") == true || filename.equals("..") == true) {
    				continue;
    			}
            }
            // Entries of unknown type are cleared along with files.
            if (file.type == 2) {
                file.selected = true;
            } else {
                file.selected = false;
            }
        }
    }

    public void setDataChanged(boolean dataChanged) {
        // Only sets the flag; the list refresh happens on the next getCount call.
        activity.refreshing.set(dataChanged);
    }

    public void clearSelection() {
        // Unlike the select methods, this also clears the "." and ".." entries.
        for (RemoteFile file : activity.selectedItems) {
            file.selected = false;
        }
    }

    // ////////////////////////////////////////////////////////////////////

    /**
     * Returns the size of the file list.
     */
    @Override
    public int getCount() {
        // Consumes the flag set by setDataChanged: it is cleared before observers are notified.
        if (activity.refreshing.get()) {
            activity.refreshing.set(false);
            notifyDataSetChanged();
        }
        return activity.selectedItems.size();
    }

    /**
     * Returns an entry of the list, or null for an invalid index.
     */
    @Override
    public Object getItem(int index) {
        // Guards against positions outside the list, for example after it shrinks; getView then
        // returns the row unbound.
        if ((index < 0) || (index >= activity.selectedItems.size())) {
            return null;
        }

        return activity.selectedItems.get(index);
    }

    /**
     * Returns the position of the item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        RelativeLayout layout = null;

        if (view == null) {
    		// inflate the resource
    		int layout_id = R.layout.ftp_file_browser_item;
    		// The layout is chosen only when a new row is inflated; a reused row keeps the layout
    		// it was created with.
    		if (activity.nameDisplayMode == 1) {
    			layout_id = R.layout.ftp_file_browser_item_fullname;
    		}
            layout = (RelativeLayout)activity.layoutInflater.inflate(layout_id, parent, false);
        } else {
            layout = (RelativeLayout)view;
        }

        RemoteFile file = (RemoteFile)getItem(position);

        if (file != null) {
            // Details are filled in the first time an entry is shown, using the current name
            // display mode.
            if (file.detailsLoaded == false) {
                activity.fillItemInfo(file, activity.nameDisplayMode);
            }

            // draw highlighted background
            if (file.matched) {
                // Matched entries take activity.encodingMode as their background colour; otherwise
                // any background left from a reused row is removed.
                layout.setBackgroundColor(activity.encodingMode);
            } else if (layout.getBackground() != null) {
                layout.setBackgroundDrawable(null);
            }

            iconView = (ImageView)layout.findViewById(R.id.file_icon);
            sizeView = (TextView)layout.findViewById(R.id.file_size);
            nameView = (TextView)layout.findViewById(R.id.file_name);
            infoView = (TextView)layout.findViewById(R.id.file_info);
            checkView = (ImageView)layout.findViewById(R.id.file_selchk);

            // Captured once, from the first name view bound, before any recolouring.
            if (defaultTextColors == null) {
                defaultTextColors = nameView.getTextColors();
            }

            nameView.setText(file.displayName);
            // Resets any colour a reused row kept from the pending folder.
            nameView.setTextColor(defaultTextColors);

            // set size, icon depends on the entry type
            if (file.type == 1) {
                activity.fileSelectorHelper.showIcon(iconView, file.fileType);
                sizeView.setText(file.sizeText);
                sizeView.setVisibility(View.VISIBLE);
                infoView.setText(file.dateText);
                infoView.setVisibility(View.VISIBLE);
            } else if (file.type == 2) {
                iconView.setImageDrawable(activity.fileSelectorHelper.folderIcon);
                // The parent entry shows neither size nor date.
                if (file.getName().equals("..") == true) {
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                } else {
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setText(file.dateText);
                    infoView.setVisibility(View.VISIBLE);
                    // The folder at activity.pendingIndex has its name drawn in a fixed colour.
                    if (activity.pendingIndex == position) {
                    	nameView.setTextColor(Color.rgb(192, 170, 44));
                    }
                }
            } else {
                // Entries of any other type get the unknown icon and no size or date.
                iconView.setImageDrawable(activity.fileSelectorHelper.unknownIcon);
                sizeView.setVisibility(View.INVISIBLE);
                infoView.setVisibility(View.INVISIBLE);
            }

            // Both the check mark and the overlay require multi-select mode, so selections stay
            // invisible outside it.
            if ((activity.multiSelectMode == true) && (file.selected == true)) {
                checkView.setVisibility(View.VISIBLE);

                int check_color = ContextCompat.getColor(activity, R.color.file_selected_overlay);
                // View.setForeground exists from API 23 on, so older versions show only the check
                // mark.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layout.setForeground(new ColorDrawable(check_color));    
                }
            } else {
                checkView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    layout.setForeground(null);
                }
            }

        }

        // A row is returned even for an out-of-range position, whether bound or not.
        return layout;
    }

}
/////////////////////////////////////////////////////////////////////////////
