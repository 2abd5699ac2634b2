/*
 * Orders file items by rank, highest first; equal ranks fall back to case-insensitive display
 * name, still A to Z.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class RankDescNameComparator : Comparator<FileItem> {
    override fun compare(obj1 : FileItem, obj2 : FileItem) : Int{
        val r =  obj2.rank - obj1.rank
        if (r == 0) {
            val result : Int = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
            return if (result > 0) 1 else if (result < 0) -1 else 0
        }

        return r

    }
}
