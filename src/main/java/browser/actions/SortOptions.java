/*
 * Holds the current file sort settings and the FileSorter built from them. loadSettings reads each
 * option from AppPrefs with its default, copies it into the public fields and passes them to
 * applySort, which builds sortModel for the chosen mode without saving. getSortState returns that
 * sorter, which stays null until a known mode has been applied.
 */
package browser.actions;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPrefs;
import app.filelist.FileListFragment;
import app.filelist.task.FileSorter;

public class SortOptions extends WeakFragmentHolder {
    public int sortMode;
    public boolean sortReverse;
    public boolean separateFolders;
    public boolean folderUpFirst;
    public boolean naturalSort;
    public boolean useFolderSortOption = false;
    public boolean folderNameAscend = false;
    public boolean folderNameNaturalSort = false;
    /**
     * Null until applySort handles one of modes 32 to 36.
     */
    public FileSorter sortModel;

    public FileSorter getSortState() {
        return this.sortModel;
    }

    public void loadSettings(Context ctx) {
        // Defaults are mode 36, true for the ascending flag, true for separate and folder-up, and
        // false for every other option.
        sortMode = AppPrefs.getInstance().getSortBaseType(ctx, 36);
        sortReverse = AppPrefs.getInstance().getSortBaseAsc(ctx, true);
        separateFolders = AppPrefs.getBooleanPrefOr(ctx, "SORT_BASE_SEPARATE_KEY", true);
        folderUpFirst = AppPrefs.getBooleanPrefOr(ctx, "SORT_BASE_FOLDERUP_KEY", true);
        naturalSort = AppPrefs.getBooleanPrefOr(ctx, "SORT_NATURAL_SORT_KEY", false);
        useFolderSortOption = AppPrefs.getBooleanPrefOr(ctx, "SORT_USE_FOLDER_SORT_OPT", false);
        folderNameAscend = AppPrefs.getBooleanPrefOr(ctx, "SORT_FOLDER_NAME_ASCEND", false);
        folderNameNaturalSort = AppPrefs.getBooleanPrefOr(ctx, "SORT_FOLDER_NAME_NATUARAL_SORT", false);

        // savePrefs is false, so loading never writes the values back.
        applySort(ctx, sortMode, sortReverse, separateFolders, folderUpFirst,
                naturalSort, useFolderSortOption, folderNameAscend, folderNameNaturalSort, false);
    }

    /**
     * Builds the sorter for mode; any mode outside 32 to 36 returns before anything is built or
     * saved, leaving sortModel as it was.
     */
    private void applySort(Context ctx, int mode, boolean asc, boolean separate,
                            boolean folderUpFirst, boolean natural_sort,
                            boolean useFolderSortOption, boolean folderNameAscend,
                            boolean folderNameNaturalSort, boolean savePrefs) {
        switch (mode) {
            case 32:
                sortModel = FileSorter.createSorterWithAllOptions(32, separate, folderUpFirst, asc, natural_sort, useFolderSortOption, folderNameAscend, folderNameNaturalSort);
                break;
            case 33:
                // Modes 33 and 34 always pass false for natural sort, and mode 35 always passes
                // true for separate, whatever the settings hold.
                sortModel = FileSorter.createSorterWithAllOptions(33, separate, folderUpFirst, asc, false, useFolderSortOption, folderNameAscend, folderNameNaturalSort);
                break;
            case 34:
                sortModel = FileSorter.createSorterWithAllOptions(34, separate, folderUpFirst, asc, false, useFolderSortOption, folderNameAscend, folderNameNaturalSort);
                break;
            case 35:
                sortModel = FileSorter.createSorterWithAllOptions(35, true, folderUpFirst, asc, false, useFolderSortOption, folderNameAscend, folderNameNaturalSort);
                break;
            case 36:
                // 此模式下不使用文件夹排序选项
                useFolderSortOption = false;
                // These assignments change the parameters, which share the fields' names, so the
                // fields keep their loaded values; only the saved preferences see false.
                folderNameAscend = false;
                folderNameNaturalSort = false;
                // The sorter for this mode uses type 32 with fixed options, ignoring the order,
                // separation and natural-sort arguments.
                sortModel = FileSorter.createSorterWithAllOptions(32, true, true, true, false, false, false, false);
                break;
            default:
                return;
        }

        // When saving, mode 36 still stores the other passed options as given, except the three
        // folder options reset above.
        if (savePrefs) {
            // 保存数据
            AppPrefs.getInstance().putSortBaseType(ctx, mode);
            AppPrefs.getInstance().putSortBaseAsc(ctx, asc);
            AppPrefs.putBooleanPref(ctx, "SORT_BASE_SEPARATE_KEY", separate);
            AppPrefs.putBooleanPref(ctx, "SORT_BASE_FOLDERUP_KEY", folderUpFirst);
            AppPrefs.putBooleanPref(ctx, "SORT_NATURAL_SORT_KEY", natural_sort);
            AppPrefs.putBooleanPref(ctx, "SORT_USE_FOLDER_SORT_OPT", useFolderSortOption);
            AppPrefs.putBooleanPref(ctx, "SORT_FOLDER_NAME_ASCEND", folderNameAscend);
            AppPrefs.putBooleanPref(ctx, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNameNaturalSort);

        }
    }

    public SortOptions(FileListFragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView);
    }

}
