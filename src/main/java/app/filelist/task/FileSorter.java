/*
 * Builds a comparator rule for file lists from a numeric sort mode and several flags, then applies
 * it to a List or a File array. createSorter and createSorterWithOptions fill the missing flags
 * with false and delegate to createSorterWithAllOptions. For modes 32 to 35, that method adds one
 * comparator, chosen by the folder-first, natural-sort and sort-key flags, to a CompositeSortRule.
 * Any other mode adds none. The rule is fixed when the instance is built and never changes.
 */
package app.filelist.task;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.sorting.CaseInsensitiveSort;
import app.sorting.CompositeSortRule;
import sort.ReverseSort;
import sort.SortRule;

import app.filesort3.DirFirstFileComparator;

import app.filesort4.FileSizeComparator;

public class FileSorter implements Serializable {
    /**
     * This is set once by the private constructor, and the only caller passes a newly created
     * CompositeSortRule.
     */
    private SortRule rule;

    private FileSorter(SortRule sortRule) {
        this.rule = sortRule;
    }

    /**
     * Sets caseInsensitive to false. The sort-key, kana and ignoreCase options become false in the
     * next factory down.
     */
    public static FileSorter createSorter(int sortMode, boolean folderFirst, boolean naturalSortMode, boolean isAscending) {
        return createSorterWithOptions(sortMode, folderFirst, naturalSortMode, isAscending, false);
    }

    public static FileSorter createSorterWithOptions(int sortMode, boolean folderFirst, boolean naturalSortMode, boolean isAscending, boolean caseInsensitive) {
        return createSorterWithAllOptions(sortMode, folderFirst, naturalSortMode, isAscending, caseInsensitive, false, false, false);
    }

    /**
     * caseInsensitive reaches comparators only in mode 32. usedKanaSort and ignoreCase matter only
     * when both folderFirst and useSortKey are true, because every sort-key branch sits inside a
     * folderFirst branch.
     */
    public static FileSorter createSorterWithAllOptions(int sortMode, boolean folderFirst, 
            boolean naturalSortMode, boolean isAscending, boolean caseInsensitive, 
            boolean useSortKey, boolean usedKanaSort, boolean ignoreCase) {
        // Every comparator gets the negation of isAscending, so isAscending=true passes false and
        // isAscending=false passes true.
        boolean accendingFlag = !isAscending;
        CompositeSortRule compositeSortRule = new CompositeSortRule();
        switch (sortMode) {
            // Mode 32. With folderFirst, naturalSortMode picks the DirFirst variants over the
            // plain ones, and useSortKey picks the extended comparator that also takes the kana
            // and ignoreCase flags. Without folderFirst, only caseInsensitive chooses the
            // comparator.
            case 32:
                if (folderFirst) {
                    if (naturalSortMode) {
                        if (useSortKey) {
                            // usedKanaSort is passed negated, here and in every other sort-key
                            // branch: usedKanaSort=true sends false.
                            compositeSortRule.add(new app.filesort3.DirFirstExtendedFileComparator(accendingFlag, caseInsensitive, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new DirFirstFileComparator(accendingFlag, caseInsensitive));
                        }
                    } else {
                        if (useSortKey) {
                            compositeSortRule.add(new app.filesort3.ExtendedFileComparator(accendingFlag, caseInsensitive, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new app.filesort3.SimpleFileComparator(accendingFlag, caseInsensitive));
                        }
                    }
                } else {
                    if (caseInsensitive) {
                        compositeSortRule.add(new CaseInsensitiveSort(accendingFlag));
                    } else {
                        compositeSortRule.add(new ReverseSort(accendingFlag));
                    }
                }
                break;
            // Mode 33. With useSortKey, the same FileSortComparator is used whether
            // naturalSortMode is on or off. Only the branches without a sort key differ, choosing
            // FoldersFirstComparator or FilesFirstComparator.
            case 33:
                if (folderFirst) {
                    if (naturalSortMode) {
                        if (useSortKey) {
                            compositeSortRule.add(new app.filesort2.FileSortComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new app.filesort2.FoldersFirstComparator(accendingFlag));
                        }
                    } else {
                        if (useSortKey) {
                            compositeSortRule.add(new app.filesort2.FileSortComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new app.filesort2.FilesFirstComparator(accendingFlag));
                        }
                    }
                } else {
                    // Without folderFirst, this mode ignores every other flag, including
                    // caseInsensitive.
                    compositeSortRule.add(new sort.NameSort(accendingFlag));
                }
                break;
            // Mode 34 follows the same four-way choice with the filesort4 comparators. Without
            // folderFirst, it falls back to FileSizeComparator.
            case 34:
                if (folderFirst) {
                    if (naturalSortMode) {
                        if (useSortKey) {
                            compositeSortRule.add(new app.filesort4.FolderFirstNaturalComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new app.filesort4.FolderSizeComparator(accendingFlag));
                        }
                    } else {
                        if (useSortKey) {
                            compositeSortRule.add(new app.filesort4.FolderFirstOptionalComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new app.filesort4.FolderFirstSizeComparator(accendingFlag));
                        }
                    }
                } else {
                    compositeSortRule.add(new FileSizeComparator(accendingFlag));
                }
                break;
            // Mode 35 uses the filesort comparators in the same four-way pattern. caseInsensitive
            // is not passed to any of them.
            case 35:
                if (folderFirst) {
                    if (naturalSortMode) {
                        if (useSortKey) {
                            compositeSortRule.add(new filesort.DirFirstNaturalComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new filesort.DirFirstComparator(accendingFlag));
                        }
                    } else {
                        if (useSortKey) {
                            compositeSortRule.add(new filesort.NaturalFileComparator(accendingFlag, !usedKanaSort, ignoreCase));
                        } else {
                            compositeSortRule.add(new filesort.FileNameComparator(accendingFlag));
                        }
                    }
                } else {
                    compositeSortRule.add(new filesort.FileComparator(accendingFlag));
                }
                break;
            // An unknown mode adds nothing, so the returned sorter wraps a composite with no
            // comparator in it.
            default:
                break;
        }
        return new FileSorter(compositeSortRule);
    }

    /**
     * A null list or one of size 0 or 1 returns at once. Otherwise Collections.sort sorts the list
     * in place, and because that sort is stable, equal entries keep their input order.
     */
    public void sortList(List list) {
        if (list == null || list.size() <= 1) {
            return;
        }
        if (this.rule != null) {
            Collections.sort(list, rule);
        }
    }

    /**
     * Sorts the whole array in place with a stable sort. Unlike sortList there is no size
     * shortcut, so any non-null array, even an empty one, goes to Arrays.sort.
     */
    public void sortFiles(File[] files) {
        if (files == null) {
            return;
        }
        if (this.rule != null) {
            Arrays.sort(files, 0, files.length, rule);
        }
    }
}
