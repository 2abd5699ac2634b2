/*
 * Orders file items by rank, lowest first, and falls back to case-insensitive display name, A to
 * Z, when ranks are equal.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class RankAscNameComparator : Comparator<FileItem> {
    override fun compare(obj1 : FileItem, obj2 : FileItem) : Int{
        val r =  obj1.rank - obj2.rank
        if (r == 0) {
            val result : Int = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
            return if (result > 0) 1 else if (result < 0) -1 else 0
        }

        // This is the raw rank difference, not clamped: rank 5 against rank 2 returns 3.
        return r

    }
}
